/*
 * Wraps the table header's default renderer, captured once at construction, and restyles the label
 * it returns to centred bold text; components that are not labels pass through unchanged.
 */
package com.norsavia.utils.ui;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * A table's column headers drawn by the header's own renderer, with their text centred in bold.
 */
public class HeaderRenderer implements TableCellRenderer {
	private final TableCellRenderer renderer;

	public HeaderRenderer(JTable table) {
		renderer = table.getTableHeader().getDefaultRenderer();
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// The wrapped renderer supplies the look and feel's own styling; only alignment and font
		// are changed afterwards.
		Component c = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (c instanceof JLabel) {
			((JLabel) c).setHorizontalAlignment(SwingConstants.CENTER);
			c.setFont(c.getFont().deriveFont(java.awt.Font.BOLD));
		}
		return c;
	}
}
