/*
 * Covers the single-output neural model from end to end: a seeded training file for a given rule,
 * foreground training, saving, loading through the shared ModelCache, consulting, and
 * directional-change correlation. Recorder is a training listener that keeps the pattern-load
 * counts and the final success flag, then counts down a latch, so background training can be
 * awaited. CompoundNeuralModelTest extends Recorder. Retraining and saving again marks the cached
 * instance stale and makes the cache hand out a new one. Other tests show that a missing model
 * file throws and that a file with no good rows leaves the model invalid.
 */
package com.norsavia.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.DoubleBinaryOperator;

import org.junit.jupiter.api.Test;

import com.norsavia.common.PatternSet;
import com.norsavia.common.PlatformSettings;
import com.norsavia.models.neuralnet.ModelConfig;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.models.neuralnet.NeuralNetTrainingListener;
import com.norsavia.models.utils.DirectionalChangeCorrelation;
import com.norsavia.utils.ReasonsCounter;

class NeuralNetModelTest {

	/** y = rule(a, b) plus a little noise, a in 0..10, b in 0..5; the extra line is appended as it is. */
	static File writeCsv(String fileName, int rows, DoubleBinaryOperator rule, String extraLine) throws Exception {
		File csv = new File(PlatformSettings.GetDataDirectory(), fileName);
		csv.getParentFile().mkdirs();
		// The fixed seed 7 makes the rows identical on every run.
		Random random = new Random(7);
		try (PrintWriter w = new PrintWriter(csv)) {
			w.println("a,b,y");
			for (int i = 0; i < rows; i++) {
				double a = random.nextDouble() * 10, b = random.nextDouble() * 5;
				w.printf(Locale.ROOT, "%.4f,%.4f,%.4f%n", a, b, rule.applyAsDouble(a, b) + random.nextGaussian() * 0.05);
			}
			if (extraLine != null)
				w.println(extraLine);
		}
		return csv;
	}

	/**
	 * Inputs are a in 0..10 and b in 0..5, and output y is in -5..30. 10 percent of the rows are
	 * held out as test data, and the model directory is created so a later save works.
	 */
	static NeuralNetModel newModel(String name, File trainFile, int epochs) {
		NeuralNetModel model = new NeuralNetModel(name, new String[] { "a", "b" }, new double[] { 0, 0 },
				new double[] { 10, 5 }, new String[] { "y" }, new double[] { -5 }, new double[] { 30 }, new ModelConfig());
		model.getTrainingConfig().setTrainDataFile(trainFile.getPath());
		model.getTrainingConfig().setMaxIterations(epochs);
		model.getTrainingConfig().setTestDataPercent(10);
		PlatformSettings.GetModelDirectory().mkdirs();
		return model;
	}

	static class Recorder implements NeuralNetTrainingListener {
		ReasonsCounter reasons;
		/**
		 * Boxed, so the flag stays null until the overall completion callback sets it.
		 */
		Boolean success;
		final CountDownLatch done = new CountDownLatch(1);

		public void patternsLoaded(PatternSet set, ReasonsCounter reasons) {
			this.reasons = reasons;
		}

		public void trainingStarted(String outputName) {
		}

		public void trainCyclePerformed(long epoch, double trainError, double testError) {
		}

		public void trainingCompleted(String outputName, boolean success) {
		}

		/**
		 * success is set before countDown, so a thread released by await sees it.
		 */
		public void trainingCompleted(boolean success) {
			this.success = success;
			done.countDown();
		}

		public void errorInTraining(Throwable ex) {
		}
	}

	@Test
	void trainsSavesReloadsAndConsultsCloseToTheRule() throws Exception {
		// In the extra row "abc,1,2" the value of a is not a number, so exactly 1 row is rejected
		// and the 300 generated rows load.
		File csv = writeCsv("nn_train.csv", 300, (a, b) -> 2 * a + b, "abc,1,2");
		NeuralNetModel model = newModel("NN Rule", csv, 300);
		Recorder recorder = new Recorder();
		model.setTrainingListener(recorder);
		// startTraining(false) returns only after training ends, which is why the assertions
		// follow without waiting.
		model.startTraining(false);
		assertTrue(model.isModelValid());
		assertEquals(1, recorder.reasons.getNumRejected(), "the bad row is left out");
		assertEquals(300, recorder.reasons.getNumSuccessful());
		assertTrue(model.getTestErrors()[0] < 0.5, "test error " + model.getTestErrors()[0]);

		new ModelFile(model).saveModel();
		IModel loaded = ModelCache.getModel("NN Rule");
		// A second lookup by the same name returns the very same cached instance.
		assertSame(loaded, ModelCache.getModel("NN Rule"));
		for (double[] in : new double[][] { { 1, 1 }, { 5, 2.5 }, { 9, 4 } })
			assertEquals(2 * in[0] + in[1], loaded.consult(in, null)[0], 0.6);
		double[][] dcc = DirectionalChangeCorrelation.CalculateDCC(loaded, csv.getPath(), new double[][] { { 5 } }, null);
		assertTrue(dcc[0][0] > 0.9, "DCC " + dcc[0][0]);

		// retrain in the background and rewrite the file: the shared instance turns stale
		assertFalse(loaded.isStale());
		Recorder background = new Recorder();
		model.setTrainingListener(background);
		model.startTraining(true);
		assertTrue(background.done.await(30, TimeUnit.SECONDS));
		assertTrue(background.success);
		new ModelFile(model).saveModel();
		// Saving the retrained model marks the instance loaded earlier as stale, and the next
		// lookup returns a different object.
		assertTrue(loaded.isStale());
		assertNotSame(loaded, ModelCache.getModel("NN Rule"));
	}

	@Test
	void aMissingModelFileIsReported() {
		assertThrows(FileNotFoundException.class, () -> ModelCache.getModel("No Such Model"));
	}

	@Test
	void trainingOnAFileWithoutGoodRowsFails() throws Exception {
		// With 0 generated rows, the only data row is "1,x,2", whose b is not a number, so no
		// pattern is left to train on.
		File csv = writeCsv("nn_bad.csv", 0, (a, b) -> 0, "1,x,2");
		NeuralNetModel model = newModel("NN Bad", csv, 10);
		Recorder recorder = new Recorder();
		model.setTrainingListener(recorder);
		model.startTraining(false);
		assertFalse(model.isModelValid());
		assertFalse(recorder.success);
		// Consulting a model whose training failed throws.
		assertThrows(Exception.class, () -> model.consult(new double[] { 1, 1 }, null));
	}
}
