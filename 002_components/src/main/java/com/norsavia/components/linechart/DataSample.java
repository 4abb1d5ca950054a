/*
 * A serializable record that pairs a millisecond timestamp with one value per chart line.
 */
package com.norsavia.components.linechart;

import java.io.Serializable;
import java.util.Arrays;

/**
 * One sample of a line chart data set: when it was taken (ms) and one value per line, NaN where
 * there is none.
 */
public class DataSample implements Serializable {
	private static final long serialVersionUID = 1L;

	public long timestamp;
	public double[] yValues;

	/**
	 * @return true if the other sample holds the same values (NaN equals NaN), whatever its time
	 */
	public boolean sameValues(DataSample other) {
		// Compares only yValues, using Arrays.equals: two null arrays match, and 0.0 differs from
		// -0.0.
		return other != null && Arrays.equals(yValues, other.yValues);
	}
}
