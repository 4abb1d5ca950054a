/*
 * Presents the filtered view of a FilteredMatrix as both a number matrix and a string matrix
 * variable. Both getters return getFilteredData and both setters pass their Data[][] to
 * setFilteredData, so the two views read and write the same data.
 */
package com.norsavia.components.filteredmatrix;

import com.norsavia.common.Data;
import com.norsavia.design.variables.IResolvedNumberMatrixVariable;
import com.norsavia.design.variables.IResolvedStringMatrixVariable;

/**
 * Number/string matrix variable for the whole filtered view.
 */
public class ResolvedFilteredMatrixVariable implements IResolvedNumberMatrixVariable,
		IResolvedStringMatrixVariable {

	final private String name;
	final private FilteredMatrix filteredMatrix;

	public ResolvedFilteredMatrixVariable(String name, FilteredMatrix filteredMatrix) {
		this.name = name;
		this.filteredMatrix = filteredMatrix;
	}

	public String getName() {
		return name;
	}

	@Override
	public Data[][] getNumberMatrix() throws Exception {
		return filteredMatrix.getFilteredData();
	}

	public void setNumberMatrix(Data[][] values) throws Exception {
		filteredMatrix.setFilteredData(values);
	}

	public Data[][] getStringMatrix() throws Exception {
		return filteredMatrix.getFilteredData();
	}

	public void setStringMatrix(Data[][] values) throws Exception {
		filteredMatrix.setFilteredData(values);
	}

	public boolean isValid() {
		return true;
	}
}
