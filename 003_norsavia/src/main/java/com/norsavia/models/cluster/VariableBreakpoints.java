/*
 * Immutable split points of one variable. The constructor sorts a private copy, and readResolve
 * repeats that for deserialized instances. getMinMax turns a state index into the interval between
 * neighbouring breakpoints, using Double.MAX_VALUE extremes for the open ends.
 */
package com.norsavia.models.cluster;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * Breakpoints splitting a variable's values into states: n breakpoints give n + 1 states, the
 * first open below and the last open above.
 */
public class VariableBreakpoints implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String variableName;
	private final double[] breakpoints;

	/**
	 * The breakpoints may come in any order.
	 */
	public VariableBreakpoints(String variableName, double[] breakpoints) {
		this.variableName = variableName;
		// Cloning leaves the caller's array unsorted and keeps the caller from changing the sorted
		// copy afterwards.
		this.breakpoints = breakpoints.clone();
		Arrays.sort(this.breakpoints);
	}

	/**
	 * Sorts the breakpoints of a copy read back from a file (or a hand-written .gappj).
	 */
	private Object readResolve() {
		return new VariableBreakpoints(variableName, breakpoints);
	}

	public String getVariableName() {
		return variableName;
	}

	public double[] getBreakpoints() {
		// Returns a copy so callers can't break the sorted order.
		return breakpoints.clone();
	}

	public int getNumStates() {
		return breakpoints.length + 1;
	}

	/**
	 * {min, max} of the state; the open ends are -Double.MAX_VALUE and Double.MAX_VALUE.
	 */
	public double[] getMinMax(int state) {
		// Example with breakpoints {2, 5}: state 0 runs from -MAX to 2, state 1 from 2 to 5, and
		// state 2 from 5 to MAX. A state outside 0 to 2 throws an index exception.
		double min = state == 0 ? -Double.MAX_VALUE : breakpoints[state - 1];
		double max = state == breakpoints.length ? Double.MAX_VALUE : breakpoints[state];
		return new double[] { min, max };
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof VariableBreakpoints && Objects.equals(variableName, ((VariableBreakpoints) obj).variableName)
				&& Arrays.equals(breakpoints, ((VariableBreakpoints) obj).breakpoints);
	}

	@Override
	public int hashCode() {
		return Objects.hash(variableName, Arrays.hashCode(breakpoints));
	}
}
