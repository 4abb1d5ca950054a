/*
 * Edits a DataQualityCheck bean: a combo chooses the status to test for, and a one-column table
 * lists the variable or array names to test. initializeCustomizer fills both from the bean,
 * turning the stored check type into a combo index by subtracting one, and installs a
 * variable-choosing editor on the column. commitChanges reads the rows back, validates all of them
 * against the design, and only then writes the type (index plus one) and the names. Add appends an
 * empty row to fill in, and Remove deletes the selected rows.
 */
package com.norsavia.components.dataqualitycheck;

import com.norsavia.design.Design;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.design.gui.VariableTableCellEditor;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.table.DefaultTableModel;

/**
 * DataQualityCheck customizer: the status to check for and the variables whose values are checked.
 */
public class DataQualityCheckCustomizer extends GAppBeanCustomizer {
	/** Index i is check type i + 1 (DataQualityCheck.CHECK_FOR_GOOD_STATUS is 1). */
	private static final String[] CHECK_TYPE_NAMES = { "Good", "Good or Warning", "Warning", "Bad" };

	private JLabel jLabel1;
	private JComboBox<String> checkTypeCB;
	private JPanel variablesPanel;
	private JScrollPane jScrollPane2;
	private JTable variablesTable;
	/**
	 * Created once and never replaced; the table, initializeCustomizer and commitChanges all work
	 * on this one model.
	 */
	private DefaultTableModel tableModel;
	private JButton addButton;
	private JButton removeButton;
	private JPanel jPanel1;
	private JScrollPane jScrollPane1;
	private JTextArea jTextArea1;

	public DataQualityCheckCustomizer() {
		initComponents();
		// A value typed but not confirmed with Enter still reaches the model before commitChanges.
		variablesTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
	}

	private void initComponents() {
		jLabel1 = new JLabel();
		checkTypeCB = new JComboBox<>();
		variablesPanel = new JPanel();
		jScrollPane2 = new JScrollPane();
		variablesTable = new JTable();
		// One column with no rows; commitChanges reads column 0 of every row.
		tableModel = new DefaultTableModel(new String[] { "Variable / Array" }, 0);
		addButton = new JButton();
		removeButton = new JButton();
		jPanel1 = new JPanel();
		jScrollPane1 = new JScrollPane();
		jTextArea1 = new JTextArea();

		jLabel1.setText("Check for Status :");
		checkTypeCB.setModel(new DefaultComboBoxModel<>(CHECK_TYPE_NAMES));

		variablesPanel.setBorder(BorderFactory.createTitledBorder("Variables"));
		variablesTable.setModel(tableModel);
		jScrollPane2.setViewportView(variablesTable);

		addButton.setText("Add");
		// A new row starts as the empty string, which commitChanges validates like any other entry
		// unless it is filled in or removed.
		addButton.addActionListener(evt -> tableModel.addRow(new Object[] { "" }));
		removeButton.setText("Remove");
		removeButton.addActionListener(evt -> removeSelectedRows());

		GroupLayout variablesPanelLayout = new GroupLayout(variablesPanel);
		variablesPanel.setLayout(variablesPanelLayout);
		variablesPanelLayout.setHorizontalGroup(
			variablesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 392, Short.MAX_VALUE)
			.addGroup(variablesPanelLayout.createSequentialGroup()
				.addComponent(addButton)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(removeButton))
		);
		variablesPanelLayout.setVerticalGroup(
			variablesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(variablesPanelLayout.createSequentialGroup()
				.addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 140, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(variablesPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(addButton)
					.addComponent(removeButton)))
		);

		jPanel1.setBorder(BorderFactory.createTitledBorder("Information"));

		jTextArea1.setEditable(false);
		jTextArea1.setColumns(20);
		jTextArea1.setLineWrap(true);
		jTextArea1.setRows(5);
		jTextArea1.setText("Check for Status: the trigger goes to True when every value of the variables has this status, otherwise to False. A value that is NaN never passes Good, Good or Warning and Warning; a bad number value counts as Bad.\n"
				+ "Variables: number variables and number arrays (each element is checked). Double click a cell to choose a variable.\n");
		jTextArea1.setWrapStyleWord(true);
		// Shows the text from its start.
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
				.addComponent(checkTypeCB, 0, 260, Short.MAX_VALUE)
				.addContainerGap())
			.addComponent(variablesPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel1)
					.addComponent(checkTypeCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(variablesPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}

	private void removeSelectedRows() {
		// Cancels an open edit first, so the pending value is dropped rather than written into a
		// row that is about to be removed or renumbered.
		if (variablesTable.isEditing())
			variablesTable.getCellEditor().cancelCellEditing();
		int[] rows = variablesTable.getSelectedRows();
		// From the last row up, so the rows still to go keep their index.
		for (int i = rows.length - 1; i >= 0; i--)
			tableModel.removeRow(rows[i]);
	}

	protected void initializeCustomizer() {
		DataQualityCheck check = (DataQualityCheck) bean;

		// Type 1 selects index 0 (Good) and type 4 selects index 3 (Bad); commitChanges adds the
		// one back.
		checkTypeCB.setSelectedIndex(check.getCheckType() - 1);

		// Clears the rows first so that a second call does not append the bean's variables twice;
		// a null list leaves the table empty.
		tableModel.setRowCount(0);
		if (check.getVariables() != null) {
			for (String variable : check.getVariables())
				tableModel.addRow(new Object[] { variable });
		}
		// Set here rather than in the constructor because the editor needs the bean's design and
		// the bean, which are only known once the bean is loaded.
		variablesTable.getColumnModel().getColumn(0)
				.setCellEditor(new VariableTableCellEditor(check.getDesign(), 1, bean, true));
	}

	/**
	 * Checks that there is at least one variable and that each is a number variable or a number
	 * array before anything is written.
	 */
	public boolean commitChanges() {
		DataQualityCheck check = (DataQualityCheck) bean;
		Design design = check.getDesign();

		// Null cells become empty strings and other values are trimmed, so the checks below see
		// the text exactly as it will be stored.
		String[] variables = new String[tableModel.getRowCount()];
		for (int i = 0; i < variables.length; i++) {
			Object value = tableModel.getValueAt(i, 0);
			variables[i] = value == null ? "" : value.toString().trim();
		}
		// An empty table is refused before any name is checked.
		if (variables.length < 1) {
			JOptionPane.showMessageDialog(this, "Add at least one variable to check", "No variables",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// Each name must pass as a number variable or as a number array; the first that passes
		// neither stops the commit with nothing written.
		for (String variable : variables) {
			if (!design.isValidNumberVariable(variable) && !design.isValidNumberArrayVariable(variable)) {
				JOptionPane.showMessageDialog(this, "Invalid variable " + variable, "Invalid variable",
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		// Indexes 0 to 3 are stored as types 1 to 4, so choosing Warning (index 2) saves 3.
		check.setCheckType(checkTypeCB.getSelectedIndex() + 1);
		check.setVariables(variables);
		return true;
	}
}
