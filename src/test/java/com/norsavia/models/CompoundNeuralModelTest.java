/*
 * Writes a training file whose output follows one of two rules, chosen by an alternating mode
 * column. A compound model splits the rows at mode 0.5, trains in the background, and the test
 * waits on the recorder's latch. ClusterRecorder extends the neural test's Recorder and also keeps
 * the clustering result. The trained model is saved, reloaded through ModelCache, and each
 * cluster's model must follow its own rule.
 */
package com.norsavia.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.norsavia.common.PlatformSettings;
import com.norsavia.models.cluster.ClusteringResult;
import com.norsavia.models.cluster.VariableBreakpoints;
import com.norsavia.models.compoundneural.CompoundNeuralModel;
import com.norsavia.models.compoundneural.CompoundNeuralNetTrainingListener;
import com.norsavia.models.neuralnet.ModelConfig;

class CompoundNeuralModelTest {

	/**
	 * Adds the compound listener's clustering callback to Recorder and keeps the result for the
	 * cluster-count assertion.
	 */
	static class ClusterRecorder extends NeuralNetModelTest.Recorder implements CompoundNeuralNetTrainingListener {
		ClusteringResult result;

		public void clusteringCompleted(ClusteringResult result) {
			this.result = result;
		}
	}

	@Test
	void trainsAModelPerClusterAndConsultsTheClusterModel() throws Exception {
		// mode (cluster only) 0: y = 2a + b, mode 1: y = a - b + 10
		File csv = new File(PlatformSettings.GetDataDirectory(), "compound_train.csv");
		csv.getParentFile().mkdirs();
		// The fixed seed 3 makes the file identical on every run.
		Random random = new Random(3);
		try (PrintWriter w = new PrintWriter(csv)) {
			w.println("a,b,mode,y");
			for (int i = 0; i < 400; i++) {
				double a = random.nextDouble() * 10, b = random.nextDouble() * 5;
				// i % 2 alternates the modes, giving 200 rows of each in 400.
				int mode = i % 2;
				w.printf(Locale.ROOT, "%.4f,%.4f,%d,%.4f%n", a, b, mode, mode == 0 ? 2 * a + b : a - b + 10);
			}
		}
		PlatformSettings.GetModelDirectory().mkdirs();
		// Inputs a, b and mode have ranges 0..10, 0..5 and 0..1, and output y has range -5..30.
		// The single breakpoint 0.5 on mode gives the two clusters counted below.
		CompoundNeuralModel model = new CompoundNeuralModel("Compound Rule", new String[] { "a", "b", "mode" },
				new double[] { 0, 0, 0 }, new double[] { 10, 5, 1 }, new String[] { "y" }, new double[] { -5 },
				new double[] { 30 }, new ModelConfig(), 2,
				new VariableBreakpoints[] { new VariableBreakpoints("mode", new double[] { 0.5 }) });
		model.getTrainingConfig().setTrainDataFile(csv.getPath());
		model.getTrainingConfig().setMaxIterations(300);
		ClusterRecorder recorder = new ClusterRecorder();
		model.setTrainingListener(recorder);
		model.startTraining(true);
		// startTraining(true) returns before training ends; the latch, counted down on overall
		// completion, lets the test wait up to 60 s.
		assertTrue(recorder.done.await(60, TimeUnit.SECONDS));
		assertTrue(recorder.success);
		assertEquals(2, recorder.result.numClusters);
		assertEquals(2, model.getElements().length);

		new ModelFile(model).saveModel();
		IModel loaded = ModelCache.getModel("Compound Rule");
		// Mode 0 gives 2*4 + 2 = 10, and mode 1 below gives 4 - 2 + 10 = 12; both must be within
		// 0.6.
		assertEquals(2 * 4 + 2, loaded.consult(new double[] { 4, 2, 0 }, null)[0], 0.6);
		assertEquals(4 - 2 + 10, loaded.consult(new double[] { 4, 2, 1 }, null)[0], 0.6);
	}
}
