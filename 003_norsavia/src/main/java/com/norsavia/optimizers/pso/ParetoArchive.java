/*
 * Keeps the non-dominated cost vectors found so far, with their positions, in one list. add keeps
 * the list mutually non-dominated and within capacity, and selectLeader feeds the swarm. The pick
 * methods and getSortedParetoMembers choose from it afterwards. The public methods and
 * selectLeader lock the archive, and the private helpers take the number of objectives from the
 * first member.
 */
package com.norsavia.optimizers.pso;

import com.norsavia.utils.Randomizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The non-dominated solutions found by a multi-objective swarm, at most capacity of them: when
 * full, the member in the most crowded part of the front goes (crowding distance).
 */
public class ParetoArchive {
	private final int capacity;
	private final ArrayList<ParetoMember> members = new ArrayList<>();

	public ParetoArchive(int capacity) {
		this.capacity = Math.max(2, capacity);
	}

	/**
	 * Adds the member unless a member dominates it or has the same costs; drops the members it
	 * dominates. True when it was added (and not dropped again for crowding).
	 */
	public synchronized boolean add(ParetoMember member) {
		for (ParetoMember m : members)
			if (m.checkDominates(member) == 1 || Arrays.equals(m.getCosts(), member.getCosts()))
				return false;
		members.removeIf(m -> member.checkDominates(m) == 1);
		members.add(member);
		if (members.size() > capacity) {
			double[] distances = crowdingDistances();
			// Drops the member with the smallest crowding distance, the first one on ties. It may
			// be the new member itself, and add then returns false.
			int most = 0;
			for (int i = 1; i < distances.length; i++)
				if (distances[i] < distances[most])
					most = i;
			members.remove(most);
		}
		return members.contains(member);
	}

	/**
	 * The members themselves (copy the list to keep it).
	 */
	public ArrayList<ParetoMember> getMembers() {
		return members;
	}

	/**
	 * The member with the least sum of its costs, each scaled to 0..1 over the front.
	 */
	public synchronized ParetoMember getBalancedSolution() {
		// Example with two objectives: scaled costs (0, 1), (0.4, 0.4) and (1, 0) sum to 1, 0.8
		// and 1, so the middle member is chosen.
		return pick(-1, 0);
	}

	/**
	 * The member with the least emphasis * (scaled cost objectiveIndex) + (1 - emphasis) * (mean of
	 * its other scaled costs); emphasis 0.5 with two objectives is the balanced solution.
	 */
	public synchronized ParetoMember getManuallyDefinedSolution(double emphasis, int objectiveIndex) {
		return pick(objectiveIndex, emphasis);
	}

	private ParetoMember pick(int objectiveIndex, double emphasis) {
		double[][] scaled = scaledCosts();
		ParetoMember best = null;
		double bestScore = Double.MAX_VALUE;
		for (int m = 0; m < scaled.length; m++) {
			double score = 0;
			int n = scaled[m].length;
			for (int c = 0; c < n; c++)
				score += objectiveIndex < 0 ? scaled[m][c]
						: c == objectiveIndex ? emphasis * scaled[m][c] : (1 - emphasis) * scaled[m][c] / Math.max(1, n - 1);
			// Strict < keeps the earliest member among equal scores; an empty archive gives null.
			if (best == null || score < bestScore) {
				best = members.get(m);
				bestScore = score;
			}
		}
		return best;
	}

	/**
	 * A copy of the members sorted by one cost, ascending.
	 */
	public synchronized ArrayList<ParetoMember> getSortedParetoMembers(int objectiveIndex) {
		ArrayList<ParetoMember> sorted = new ArrayList<>(members);
		sorted.sort(Comparator.comparingDouble(m -> m.getCosts()[objectiveIndex]));
		return sorted;
	}

	/**
	 * A leader for a particle: the less crowded of two random members.
	 */
	synchronized ParetoMember selectLeader() {
		// Needs at least one member; the swarm scores its population before asking for a leader,
		// and the first add to an empty archive always succeeds.
		int a = (int) Randomizer.getInstance().Uniform(0, members.size());
		int b = (int) Randomizer.getInstance().Uniform(0, members.size());
		if (a == b)
			return members.get(a);
		double[] distances = crowdingDistances();
		// Ties, such as two front ends at infinity, go to the first draw.
		return members.get(distances[a] >= distances[b] ? a : b);
	}

	private double[][] scaledCosts() {
		double[][] scaled = new double[members.size()][];
		int n = members.isEmpty() ? 0 : members.get(0).getCosts().length;
		for (int m = 0; m < scaled.length; m++)
			scaled[m] = new double[n];
		for (int c = 0; c < n; c++) {
			double min = Double.MAX_VALUE;
			double max = -Double.MAX_VALUE;
			for (ParetoMember m : members) {
				min = Math.min(min, m.getCosts()[c]);
				max = Math.max(max, m.getCosts()[c]);
			}
			for (int m = 0; m < scaled.length; m++)
				scaled[m][c] = max > min ? (members.get(m).getCosts()[c] - min) / (max - min) : 0;
		}
		return scaled;
	}

	/**
	 * NSGA-II crowding distance of each member; the ends of the front get infinity.
	 */
	private double[] crowdingDistances() {
		int size = members.size();
		double[] distances = new double[size];
		int n = size == 0 ? 0 : members.get(0).getCosts().length;
		Integer[] order = new Integer[size];
		for (int c = 0; c < n; c++) {
			final int obj = c;
			for (int i = 0; i < size; i++)
				order[i] = i;
			// Sorting indexes rather than members leaves the list order, and so the meaning of
			// each distances slot, unchanged.
			Arrays.sort(order, Comparator.comparingDouble(i -> members.get(i).getCosts()[obj]));
			double min = members.get(order[0]).getCosts()[c];
			double max = members.get(order[size - 1]).getCosts()[c];
			distances[order[0]] = Double.POSITIVE_INFINITY;
			distances[order[size - 1]] = Double.POSITIVE_INFINITY;
			// Example: costs 1, 2 and 5 give the middle member (5 - 1) / (5 - 1) = 1 for this
			// objective, added up over the objectives; a flat objective adds nothing.
			if (max > min)
				for (int i = 1; i < size - 1; i++)
					distances[order[i]] += (members.get(order[i + 1]).getCosts()[c] - members.get(order[i - 1]).getCosts()[c])
							/ (max - min);
		}
		return distances;
	}
}
