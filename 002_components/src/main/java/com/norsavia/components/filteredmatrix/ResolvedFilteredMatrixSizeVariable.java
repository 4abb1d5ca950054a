/*
 * Presents either the column count or the filtered row count of a FilteredMatrix as a number
 * variable that cannot be written. The flag given at construction picks which count.
 */
package com.norsavia.components.filteredmatrix;

import com.norsavia.common.Data;
import com.norsavia.design.variables.IResolvedNumberVariable;

/**
 * Read-only visible row or column count of the filtered view.
 */
public class ResolvedFilteredMatrixSizeVariable implements IResolvedNumberVariable {

	final private String name;
	final private FilteredMatrix filteredMatrix;
	final private boolean columnCount;

	public ResolvedFilteredMatrixSizeVariable(String name, FilteredMatrix filteredMatrix, boolean columnCount) {
		this.name = name;
		this.filteredMatrix = filteredMatrix;
		this.columnCount = columnCount;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Data getNumberValue() throws Exception {
		int size = columnCount
				? filteredMatrix.getColumnCount()
				: filteredMatrix.getFilteredRowCount();
		// A new Data is built on each read from the current time in milliseconds, the count read
		// at that moment and 0, so the value follows the filter as it changes.
		return new Data(System.currentTimeMillis(), size, 0);
	}

	@Override
	public void setNumberValue(Data data) throws Exception {
		throw new UnsupportedOperationException("Cannot change the size of the filtered view "
				+ filteredMatrix.getName());
	}

	@Override
	public int getStatus() throws Exception {
		return 0;
	}

	@Override
	public void setStatus(int status) throws Exception {
		throw new UnsupportedOperationException("Cannot change the size of the filtered view "
				+ filteredMatrix.getName());
	}

	public boolean isValid() {
		return true;
	}
}
