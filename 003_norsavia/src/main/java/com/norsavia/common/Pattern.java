/*
 * Gives one pattern's number and its input and output value arrays.
 */
package com.norsavia.common;

/**
 * One training pattern: the input and output values of a data row.
 */
public interface Pattern {
	/**
	 * The data row number in the file it was read from (rejected rows count too).
	 */
	int getPatternNumber();

	double[] getInputs();

	double[] getOutputs();
}
