/*
 * Pairs a thread name with variable names; the manager matches the thread name without regard to
 * case.
 */
package com.norsavia.design.runtime;

import java.io.Serializable;

import com.norsavia.design.Design;
import com.norsavia.design.variables.ResolvedVariable;

/**
 * Variables to receive after each cycle of a thread.
 */
public class LiveDataSubscriptionInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String updateThread;
	private final String[] variableNames;
	/**
	 * transient, so it is not serialized and is null until resolveVariables runs, including after
	 * deserialization.
	 */
	private transient ResolvedVariable[] resolvedVariables;

	public LiveDataSubscriptionInfo(String updateThread, String[] variableNames) {
		this.updateThread = updateThread;
		this.variableNames = variableNames;
	}

	public String getUpdateThread() {
		return updateThread;
	}

	public String[] getVariableNames() {
		return variableNames;
	}

	/** Resolves the variables in a design; one that does not resolve is not valid. */
	public void resolveVariables(Design design) {
		// One entry per name, at the same index as in variableNames.
		resolvedVariables = new ResolvedVariable[variableNames.length];
		for (int i = 0; i < variableNames.length; i++)
			resolvedVariables[i] = new ResolvedVariable(design, variableNames[i]);
	}

	public ResolvedVariable[] getResolvedVariables() {
		return resolvedVariables;
	}
}
