/*
 * Tests three particle swarm optimizers on small known problems. Swarm minimizes a quadratic bowl
 * starting from a position that contains NaN. BatchSwarm minimizes the same bowl through a model
 * whose outputs equal its inputs, and the test counts model batch calls. MOSwarm searches two
 * competing objectives, and the test checks the Pareto archive it builds.
 */
package com.norsavia.optimizers.pso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Logger;
import org.junit.jupiter.api.Test;

import com.norsavia.models.IModel;

class SwarmTest {
	/**
	 * The minimum lies inside the -5..5 box, so the optimizers can reach it exactly.
	 */
	private static final double[] TARGET = { 1, -2, 3 };

	/** (x - TARGET)^2 summed, on the box -5..5. */
	static class Bowl implements Eval {
		public int getDim() {
			return TARGET.length;
		}

		public double getXMin(int index) {
			return -5;
		}

		public double getXMax(int index) {
			return 5;
		}

		/**
		 * Zero only at TARGET; for example x = (0,0,0) gives 1 + 4 + 9 = 14.
		 */
		public double getCost(double[] x) {
			double s = 0;
			for (int i = 0; i < x.length; i++)
				s += (x[i] - TARGET[i]) * (x[i] - TARGET[i]);
			return s;
		}
	}

	@Test
	void findsTheMinimumFromAStartWithAnInvalidValue() throws Exception {
		// The second start coordinate is NaN; the swarm must still converge to TARGET.
		Swarm swarm = new Swarm(new Bowl(), new double[] { 0, Double.NaN, 0 }, new PSOSettings(), null);
		swarm.run();
		double[] best = swarm.getBestPos();
		for (int i = 0; i < TARGET.length; i++)
			assertEquals(TARGET[i], best[i], 1e-3);
		assertTrue(swarm.getBestFit() < 1e-6);
		// The run must stay within the default evaluation budget.
		assertTrue(swarm.getEvaluations() <= new PSOSettings().getMaxEvaluations());
	}

	/** The model's outputs are the inputs; the cost is the bowl of the outputs. */
	static class Echo implements IModel {
		/**
		 * Counts consultBatch calls so the test can check that evaluation is batched per
		 * population.
		 */
		final AtomicInteger batches = new AtomicInteger();

		public String getName() {
			return "echo";
		}

		public void setName(String name) {
		}

		public String getDescription() {
			return "";
		}

		public void setDescription(String description) {
		}

		public String[] getInputNames() {
			return new String[] { "a", "b", "c" };
		}

		public double[] getInputMins() {
			return new double[] { -5, -5, -5 };
		}

		public double[] getInputMaxs() {
			return new double[] { 5, 5, 5 };
		}

		public String[] getOutputNames() {
			return getInputNames();
		}

		public double[] getOutputMins() {
			return getInputMins();
		}

		public double[] getOutputMaxs() {
			return getInputMaxs();
		}

		public int getNumInputs() {
			return 3;
		}

		public int getNumOutputs() {
			return 3;
		}

		public double[] consult(double[] inputs, Logger logger) {
			// Returns a copy, so the caller's input array is not shared with the result.
			return inputs.clone();
		}

		@Override
		public boolean isBatchConsultSupported() {
			return true;
		}

		@Override
		public double[] consultBatch(double[] inputs, int rows, Logger logger) throws Exception {
			batches.incrementAndGet();
			// Counts the call, then delegates to IModel's default batch implementation.
			return IModel.super.consultBatch(inputs, rows, logger);
		}

		public boolean isStale() {
			return false;
		}

		public boolean isModelValid() {
			return true;
		}

		public void modelDeserialized() {
		}

		public void setModelChanged(boolean changed) {
		}
	}

	static class BowlBatch extends Bowl implements BatchEval {
		/**
		 * Because Echo outputs equal its inputs, cost on the outputs matches Bowl's cost on the
		 * position.
		 */
		final Echo model = new Echo();

		public IModel getModel() {
			return model;
		}

		public double[] getFinalInputValues(double[] x) {
			return x.clone();
		}

		public void fillModelInputs(double[] position, double[] dest, int destOffset) {
			// Writes one particle's position as one row of the batch input array, starting at
			// destOffset.
			System.arraycopy(position, 0, dest, destOffset, position.length);
		}

		/**
		 * Reads this particle's three outputs from its row in the batch output and sums squared
		 * distances to TARGET.
		 */
		public double cost(double[] position, double[] outputs, int outputsOffset) {
			double s = 0;
			for (int i = 0; i < TARGET.length; i++)
				s += (outputs[outputsOffset + i] - TARGET[i]) * (outputs[outputsOffset + i] - TARGET[i]);
			return s;
		}
	}

	@Test
	void batchSwarmFindsTheMinimumOnePopulationAtATime() throws Exception {
		BowlBatch eval = new BowlBatch();
		PSOSettings settings = new PSOSettings();
		// a start outside the box is clamped into it
		BatchSwarm swarm = new BatchSwarm(eval, new double[] { 9, 0, 0 }, settings, null);
		swarm.run();
		double[] best = swarm.getBestPos();
		for (int i = 0; i < TARGET.length; i++)
			assertEquals(TARGET[i], best[i], 1e-3);
		// one batch per iteration of the whole population (and per reset), not one per particle
		assertTrue(eval.model.batches.get() <= settings.getMaxEvaluations() / settings.getPopulationSize() + 20,
				"batches " + eval.model.batches.get());
	}

	/** Two objectives pulling x towards 0 and towards 2; y only adds to both. */
	static class TwoTargets implements Eval {
		public int getDim() {
			return 2;
		}

		public double getXMin(int index) {
			return -5;
		}

		public double getXMax(int index) {
			return 5;
		}

		/**
		 * The scalar cost is the sum of both objectives; on y = 0 it is x^2 + (x-2)^2, smallest at
		 * x = 1.
		 */
		public double getCost(double[] x) {
			double[] c = getCosts(x);
			return c[0] + c[1];
		}

		/** fails (NaN) far out in y */
		@Override
		public double[] getCosts(double[] x) {
			// The start (4, 5) lies in this failing region, so the swarm must cope with a NaN
			// first evaluation.
			if (x[1] > 4.5)
				return new double[] { Double.NaN, Double.NaN };
			// The first objective is the squared distance to (0,0) and the second to (2,0); they
			// trade off only for x in 0..2 with y = 0, which is the expected Pareto front.
			return new double[] { x[0] * x[0] + x[1] * x[1], (x[0] - 2) * (x[0] - 2) + x[1] * x[1] };
		}

		@Override
		public int getObjectiveDim() {
			return 2;
		}
	}

	@Test
	void moSwarmFindsTheParetoFrontOfTwoObjectives() throws Exception {
		PSOSettings settings = new PSOSettings();
		settings.restoreDefaults(true);
		// The default budget is replaced with 4000 evaluations for this two-objective run.
		settings.setMaxEvaluations(4000);
		MOSwarm swarm = new MOSwarm(new TwoTargets(), new double[] { 4, 5 }, settings, null);
		swarm.run();
		ArrayList<ParetoMember> front = swarm.getArchive().getMembers();
		assertTrue(front.size() >= 15, "front of " + front.size());
		for (ParetoMember m : front) {
			// Every archive member must lie on the front: x within 0..2 allowing a 0.05 margin,
			// and y within 0.1 of zero.
			assertTrue(m.getPosition()[0] > -0.05 && m.getPosition()[0] < 2.05, m.toString());
			assertEquals(0, m.getPosition()[1], 0.1, m.toString());
			for (ParetoMember o : front)
				assertEquals(0, m.checkDominates(o), m + " against " + o);
		}
		ArrayList<ParetoMember> sorted = swarm.getArchive().getSortedParetoMembers(0);
		// Sorted by the first objective, one end must nearly reach cost 0 at x = 0 and the other
		// must nearly reach the second objective's zero at x = 2.
		assertTrue(sorted.get(0).getCosts()[0] < 0.01 && sorted.get(sorted.size() - 1).getCosts()[1] < 0.01,
				"ends " + sorted.get(0) + ", " + sorted.get(sorted.size() - 1));
		// The balanced solution is expected near the middle of the front, at x = 1.
		assertEquals(1, swarm.getArchive().getBalancedSolution().getPosition()[0], 0.2);
		assertEquals(0, swarm.getArchive().getManuallyDefinedSolution(1, 0).getPosition()[0], 0.1);
		// the least summed cost is at x = (1, 0): 1 + 1
		assertEquals(2, swarm.getBestFit(), 0.05);
	}
}
