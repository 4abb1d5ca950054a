/*
 * Reads and writes one string and its status; only the value accessors declare exceptions, the
 * status accessors do not.
 */
package com.norsavia.design;

/**
 * A single string held by a design variable (StringVariable) or forwarded to another one
 * (ProxyStringVariable).
 */
public interface IStringVariable {
	String getName();
	String getStringValue() throws Exception;
	void setStringValue(String val) throws Exception;
	int getStatus();
	void setStatus(int status);
}
