/*
 * Scores the population in batches. iterate moves as many particles as the evaluation budget still
 * allows, all towards the same leader. scoreAll then packs their model inputs into one flat array,
 * consults the model once and turns each output slice into a cost. The shared best is updated
 * afterwards, one particle at a time.
 */
package com.norsavia.optimizers.pso;

import com.norsavia.models.IModel;
import com.norsavia.utils.InvalidArgumentException;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.logging.log4j.Logger;

/**
 * A swarm that moves the whole population, then scores it with one IModel.consultBatch call:
 * the candidates are repaired and their model inputs filled in parallel, and so are their costs.
 */
public class BatchSwarm extends Swarm {
	public BatchSwarm(BatchEval eval, double[] initialPos, PSOSettings settings, Logger log)
			throws InvalidArgumentException {
		// The base constructor is told not to initialize, so the model check comes before any
		// particle is scored.
		super(eval, initialPos, settings, log, false);
		if (eval.getModel() == null)
			throw new InvalidArgumentException("The batch evaluation has no model");
		initialize();
	}

	@Override
	protected void iterate() {
		// Example: 40 particles with 25 evaluations left move and score only the first 25.
		int n = Math.min(pop.length, settings.getMaxEvaluations() - evaluations);
		if (n <= 0)
			return;
		for (int i = 0; i < n; i++)
			move(pop[i], leader(pop[i]));
		scoreAll(Arrays.asList(pop).subList(0, n));
	}

	@Override
	protected void scoreAll(List<Particle> particles) {
		BatchEval batchEval = (BatchEval) eval;
		IModel model = batchEval.getModel();
		int n = particles.size();
		int numIn = model.getNumInputs();
		int numOut = model.getNumOutputs();
		double[] inputs = new double[n * numIn];
		double[] costs = new double[n];
		try {
			IntStream.range(0, n).parallel().forEach(i -> {
				batchEval.adjustX(particles.get(i).x);
				// Particle i's inputs take the slots from i*numIn up to i*numIn+numIn-1, and each
				// lambda writes only its own slice, so the parallel calls do not overlap.
				batchEval.fillModelInputs(particles.get(i).x, inputs, i * numIn);
			});
			double[] outputs = model.consultBatch(inputs, n, log);
			IntStream.range(0, n).parallel().forEach(i -> costs[i] = batchEval.cost(particles.get(i).x, outputs, i * numOut));
		} catch (Exception ex) {
			if (log != null)
				log.error("Batch evaluation failed: {}", ex.getMessage(), ex);
			// A failed batch marks every particle as failed; they still count as evaluations.
			Arrays.fill(costs, Double.MAX_VALUE);
		}
		// accept changes the shared best, so it runs sequentially.
		for (int i = 0; i < n; i++) {
			evaluations++;
			accept(particles.get(i), costs[i]);
		}
	}
}
