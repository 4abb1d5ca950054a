/*
 * One variable's entry in an update; its getVariableType code decides which Java type getValue
 * returns.
 */
package com.norsavia.design.runtime.data;

/**
 * One variable's value in a live-data update; the type codes are those of DesignVariable.
 */
public interface ILiveData {
	String getVariableName();

	int getVariableType();

	/** @return Double, String, double[], String[], double[][] or String[][] by type; may be null */
	Object getValue();
}
