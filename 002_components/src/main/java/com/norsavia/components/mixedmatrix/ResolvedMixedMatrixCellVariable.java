/*
 * Exposes one matrix cell as both a number and a string variable, located by fixed row and column
 * indexes or, where an index is -1, by the current value of a number variable. Each cell access
 * resolves the indexes afresh, checks them against the column array passed in and reads or writes
 * through MixedMatrixColumn. Each write flags the owning matrix as modified.
 */
package com.norsavia.components.mixedmatrix;

import com.norsavia.common.Data;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.design.variables.IResolvedStringVariable;

public class ResolvedMixedMatrixCellVariable 
	implements 
		IResolvedNumberVariable,
		IResolvedStringVariable
{

	String name;
	MixedMatrix matrix;
	MixedMatrixColumn columns[];
	
	/**
	 * -1 means the index comes from the matching index variable, which must then be set before any
	 * cell access.
	 */
	int rowIndex = -1;
	int columnIndex = -1;
	IResolvedNumberVariable rowIndexVariable;
	IResolvedNumberVariable columnIndexVariable;
	
	public ResolvedMixedMatrixCellVariable(String variable, MixedMatrix matrix, MixedMatrixColumn[] columns) {
		this.name = variable;
		this.matrix = matrix;
		this.columns = columns;
	}
	
	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}
	
	public void setRowIndexVariable(IResolvedNumberVariable rowIndexVariable) {
		this.rowIndexVariable = rowIndexVariable;
	}

	public void setColumnIndexVariable(IResolvedNumberVariable columnIndexVariable) {
		this.columnIndexVariable = columnIndexVariable;
	}

	/**
	 * For example, row 5 in a five-row column throws "Row Array Index 5 greater than 4".
	 */
	@Override
	public Data getNumberValue() throws Exception {

		int ri = 0;
		if(rowIndex < 0) {
			ri = this.rowIndexVariable.getNumberValue().getIntValue();
		}
		else {
			ri = rowIndex;
		}
		int ci = 0;
		if(columnIndex < 0) {
			ci = this.columnIndexVariable.getNumberValue().getIntValue();
		}
		else {
			ci = columnIndex;
		}
		if(ci >= this.columns.length) {
			throw new Exception("Column Array Index " + ci + " greater than " + (this.columns.length-1)); 
		}
		if(ri >= this.columns[ci].getColumnData().length) {
			throw new Exception("Row Array Index " + ri + " greater than " + (this.columns[ci].getColumnData().length-1)); 
		}
		// Returns the stored cell object itself, so changes a caller makes to it alter the matrix
		// without setting the modified flag.
		return this.columns[ci].getColumnData()[ri];
	}

	@Override
	public void setNumberValue(Data data) throws Exception {
		int ri = 0;
		if(rowIndex < 0) {
			ri = this.rowIndexVariable.getNumberValue().getIntValue();
		}
		else {
			ri = rowIndex;
		}
		int ci = 0;
		if(columnIndex < 0) {
			ci = this.columnIndexVariable.getNumberValue().getIntValue();
		}
		else {
			ci = columnIndex;
		}
		if(ci >= this.columns.length) {
			throw new Exception("Column Array Index " + ci + " greater than " + (this.columns.length-1)); 
		}
		if(ri >= this.columns[ci].getColumnData().length) {
			throw new Exception("Row Array Index " + ri + " greater than " + (this.columns[ci].getColumnData().length-1)); 
		}
		// Only the double and the status are copied from the given Data into the existing cell.
		this.columns[ci].setColumnDataValue(ri, data.getDoubleValue(), data.getStatus());
		this.matrix.setValueModified(true);
	}

	/**
	 * Unlike the string-only variable, this throws on a bad index instead of ignoring it.
	 */
	@Override
	public void setStatus(int status) throws Exception {
		int ri = 0;
		if(rowIndex < 0) {
			ri = this.rowIndexVariable.getNumberValue().getIntValue();
		}
		else {
			ri = rowIndex;
		}
		int ci = 0;
		if(columnIndex < 0) {
			ci = this.columnIndexVariable.getNumberValue().getIntValue();
		}
		else {
			ci = columnIndex;
		}
		if(ci >= this.columns.length) {
			throw new Exception("Column Array Index " + ci + " greater than " + (this.columns.length-1)); 
		}
		if(ri >= this.columns[ci].getColumnData().length) {
			throw new Exception("Row Array Index " + ri + " greater than " + (this.columns[ci].getColumnData().length-1)); 
		}
		this.columns[ci].setColumnDataStatus(ri, status);
		this.matrix.setValueModified(true);
	}

	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * Goes through getNumberValue, so index errors propagate instead of turning into a fallback
	 * status.
	 */
	@Override
	public int getStatus() throws Exception {
		return this.getNumberValue().getStatus();
	}

	public boolean isValid() {
		return true;
	}

	/**
	 * Returns the cell value's toString, whatever the column type.
	 */
	@Override
	public String getStringValue() throws Exception {
		int ri = 0;
		if(rowIndex < 0) {
			ri = this.rowIndexVariable.getNumberValue().getIntValue();
		}
		else {
			ri = rowIndex;
		}
		int ci = 0;
		if(columnIndex < 0) {
			ci = this.columnIndexVariable.getNumberValue().getIntValue();
		}
		else {
			ci = columnIndex;
		}
		if(ci >= this.columns.length) {
			throw new Exception("Column Array Index " + ci + " greater than " + (this.columns.length-1)); 
		}
		if(ri >= this.columns[ci].getColumnData().length) {
			throw new Exception("Row Array Index " + ri + " greater than " + (this.columns[ci].getColumnData().length-1)); 
		}
		return this.columns[ci].getColumnData()[ri].getValue().toString();
	}

	/**
	 * Stores the string with status 0, as the string-only variable does, and then marks the matrix
	 * modified.
	 */
	@Override
	public void setStringValue(String sval) throws Exception {
		int ri = 0;
		if(rowIndex < 0) {
			ri = this.rowIndexVariable.getNumberValue().getIntValue();
		}
		else {
			ri = rowIndex;
		}
		int ci = 0;
		if(columnIndex < 0) {
			ci = this.columnIndexVariable.getNumberValue().getIntValue();
		}
		else {
			ci = columnIndex;
		}
		if(ci >= this.columns.length) {
			throw new Exception("Column Array Index " + ci + " greater than " + (this.columns.length-1)); 
		}
		if(ri >= this.columns[ci].getColumnData().length) {
			throw new Exception("Row Array Index " + ri + " greater than " + (this.columns[ci].getColumnData().length-1)); 
		}
		this.columns[ci].setColumnStringValue(ri, sval, 0);
		this.matrix.setValueModified(true);
	}

}
