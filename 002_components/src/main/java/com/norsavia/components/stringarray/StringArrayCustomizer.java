/*
 * Lets a user edit a string array bean: its size and one string per table row. The array field
 * arrayValues is the only state, shared by the table model, the Update button and the commit. The
 * model reads and writes that field directly, so each resize must replace the field and then
 * notify the table. initializeCustomizer loads a copy of the bean's values. updateSize resizes the
 * array from the size field. commitChanges runs updateSize again before writing to the bean, so a
 * size typed without pressing Update still applies.
 */
package com.norsavia.components.stringarray;

import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.utils.ui.ExcelAdapter;

import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.table.AbstractTableModel;

/**
 * StringArray customizer: the size of the array and its values, one string per row.
 */
public class StringArrayCustomizer extends GAppBeanCustomizer {
	private JLabel jLabel1;
	private JTextField sizeTextField;
	private JButton updateButton;
	private JScrollPane jScrollPane2;
	private JTable valuesJTable;
	private JPanel jPanel1;
	private JScrollPane jScrollPane1;
	private JTextArea jTextArea1;

	/**
	 * Starts empty, so the table has no rows until initializeCustomizer loads the bean. Resizing
	 * replaces the whole array, because Arrays.copyOf returns a new one, and the model always
	 * reads the current field.
	 */
	private String[] arrayValues = new String[0];
	/**
	 * Field initializers run before the constructor body, so the model already exists when
	 * initComponents hands it to the JTable.
	 */
	private final ValuesTableModel tableModel = new ValuesTableModel();

	public StringArrayCustomizer() {
		initComponents();
		new ExcelAdapter(valuesJTable);
	}

	private void initComponents() {
		jLabel1 = new JLabel();
		sizeTextField = new JTextField();
		updateButton = new JButton();
		jScrollPane2 = new JScrollPane();
		valuesJTable = new JTable(tableModel);
		jPanel1 = new JPanel();
		jScrollPane1 = new JScrollPane();
		jTextArea1 = new JTextArea();

		jLabel1.setText("Array Size :");

		updateButton.setText("Update");
		// The boolean result of updateSize is ignored here; a refused size has already shown its
		// dialog.
		updateButton.addActionListener(evt -> updateSize());

		jScrollPane2.setViewportView(valuesJTable);

		jPanel1.setBorder(BorderFactory.createTitledBorder("Information"));

		jTextArea1.setEditable(false);
		jTextArea1.setColumns(20);
		jTextArea1.setLineWrap(true);
		jTextArea1.setRows(4);
		jTextArea1.setText("Array Size: the number of strings in the array (at least 1); Update resizes the table below, keeping the values that fit and adding empty strings.\n"
				+ "Values: the strings of the array, published as the variable Values, with its size as ArraySize. Cells can be pasted from a spreadsheet (Ctrl+V).\n");
		jTextArea1.setWrapStyleWord(true);
		jTextArea1.setCaretPosition(0);
		jScrollPane1.setViewportView(jTextArea1);

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 392, Short.MAX_VALUE)
		);
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
		);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jLabel1)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(sizeTextField, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(updateButton)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
			.addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 392, Short.MAX_VALUE)
			.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel1)
					.addComponent(sizeTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(updateButton))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		);
	}

	/**
	 * @return the size entered, or -1 when it is not a whole number of at least 1
	 */
	private int enteredSize() {
		try {
			// Trimming lets " 3 " parse. Text too large for an int, such as "99999999999", throws
			// and gives -1, and so do "0" and negative sizes.
			int size = Integer.parseInt(sizeTextField.getText().trim());
			return size < 1 ? -1 : size;
		} catch (NumberFormatException ex) {
			return -1;
		}
	}

	private void refuseSize() {
		JOptionPane.showMessageDialog(this, "Invalid array size " + sizeTextField.getText(),
				"Invalid array size", JOptionPane.ERROR_MESSAGE);
	}

	/** Resizes the values to the size entered: [a, b] resized to 3 gives [a, b, ""]. */
	private boolean updateSize() {
		int size = enteredSize();
		if (size < 0) {
			refuseSize();
			return false;
		}
		// Commits the text of an open cell editor into the current array before it is replaced, so
		// the edit is copied along and no later write targets a row the shrunk array no longer
		// has.
		if (valuesJTable.isEditing())
			valuesJTable.getCellEditor().stopCellEditing();
		int oldSize = arrayValues.length;
		// Arrays.copyOf truncates or pads with null. For example, [a, b, c] resized to 2 gives [a,
		// b], and [a, b] resized to 3 gives [a, b, null], whose null the loop then turns into "".
		arrayValues = Arrays.copyOf(arrayValues, size);
		for (int i = oldSize; i < size; i++)
			arrayValues[i] = "";
		// The full data-changed event is used because the row count may have changed.
		tableModel.fireTableDataChanged();
		return true;
	}

	protected void initializeCustomizer() {
		StringArray stringArray = (StringArray) bean;
		try {
			// The clone keeps table edits out of the bean's own array until commitChanges. Any
			// failure, such as a null array from the bean, leaves an empty array.
			arrayValues = stringArray.getArrayValues().clone();
		} catch (Exception ex) {
			arrayValues = new String[0];
		}
		// Shows the loaded length, so a commit with no edits keeps the same size.
		sizeTextField.setText("" + arrayValues.length);
		tableModel.fireTableDataChanged();
	}

	/**
	 * Takes the size entered even when Update was not pressed, then writes the values.
	 */
	public boolean commitChanges() {
		if (!updateSize())
			return false;
		((StringArray) bean).setArrayValues(arrayValues);
		return true;
	}

	/** One column over arrayValues; cell edits write into it. */
	class ValuesTableModel extends AbstractTableModel {
		public int getRowCount() {
			return arrayValues.length;
		}

		public int getColumnCount() {
			return 1;
		}

		public String getColumnName(int column) {
			return "Values";
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return true;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			return arrayValues[rowIndex];
		}

		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			// A null from the editor is stored as "", so table edits never put null into the
			// array.
			arrayValues[rowIndex] = aValue == null ? "" : aValue.toString();
		}
	}
}
