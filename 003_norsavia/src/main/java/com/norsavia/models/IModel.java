package com.norsavia.models;

import java.io.Serializable;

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

	int getNumInputs();

	int getNumOutputs();

	/**
	 * Outputs for the inputs, in the order of getOutputNames. The logger may be null.
	 */
	double[] consult(double[] inputs, Logger logger) throws Exception;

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
