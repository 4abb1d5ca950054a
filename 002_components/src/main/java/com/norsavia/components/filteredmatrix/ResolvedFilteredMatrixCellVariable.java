/*
 * Reads and writes one cell of a FilteredMatrix as either a number or a string variable. Each
 * index is resolved again on every call: a fixed index of 0 or more wins; otherwise the paired
 * index variable is read, so the cell follows that variable's current value. Every accessor passes
 * the column index first and the row index second to the filtered matrix.
 */
package com.norsavia.components.filteredmatrix;

import com.norsavia.common.Data;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.design.variables.IResolvedStringVariable;

/**
 * String/number variable for one visible cell [row, column] of the filtered view.
 */
public class ResolvedFilteredMatrixCellVariable implements
		IResolvedNumberVariable, IResolvedStringVariable {

	final private String name;
	final private FilteredMatrix filteredMatrix;
	/**
	 * -1 means no fixed index, so resolution falls back to the index variable.
	 */
	private int rowIndex = -1;
	private int columnIndex = -1;
	private IResolvedNumberVariable rowIndexVariable;
	private IResolvedNumberVariable columnIndexVariable;

	public ResolvedFilteredMatrixCellVariable(String name, FilteredMatrix filteredMatrix) {
		this.name = name;
		this.filteredMatrix = filteredMatrix;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	public void setRowIndexVariable(IResolvedNumberVariable variable) {
		this.rowIndexVariable = variable;
	}

	public void setColumnIndexVariable(IResolvedNumberVariable variable) {
		this.columnIndexVariable = variable;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Data getNumberValue() throws Exception {
		Data data = filteredMatrix.getCellData(resolveColumnIndex(), resolveRowIndex());
		// A null cell is returned as a new Data rather than null.
		return data == null ? new Data() : data;
	}

	@Override
	public void setNumberValue(Data data) throws Exception {
		filteredMatrix.setCellData(resolveColumnIndex(), resolveRowIndex(), data);
	}

	@Override
	public int getStatus() throws Exception {
		// The status is read through getNumberValue, so an absent cell reports the status of a new
		// Data.
		return getNumberValue().getStatus();
	}

	@Override
	public void setStatus(int status) throws Exception {
		filteredMatrix.setCellStatus(resolveColumnIndex(), resolveRowIndex(), status);
	}

	@Override
	public String getStringValue() throws Exception {
		return filteredMatrix.getCellStringValue(resolveColumnIndex(), resolveRowIndex());
	}

	@Override
	public void setStringValue(String value) throws Exception {
		filteredMatrix.setCellStringValue(resolveColumnIndex(), resolveRowIndex(), value);
	}

	public boolean isValid() {
		return true;
	}

	private int resolveRowIndex() throws Exception {
		// For example, rowIndex -1 with a row index variable holding 4 resolves to row 4; with
		// neither set, the call throws naming this variable.
		if (rowIndex >= 0) {
			return rowIndex;
		}
		if (rowIndexVariable == null) {
			throw new Exception("No row index for " + name);
		}
		return rowIndexVariable.getNumberValue().getIntValue();
	}

	private int resolveColumnIndex() throws Exception {
		if (columnIndex >= 0) {
			return columnIndex;
		}
		if (columnIndexVariable == null) {
			throw new Exception("No column index for " + name);
		}
		return columnIndexVariable.getNumberValue().getIntValue();
	}
}
