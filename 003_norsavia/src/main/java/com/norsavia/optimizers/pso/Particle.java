/*
 * Holds a particle's state, which the swarm classes change directly through the package-private
 * fields.
 */
package com.norsavia.optimizers.pso;

/**
 * A member of a swarm: its position, velocity, fitness, and the best position it has seen.
 */
public class Particle {
	final double[] x;
	final double[] v;
	/**
	 * MAX_VALUE until scored, so an unscored particle sorts as the worst.
	 */
	double fit = Double.MAX_VALUE;
	/**
	 * Set only by the multi-objective swarm.
	 */
	double[] costs;
	double[] bestX;
	double bestFit = Double.MAX_VALUE;
	double[] bestCosts;

	Particle(int dim) {
		x = new double[dim];
		v = new double[dim];
	}

	/**
	 * The cost at the current position (the summed costs in a multi-objective swarm).
	 */
	public double getFit() {
		return fit;
	}

	public double[] getX() {
		return x;
	}

	public double getBestFit() {
		return bestFit;
	}

	public double[] getBestX() {
		return bestX;
	}
}
