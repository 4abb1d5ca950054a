/*
 * Colours the rows at or after numModellingInputs blue and the earlier rows in the table's
 * foreground; selected cells keep the selection colours the parent renderer set.
 */
package com.norsavia.utils.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cells of a table with a row per model input: the rows from numModellingInputs on are inputs
 * that only pick a cluster and are shown in blue.
 */
public class ModelInputsTableCellRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;

	private final int numModellingInputs;

	public ModelInputsTableCellRenderer(int numModellingInputs) {
		this.numModellingInputs = numModellingInputs;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// With numModellingInputs 3, rows 0 to 2 use the table's colour and rows 3 and on are
		// blue.
		if (!isSelected)
			c.setForeground(row >= numModellingInputs ? Color.BLUE : table.getForeground());
		return c;
	}
}
