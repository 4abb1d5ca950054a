/*
 * A Swing editor for a CheckList bean, in which a combo box picks the result type and a
 * three-column table edits the check items. initializeCustomizer must run before commitChanges,
 * since it creates the table model that both use. That model copies the bean's items, so edits
 * stay local until commitChanges validates them and writes the result type and items back to the
 * bean. The Add and Remove buttons change only the local list, and an ExcelAdapter is attached to
 * the same table.
 */
package com.norsavia.components.checklist;

import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.design.gui.TableColumnAdjuster;
import com.norsavia.design.gui.VariableTableCellEditor;
import com.norsavia.utils.ui.ComboBoxCellEditor;
import com.norsavia.utils.ui.ExcelAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

public class CheckListCustomizer extends GAppBeanCustomizer {
	ExcelAdapter excelAdapter;
	/**
	 * Creates new form CheckListCustomizer
	 */
	public CheckListCustomizer() {
		initComponents();
		// Created after initComponents, because it needs the table to exist.
		excelAdapter = new ExcelAdapter(checkJTable);
	}

	private void initComponents() {

		jLabel1 = new javax.swing.JLabel();
		resultTypeCB = new javax.swing.JComboBox();
		jPanel1 = new javax.swing.JPanel();
		addButton = new javax.swing.JButton();
		removeButton = new javax.swing.JButton();
		jScrollPane2 = new javax.swing.JScrollPane();
		checkJTable = new javax.swing.JTable();

		jLabel1.setText("Check Type :");

		// The item order must match CheckList's result type values, because the selected index is
		// written to the bean as the result type.
		resultTypeCB.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "All are true", "At least one is true" }));

		jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("Checks"));

		addButton.setText("Add");
		addButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				addButtonActionPerformed(evt);
			}
		});

		removeButton.setText("Remove");
		removeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				removeButtonActionPerformed(evt);
			}
		});

		// A placeholder model; initializeCustomizer replaces it with a CheckListTableModel.
		checkJTable.setModel(new javax.swing.table.DefaultTableModel(
				new Object[][] {
						{null, null, null, null},
						{null, null, null, null},
						{null, null, null, null},
						{null, null, null, null}
				},
				new String [] {
						"Title 1", "Title 2", "Title 3", "Title 4"
				}
				));
		jScrollPane2.setViewportView(checkJTable);

		javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
				jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(jPanel1Layout.createSequentialGroup()
						.addComponent(addButton)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(removeButton)
						.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.addComponent(jScrollPane2)
				);
		jPanel1Layout.setVerticalGroup(
				jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
						.addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 198, Short.MAX_VALUE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(addButton)
								.addComponent(removeButton)))
				);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jLabel1)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(resultTypeCB, 0, 702, Short.MAX_VALUE)
						.addContainerGap())
						.addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(jLabel1)
								.addComponent(resultTypeCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				);
	}

	private void addButtonActionPerformed(java.awt.event.ActionEvent evt) {
		tableModel.addRow();
	}

	private void removeButtonActionPerformed(java.awt.event.ActionEvent evt) {
		int rows[] = checkJTable.getSelectedRows();
		if ((rows == null) || (rows.length < 1)) return;
		tableModel.removeRows(rows);
	}

	CheckListTableModel tableModel;
	protected void initializeCustomizer() {
		CheckList checkList = (CheckList) getBean();
		resultTypeCB.setSelectedIndex(checkList.getResultType());
		
		// The model holds copies of the bean's items, so edits reach the bean only through
		// commitChanges.
		tableModel = new CheckListTableModel(checkList.getCheckItems());
		checkJTable.setModel(tableModel);
		
		// Variable editor for the left and right value columns
		VariableTableCellEditor varEditor = new VariableTableCellEditor(checkList.getDesign(), 1, checkList);
		// The same editor instance serves both variable columns, 0 and 2.
		checkJTable.getColumnModel().getColumn(0).setCellEditor(varEditor);
		checkJTable.getColumnModel().getColumn(2).setCellEditor(varEditor);
		
		ComboBoxCellEditor opEditor = new ComboBoxCellEditor(CheckItem.CHECK_STRINGS);
		opEditor.setClickCountToStart(1);
		checkJTable.getColumnModel().getColumn(1).setCellEditor(opEditor);
		// Makes the table stop editing when it loses focus, so a value still being typed is stored
		// before commitChanges reads the model.
		checkJTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		TableColumnAdjuster tca = new TableColumnAdjuster(checkJTable);
		tca.adjustColumns();
	}

	public boolean commitChanges() {
		CheckList checkList = (CheckList) getBean();
		
		int numItems = tableModel.getRowCount();
		// An empty table is rejected with an error dialog, and the bean is not touched.
		if (tableModel.getEditedList().length < 1)  {
			JOptionPane.showMessageDialog(this, "Add at least one check", "No checks defined", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// All variables have to be valid and defined - No blanks allowed
		for (CheckItem item : tableModel.getEditedList()) {
			// The left side is checked before the right. The first invalid name stops the loop
			// with a dialog and leaves the bean unchanged.
			if (!checkList.getDesign().isValidNumberVariable(item.getLeftVariable())) {
				JOptionPane.showMessageDialog(this, "Invalid variable " + item.getLeftVariable(), "Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			if (!checkList.getDesign().isValidNumberVariable(item.getRightVariable())) {
				JOptionPane.showMessageDialog(this, "Invalid variable " + item.getRightVariable(), "Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		checkList.setResultType(resultTypeCB.getSelectedIndex());
		// getEditedList returns a new array, but its elements are the model's own CheckItem
		// objects, which the bean now shares.
		checkList.setCheckItems(tableModel.getEditedList());
		return true;
	}

	/**
	 * A table model over editable copies of the items, where column 0 is the left variable, 1 the
	 * operator text and 2 the right variable.
	 */
	class CheckListTableModel extends AbstractTableModel {
		public CheckListTableModel(CheckItem[] items) {
			super();
			if (items != null)
				for (CheckItem item : items) editedList.add(new CheckItem(item));
		}
		ArrayList<CheckItem> editedList = new ArrayList<CheckItem>();
		public int getRowCount() {
			return editedList.size();
		}

		public int getColumnCount() {
			// Three columns, although the placeholder model in initComponents had four.
			return 3;
		}
			
		public String getColumnName(int i) {
			switch (i) {
			case 0: return "Left Value";
			case 1: return "Operator";
			case 2: return "Right Value";
			default: return "";
		}
	}

		public Object getValueAt(int rowIndex, int columnIndex) {
			switch (columnIndex) {
			case 0: return editedList.get(rowIndex).getLeftVariable();
			// Maps the stored check type to its operator text; for example, 3 gives "<".
			case 1: return CheckItem.CHECK_STRINGS[editedList.get(rowIndex).getCheckType()];
			default: return editedList.get(rowIndex).getRightVariable();
		}
	}

		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			switch (columnIndex) {
			case 0: editedList.get(rowIndex).setLeftVariable(aValue.toString());
					break;
			case 1:
					// The trimmed text is matched against CHECK_STRINGS and its index becomes the
					// check type, so " >= " sets 4. Text that matches no operator leaves the type
					// unchanged.
					for (int i=0; i<CheckItem.CHECK_STRINGS.length; i++) {
						if (CheckItem.CHECK_STRINGS[i].equals(aValue.toString().trim())) {
							editedList.get(rowIndex).setCheckType(i);
							break;
						}
					}
					break;
			// Every column other than 0 and 1 is treated as the right variable.
			default: editedList.get(rowIndex).setRightVariable(aValue.toString());
					break;
		}
	}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// All cells are editable, including the operator column, which uses the combo box
			// editor.
			return true;
		}

		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}

		/**
		 * @return the editedList
		 */
		public CheckItem[] getEditedList() {
			// Builds a fresh array on each call; commitChanges calls it several times and gets the
			// same elements each time.
			return editedList.toArray(new CheckItem[editedList.size()]);
		}

		public void addRow() {
			// A new row starts with empty variable names and the EQUAL_CHECK operator.
			editedList.add(new CheckItem());
			this.fireTableRowsInserted(editedList.size() - 1, editedList.size() - 1);
		}

		public void removeRows(int[] rows) {
			// Sorting, then removing from the highest index down, keeps the lower indexes valid;
			// for rows {3, 1}, row 3 goes first, then row 1.
			Arrays.sort(rows);
			for (int i=rows.length-1; i>=0; i--) {
				editedList.remove(rows[i]);
				// Each deletion is reported as soon as it happens, so its index matches the list
				// at that moment.
				this.fireTableRowsDeleted(rows[i], rows[i]);
			}
		}
	}

	private javax.swing.JButton addButton;
	private javax.swing.JTable checkJTable;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JScrollPane jScrollPane2;
	private javax.swing.JButton removeButton;
	private javax.swing.JComboBox resultTypeCB;

}
