/*
 * Presents all row names of a FilteredMatrix as a read-only string array variable, with reads from
 * getFilteredRowNames and the size from getFilteredRowCount. Writing the array throws, each
 * element's status reads 0 and status writes do nothing.
 */
package com.norsavia.components.filteredmatrix;

import com.norsavia.design.variables.IResolvedStringArrayVariable;

/**
 * Visible row names of the filtered view. Read-only.
 */
public class ResolvedFilteredMatrixRowNamesVariable implements
		IResolvedStringArrayVariable {

	final private String name;
	final private FilteredMatrix filteredMatrix;

	public ResolvedFilteredMatrixRowNamesVariable(String name, FilteredMatrix filteredMatrix) {
		this.name = name;
		this.filteredMatrix = filteredMatrix;
	}

	public String getName() {
		return name;
	}

	@Override
	public String[] getStringArray() throws Exception {
		return filteredMatrix.getFilteredRowNames();
	}

	@Override
	public void setStringArray(String[] values) throws Exception {
		throw new UnsupportedOperationException("The row names of the filtered view "
				+ filteredMatrix.getName()
				+ " come from its source matrix and cannot be set.");
	}

	public int getStatus(int index) {
		return 0;
	}

	public void setStatus(int index, int status) {
	}

	@Override
	public int getArraySize() {
		return filteredMatrix.getFilteredRowCount();
	}

	public boolean isValid() {
		return true;
	}
}
