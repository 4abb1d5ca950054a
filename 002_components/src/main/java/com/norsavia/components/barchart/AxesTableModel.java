/*
 * Serves its own AxisInfo copies to a JTable, one row per axis, with edits applied straight to
 * those copies. Rows are added at the end as default axes and removed by index, and getAxes
 * returns the same objects in a new array. Every change fires the matching table event so the
 * table redraws.
 */
package com.norsavia.components.barchart;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

/**
 * Table model over copies of a chart's axes, one row per axis, with the columns Label, Auto
 * Range, Min and Max. The chart customizers edit the axes in it and take them back with getAxes.
 */
public class AxesTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	/**
	 * Rows in table order; a row's position is the axis index that bars and markers hold.
	 */
	private final ArrayList<AxisInfo> axes = new ArrayList<>();

	/**
	 * @param currentAxes copied, so the chart keeps its own until the customizer commits; null
	 *        gives an empty table
	 */
	public AxesTableModel(AxisInfo[] currentAxes) {
		if (currentAxes != null) {
			for (AxisInfo axis : currentAxes) {
				axes.add(new AxisInfo(axis));
			}
		}
	}

	public void addAxis() {
		axes.add(new AxisInfo());
		// The new axis is always the last row.
		fireTableRowsInserted(axes.size() - 1, axes.size() - 1);
	}

	/**
	 * Removes the axes at these rows (the array is sorted in place).
	 */
	public void removeAxes(int[] rows) {
		Arrays.sort(rows);
		// Removing from the highest index down keeps the lower indices valid. For example, rows
		// {1, 3} remove 3 first, then 1, and each delete event names the row as it stands at that
		// moment.
		for (int i = rows.length - 1; i >= 0; i--) {
			axes.remove(rows[i]);
			fireTableRowsDeleted(rows[i], rows[i]);
		}
	}

	/**
	 * @return the edited axes (the model's own objects, in a new array)
	 */
	public AxisInfo[] getAxes() {
		return axes.toArray(new AxisInfo[0]);
	}

	@Override
	public int getRowCount() {
		return axes.size();
	}

	@Override
	public int getColumnCount() {
		return 4;
	}

	@Override
	public String getColumnName(int column) {
		return new String[] { "Label", "Auto Range", "Min", "Max" }[column];
	}

	@Override
	public Class<?> getColumnClass(int column) {
		// Declaring Double for Min and Max makes the JTable edit them as numbers, so setValueAt
		// receives a Number or null.
		return column == 0 ? String.class : column == 1 ? Boolean.class : Double.class;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return true;
	}

	@Override
	public Object getValueAt(int row, int column) {
		AxisInfo axis = axes.get(row);
		switch (column) {
			case 0: return axis.getLabel();
			case 1: return axis.isAutoRange();
			case 2: return axis.getMin();
			default: return axis.getMax();
		}
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		AxisInfo axis = axes.get(row);
		switch (column) {
			// A cleared label is stored as "" rather than null.
			case 0: axis.setLabel(value == null ? "" : value.toString()); break;
			case 1: axis.setAutoRange((Boolean) value); break;
			// A cleared Min or Max cell keeps the old value.
			case 2: if (value != null) axis.setMin(((Number) value).doubleValue()); break;
			default: if (value != null) axis.setMax(((Number) value).doubleValue()); break;
		}
		fireTableCellUpdated(row, column);
	}
}
