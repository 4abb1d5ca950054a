/*
 * Presents one row name of a FilteredMatrix as a string variable that can only be read. The row is
 * the fixed index when it is 0 or more, otherwise the current value of the row index variable,
 * resolved on every read. Writing the value throws, the status always reads 0 and status writes
 * are ignored.
 */
package com.norsavia.components.filteredmatrix;

import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.design.variables.IResolvedStringVariable;

/**
 * String variable for one visible row name of the filtered view. Read-only.
 */
public class ResolvedFilteredMatrixRowNameVariable implements IResolvedStringVariable {

	final private String name;
	final private FilteredMatrix filteredMatrix;
	/**
	 * -1 means unset, so reads fall back to rowIndexVariable; if that is also null, the read
	 * throws.
	 */
	private int rowIndex = -1;
	private IResolvedNumberVariable rowIndexVariable;

	public ResolvedFilteredMatrixRowNameVariable(String name, FilteredMatrix filteredMatrix) {
		this.name = name;
		this.filteredMatrix = filteredMatrix;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public void setRowIndexVariable(IResolvedNumberVariable variable) {
		this.rowIndexVariable = variable;
	}

	public String getName() {
		return name;
	}

	@Override
	public String getStringValue() throws Exception {
		return filteredMatrix.getFilteredRowName(resolveRowIndex());
	}

	@Override
	public void setStringValue(String value) throws Exception {
		throw new UnsupportedOperationException("The row names of the filtered view "
				+ filteredMatrix.getName()
				+ " come from its source matrix and cannot be set.");
	}

	@Override
	public int getStatus() throws Exception {
		return 0;
	}

	@Override
	public void setStatus(int status) throws Exception {
	}

	public boolean isValid() {
		return true;
	}

	private int resolveRowIndex() throws Exception {
		if (rowIndex >= 0) {
			return rowIndex;
		}
		if (rowIndexVariable == null) {
			throw new Exception("No row index for " + name);
		}
		return rowIndexVariable.getNumberValue().getIntValue();
	}
}
