/*
 * Presents one column of a FilteredMatrix as a number array variable. Reads and writes pass the
 * fixed column index to the filtered matrix's column data methods, and the array size is its
 * filtered row count.
 */
package com.norsavia.components.filteredmatrix;

import com.norsavia.common.Data;
import com.norsavia.design.variables.IResolvedNumberArrayVariable;

/**
 * Visible-row values of one column of the filtered view.
 */
public class ResolvedFilteredMatrixColumnVariable implements
		IResolvedNumberArrayVariable {

	final private String name;
	final private FilteredMatrix filteredMatrix;
	final private int columnIndex;

	public ResolvedFilteredMatrixColumnVariable(String name, FilteredMatrix filteredMatrix, int columnIndex) {
		this.name = name;
		this.filteredMatrix = filteredMatrix;
		this.columnIndex = columnIndex;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Data[] getNumberArray() throws Exception {
		return filteredMatrix.getColumnData(columnIndex);
	}

	@Override
	public void setNumberArray(Data[] values) throws Exception {
		filteredMatrix.setColumnData(columnIndex, values);
	}

	@Override
	public int getArraySize() {
		return filteredMatrix.getFilteredRowCount();
	}

	public boolean isValid() {
		return true;
	}
}
