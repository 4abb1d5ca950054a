/*
 * The whole array moves through Data[] in one read or write, either of which may throw.
 * getArraySize declares no exception.
 */
package com.norsavia.design.variables;

import com.norsavia.common.Data;

/**
 * A live handle on a number array.
 */
public interface IResolvedNumberArrayVariable {
	String getName();
	boolean isValid();
	int getArraySize();
	Data[] getNumberArray() throws Exception;
	void setNumberArray(Data[] values) throws Exception;
}
