/*
 * Exposes a plain Matrix, whose columns all hold Data[] values, through the MatrixSource methods.
 * Readers resolve the column through getColumn or getColumnData, which give null for a missing
 * array or an out-of-range index, and then fall back to "", 0, false, null or an empty list.
 * Writers check both indices in requireCell, which throws, then store a double with a status and
 * mark the matrix modified.
 */
package com.norsavia.components.filteredmatrix;

import com.norsavia.common.Data;
import com.norsavia.components.matrix.Matrix;
import com.norsavia.components.matrix.MatrixColumn;
import com.norsavia.components.tableview.ValueColorPair;
import com.norsavia.design.GAppBean;
import com.norsavia.utils.text.TextUtils;

import java.util.ArrayList;

/**
 * Adapts a plain Matrix to the generic MatrixSource view.
 * Every column is a numeric Data[] column, so the type questions always
 * answer "numeric" and the string methods keep their safe defaults.
 */
public class PlainMatrixSource extends MatrixSource {

	final private Matrix matrix;

	PlainMatrixSource(Matrix matrix) {
		this.matrix = matrix;
	}

	@Override
	public GAppBean getBean() {
		return matrix;
	}

	@Override
	public int getColumnCount() {
		MatrixColumn[] columns = matrix.getColumns();
		return columns == null ? 0 : columns.length;
	}

	@Override
	public int getRowCount() {
		// The row count is the length of the row names, 0 when there are none, not the length of a
		// column's data.
		return getRowNames().length;
	}

	private MatrixColumn getColumn(int col) {
		MatrixColumn[] columns = matrix.getColumns();
		return columns != null && col >= 0 && col < columns.length
				? columns[col]
				: null;
	}

	private Data[] getColumnData(int col) {
		MatrixColumn column = getColumn(col);
		// Null for a missing column, which getCellData then reports as a null cell.
		return column == null ? null : column.getColumnData();
	}

	@Override
	public String getColumnName(int col) {
		MatrixColumn column = getColumn(col);
		return column == null ? "" : column.getName();
	}

	@Override
	public String getColumnDisplayHeader(int col) {
		MatrixColumn column = getColumn(col);
		return column == null ? "" : column.getColumnDisplayHeader();
	}

	@Override
	public boolean isStringColumn(int col) {
		// Always false, so callers never take a string-column path for a plain matrix.
		return false;
	}

	@Override
	public boolean isDisplayColumn(int col) {
		MatrixColumn column = getColumn(col);
		return column != null && column.isDisplayColumn();
	}

	@Override
	public int getColumnHorizontalAlign(int col) {
		MatrixColumn column = getColumn(col);
		return column == null ? 0 : column.getDisplayHorizontalAlign();
	}

	@Override
	public boolean isValueBasedBackgroundColor(int col) {
		MatrixColumn column = getColumn(col);
		return column != null && column.isValueBasedBackgroundColor();
	}

	@Override
	public ArrayList<ValueColorPair> getValueColors(int col) {
		MatrixColumn column = getColumn(col);
		if (column != null && column.getValueColors() != null) {
			return column.getValueColors();
		}
		return new ArrayList<ValueColorPair>();
	}

	@Override
	public ArrayList<ValueColorPair> getStringValueColors(int col) {
		// A new empty list on every call, whatever the column index.
		return new ArrayList<ValueColorPair>();
	}

	@Override
	public String getHeaderHyperLink(int col) {
		MatrixColumn column = getColumn(col);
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
		Data[] columnData = getColumnData(col);
		// The row is checked against this column's own data length.
		return columnData != null && row >= 0 && row < columnData.length
				? columnData[row]
				: null;
	}

	@Override
	public String getCellStringValue(int col, int row) {
		Data value = getCellData(col, row);
		// Cells that are missing or report isBad format as ""; any other cell's double goes
		// through TextUtils.FormatDouble.
		return value == null || value.isBad()
				? ""
				: TextUtils.FormatDouble(value.getDoubleValue());
	}

	@Override
	public String formatNumber(int col, double value) {
		MatrixColumn column = getColumn(col);
		if (column == null) {
			return "";
		}
		// Display type 1 formats as a date and 2 through the string map; any other value uses
		// formatNumeric.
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
		MatrixColumn column = requireCell(col, row);
		// Only the Data's double and status are stored, and the modified flag follows the store,
		// so a bad index leaves it unset.
		column.setColumnDataValue(row, value.getDoubleValue(), value.getStatus());
		matrix.setValueModified(true);
	}

	@Override
	public void setCellStringValue(int col, int row, String value) throws Exception {
		MatrixColumn column = requireCell(col, row);
		double numeric;
		// Display type 2 stores the mapped-string index as a number, e.g. 2 becomes 2.0; a
		// negative index rejects the text.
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
				// Other columns parse the trimmed text, so " 12.5 " stores 12.5; a failure is
				// rethrown naming matrix and column. Both paths write status 0.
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
		MatrixColumn column = requireCell(col, row);
		column.setColumnDataStatus(row, status);
		matrix.setValueModified(true);
	}

	/**
	 * Throws before any write for a missing column or a row outside that column's data.
	 */
	private MatrixColumn requireCell(int col, int row) throws Exception {
		MatrixColumn column = getColumn(col);
		if (column == null) {
			throw new Exception("Invalid column index " + col + " for matrix "
					+ matrix.getName());
		}
		Data[] columnData = column.getColumnData();
		if (columnData == null || row < 0 || row >= columnData.length) {
			throw new Exception("Invalid row index " + row + " for matrix "
					+ matrix.getName());
		}
		return column;
	}
}
