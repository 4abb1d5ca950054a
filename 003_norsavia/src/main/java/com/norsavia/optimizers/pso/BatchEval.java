/*
 * Extends the cost function so that a swarm can score many positions at once. BatchSwarm has
 * fillModelInputs write each position into one flat input array, runs the model once, then reads
 * back each position's cost with cost.
 */
package com.norsavia.optimizers.pso;

import com.norsavia.models.IModel;

/**
 * An Eval whose cost comes from a model, so that a whole population can be consulted in one
 * IModel.consultBatch call (BatchSwarm). adjustX, fillModelInputs and cost must be thread-safe.
 */
public interface BatchEval extends Eval {
	IModel getModel();

	/**
	 * The full model inputs for a position.
	 */
	double[] getFinalInputValues(double[] x);

	/**
	 * Writes the model inputs for the position into dest from destOffset on.
	 */
	void fillModelInputs(double[] position, double[] dest, int destOffset);

	/**
	 * The cost of the position from its model outputs, found in outputs from outputsOffset on.
	 */
	double cost(double[] position, double[] outputs, int outputsOffset);
}
