/*
 * Provides the Swing panel for editing a SwitchBranch's conditions as table rows, with left
 * variable, operator symbol and right variable. initializeCustomizer must run first: it builds a
 * ConditionsTableModel from clones of the bean's conditions and installs cell editors. Add and
 * Remove edit only that model. commitChanges rejects an empty list or any unconfigured condition
 * and otherwise hands the edited array to the bean's setConditions.
 */
package com.norsavia.components.switchbranch;

import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.design.gui.VariableTableCellEditor;
import com.norsavia.utils.ui.ExcelAdapter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

/**
 * Customizer dialog for the SwitchBranch component.
 */
public class SwitchBranchCustomizer extends GAppBeanCustomizer {

	/**
	 * Attached to the conditions table in the constructor so spreadsheet-style paste works on it.
	 */
	ExcelAdapter excelAdapter;

	/**
	 * Matches the ComparisonOperator enumeration values.
	 */
	private static final String[] COMPARE_SYMBOLS = new String [] {
		"==", "!=", ">", "<", ">=", "<=" };

	/** Creates new form SwitchBranchCustomizer */
	public SwitchBranchCustomizer() {

		this.initComponents();

		//Attach excel paste support to the table
		this.excelAdapter = new ExcelAdapter(conditionsJTable);

		// Makes the table stop editing when it loses focus, so a half-typed cell value is not left
		// pending when the user moves to another control.
		conditionsJTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		
	}



	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		jScrollPane1 = new JScrollPane();
		conditionsJTable = new JTable();
		jPanel1 = new JPanel();
		addButton = new JButton();
		removeButton = new JButton();

		setBorder(BorderFactory.createTitledBorder("Conditions"));
		setLayout(new BorderLayout());

		// Placeholder four-column model; initializeCustomizer replaces it with the three-column
		// conditions model.
		conditionsJTable.setModel(new DefaultTableModel(
				new Object [][] {
						{null, null, null, null},
						{null, null, null, null},
						{null, null, null, null},
						{null, null, null, null}
				},
				new String [] {
						"Title 1", "Title 2", "Title 3", "Title 4"
				}
				));
		jScrollPane1.setViewportView(conditionsJTable);

		add(jScrollPane1, BorderLayout.CENTER);

		jPanel1.setLayout(new FlowLayout(FlowLayout.LEFT));

		addButton.setText("Add");
		addButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				addButtonActionPerformed(evt);
			}
		});
		jPanel1.add(addButton);

		removeButton.setText("Remove");
		removeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				removeButtonActionPerformed(evt);
			}
		});
		jPanel1.add(removeButton);

		add(jPanel1, BorderLayout.SOUTH);

	}

	private void addButtonActionPerformed(ActionEvent evt) {
		model.add();
	}

	private void removeButtonActionPerformed(ActionEvent evt) {
		model.remove(conditionsJTable.getSelectedRows());
	}


	/**
	 * Assigned only in initializeCustomizer; the button handlers and commitChanges all read it.
	 */
	ConditionsTableModel model;

	protected void initializeCustomizer() {

		SwitchBranch branch = (SwitchBranch)getBean();

		// The model works on clones, so edits do not reach the bean until commitChanges passes
		// validation.
		model = new ConditionsTableModel(branch.getConditions());
		conditionsJTable.setModel(model);


		//Only allow number variables in the variable columns
		JComboBox opCB = new JComboBox(COMPARE_SYMBOLS);
		// One editor instance serves both variable columns, 0 and 2, while column 1 gets a combo
		// box of the operator symbols.
		VariableTableCellEditor cellEditor = new VariableTableCellEditor(branch.getDesign(), 1, bean);
		conditionsJTable.getColumnModel().getColumn(0).setCellEditor(cellEditor);
		conditionsJTable.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(opCB));
		conditionsJTable.getColumnModel().getColumn(2).setCellEditor(cellEditor);
		
	}



	
	public boolean commitChanges() {

		SwitchBranch branch = (SwitchBranch)getBean();

		//First, make sure the conditions set is valid
		Condition[] conditions = model.getConditions();

		// Error messages number conditions from 1, so the third row is reported as "Condition 3".
		if (conditions.length < 1)
		{
			JOptionPane.showMessageDialog(this, "Add at least one condition.", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		for (int i = 0; i < conditions.length; i++)
		{
			if (conditions[i].isConfigured(branch.getDesign()) == false)
			{

				JOptionPane.showMessageDialog(this, "Condition " + (i+1) + " is not configured.", "Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}


		//Now, commit changes to bean
		branch.setConditions(conditions);
		
		return true;
	}
	







	/**
	 * Keeps the edited conditions in table row order, which becomes the order in which the branch
	 * tests them.
	 */
	class ConditionsTableModel extends AbstractTableModel
	{
		ArrayList<Condition> conditions = new ArrayList<Condition>();

		public ConditionsTableModel(Condition[] conds) {

			for (int i = 0; i < conds.length; i++)
			{
				conditions.add((Condition)conds[i].clone());
			}

		}

		@Override
		public int getRowCount() {
			return conditions.size();
		}

		@Override
		public int getColumnCount() {
			return 3;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {

			if (columnIndex == 0)
			{
				return conditions.get(rowIndex).getLhsVariable();
			}
			else if (columnIndex == 1)
			{
				// Maps the operator to its table text through its index; for example GreaterThan,
				// index 2, shows as ">".
				return COMPARE_SYMBOLS[conditions.get(rowIndex).getCompareOp().index()];
			}
			else
			{
				return conditions.get(rowIndex).getRhsVariable();
			}

		}

		
		@Override
		public String getColumnName(int column) {
			if (column == 0)
			{
				return "Left Value";
			}
			else if (column == 1)
			{
				return "Comparison";
			}
			else
			{
				return "Right Value";
			}
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}
		
		@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
			return true;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

			if (columnIndex == 0)
			{
				// Variable names are trimmed before they are stored.
				conditions.get(rowIndex).setLhsVariable(aValue.toString().trim());
			}
			else if (columnIndex == 1)
			{
				// The symbol is turned back into an index and then into an enum constant, relying
				// on COMPARE_SYMBOLS and the enum sharing one order; for example "<=" gives 5,
				// which is LessThanOrEqualTo.
				conditions.get(rowIndex).setCompareOp(Condition.ComparisonOperator.values()[indexOfCompareSymbol(aValue.toString().trim())]);
			}
			else
			{
				conditions.get(rowIndex).setRhsVariable(aValue.toString().trim());
			}
			
		}

		private int indexOfCompareSymbol(String symbol)
		{
			for (int i = 0; i < COMPARE_SYMBOLS.length; i++)
			{
				if (COMPARE_SYMBOLS[i].equalsIgnoreCase(symbol))
				{
					return i;
				}
			}
			// Text matching no symbol falls back to 0, so it is stored as EqualTo.
			return 0;
		}


		public Condition[] getConditions() {
			// The returned array holds the model's own Condition objects, and these are what
			// commitChanges passes to the bean.
			return conditions.toArray(new Condition[conditions.size()]);
		}



		/**
		Appends a new condition on the end.
		 */
		public void add() {
			// A new row copies the last row's left variable and operator but clears the right
			// variable; after "a > b", the new row is "a > (empty)".
			if (conditions.size() > 0)
			{
				Condition newCond = (Condition)conditions.get(conditions.size()-1).clone();
				newCond.setRhsVariable("");

				conditions.add(newCond);
			}
			else
			{
				conditions.add(new Condition());
			}
			

			fireTableDataChanged();
		}



		/**
		 * Removes the indices represented in the selectedRows array.
		 */
		public void remove(int[] selectedRows) {

			// With nothing selected, the model is left unchanged and no table event fires.
			if (selectedRows == null || selectedRows.length < 1)
			{
				return;
			}

			//Sort in ascending order
			Arrays.sort(selectedRows);

			// Removing from the highest index down keeps the remaining indices valid; for rows {1,
			// 3}, row 3 goes first, whereas removing row 1 first would shift the old row 3 to
			// index 2.
			for (int i = selectedRows.length-1; i >= 0; i--)
			{
				conditions.remove(selectedRows[i]);
			}

			fireTableDataChanged();
		}



		
	}





	/**
	 * Swing controls created in initComponents and used by the constructor, initializeCustomizer
	 * and the button handlers.
	 */
	private javax.swing.JButton addButton;
	private javax.swing.JTable conditionsJTable;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JButton removeButton;
}
