/*
 * Backs a two-column Swing table of query parameters with a list of QueryParameter objects built
 * from the array given to the constructor. The table reads and writes through getValueAt and
 * setValueAt. addRow and removeRow change the list and fire the matching events, and getParameters
 * hands the edited list back as an array.
 */
package com.norsavia.components.http;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

/**
 * The URL parameters of an Http bean as a Name / Value table. It edits copies; the bean gets them
 * through getParameters.
 */
public class QueryParamTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	private static final String[] COLUMN_NAMES = { "Name", "Value" };

	private final ArrayList<QueryParameter> parameters = new ArrayList<QueryParameter>();

	/**
	 * A null array gives an empty table. Each element is wrapped in new QueryParameter(parameter),
	 * so the table's objects are not the ones in the array.
	 */
	public QueryParamTableModel(QueryParameter[] parameters) {
		if (parameters != null) {
			for (QueryParameter parameter : parameters) {
				this.parameters.add(new QueryParameter(parameter));
			}
		}
	}

	public int getRowCount() {
		return parameters.size();
	}

	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return true;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		QueryParameter parameter = parameters.get(rowIndex);
		return columnIndex == 0 ? parameter.getName() : parameter.getValue();
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		// Both columns store trimmed text, and a null value becomes "", so "  q " is kept as "q".
		String text = aValue == null ? "" : aValue.toString().trim();
		if (columnIndex == 0) {
			parameters.get(rowIndex).setName(text);
		} else {
			parameters.get(rowIndex).setValue(text);
		}
		fireTableCellUpdated(rowIndex, columnIndex);
	}

	/**
	 * Appends an empty parameter.
	 */
	public void addRow() {
		parameters.add(new QueryParameter());
		fireTableRowsInserted(parameters.size() - 1, parameters.size() - 1);
	}

	/**
	 * Removes these rows, highest first so the lower indexes stay valid.
	 */
	public void removeRow(int[] rows) {
		// Cloning keeps the caller's array in its own order, and sorting accepts any selection
		// order; e.g. {3, 1} removes row 3 and then row 1.
		int[] sorted = rows.clone();
		Arrays.sort(sorted);
		for (int i = sorted.length - 1; i >= 0; i--) {
			parameters.remove(sorted[i]);
		}
		fireTableDataChanged();
	}

	/**
	 * @return the rows as edited, a new array
	 */
	public QueryParameter[] getParameters() {
		// The array is new, but its elements are the list's objects, so edits made later in the
		// table also change them.
		return parameters.toArray(new QueryParameter[0]);
	}
}
