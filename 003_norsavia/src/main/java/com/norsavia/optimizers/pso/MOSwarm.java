/*
 * Adapts the swarm to several objectives by overriding scoring and leader choice. Each score
 * offers the position to a shared ParetoArchive, and leader draws from that archive. The archive
 * is built in the constructor before initialize, since initialize scores the whole population and
 * every score writes to the archive.
 */
package com.norsavia.optimizers.pso;

import com.norsavia.utils.InvalidArgumentException;
import com.norsavia.utils.Randomizer;

import org.apache.logging.log4j.Logger;

/**
 * A multi-objective swarm: particles are scored with the cost vector of Eval.getCosts, the
 * non-dominated positions found are kept in a ParetoArchive, and each particle is drawn to a
 * leader taken from the archive (the less crowded of two). The best fitness and position are
 * those of the archive member with the least summed cost.
 */
public class MOSwarm extends Swarm {
	private final ParetoArchive archive;

	public MOSwarm(Eval eval, double[] initialPos, PSOSettings settings, Logger log) throws InvalidArgumentException {
		super(eval, initialPos, settings, log, false);
		// Holds at least 20 members, or one per particle when the population is larger.
		archive = new ParetoArchive(Math.max(20, settings.getPopulationSize()));
		initialize();
	}

	public ParetoArchive getArchive() {
		return archive;
	}

	@Override
	public void initialize() {
		// Rerunning initialize starts from an empty front.
		archive.getMembers().clear();
		super.initialize();
	}

	@Override
	protected double[] leader(Particle p) {
		return archive.selectLeader().getPosition();
	}

	/**
	 * Scores the cost vector; the particle's best changes to a position that dominates it, or by
	 * chance to one that neither dominates.
	 */
	@Override
	protected void score(Particle p) {
		eval.adjustX(p.x);
		// Cloned because the array is kept as both the particle's and the archive member's costs.
		double[] costs = eval.getCosts(p.x).clone();
		evaluations++;
		double fit = 0;
		for (int i = 0; i < costs.length; i++) {
			// A NaN cost counts as failed, so it can neither dominate nor lower the sum.
			if (Double.isNaN(costs[i]))
				costs[i] = Double.MAX_VALUE;
			fit += costs[i];
		}
		p.fit = fit;
		p.costs = costs;
		ParetoMember member = new ParetoMember(costs, p.x.clone());
		// Example: costs (1, 4) against a best of (2, 3) give d 0, and a coin flip decides;
		// against (2, 4) d is 1 and the best moves.
		int d = p.bestCosts == null ? 1 : member.checkDominates(new ParetoMember(p.bestCosts, p.bestX));
		if (d == 1 || (d == 0 && Randomizer.getInstance().Uniform(0, 1) < 0.5)) {
			p.bestX = p.x.clone();
			p.bestCosts = costs;
			p.bestFit = fit;
		}
		// improved is set only when the front took the member, and this is what holds off a
		// stagnation reset.
		if (archive.add(member))
			improved = true;
		if (bestPos == null || fit < bestFit) {
			bestFit = fit;
			bestPos = p.x.clone();
		}
	}

	/**
	 * The least summed cost of the archive's members.
	 */
	@Override
	public double getBestFit() {
		ParetoMember best = bestMember();
		return best == null ? bestFit : sum(best.getCosts());
	}

	@Override
	public double[] getBestPos() {
		ParetoMember best = bestMember();
		return best == null ? super.getBestPos() : best.getPosition().clone();
	}

	private ParetoMember bestMember() {
		ParetoMember best = null;
		// Locks the archive, as its synchronized methods do, so the scan sees no add in progress.
		synchronized (archive) {
			for (ParetoMember m : archive.getMembers())
				if (best == null || sum(m.getCosts()) < sum(best.getCosts()))
					best = m;
		}
		return best;
	}

	private static double sum(double[] costs) {
		double s = 0;
		for (double c : costs)
			s += c;
		return s;
	}
}
