/*
 * Declares the calls that run a swarm, stop it from another thread and read its best result.
 */
package com.norsavia.optimizers.pso;

/**
 * A particle swarm optimizer.
 */
public interface ISwarm {
	/**
	 * Runs the optimization until the settings or stop() end it.
	 */
	void run();

	/**
	 * Ends a running optimization early (from another thread).
	 */
	void stop();

	/**
	 * A copy of the best position found.
	 */
	double[] getBestPos();

	double getBestFit();
}
