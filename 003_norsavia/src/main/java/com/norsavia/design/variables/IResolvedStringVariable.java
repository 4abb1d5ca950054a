/*
 * Value and status are read and set separately. All four of those calls declare Exception; getName
 * and isValid do not.
 */
package com.norsavia.design.variables;

/**
 * A live handle on a string variable or a string array element.
 */
public interface IResolvedStringVariable {
	String getName();
	boolean isValid();
	String getStringValue() throws Exception;
	void setStringValue(String value) throws Exception;
	int getStatus() throws Exception;
	void setStatus(int status) throws Exception;
}
