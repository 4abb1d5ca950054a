/*
 * Runs the single-model neural trainer inside an app and checks what it leaves behind. It checks
 * the saved model, the error arrays, and the rotation of the training file. trainerApp wires Start
 * to a trainer of a given class, with Done on output 0 and Failed on output 1. The tests cover
 * three cases: a run that skips a malformed row, a run that fails on an unparseable CSV and leaves
 * the files untouched, and a CompoundNeuralTrainer loaded from the design.
 */
package com.norsavia.components.neuraltrainer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.norsavia.common.Data;
import com.norsavia.common.PlatformSettings;
import com.norsavia.models.IModel;
import com.norsavia.models.ModelCache;
import com.norsavia.models.ModelTestData;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

class NeuralTrainerTest extends AppTestSupport {

	/** Start, the trainer of that class and settings, and DateTimes Done (output 0) and Failed (output 1). */
	private GAppEngine trainerApp(String trainerClass, String properties) throws Exception {
		// properties is inserted as raw JSON, so callers pass a whole object literal, including
		// its braces.
		return startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "%s", "name": "T", "properties": %s},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Done"},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Failed"}],
				"links": [{"from": "S", "output": 0, "to": "T", "input": 0},
				          {"from": "T", "output": 0, "to": "Done", "input": 0},
				          {"from": "T", "output": 1, "to": "Failed", "input": 0}]}""".formatted(trainerClass, properties));
	}

	@Test
	void trainsSavesAveragesAndRotatesTheTrainingFile() throws Exception {
		// The extra row "oops,1,2,3" has a non-numeric first field, and the first assertion
		// expects training to finish without it.
		File csv = ModelTestData.writeCsv("nt_train.csv", 300, "oops,1,2,3");
		// A pre-existing _1 file lets the test see rotation shift it to _2 when the history is 2.
		File older = new File(csv.getParent(), "nt_train_1.csv");
		Files.writeString(older.toPath(), "older");
		// The model has two outputs, y and z, which is why TrainError is expected to have two
		// entries.
		ModelTestData.saveModel("NT Rule", csv, "y", "z");
		GAppEngine engine = trainerApp("com.norsavia.components.neuraltrainer.NeuralTrainer", """
				{"modelName": "NT Rule", "rotateTrainingFile": true, "trainingFileRotateHistory": 2,
				 "trainingConfig": {"trainDataFile": "%s", "maxIterations": 150, "testDataPercent": 10}}""".formatted(csv.getPath()));
		engine.runCycle("Main");
		assertTrue(value(engine, "Done.Year") > 0, "the bad row is left out and the training completes");

		IModel model = ModelCache.getModel("NT Rule");
		assertTrue(model.isModelValid(), "the trained model is saved");
		// The expected 8 is 2*3 + 2 for inputs a = 3 and b = 2.
		assertEquals(2 * 3 + 2, model.consult(new double[] { 3, 2 }, null)[0], 0.6);
		Data[] train = design(engine).getNumberArrayVariableValue("T.TrainError");
		Data[] average = design(engine).getNumberArrayVariableValue("T.AverageTrainError");
		assertEquals(2, train.length);
		assertEquals(1, average.length, "one average over the outputs");
		// AverageTrainError is the mean of the per-output errors; for example, errors 0.2 and 0.4
		// give 0.3.
		assertEquals((train[0].getDoubleValue() + train[1].getDoubleValue()) / 2, average[0].getDoubleValue(), 1e-12);
		assertEquals(1, design(engine).getNumberArrayVariableValue("T.AverageTestError").length);

		// Rotation moves the training file to _1, so the original path no longer exists. The new
		// _1 starts with the CSV header, and the old _1 content moves to _2.
		assertFalse(csv.exists(), "rotated");
		assertTrue(Files.readString(older.toPath()).startsWith("a,b,y,z"));
		assertEquals("older", Files.readString(new File(csv.getParent(), "nt_train_2.csv").toPath()));
	}

	@Test
	void aFailedTrainingNeitherSavesTheModelNorRotatesTheFile() throws Exception {
		// A 0-row CSV whose only data row has "x" in a numeric column gives the trainer nothing
		// usable, so the run is expected to fail.
		File csv = ModelTestData.writeCsv("nt_bad.csv", 0, "1,x,2,3");
		ModelTestData.saveModel("NT Bad", csv, "y");
		File modelFile = PlatformSettings.GetModelFileFromName("NT Bad");
		// The file's modification time is taken before the run, so the final assertion can show
		// the model file was not saved again on failure.
		long saved = modelFile.lastModified();
		GAppEngine engine = trainerApp("com.norsavia.components.neuraltrainer.NeuralTrainer", """
				{"modelName": "NT Bad", "rotateTrainingFile": true,
				 "trainingConfig": {"trainDataFile": "%s", "maxIterations": 20}}""".formatted(csv.getPath()));
		engine.runCycle("Main");
		assertTrue(value(engine, "Failed.Year") > 0);
		assertEquals(0, value(engine, "Done.Year"));
		assertTrue(csv.exists(), "not rotated");
		assertEquals(saved, modelFile.lastModified());
	}

	@Test
	void aLoadedCompoundNeuralTrainerTrainsAsANeuralTrainer() throws Exception {
		File csv = ModelTestData.writeModeCsv("nt_mode.csv", 400);
		ModelTestData.saveCompoundModel("NT Mode", csv);
		GAppEngine engine = trainerApp("com.norsavia.components.compoundneuraltrainer.CompoundNeuralTrainer", """
				{"modelName": "NT Mode", "trainingConfig": {"trainDataFile": "%s", "maxIterations": 150}}""".formatted(csv.getPath()));
		// Although the JSON names CompoundNeuralTrainer, the bean the design creates is expected
		// to be a NeuralTrainer.
		assertInstanceOf(NeuralTrainer.class, design(engine).getComponentFromName("T").getGAppBean());
		engine.runCycle("Main");
		assertTrue(value(engine, "Done.Year") > 0);
		// NumClusters, expected to be 2, shows that the compound model's results are copied into
		// the design's variables.
		assertEquals(2, value(engine, "T.NumClusters"), "the design's variables get the results");
		assertTrue(design(engine).getNumberArrayVariableValue("T.TrainError")[0].getDoubleValue() > 0);
		assertEquals(12, ModelCache.getModel("NT Mode").consult(new double[] { 4, 2, 1 }, null)[0], 0.8);
	}
}
