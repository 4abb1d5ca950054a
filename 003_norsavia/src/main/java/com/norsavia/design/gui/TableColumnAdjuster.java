/*
 * Measures each column as the widest preferred size among its rendered header and every rendered
 * cell, then sets that as the column's preferred and current width. The constructor hooks one
 * listener to the current model and moves it when the "model" property changes, so events from a
 * replaced model stop arriving.
 */
package com.norsavia.design.gui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Sizes a table's columns to their header and content. Once built it sizes them again whenever
 * the table's data changes or the table gets a new model.
 */
public class TableColumnAdjuster {
	/**
	 * Extra pixels added to each column beyond the intercell spacing.
	 */
	private static final int SPACING = 8;

	private final JTable table;
	// Later, so the table has rebuilt its columns first.
	private final TableModelListener modelListener = e -> SwingUtilities.invokeLater(this::adjustColumns);

	public TableColumnAdjuster(JTable table) {
		this.table = table;
		table.getModel().addTableModelListener(modelListener);
		// Removing from the old model first keeps a swapped-out model from triggering further
		// adjustments.
		table.addPropertyChangeListener("model", e -> {
			((TableModel) e.getOldValue()).removeTableModelListener(modelListener);
			((TableModel) e.getNewValue()).addTableModelListener(modelListener);
			adjustColumns();
		});
	}

	public void adjustColumns() {
		for (int col = 0; col < table.getColumnCount(); col++) {
			TableColumn column = table.getColumnModel().getColumn(col);
			// A column's own header renderer wins; otherwise the header's default renderer
			// measures the title.
			TableCellRenderer headerRenderer = column.getHeaderRenderer() != null ? column.getHeaderRenderer()
					: table.getTableHeader().getDefaultRenderer();
			Component header = headerRenderer.getTableCellRendererComponent(table, column.getHeaderValue(), false,
					false, -1, col);
			int width = header.getPreferredSize().width;
			// Every row is rendered, so the cost grows with the row count.
			for (int row = 0; row < table.getRowCount(); row++) {
				Component cell = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
				width = Math.max(width, cell.getPreferredSize().width);
			}
			// Example: a widest cell of 60 pixels with an intercell spacing of 1 gives 60 + 1 + 8
			// = 69.
			width += table.getIntercellSpacing().width + SPACING;
			column.setPreferredWidth(width);
			column.setWidth(width);
		}
	}
}
