/*
 * Holds a column's name and its running value range; nothing here widens the range, so callers
 * compare each value and call the setters.
 */
package com.norsavia.common;

/**
 * Name and value range of a data file column. The range starts empty (min above max), so the
 * first value read sets both.
 */
public class ColumnInfo {
	private final String name;
	private double min = Double.MAX_VALUE;
	/**
	 * -Double.MAX_VALUE is the most negative finite double, so any first value, negative ones
	 * included, replaces both bounds.
	 */
	private double max = -Double.MAX_VALUE;

	public ColumnInfo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public double getMin() {
		return min;
	}

	public void setMin(double min) {
		this.min = min;
	}

	public double getMax() {
		return max;
	}

	public void setMax(double max) {
		this.max = max;
	}
}
