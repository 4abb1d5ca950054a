/*
 * Always a type 10 call, carrying three parallel arrays: the names, their type bytes and their
 * values, matched by index.
 */
package com.norsavia.rtengine.remote;

/**
 * Sets variables of a running app; type 1 is a number (Double), 2 a string.
 */
public class UpdateVariableValuesAppCall extends AppCall {
	private static final long serialVersionUID = 1L;
	/**
	 * Package-private, so code in this package reads the arrays directly.
	 */
	final String[] variableNames;
	final byte[] variableTypes;
	final Object[] variableValues;

	public UpdateVariableValuesAppCall(String appPath, String[] variableNames, byte[] variableTypes, Object[] variableValues) {
		super(appPath, 10);
		this.variableNames = variableNames;
		this.variableTypes = variableTypes;
		this.variableValues = variableValues;
	}
}
