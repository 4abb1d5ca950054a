/*
 * Defines the problem a swarm works on. Only getDim, the bounds and getCost must be given; the
 * defaults make it a one-objective problem with no repair step and a uniform random start.
 */
package com.norsavia.optimizers.pso;

import com.norsavia.utils.Randomizer;

/**
 * The problem a swarm solves: a position of getDim values, each in [getXMin, getXMax], and its
 * cost, which the swarm minimizes. Double.MAX_VALUE marks a failed evaluation.
 */
public interface Eval {
	int getDim();

	double getXMin(int index);

	double getXMax(int index);

	double getCost(double[] x);

	/**
	 * The cost of each objective (getObjectiveDim of them), for the multi-objective swarm.
	 */
	default double[] getCosts(double[] x) {
		// With a single objective, the one cost is wrapped in an array.
		return new double[] { getCost(x) };
	}

	/**
	 * Repairs a candidate in place (rate limits, custom constraints).
	 */
	default void adjustX(double[] x) {
	}

	default int getObjectiveDim() {
		return 1;
	}

	/**
	 * The objective's code (1 max, 2 min, 3 setpoint, 4 range, 0 none).
	 */
	default int getObjectiveType(int index) {
		return 0;
	}

	/**
	 * A random start position, uniform in the bounds.
	 */
	default void randomizeX(double[] x) {
		for (int i = 0; i < x.length; i++)
			x[i] = Randomizer.getInstance().Uniform(getXMin(i), getXMax(i));
	}
}
