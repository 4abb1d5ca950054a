/*
 * Runs the single-objective particle swarm and serves as the base of the batch and multi-objective
 * swarms. initialize places and scores the population. run then loops iterate, which moves each
 * particle towards leader and scores it, until isDone holds. It calls reset after
 * STAGNATION_ITERATIONS iterations in which improved stayed false. Scores flow through score or
 * scoreAll into accept, which keeps each particle's best and the shared bestPos and bestFit;
 * subclasses override these steps.
 */
package com.norsavia.optimizers.pso;

import com.norsavia.utils.InvalidArgumentException;
import com.norsavia.utils.Randomizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * A particle swarm minimizing the cost of an Eval in the box of its bounds. Each particle moves
 * towards its own best position and the swarm's best one (PSOSettings), is clamped to the box,
 * repaired by Eval.adjustX and scored. The run ends when the evaluations are used up, the best
 * fitness reaches the target, the time is up, stop() is called or the thread is interrupted.
 * When the best has not improved for some iterations, a share of the swarm is placed anew.
 */
public class Swarm implements ISwarm {
	/** iterations without a better best after which part of the swarm is placed anew */
	private static final int STAGNATION_ITERATIONS = 10;

	protected final Eval eval;
	protected final PSOSettings settings;
	protected final Logger log;
	protected final int dim;
	/**
	 * Kept so that a later initialize call can use it again.
	 */
	private final double[] initialPos;
	protected Particle[] pop;
	protected double[] bestPos;
	protected double bestFit = Double.MAX_VALUE;
	protected int evaluations;
	/** set when an evaluation improved the swarm */
	protected boolean improved;
	private volatile boolean stopRequested;
	/**
	 * Start of the time limit, set by initialize.
	 */
	private long startTime;

	/**
	 * A swarm ready to run: its particles are placed and scored here.
	 * @param initialPos the first particle's position, or null; a NaN in it is drawn at random
	 * @param log where a verbose swarm logs its progress, or null
	 */
	public Swarm(Eval eval, double[] initialPos, PSOSettings settings, Logger log) throws InvalidArgumentException {
		this(eval, initialPos, settings, log, true);
	}

	/**
	 * @param initialize false to leave placing and scoring the particles to initialize()
	 */
	public Swarm(Eval eval, double[] initialPos, PSOSettings settings, Logger log, boolean initialize)
			throws InvalidArgumentException {
		if (eval == null || settings == null)
			throw new InvalidArgumentException("A swarm needs a cost function and settings");
		if (settings.getPopulationSize() < 1 || settings.getMaxEvaluations() < 1)
			throw new InvalidArgumentException("The population size and the evaluations must be at least 1");
		dim = eval.getDim();
		for (int i = 0; i < dim; i++)
			if (!(eval.getXMin(i) <= eval.getXMax(i)))
				throw new InvalidArgumentException("Dimension " + i + " has min " + eval.getXMin(i) + " above max " + eval.getXMax(i));
		if (initialPos != null && initialPos.length != dim)
			throw new InvalidArgumentException("The initial position has " + initialPos.length + " values for " + dim + " dimensions");
		this.eval = eval;
		this.settings = settings;
		this.log = log;
		this.initialPos = initialPos;
		// BatchSwarm and MOSwarm pass false and call initialize themselves once their own fields
		// are set, since initialize calls the overridable scoring methods.
		if (initialize)
			initialize();
	}

	/**
	 * Places the particles (the first at the initial position) and scores each once.
	 */
	public void initialize() {
		startTime = System.currentTimeMillis();
		evaluations = 0;
		bestPos = null;
		bestFit = Double.MAX_VALUE;
		// A new array each time, so a rerun starts from fresh particles and a zero evaluation
		// count.
		pop = new Particle[settings.getPopulationSize()];
		for (int i = 0; i < pop.length; i++) {
			pop[i] = new Particle(dim);
			if (i == 0 && initialPos != null) {
				for (int d = 0; d < dim; d++)
					pop[i].x[d] = Double.isNaN(initialPos[d]) ? Randomizer.getInstance().Uniform(eval.getXMin(d), eval.getXMax(d))
							: initialPos[d];
			} else
				eval.randomizeX(pop[i].x);
			place(pop[i]);
		}
		// Every particle gets a personal best here, which move needs later.
		scoreAll(Arrays.asList(pop));
	}

	/**
	 * Clamps a new position to the box and gives the particle a random velocity.
	 */
	private void place(Particle p) {
		for (int d = 0; d < dim; d++) {
			p.x[d] = Math.max(eval.getXMin(d), Math.min(eval.getXMax(d), p.x[d]));
			double vMax = settings.getMaxVelocity() * (eval.getXMax(d) - eval.getXMin(d));
			p.v[d] = Randomizer.getInstance().Uniform(-vMax, vMax);
		}
		// A cleared best makes accept take the next score as the particle's best, whatever it is.
		p.bestX = null;
		p.bestFit = Double.MAX_VALUE;
		p.bestCosts = null;
	}

	public void run() {
		// A swarm built without initialize gets it here.
		if (pop == null)
			initialize();
		int stagnant = 0;
		while (!isDone()) {
			improved = false;
			iterate();
			stagnant = improved ? 0 : stagnant + 1;
			// Checking again after the iteration keeps a reset from spending evaluations when the
			// run is over.
			if (stagnant >= STAGNATION_ITERATIONS && !isDone()) {
				reset();
				stagnant = 0;
			}
		}
		if (settings.isVerbose() && log != null)
			log.info("Swarm done after {} evaluations, best fitness {}", evaluations, bestFit);
	}

	public void stop() {
		stopRequested = true;
	}

	/**
	 * True when the run must end (at once when there is nothing to move).
	 */
	protected boolean isDone() {
		// With zero dimensions every position is the same, so one scored particle ends the run.
		return stopRequested || Thread.currentThread().isInterrupted() || evaluations >= settings.getMaxEvaluations()
				|| (dim == 0 && bestPos != null)
				|| (settings.isStopAtTargetFitness() && bestFit <= settings.getTargetFitness())
				|| (settings.getMaxTimeMillis() > 0 && System.currentTimeMillis() - startTime >= settings.getMaxTimeMillis());
	}

	/**
	 * Moves and scores each particle in turn.
	 */
	protected void iterate() {
		for (Particle p : pop) {
			// Checked before each particle so that the budget is never passed within an iteration.
			if (isDone())
				return;
			move(p, leader(p));
			score(p);
		}
	}

	/**
	 * The position the particle is drawn to besides its own best: the swarm's best.
	 */
	protected double[] leader(Particle p) {
		return bestPos;
	}

	/**
	 * The velocity update, then the step, clamped to the box.
	 */
	protected void move(Particle p, double[] leader) {
		Randomizer random = Randomizer.getInstance();
		for (int d = 0; d < dim; d++) {
			double min = eval.getXMin(d);
			double max = eval.getXMax(d);
			double vMax = settings.getMaxVelocity() * (max - min);
			// Example with cV -0.15, old v 1, cP 0.5, r1 0.4, personal gap 2, cG 2.7, r2 0.5 and
			// leader gap 1: v = -0.15 + 0.4 + 1.35 = 1.6, inside a limit of 4 on a range of 10.
			double v = settings.getCV() * p.v[d] + settings.getCP() * random.Uniform(0, 1) * (p.bestX[d] - p.x[d])
					+ settings.getCG() * random.Uniform(0, 1) * (leader[d] - p.x[d]);
			if (vMax > 0)
				v = Math.max(-vMax, Math.min(vMax, v));
			p.v[d] = v;
			p.x[d] = Math.max(min, Math.min(max, p.x[d] + v));
		}
	}

	/**
	 * Repairs and scores the particle's position.
	 */
	protected void score(Particle p) {
		// Repair comes first, so the cost and any kept best are those of the repaired position.
		eval.adjustX(p.x);
		double fit = eval.getCost(p.x);
		evaluations++;
		accept(p, fit);
	}

	protected void scoreAll(List<Particle> particles) {
		for (Particle p : particles)
			score(p);
	}

	/**
	 * Takes the fitness of the particle's position: its own best and the swarm's best follow. A
	 * candidate for the swarm's best is scored extraNewBestChecks more times first, keeping the worst.
	 */
	protected void accept(Particle p, double fit) {
		if (Double.isNaN(fit))
			fit = Double.MAX_VALUE;
		// The extra scores call getCost directly and are not counted in evaluations. Example with
		// two checks: a first score of 3, then 5 and 4, leaves fit 5.
		if (fit < bestFit)
			for (int i = 0; i < settings.getExtraNewBestChecks(); i++)
				fit = Math.max(fit, eval.getCost(p.x));
		p.fit = fit;
		if (p.bestX == null || fit < p.bestFit) {
			p.bestFit = fit;
			p.bestX = p.x.clone();
		}
		// The first accepted particle becomes the best even with a failed score of MAX_VALUE, so
		// leader is never null after initialize; only a strictly lower fit sets improved.
		if (bestPos == null || fit < bestFit) {
			if (fit < bestFit) {
				improved = true;
				if (settings.isVerbose() && log != null)
					log.info("Swarm evaluation {}: best fitness {}", evaluations, fit);
			}
			bestFit = fit;
			bestPos = p.x.clone();
		}
	}

	/**
	 * Places the worst share (swarmResetFactor) of the particles anew; the best position stays.
	 */
	protected void reset() {
		int n = (int) Math.round(settings.getSwarmResetFactor() * pop.length);
		// Capped so that a reset never runs past the evaluation budget.
		n = Math.min(n, Math.min(pop.length, settings.getMaxEvaluations() - evaluations));
		if (n <= 0)
			return;
		Particle[] byFit = pop.clone();
		// Sorting a copy by fit, descending, picks the worst particles for replacement and leaves
		// pop's order unchanged.
		Arrays.sort(byFit, Comparator.comparingDouble(Particle::getFit).reversed());
		List<Particle> moved = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			eval.randomizeX(byFit[i].x);
			place(byFit[i]);
			moved.add(byFit[i]);
		}
		scoreAll(moved);
	}

	/**
	 * Sorts the particles by fitness, best first.
	 */
	public void sortPop() {
		// Reorders pop itself, so an array held from getPop shows the new order.
		Arrays.sort(pop, Comparator.comparingDouble(Particle::getFit));
	}

	public Particle[] getPop() {
		return pop;
	}

	public double getBestFit() {
		return bestFit;
	}

	public double[] getBestPos() {
		return bestPos == null ? null : bestPos.clone();
	}

	/**
	 * The evaluations used so far.
	 */
	public int getEvaluations() {
		return evaluations;
	}
}
