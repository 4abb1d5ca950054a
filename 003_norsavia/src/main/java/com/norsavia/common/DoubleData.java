/*
 * Pairs a millisecond time with a number in public mutable fields; with no status to consult,
 * isBad leaves the test to DoubleMath.IsBad.
 */
package com.norsavia.common;

import java.io.Serializable;

import com.norsavia.utils.DoubleMath;

/**
 * A plain timestamped number (time in ms) without a status: a bad value is stored as the bad
 * placeholder -99999.0.
 */
public class DoubleData implements Serializable {
	private static final long serialVersionUID = 1L;

	public long timestamp;
	public double value;

	public DoubleData(long timestamp, double value) {
		this.timestamp = timestamp;
		this.value = value;
	}

	public boolean isBad() {
		return DoubleMath.IsBad(value);
	}
}
