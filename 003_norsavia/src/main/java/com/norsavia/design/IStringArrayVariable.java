/*
 * Gives access to the strings by index or as a whole array; the status of each element is read and
 * set by index and, unlike the values, declares no exception.
 */
package com.norsavia.design;

/**
 * An array of strings, each with its own status.
 */
public interface IStringArrayVariable {
	String getStringValue(int index) throws Exception;
	String[] getStringValue() throws Exception;
	void setStringValue(String[] val) throws Exception;
	void setStringValue(String val, int index) throws Exception;
	int getArraySize();
	int getStatus(int index);
	void setStatus(int index, int status);
}
