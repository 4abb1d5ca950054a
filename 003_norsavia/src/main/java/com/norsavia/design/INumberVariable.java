/*
 * Lets callers read or write a number as a double, an int or a whole Data record, plus its status,
 * without knowing where it is held; every member except getName may throw.
 */
package com.norsavia.design;

import com.norsavia.common.Data;

/**
 * A single number held by a design variable (NumberVariable) or forwarded to another one
 * (ProxyNumberVariable).
 */
public interface INumberVariable {
	String getName();
	double getDoubleValue() throws Exception;
	void setDoubleValue(double val) throws Exception;
	void setDoubleValue(double val, int status) throws Exception;
	int getIntValue() throws Exception;
	void setIntValue(int val) throws Exception;
	int getStatus() throws Exception;
	void setStatus(int status) throws Exception;
	Data getData() throws Exception;
	void setData(Data val) throws Exception;
}
