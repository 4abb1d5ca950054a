/*
 * Edits the settings of a RangeClip bean: the list of variables to clip, the min and max, and
 * three check boxes. initializeCustomizer copies the bean's values into a one-column table model,
 * two design-variable text fields and the boxes. The Add and Remove buttons change only the table
 * model while the dialog is open. commitChanges reads everything back, checks the names against
 * the bean's design, and writes to the bean only when every check passes, so a refused commit
 * leaves the bean as it was.
 */
package com.norsavia.components.rangeclip;

import com.norsavia.design.Design;
import com.norsavia.design.gui.DesignVariableTextField;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.design.gui.VariableTableCellEditor;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.table.DefaultTableModel;

/**
 * RangeClip customizer: the variables and arrays to clip, the min and max of the range, and what
 * happens when min is above max.
 */
public class RangeClipCustomizer extends GAppBeanCustomizer {
	private JLabel jLabel1;
	private JLabel jLabel2;
	private DesignVariableTextField minTF;
	private DesignVariableTextField maxTF;
	private JCheckBox warnOnClipCB;
	private JCheckBox swapCB;
	private JCheckBox updateMinCB;
	private JPanel variablesPanel;
	private JScrollPane jScrollPane2;
	private JTable variablesTable;
	/**
	 * Row i holds the i-th name later passed to setVariables, so the order of the rows is the
	 * order stored in the bean.
	 */
	private DefaultTableModel tableModel;
	private JButton addButton;
	private JButton removeButton;
	private JPanel jPanel1;
	private JScrollPane jScrollPane1;
	private JTextArea jTextArea1;

	public RangeClipCustomizer() {
		initComponents();
		// A value typed but not confirmed with Enter still reaches the model before commitChanges.
		variablesTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
	}

	/**
	 * Builds the widgets, wires the two buttons and lays out the table panel, the min and max
	 * fields, the check boxes and the read-only help text.
	 */
	private void initComponents() {
		jLabel1 = new JLabel();
		jLabel2 = new JLabel();
		minTF = new DesignVariableTextField();
		maxTF = new DesignVariableTextField();
		warnOnClipCB = new JCheckBox();
		swapCB = new JCheckBox();
		updateMinCB = new JCheckBox();
		variablesPanel = new JPanel();
		jScrollPane2 = new JScrollPane();
		variablesTable = new JTable();
		// One column and no rows to start; the rows come from the bean in initializeCustomizer.
		tableModel = new DefaultTableModel(new String[] { "Variable / Array" }, 0);
		addButton = new JButton();
		removeButton = new JButton();
		jPanel1 = new JPanel();
		jScrollPane1 = new JScrollPane();
		jTextArea1 = new JTextArea();

		jLabel1.setText("Min :");
		jLabel2.setText("Max :");
		warnOnClipCB.setText("Log a warning when a value is clipped");
		swapCB.setText("Swap min and max when min is above max");
		updateMinCB.setText("Lower min (else raise max) when min is above max");

		variablesPanel.setBorder(BorderFactory.createTitledBorder("Variables to clip"));
		variablesTable.setModel(tableModel);
		jScrollPane2.setViewportView(variablesTable);

		addButton.setText("Add");
		// Add appends an empty row to be filled by editing the cell; it stays until removed and is
		// checked by commitChanges like any other row.
		addButton.addActionListener(evt -> tableModel.addRow(new Object[] { "" }));
		removeButton.setText("Remove");
		removeButton.addActionListener(evt -> removeSelectedRows());

		// The table takes all spare width and height, with Add and Remove side by side below it.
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
		jTextArea1.setText("Variables to clip: number variables and number arrays; every value below Min is set to Min and every value above Max to Max (each element of an array). Double click a cell to choose a variable.\n"
				+ "Min, Max: a number or a number variable, read on every trigger.\n"
				+ "When Min is above Max the two are swapped, or else Min is lowered to 1% below Max, or else Max is raised to 1% above Min.\n");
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
			.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 110, Short.MAX_VALUE)
		);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(variablesPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jLabel1)
					.addComponent(jLabel2))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(minTF, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
					.addComponent(maxTF, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE))
				.addContainerGap())
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(warnOnClipCB)
					.addComponent(swapCB)
					.addComponent(updateMinCB))
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
			.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addComponent(variablesPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel1)
					.addComponent(minTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel2)
					.addComponent(maxTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(warnOnClipCB)
				.addComponent(swapCB)
				.addComponent(updateMinCB)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}

	/**
	 * Removes every selected row, including a non-contiguous selection.
	 */
	private void removeSelectedRows() {
		// An open edit is dropped first; left open, the editor would later write its value back
		// into a row index that the removal has shifted or deleted.
		if (variablesTable.isEditing())
			variablesTable.getCellEditor().cancelCellEditing();
		// The table has no sorter, so these view indices equal model indices; they come in
		// ascending order, e.g. {1, 3}: removing 3 first leaves row 1 where it was, while removing
		// 1 first would have moved the old row 3 to index 2.
		int[] rows = variablesTable.getSelectedRows();
		// From the last row up, so the rows still to go keep their index.
		for (int i = rows.length - 1; i >= 0; i--)
			tableModel.removeRow(rows[i]);
	}

	/**
	 * Called to load the bean; every field is overwritten, so opening the customizer again shows
	 * the bean's current values rather than earlier edits.
	 */
	protected void initializeCustomizer() {
		RangeClip clip = (RangeClip) bean;
		Design design = clip.getDesign();

		// Clears any rows from an earlier load so the names are not added twice; a null variable
		// list leaves the table empty.
		tableModel.setRowCount(0);
		if (clip.getVariables() != null) {
			for (String variable : clip.getVariables())
				tableModel.addRow(new Object[] { variable });
		}
		// Cells are edited through a variable chooser bound to the design, using the same variable
		// type 1 as the Min and Max fields and excluding this bean.
		variablesTable.getColumnModel().getColumn(0).setCellEditor(new VariableTableCellEditor(design, 1, bean, true));

		// Min and Max are set up alike: type 1, this bean excluded, the bean's design, then the
		// stored value shown.
		minTF.setVariableType(1);
		minTF.setExcludeBean(bean);
		minTF.setDesign(design);
		minTF.setSelectedVariable(clip.getMin());

		maxTF.setVariableType(1);
		maxTF.setExcludeBean(bean);
		maxTF.setDesign(design);
		maxTF.setSelectedVariable(clip.getMax());

		warnOnClipCB.setSelected(clip.isWarnOnClip());
		swapCB.setSelected(clip.getSwapMinMaxIfNeeded());
		updateMinCB.setSelected(clip.isUpdateMinIfNeeded());
	}

	/**
	 * Checks the variables, min and max before anything is written.
	 */
	public boolean commitChanges() {
		// Stops at the first failed check, shows an error dialog and returns false; returns true
		// only after all six settings are written.
		RangeClip clip = (RangeClip) bean;
		Design design = clip.getDesign();

		// A null cell becomes an empty name and the rest are trimmed, so " Comp.x " is checked and
		// stored as "Comp.x".
		String[] variables = new String[tableModel.getRowCount()];
		for (int i = 0; i < variables.length; i++) {
			Object value = tableModel.getValueAt(i, 0);
			variables[i] = value == null ? "" : value.toString().trim();
		}
		// An empty table is refused even though the other fields may be valid.
		if (variables.length < 1) {
			JOptionPane.showMessageDialog(this, "Add at least one variable to clip", "No variables",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// Each name must be a number variable or a number array of the design; the first one that
		// is neither is named in the dialog.
		for (String variable : variables) {
			if (!design.isValidNumberVariable(variable) && !design.isValidNumberArrayVariable(variable)) {
				JOptionPane.showMessageDialog(this, "Invalid variable " + variable, "Invalid variable",
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		// Min and max are checked only as number variables, in that order, after all the table's
		// names.
		String min = minTF.getSelectedVariable().trim();
		if (!design.isValidNumberVariable(min)) {
			JOptionPane.showMessageDialog(this, "Invalid min " + min, "Invalid min", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		String max = maxTF.getSelectedVariable().trim();
		if (!design.isValidNumberVariable(max)) {
			JOptionPane.showMessageDialog(this, "Invalid max " + max, "Invalid max", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// Reached only when every check above passed.
		clip.setVariables(variables);
		clip.setMin(min);
		clip.setMax(max);
		clip.setWarnOnClip(warnOnClipCB.isSelected());
		clip.setSwapMinMaxIfNeeded(swapCB.isSelected());
		clip.setUpdateMinIfNeeded(updateMinCB.isSelected());
		return true;
	}
}
