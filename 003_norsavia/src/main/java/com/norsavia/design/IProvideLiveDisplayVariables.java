package com.norsavia.design;

/**
 * A bean whose variables are shown live while the app runs.
 */
public interface IProvideLiveDisplayVariables {
	/** Qualified names of the bean's own variables to show. */
	String[] getLiveDisplayVariableNames();

	/** Qualified names of the other components' variables the bean reads. */
	String[] getReferencedVariables();
}
