/*
 * Tests the GeneticTrainer running inside an app. model writes 150 seeded rows of y = 3a + 1 with
 * noise inputs b and c, trains briefly, clears earlier backups and saves the model. startTrainer
 * writes APP with that model name, configures GA through a GeneticTrainerConfig, saves the design
 * and starts it. The first test cycles until the saved model's description shows it was replaced,
 * then checks the result. The second test shows that a trainer that is not configured fires its
 * Failure output.
 */
package com.norsavia.components.genetictrainer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Random;

import org.junit.jupiter.api.Test;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.Design;
import com.norsavia.models.ModelFile;
import com.norsavia.models.genetictrainer.GeneticTrainerConfig;
import com.norsavia.models.neuralnet.ModelConfig;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

class GeneticTrainerTest extends AppTestSupport {

	/** S starts GA; Success starts Succeeded, Failure Failed. */
	private static final String APP = "{" + EVENT_MAIN + """
			"components": [
			  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
			  {"class": "com.norsavia.components.genetictrainer.GeneticTrainer", "name": "GA", "properties": {"modelName": "%s"}},
			  {"class": "com.norsavia.components.datetime.DateTime", "name": "Succeeded"},
			  {"class": "com.norsavia.components.datetime.DateTime", "name": "Failed"}],
			"links": [{"from": "S", "output": 0, "to": "GA", "input": 0},
			          {"from": "GA", "output": 0, "to": "Succeeded", "input": 0},
			          {"from": "GA", "output": 1, "to": "Failed", "input": 0}]}""";

	/** A barely trained model of y = 3a + 1 with the noise inputs b and c. */
	private NeuralNetModel model(String name) throws Exception {
		File csv = dir.resolve("ga.csv").toFile();
		// Seed 5 makes the data the same on every run.
		Random random = new Random(5);
		try (PrintWriter w = new PrintWriter(csv)) {
			w.println("a,b,c,y");
			for (int i = 0; i < 150; i++) {
				double a = random.nextDouble() * 10;
				// Locale.ROOT keeps "." as the decimal mark, so commas only ever separate fields.
				// For example, a = 2.5 gives y = 8.5000.
				w.printf(Locale.ROOT, "%.4f,%.4f,%.4f,%.4f%n", a, random.nextDouble() * 10, random.nextDouble() * 10, 3 * a + 1);
			}
		}
		ModelConfig mc = new ModelConfig();
		mc.setHiddenLayers("3");
		NeuralNetModel model = new NeuralNetModel(name, new String[] { "a", "b", "c" }, new double[] { 0, 0, 0 },
				new double[] { 10, 10, 10 }, new String[] { "y" }, new double[] { 0 }, new double[] { 31 }, mc);
		model.getTrainingConfig().setTrainDataFile(csv.getPath());
		model.getTrainingConfig().setTestDataPercent(20);
		// Two iterations at a small learning rate leave a model that the genetic search can beat.
		model.getTrainingConfig().setMaxIterations(2);
		model.getTrainingConfig().setLearningRate(0.001);
		model.startTraining(false);
		PlatformSettings.GetModelDirectory().mkdirs();
		// Old backups are removed so that the backup count checked later comes from this run only.
		for (File backup : backups(name))
			backup.delete();
		new ModelFile(model).saveModel();
		return model;
	}

	private static File[] backups(String modelName) {
		// Spaces become underscores, so "GA Job" gives the prefix "GA_Job_backup_".
		String prefix = modelName.replace(' ', '_') + "_backup_";
		return PlatformSettings.GetModelDirectory().listFiles((d, n) -> n.startsWith(prefix));
	}

	/** The app with GA configured by the customizer's rules for that model. */
	private GAppEngine startTrainer(String modelName, NeuralNetModel model) throws Exception {
		File file = writeApp(APP.formatted(modelName));
		Design design = Design.load(file);
		GeneticTrainer trainer = (GeneticTrainer) design.getComponentFromName("GA").getGAppBean();
		// The name follows the customizer's "<model> [GeneticTrainer] <suffix>" pattern, with
		// "test" as the suffix.
		GeneticTrainerConfig config = new GeneticTrainerConfig(modelName + " [GeneticTrainer] test");
		config.setModel(model, false);
		// A population of 8, two threads and a stop after 3 generations keep the run short.
		config.setPopulationSize(8);
		config.setMaxEpochs(80);
		config.setMaxThreads(2);
		config.setMaxHiddenNeurons(4);
		config.setGeneCountWeight(0.3);
		config.setUseStoppingCriteria(true);
		config.setStoppingCriteriaOption(GeneticTrainerConfig.STOP_AFTER_GENERATIONS);
		config.setStoppingCriteria(3);
		trainer.setConfig(config);
		// Without this flag the trainer fires Failure, as anUnconfiguredTrainerFiresFailure shows.
		trainer.setConfigured(true);
		// The engine starts from the file, so the configuration must be saved first.
		design.save(file);
		return start(file);
	}

	@Test
	void replacesTheModelWithABetterOneOfFewerInputs() throws Exception {
		NeuralNetModel original = model("GA Job");
		GAppEngine engine = startTrainer("GA Job", original);
		// Each pass runs one cycle, waits 100 ms and reloads the model file. The loop stops when
		// the description changes or after 60 seconds.
		long deadline = System.currentTimeMillis() + 60000;
		ModelFile saved = new ModelFile("GA Job");
		while (!"Genetic Trainer Result".equals(saved.getDescription()) && System.currentTimeMillis() < deadline) {
			engine.runCycle("Main");
			Thread.sleep(100);
			saved = new ModelFile("GA Job");
		}
		assertEquals("Genetic Trainer Result", saved.getDescription());
		assertEquals(0, value(engine, "Failed.Year"));
		// At least one full population of 8 models was tested.
		assertTrue(value(engine, "GA.ModelsTested") >= 8);
		// The single backup is the original model, kept when the better one replaced it.
		assertEquals(1, backups("GA Job").length);
		NeuralNetModel result = (NeuralNetModel) saved.getModel();
		// The input names are kept; inputs the model leaves out are switched off in the mask
		// instead.
		assertArrayEquals(original.getInputNames(), result.getInputNames());
		boolean[] used = result.getModelConfig().getInputMask();
		assertTrue(used[0] && !(used[1] && used[2]), "a is used, b or c is left out");
		// For a = 5 the true y is 3 * 5 + 1 = 16; b and c are ignored, and the tolerance is 2.5.
		assertEquals(16, result.consult(new double[] { 5, 1, 9 }, null)[0], 2.5);
	}

	@Test
	void anUnconfiguredTrainerFiresFailure() throws Exception {
		// as written by hand, not committed by the customizer
		GAppEngine engine = startApp(APP.formatted("GA Job"));
		engine.runCycle("Main");
		assertTrue(value(engine, "Failed.Year") > 0);
		assertEquals(0, value(engine, "Succeeded.Year"));
	}
}
