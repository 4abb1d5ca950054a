/*
 * Index-based access to a number array whose elements are Data values, each carrying a status.
 * Values can be read or written as whole arrays, as single Data, or as int or double. Statuses are
 * handled separately, either per index or all at once.
 */
package com.norsavia.design;

import com.norsavia.common.Data;

/**
 * An array of numbers, each with its own status.
 */
public interface INumberArrayVariable {
	String getUniqueName();
	Data[] getData() throws Exception;
	void setData(Data[] newValue) throws Exception;
	Data getData(int index) throws Exception;
	int getIntValue(int index) throws Exception;
	/**
	 * The setters take the value before the index, the reverse of the getters.
	 */
	void setIntValue(int val, int index) throws Exception;
	double getDoubleValue(int index) throws Exception;
	void setDoubleValue(double val, int index) throws Exception;
	int getArraySize();
	void setArraySize(int newSize);
	int[] getStatus() throws Exception;
	void setStatus(int[] status) throws Exception;
	int getStatus(int index) throws Exception;
	void setStatus(int newStatus, int index) throws Exception;
}
