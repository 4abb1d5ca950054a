/*
 * Holds a pattern number and its input and output arrays as given; the getters return those same
 * arrays, so changes made through them alter the pattern.
 */
package com.norsavia.common;

import java.io.Serializable;

/**
 * A pattern held in memory.
 */
public class InMemPattern implements Pattern, Serializable {
	private static final long serialVersionUID = 1L;

	private final int patternNumber;
	private final double[] inputs;
	private final double[] outputs;

	public InMemPattern(int patternNumber, double[] inputs, double[] outputs) {
		this.patternNumber = patternNumber;
		this.inputs = inputs;
		this.outputs = outputs;
	}

	public int getPatternNumber() {
		return patternNumber;
	}

	public double[] getInputs() {
		return inputs;
	}

	public double[] getOutputs() {
		return outputs;
	}
}
