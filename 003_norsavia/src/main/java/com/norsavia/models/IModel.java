/*
 * Describes a model's named inputs and outputs with their ranges and its consult call, plus
 * lifecycle hooks: modelDeserialized after loading, isStale to check the source file, and
 * isModelValid to check whether the model can be consulted.
 */
package com.norsavia.models;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.logging.log4j.Logger;

/**
 * A model saved in a .gmdl file: named inputs and outputs with their ranges, consulted for
 * outputs. Instances from ModelCache are shared, so consult must be thread-safe.
 */
public interface IModel extends Serializable {
	String getName();

	/**
	 * ModelFile sets it from the file name, with '_' read as a space.
	 */
	void setName(String name);

	String getDescription();

	void setDescription(String description);

	String[] getInputNames();

	double[] getInputMins();

	double[] getInputMaxs();

	String[] getOutputNames();

	double[] getOutputMins();

	double[] getOutputMaxs();

	default double getInputMins(int index) {
		// Each indexed default fetches the whole array and takes one element; an index out of
		// range throws.
		return getInputMins()[index];
	}

	default double getInputMaxs(int index) {
		return getInputMaxs()[index];
	}

	default double getOutputMins(int index) {
		return getOutputMins()[index];
	}

	default double getOutputMaxs(int index) {
		return getOutputMaxs()[index];
	}

	int getNumInputs();

	int getNumOutputs();

	/**
	 * Outputs for the inputs, in the order of getOutputNames. The logger may be null.
	 */
	double[] consult(double[] inputs, Logger logger) throws Exception;

	/**
	 * True when consultBatch is faster than consulting the rows one by one.
	 */
	default boolean isBatchConsultSupported() {
		return false;
	}

	/**
	 * Consults rows at once: inputs holds the rows one after the other (getNumInputs values each),
	 * and so does the result, with getNumOutputs values each.
	 */
	default double[] consultBatch(double[] inputs, int rows, Logger logger) throws Exception {
		// Row r reads inputs[r*numIn, (r+1)*numIn) and fills outputs[r*numOut, (r+1)*numOut); with
		// 3 inputs, 2 outputs and 2 rows, row 1 reads inputs[3..6) and writes outputs[2..4).
		int numIn = getNumInputs();
		int numOut = getNumOutputs();
		double[] outputs = new double[rows * numOut];
		// Only the first numOut values of each consult result are copied, and a shorter result
		// throws.
		for (int r = 0; r < rows; r++)
			System.arraycopy(consult(Arrays.copyOfRange(inputs, r * numIn, (r + 1) * numIn), logger), 0, outputs,
					r * numOut, numOut);
		return outputs;
	}

	/**
	 * True once the model file it was loaded from has changed: ask ModelCache again.
	 */
	boolean isStale();

	/**
	 * True when the model is trained and can be consulted.
	 */
	boolean isModelValid();

	/**
	 * Called by ModelFile after loading and naming the model, to set up its runtime state.
	 */
	void modelDeserialized();

	void setModelChanged(boolean changed);
}
