/*
 * Holds the tuning values that a Swarm reads through the getters at each step, so a change made
 * during a run takes effect at once. restoreDefaults gives two sets, one for a single-objective
 * swarm and one for a Pareto swarm. The setters check nothing; the Swarm constructor rejects a
 * population size or evaluation budget below 1.
 */
package com.norsavia.optimizers.pso;

import java.io.Serializable;

/**
 * Settings of a particle swarm: its size, its budget of evaluations, and the coefficients of the
 * velocity update v = cV*v + cP*r1*(personal best - x) + cG*r2*(global best - x), with each
 * velocity component limited to maxVelocity times the range of its dimension.
 */
public class PSOSettings implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Number of particles; every particle is scored once when the swarm is initialized.
	 */
	private int populationSize;
	/**
	 * Budget of counted cost evaluations, including the first scoring of the population.
	 */
	private int maxEvaluations;
	/**
	 * Example: 0.4 on a dimension from 0 to 10 limits each velocity component to plus or minus 4;
	 * a dimension with zero range gets no limit.
	 */
	private double maxVelocity;
	/**
	 * Weight of the previous velocity; a negative weight carries the old velocity over reversed.
	 */
	private double cV;
	private double cP;
	private double cG;
	/**
	 * Example: 0.25 of 40 particles places 10 anew, or fewer when fewer evaluations are left.
	 */
	private double swarmResetFactor;
	private boolean stopAtTargetFitness;
	private boolean verbose;
	/**
	 * Used only with stopAtTargetFitness; the default 0 ends a run once a cost of 0 or less is
	 * found.
	 */
	private double targetFitness;
	/**
	 * Measured from the swarm's initialize call.
	 */
	private long maxTimeMillis;
	private int extraNewBestChecks;

	/**
	 * The defaults of a single-objective swarm.
	 */
	public PSOSettings() {
		restoreDefaults(false);
	}

	public PSOSettings(PSOSettings from) {
		this(from.populationSize, from.maxEvaluations, from.maxVelocity, from.cV, from.cP, from.cG,
				from.swarmResetFactor, from.stopAtTargetFitness, from.verbose, from.targetFitness, from.maxTimeMillis);
		// The long constructor leaves this count at 0, so it is copied separately.
		extraNewBestChecks = from.extraNewBestChecks;
	}

	/**
	 * @param maxVelocity the largest velocity component, as a fraction of the dimension's range
	 * @param swarmResetFactor the share of particles placed anew when the swarm stops improving
	 * @param stopAtTargetFitness end the run once the best fitness is at or below targetFitness
	 * @param verbose log the progress to the swarm's logger
	 * @param maxTimeMillis the longest run, 0 for no limit
	 */
	public PSOSettings(int populationSize, int maxEvaluations, double maxVelocity, double cV, double cP, double cG,
			double swarmResetFactor, boolean stopAtTargetFitness, boolean verbose, double targetFitness,
			long maxTimeMillis) {
		this.populationSize = populationSize;
		this.maxEvaluations = maxEvaluations;
		this.maxVelocity = maxVelocity;
		this.cV = cV;
		this.cP = cP;
		this.cG = cG;
		this.swarmResetFactor = swarmResetFactor;
		this.stopAtTargetFitness = stopAtTargetFitness;
		this.verbose = verbose;
		this.targetFitness = targetFitness;
		this.maxTimeMillis = maxTimeMillis;
	}

	/**
	 * Sets the defaults of a single-objective swarm, or of a multi-objective (Pareto) one.
	 */
	public void restoreDefaults(boolean paretoMode) {
		// The Pareto defaults use a larger swarm and budget, a smaller velocity limit and equal
		// personal and global pull.
		populationSize = paretoMode ? 50 : 40;
		maxEvaluations = paretoMode ? 10000 : 4000;
		maxVelocity = paretoMode ? 0.2 : 0.4;
		cV = paretoMode ? 0.4 : -0.15;
		cP = paretoMode ? 1.5 : 0.5;
		cG = paretoMode ? 1.5 : 2.7;
		swarmResetFactor = 0.25;
		stopAtTargetFitness = true;
		verbose = false;
		targetFitness = 0;
		maxTimeMillis = 0;
		extraNewBestChecks = 0;
	}

	public int getPopulationSize() {
		return populationSize;
	}

	public void setPopulationSize(int populationSize) {
		this.populationSize = populationSize;
	}

	public int getMaxEvaluations() {
		return maxEvaluations;
	}

	public void setMaxEvaluations(int maxEvaluations) {
		this.maxEvaluations = maxEvaluations;
	}

	public double getMaxVelocity() {
		return maxVelocity;
	}

	public void setMaxVelocity(double maxVelocity) {
		this.maxVelocity = maxVelocity;
	}

	public double getCV() {
		return cV;
	}

	public void setCV(double cV) {
		this.cV = cV;
	}

	public double getCP() {
		return cP;
	}

	public void setCP(double cP) {
		this.cP = cP;
	}

	public double getCG() {
		return cG;
	}

	public void setCG(double cG) {
		this.cG = cG;
	}

	public double getSwarmResetFactor() {
		return swarmResetFactor;
	}

	public void setSwarmResetFactor(double swarmResetFactor) {
		this.swarmResetFactor = swarmResetFactor;
	}

	public boolean isStopAtTargetFitness() {
		return stopAtTargetFitness;
	}

	public void setStopAtTargetFitness(boolean stopAtTargetFitness) {
		this.stopAtTargetFitness = stopAtTargetFitness;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public double getTargetFitness() {
		return targetFitness;
	}

	public void setTargetFitness(double targetFitness) {
		this.targetFitness = targetFitness;
	}

	public long getMaxTimeMillis() {
		return maxTimeMillis;
	}

	public void setMaxTimeMillis(long maxTimeMillis) {
		this.maxTimeMillis = maxTimeMillis;
	}

	/**
	 * How many times a new global best is scored again before it is taken (for noisy costs); the
	 * swarm keeps the worst of the scores. These scores count as no evaluation.
	 */
	public int getExtraNewBestChecks() {
		return extraNewBestChecks;
	}

	public void setExtraNewBestChecks(int extraNewBestChecks) {
		this.extraNewBestChecks = extraNewBestChecks;
	}
}
