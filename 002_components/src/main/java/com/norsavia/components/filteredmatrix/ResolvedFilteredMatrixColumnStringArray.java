/*
 * Presents one column of a FilteredMatrix as a string array variable. The whole array is read and
 * written through the filtered matrix's column string methods, each element's status goes through
 * its cell methods, and the size is the filtered row count.
 */
package com.norsavia.components.filteredmatrix;

import com.norsavia.common.Data;
import com.norsavia.design.variables.IResolvedStringArrayVariable;
import com.norsavia.utils.GriffinLogger;

/**
 * Visible-row values of a string column of the filtered view.
 */
public class ResolvedFilteredMatrixColumnStringArray implements
		IResolvedStringArrayVariable {

	final private String name;
	final private FilteredMatrix filteredMatrix;
	final private int columnIndex;

	public ResolvedFilteredMatrixColumnStringArray(String name, FilteredMatrix filteredMatrix, int columnIndex) {
		this.name = name;
		this.filteredMatrix = filteredMatrix;
		this.columnIndex = columnIndex;
	}

	public String getName() {
		return name;
	}

	@Override
	public String[] getStringArray() throws Exception {
		return filteredMatrix.getColumnStringData(columnIndex);
	}

	@Override
	public void setStringArray(String[] values) throws Exception {
		filteredMatrix.setColumnStringData(columnIndex, values);
	}

	public int getStatus(int index) {
		try {
			Data data = filteredMatrix.getCellData(columnIndex, index);
			// A null cell or any exception while reading it gives status 2 instead of failing.
			return data == null ? 2 : data.getStatus();
		} catch (Exception ex) {
			return 2;
		}
	}

	public void setStatus(int index, int status) {
		try {
			// A failed status write is logged with the variable name and element index and is not
			// rethrown.
			filteredMatrix.setCellStatus(columnIndex, index, status);
		} catch (Exception ex) {
			GriffinLogger.error("Error setting the status of " + name + "[" + index + "]",
					ex);
		}
	}

	@Override
	public int getArraySize() {
		return filteredMatrix.getFilteredRowCount();
	}

	public boolean isValid() {
		return true;
	}
}
