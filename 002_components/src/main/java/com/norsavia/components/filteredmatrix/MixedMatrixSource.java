/*
 * Exposes a MixedMatrix's columns, row names and cells through the MatrixSource methods, where
 * each column is either a string column (column type 3) or numeric. Readers find the column
 * through getColumn and fall back to "", 0, false, null or an empty list when it is missing.
 * Writers validate through requireCell, which throws, then store the value and mark the matrix as
 * modified.
 */
package com.norsavia.components.filteredmatrix;

import com.norsavia.common.Data;
import com.norsavia.components.mixedmatrix.MixedMatrix;
import com.norsavia.components.mixedmatrix.MixedMatrixColumn;
import com.norsavia.components.tableview.ValueColorPair;
import com.norsavia.design.GAppBean;
import com.norsavia.utils.text.TextUtils;

import java.util.ArrayList;

/**
 * Adapts a MixedMatrix to the generic MatrixSource view.
 */
public class MixedMatrixSource extends MatrixSource {

	final private MixedMatrix matrix;

	MixedMatrixSource(MixedMatrix matrix) {
		this.matrix = matrix;
	}

	@Override
	public GAppBean getBean() {
		return matrix;
	}

	@Override
	public int getColumnCount() {
		MixedMatrixColumn[] columns = matrix.getColumns();
		return columns == null ? 0 : columns.length;
	}

	@Override
	public int getRowCount() {
		// The row count is the length of the row names (0 when there are none), not the length of
		// any column's data.
		return getRowNames().length;
	}

	private MixedMatrixColumn getColumn(int col) {
		MixedMatrixColumn[] columns = matrix.getColumns();
		return columns != null && col >= 0 && col < columns.length
				? columns[col]
				: null;
	}

	@Override
	public String getColumnName(int col) {
		MixedMatrixColumn column = getColumn(col);
		return column == null ? "" : column.getName();
	}

	@Override
	public String getColumnDisplayHeader(int col) {
		MixedMatrixColumn column = getColumn(col);
		return column == null ? "" : column.getColumnDisplayHeader();
	}

	@Override
	public boolean isStringColumn(int col) {
		MixedMatrixColumn column = getColumn(col);
		// Column type 3 is what getCellStringValue and the setters also test to take the string
		// path.
		return column != null && column.getColumnType() == 3;
	}

	@Override
	public boolean isDisplayColumn(int col) {
		MixedMatrixColumn column = getColumn(col);
		return column != null && column.isDisplayColumn();
	}

	@Override
	public int getColumnHorizontalAlign(int col) {
		MixedMatrixColumn column = getColumn(col);
		return column == null ? 0 : column.getDisplayHorizontalAlign();
	}

	@Override
	public boolean isValueBasedBackgroundColor(int col) {
		MixedMatrixColumn column = getColumn(col);
		return column != null && column.isValueBasedBackgroundColor();
	}

	@Override
	public ArrayList<ValueColorPair> getValueColors(int col) {
		MixedMatrixColumn column = getColumn(col);
		// A column without a list yields a new empty list, so callers never receive null.
		if (column != null && column.getValueColors() != null) {
			return column.getValueColors();
		}
		return new ArrayList<ValueColorPair>();
	}

	@Override
	public ArrayList<ValueColorPair> getStringValueColors(int col) {
		MixedMatrixColumn column = getColumn(col);
		if (column != null && column.getStringValueColors() != null) {
			return column.getStringValueColors();
		}
		return new ArrayList<ValueColorPair>();
	}

	@Override
	public String getHeaderHyperLink(int col) {
		MixedMatrixColumn column = getColumn(col);
		return column == null ? null : column.getHeaderHyperLink();
	}

	@Override
	public String[] getRowNames() {
		String[] rows = matrix.getRowNames();
		return rows == null ? new String[0] : rows;
	}

	@Override
	public String getRowNameTitle() {
		String title = matrix.getRowNameTitle();
		return title == null ? "" : title;
	}

	@Override
	public Data getCellData(int col, int row) {
		MixedMatrixColumn column = getColumn(col);
		if (column == null) {
			return null;
		}
		Data[] columnData = column.getColumnData();
		// The row is checked against this column's own data length, so a row can be in range for
		// one column and out of range for another.
		return columnData != null && row >= 0 && row < columnData.length
				? columnData[row]
				: null;
	}

	@Override
	public String getCellStringValue(int col, int row) {
		MixedMatrixColumn column = getColumn(col);
		if (column == null) {
			return "";
		}
		// String columns return their text straight from the column, and the row's bounds are left
		// to getColumnStringData.
		if (column.getColumnType() == 3) {
			return column.getColumnStringData(row);
		}
		Data value = getCellData(col, row);
		// Numeric cells that are missing or report isBad come back as ""; otherwise the double
		// goes through TextUtils.FormatDouble.
		return value == null || value.isBad()
				? ""
				: TextUtils.FormatDouble(value.getDoubleValue());
	}

	@Override
	public String formatNumber(int col, double value) {
		MixedMatrixColumn column = getColumn(col);
		if (column == null) {
			return "";
		}
		// Display type 1 formats as a date and 2 through the column's string map; any other value,
		// e.g. 0, goes to formatNumeric.
		switch (column.getColumnDisplayType()) {
			case 1:
				return column.formatDate(value);
			case 2:
				return column.formatStringMap(value);
			default:
				return column.formatNumeric(value);
		}
	}

	@Override
	public void setCellData(int col, int row, Data value) throws Exception {
		MixedMatrixColumn column = requireCell(col, row);
		// String columns store the Data's value via toString, with null becoming "", plus its
		// status; numeric columns store its double and status.
		if (column.getColumnType() == 3) {
			column.setColumnStringValue(row,
					value.getValue() == null ? "" : value.getValue().toString(),
					value.getStatus());
		} else {
			column.setColumnDataValue(row, value.getDoubleValue(), value.getStatus());
		}
		// The modified flag is set only after a store, so an index rejected by requireCell leaves
		// it untouched.
		matrix.setValueModified(true);
	}

	@Override
	public void setCellStringValue(int col, int row, String value) throws Exception {
		MixedMatrixColumn column = requireCell(col, row);
		if (column.getColumnType() == 3) {
			// Text is kept as given, with null becoming "", and status 0, as on the numeric paths
			// below.
			column.setColumnStringValue(row, value == null ? "" : value, 0);
			matrix.setValueModified(true);
			return;
		}

		double numeric;
		// Display type 2 stores the index that getMappedStringIndex returns as a number, e.g. 2
		// becomes 2.0; a negative index rejects the text.
		if (column.getColumnDisplayType() == 2) {
			int index = column.getMappedStringIndex(value);
			if (index < 0) {
				throw new Exception("Value " + value
						+ " is not one of the mapped strings of column "
						+ matrix.getName() + "." + column.getName());
			}
			numeric = index;
		} else {
			try {
				// Other numeric columns parse the trimmed text, so " 12.5 " stores 12.5; a parse
				// failure is rethrown naming matrix and column.
				numeric = Double.parseDouble(value.trim());
			} catch (NumberFormatException ex) {
				throw new Exception("Value " + value + " is not a number, and column "
						+ matrix.getName() + "." + column.getName() + " is numeric");
			}
		}
		column.setColumnDataValue(row, numeric, 0);
		matrix.setValueModified(true);
	}

	@Override
	public void setCellStatus(int col, int row, int status) throws Exception {
		MixedMatrixColumn column = requireCell(col, row);
		column.setColumnDataStatus(row, status);
		matrix.setValueModified(true);
	}

	/**
	 * Both indices are checked before any write; the row is checked against the column's Data[]
	 * length, even for string columns.
	 */
	private MixedMatrixColumn requireCell(int col, int row) throws Exception {
		MixedMatrixColumn column = getColumn(col);
		if (column == null) {
			throw new Exception("Invalid column index " + col + " for mixed matrix "
					+ matrix.getName());
		}
		Data[] columnData = column.getColumnData();
		if (columnData == null || row < 0 || row >= columnData.length) {
			throw new Exception("Invalid row index " + row + " for mixed matrix "
					+ matrix.getName());
		}
		return column;
	}
}
