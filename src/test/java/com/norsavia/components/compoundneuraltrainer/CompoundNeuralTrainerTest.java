/*
 * Runs a compound neural trainer in an engine app and checks its effects. start makes an app with
 * Start, Done and Failed, then adds the trainer and its three links by hand. Each test saves a
 * model, runs one Main cycle and checks which DateTime fired, the trainer's variables, the cached
 * model and what became of the training file.
 */
package com.norsavia.components.compoundneuraltrainer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.Design;
import com.norsavia.design.GAppBean;
import com.norsavia.models.ModelCache;
import com.norsavia.models.ModelTestData;
import com.norsavia.models.compoundneural.CompoundNeuralModel;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

class CompoundNeuralTrainerTest extends AppTestSupport {
	/**
	 * start sets this field, and bean reads it, so bean only works after start.
	 */
	private GAppEngine engine;

	/**
	 * A loaded CompoundNeuralTrainer turns into a NeuralTrainer, so the trainer is made here and put
	 * into the running app between its Start and the DateTimes Done (output 0) and Failed (output 1).
	 */
	private CompoundNeuralTrainer start(String model, File trainFile) throws Exception {
		engine = startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Done"},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Failed"}]}""");
		CompoundNeuralTrainer trainer = new CompoundNeuralTrainer();
		trainer.setName("T");
		trainer.setModelName(model);
		trainer.getTrainingConfig().setTrainDataFile(trainFile.getPath());
		// Training stops after at most 150 iterations, and rotation is on, so a successful run
		// renames the file it trained on.
		trainer.getTrainingConfig().setMaxIterations(150);
		trainer.setRotateTrainingFile(true);
		Design design = design(engine);
		design.addComponent(trainer);
		// Start output 0 triggers the trainer. Trainer output 0 goes to Done and output 1 to
		// Failed.
		design.addLink(bean("S").getTriggerOutputs()[0], trainer.getTriggerInputs()[0]);
		design.addLink(trainer.getTriggerOutputs()[0], bean("Done").getTriggerInputs()[0]);
		design.addLink(trainer.getTriggerOutputs()[1], bean("Failed").getTriggerInputs()[0]);
		return trainer;
	}

	private GAppBean bean(String name) {
		return design(engine).getComponentFromName(name).getGAppBean();
	}

	@Test
	void trainsOnItsOwnTrainingFileAndRotatesIt() throws Exception {
		// 400 rows give enough data to train on.
		File csv = ModelTestData.writeModeCsv("cnt_mode.csv", 400);
		// the model's own training file is gone: the trainer's file is the one checked and used
		ModelTestData.saveCompoundModel("CNT Mode", new File(csv.getParent(), "cnt_missing.csv"));
		start("CNT Mode", csv);
		engine.runCycle("Main");
		// A nonzero Done.Year means output 0 fired, so training succeeded.
		assertTrue(value(engine, "Done.Year") > 0);
		// The trainer reports two clusters for this data.
		assertEquals(2, value(engine, "T.NumClusters"));
		assertTrue(design(engine).getNumberArrayVariableValue("T.AverageTestError")[0].getDoubleValue() > 0);
		CompoundNeuralModel model = (CompoundNeuralModel) ModelCache.getModel("CNT Mode");
		// The cached model, now trained, answers within 0.8 of 12 for the inputs 4, 2 and 1.
		assertEquals(12, model.consult(new double[] { 4, 2, 1 }, null)[0], 0.8);
		assertTrue(model.getTrainingConfig().getTrainDataFile().endsWith("cnt_missing.csv"), "the model keeps its settings");
		assertFalse(csv.exists());
		// Rotation moved cnt_mode.csv to cnt_mode_1.csv, so the original name no longer exists.
		assertTrue(new File(csv.getParent(), "cnt_mode_1.csv").exists(), "the file trained on is rotated");
	}

	@Test
	void aFailedTrainingKeepsTheModelAndTheFile() throws Exception {
		File good = ModelTestData.writeModeCsv("cnt_good.csv", 400);
		ModelTestData.saveCompoundModel("CNT Bad", good);
		File modelFile = PlatformSettings.GetModelFileFromName("CNT Bad");
		// The time is taken before the run, so a later equal value shows the model file was not
		// rewritten.
		long saved = modelFile.lastModified();
		File bad = new File(good.getParent(), "cnt_bad.csv");
		// The single data row has x in column b, and the test expects training to fail on it.
		Files.writeString(bad.toPath(), "a,b,mode,y\n1,x,0,3\n");
		start("CNT Bad", bad);
		engine.runCycle("Main");
		assertTrue(value(engine, "Failed.Year") > 0);
		assertEquals(saved, modelFile.lastModified(), "an untrained model is not saved over the file");
		// A failed run neither rotates the trainer's file nor touches the model's own file.
		assertTrue(bad.exists(), "not rotated");
		assertTrue(good.exists());
	}
}
