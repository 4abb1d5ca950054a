/*
 * Looks up a running app's variable values by qualified name, as Double or String.
 */
package com.norsavia.design.runtime.data;

/**
 * Values of a running app's variables, by qualified name ("Comp.Var", "Comp.Arr[2]").
 */
public interface IAppLiveData {
	/** @return the value, or null when there is none */
	Double getDoubleValue(String name);

	String getStringValue(String name);
}
