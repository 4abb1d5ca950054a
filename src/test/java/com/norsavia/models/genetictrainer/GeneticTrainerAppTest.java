/*
 * Checks that the genetic trainer can beat a weakly trained neural net on noisy data. A CSV is
 * generated where y depends only on input a. A three-input model is trained for just two
 * iterations. The GA then searches input subsets and hidden sizes, with a penalty weight on gene
 * count. The test re-scores the original model using the top result's genes and the same fitness
 * function. It requires the new model to score higher while keeping all input names, so it can
 * stand in for the original.
 */
package com.norsavia.models.genetictrainer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Random;

import org.junit.jupiter.api.Test;

import com.norsavia.common.InMemPatternSet;
import com.norsavia.common.PatternSet;
import com.norsavia.common.PlatformSettings;
import com.norsavia.models.genetictrainer.runtime.GeneticTrainerApp;
import com.norsavia.models.genetictrainer.runtime.GeneticTrainerResultItemComparator;
import com.norsavia.models.genetictrainer.runtime.SingleTrainTask;
import com.norsavia.models.neuralnet.ModelConfig;
import com.norsavia.models.neuralnet.NeuralNetModel;

class GeneticTrainerAppTest {
	/** y = 3a + 1 in a, b, c of 0..10; b and c are noise to the output. */
	static File writeCsv() throws Exception {
		// The file goes into the platform data directory, and the directory is created first in
		// case it does not exist yet.
		File csv = new File(PlatformSettings.GetDataDirectory(), "ga_data.csv");
		csv.getParentFile().mkdirs();
		// A fixed seed gives the same 150 rows on every run, so the GA outcome and the assertions
		// stay reproducible.
		Random random = new Random(11);
		try (PrintWriter w = new PrintWriter(csv)) {
			w.println("a,b,c,y");
			for (int i = 0; i < 150; i++) {
				double a = random.nextDouble() * 10, b = random.nextDouble() * 10, c = random.nextDouble() * 10;
				// Locale.ROOT forces '.' as the decimal separator; a comma locale would break the
				// comma-separated columns.
				w.printf(Locale.ROOT, "%.4f,%.4f,%.4f,%.4f%n", a, b, c, 3 * a + 1);
				// An extra row with an empty b value; since 150 patterns are expected after
				// loading, the test expects this incomplete row to be left out.
				if (i == 40)
					w.println("5,,5,16");
			}
		}
		return csv;
	}

	@Test
	void findsABetterModelWithFewerInputs() throws Exception {
		File csv = writeCsv();
		ModelConfig mc = new ModelConfig();
		mc.setHiddenLayers("3");
		// The output range 0..31 covers y = 3a + 1 for a in 0..10, which runs from 1 to 31.
		NeuralNetModel original = new NeuralNetModel("GA Original", new String[] { "a", "b", "c" },
				new double[] { 0, 0, 0 }, new double[] { 10, 10, 10 }, new String[] { "y" }, new double[] { 0 },
				new double[] { 31 }, mc);
		original.getTrainingConfig().setTrainDataFile(csv.getPath());
		original.getTrainingConfig().setTestDataPercent(20);
		// Two iterations at a tiny learning rate leave the original poorly fitted, so the GA has
		// room to find a better model.
		original.getTrainingConfig().setMaxIterations(2);
		original.getTrainingConfig().setLearningRate(0.001);
		original.startTraining(false);
		assertTrue(original.isModelValid());

		GeneticTrainerConfig config = new GeneticTrainerConfig("GA Test");
		config.setModel(original, false);
		config.setPopulationSize(8);
		config.setMaxEpochs(80);
		config.setMaxThreads(2);
		config.setMinHiddenNeurons(2);
		config.setMaxHiddenNeurons(4);
		// A positive gene-count weight makes the fitness favour fewer selected inputs, which the
		// assertion on b and c relies on.
		config.setGeneCountWeight(0.3);
		config.setUseStoppingCriteria(true);
		config.setStoppingCriteriaOption(GeneticTrainerConfig.STOP_AFTER_GENERATIONS);
		config.setStoppingCriteria(4);

		GeneticTrainerApp app = new GeneticTrainerApp(config, null);
		app.clearResults();
		app.start();
		// The trainer runs on its own threads; this polls every 50 ms for up to 60 s instead of
		// blocking.
		long deadline = System.currentTimeMillis() + 60000;
		while (app.isRunning() && System.currentTimeMillis() < deadline)
			Thread.sleep(50);
		assertTrue(app.isComplete() && !app.isRunning());
		// A population of 8 means at least one full generation was scored.
		assertTrue(app.getModelsTested() >= 8, "models tested " + app.getModelsTested());

		TrainerResultItem top = app.getResultSet().getResultItems().get(0);
		boolean[] genes = top.getSelectedGenes();
		assertTrue(genes[0], "a is used: " + top);
		assertFalse(genes[1] && genes[2], "b or c is left out: " + top);

		// score the original as the GeneticTrainer component does, with the top result's genes
		PatternSet ps = app.loadPatternSet(mc.getInputNormType(), mc.getOutputNormType());
		assertEquals(150, ps.getNumPatterns());
		// Rows are denormalized with the original's input ranges and the 0..31 output range before
		// being sorted for the DCC calculation.
		double[][] rows = SingleTrainTask.getSortedPatterns(ps, InMemPatternSet.deNormalizeRows(ps, 0, 0,
				original.getInputMins(), original.getInputMaxs(), new double[] { 0 }, new double[] { 31 }));
		double[] origDcc = SingleTrainTask.getDccs(config.getDccFitnessDeadBands(), original, rows, true);
		double origTrain = original.getOutputNetworks(0).GetAverageNetworkError(ps, original.getOutputRange(0), true, true);
		double origTest = original.getOutputNetworks(0).GetAverageNetworkError(ps, original.getOutputRange(0), true, false);
		// Recomputing the test error must reproduce the model's stored test error, which shows the
		// split and scoring match what the trainer uses.
		assertEquals(original.getTestErrors()[0], origTest, 1e-9);
		// Both fitness values use the same genes, so any difference comes only from DCC and the
		// train and test errors.
		double origFitness = GeneticTrainerResultItemComparator.CalculateFitness(config, genes, origDcc, origTrain, origTest);
		double newFitness = GeneticTrainerResultItemComparator.CalculateFitness(config, genes, top.getDcc(),
				top.getTrainError(), top.getTestError());
		assertTrue(newFitness > origFitness, "new " + newFitness + " against " + origFitness);

		// the result keeps all inputs, so it can replace the original in place
		NeuralNetModel result = top.loadModel();
		assertArrayEquals(original.getInputNames(), result.getInputNames());
		// For a = 5, y = 3*5 + 1 = 16; b and c are noise, and a 2.5 tolerance allows for the short
		// training.
		double[] y = result.consult(new double[] { 5, 1, 9 }, null);
		assertEquals(16, y[0], 2.5);
	}
}
