/*
 * The whole matrix is read or written as one Data[][]; both calls may throw, and no size getter is
 * offered.
 */
package com.norsavia.design.variables;

import com.norsavia.common.Data;

/**
 * A live handle on a number matrix, indexed [column][row].
 */
public interface IResolvedNumberMatrixVariable {
	String getName();
	boolean isValid();
	Data[][] getNumberMatrix() throws Exception;
	void setNumberMatrix(Data[][] values) throws Exception;
}
