/*
 * The cells are Data objects, not String, and the whole matrix moves as one Data[][] in calls that
 * may throw.
 */
package com.norsavia.design.variables;

import com.norsavia.common.Data;

/**
 * A live handle on a string matrix, indexed [column][row].
 */
public interface IResolvedStringMatrixVariable {
	String getName();
	boolean isValid();
	Data[][] getStringMatrix() throws Exception;
	void setStringMatrix(Data[][] values) throws Exception;
}
