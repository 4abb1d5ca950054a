/*
 * Binds a named string variable to one matrix cell, addressed by a fixed row and column or, for an
 * index left at -1, by the current value of a number variable. Each cell access resolves both
 * indexes afresh against the column array given at construction, and writes flag the owning matrix
 * as modified.
 */
package com.norsavia.components.mixedmatrix;

import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.design.variables.IResolvedStringVariable;

public class ResolvedMixedMatrixCellStringVariable implements IResolvedStringVariable {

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

	public ResolvedMixedMatrixCellStringVariable(String variable, MixedMatrix matrix, MixedMatrixColumn[] columns) {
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
	 * Reads through getColumnStringData, so a null cell value comes back as "".
	 */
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
		// An index equal to the column count, such as 3 with three columns, is reported with this
		// message rather than as an array index error.
		if(ci >= this.columns.length) {
			throw new Exception("Column Array Index " + ci + " greater than " + (this.columns.length-1)); 
		}
		if(ri >= this.columns[ci].getColumnData().length) {
			throw new Exception("Row Array Index " + ri + " greater than " + (this.columns[ci].getColumnData().length-1)); 
		}
		return this.columns[ci].getColumnStringData(ri);
	}

	/**
	 * Writes the string with status 0 and then marks the matrix modified.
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

	/**
	 * Any failure, including an out-of-range index, is swallowed and the matrix is left unmarked.
	 */
	public void setStatus(int status) {
		try {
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
				return;
			}
			if(ri >= this.columns[ci].getColumnData().length) {
				return;
			}
			this.columns[ci].setColumnDataStatus(ri, status);
			this.matrix.setValueModified(true);
		}
		catch(Exception e) {
			
		}
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Any failure, such as an unset index variable or a row past the end, yields status 2.
	 */
	public int getStatus() {
		try {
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
			return this.columns[ci].getColumnData()[ri].getStatus();
		}
		catch(Exception e) {
			return 2;
		}
	}

	public boolean isValid() {
		return true;
	}

}
