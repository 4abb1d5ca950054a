/*
 * The whole array moves through String[] in one read or write, either of which may throw.
 * getArraySize declares none.
 */
package com.norsavia.design.variables;

/**
 * A live handle on a string array.
 */
public interface IResolvedStringArrayVariable {
	String getName();
	boolean isValid();
	int getArraySize();
	String[] getStringArray() throws Exception;
	void setStringArray(String[] values) throws Exception;
}
