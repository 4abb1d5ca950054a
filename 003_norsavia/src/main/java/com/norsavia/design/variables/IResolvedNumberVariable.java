/*
 * Value and status are read and set separately through the handle. Every call except getName and
 * isValid may throw Exception.
 */
package com.norsavia.design.variables;

import com.norsavia.common.Data;

/**
 * A live handle on a number variable, an array element, a matrix cell or a literal.
 */
public interface IResolvedNumberVariable {
	String getName();
	boolean isValid();
	Data getNumberValue() throws Exception;
	void setNumberValue(Data value) throws Exception;
	int getStatus() throws Exception;
	void setStatus(int status) throws Exception;
}
