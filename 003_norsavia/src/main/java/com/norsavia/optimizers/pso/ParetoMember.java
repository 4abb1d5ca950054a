/*
 * Pairs a cost vector with its position and tells which of two members dominates; the arrays are
 * kept as given.
 */
package com.norsavia.optimizers.pso;

import java.util.Arrays;

/**
 * A solution on a Pareto front: its costs (all minimized) and its position.
 */
public class ParetoMember {
	private final double[] costs;
	private final double[] position;

	public ParetoMember(double[] costs, double[] position) {
		this.costs = costs;
		this.position = position;
	}

	public double[] getCosts() {
		return costs;
	}

	public double[] getPosition() {
		return position;
	}

	/**
	 * 1 when this dominates other (no cost higher, one lower), -1 when other dominates this, else 0.
	 */
	public int checkDominates(ParetoMember other) {
		boolean better = false;
		boolean worse = false;
		// Only the common length is compared. Example: (1, 3) against (2, 3) gives 1, (1, 4)
		// against (2, 3) gives 0, and equal costs give 0.
		for (int i = 0; i < Math.min(costs.length, other.costs.length); i++) {
			if (costs[i] < other.costs[i])
				better = true;
			else if (costs[i] > other.costs[i])
				worse = true;
		}
		return better == worse ? 0 : better ? 1 : -1;
	}

	@Override
	public String toString() {
		return "costs " + Arrays.toString(costs) + " at " + Arrays.toString(position);
	}
}
