/*
 * Checks the batch neural trainer by training several network structures from one base model and
 * comparing their error outputs. Each test writes a synthetic CSV, saves a base model from it and
 * builds an app with batchApp. The app links the trainer's output 0 to a Done DateTime and output
 * 1 to a Failed DateTime. After one cycle of the Main thread, a nonzero year on one of those
 * DateTimes shows which output fired. The trained models are read back through ModelCache by the
 * name the trainer gives each structure.
 */
package com.norsavia.components.neuralbatchtrainer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.norsavia.common.Data;
import com.norsavia.models.ModelCache;
import com.norsavia.models.ModelTestData;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

class NeuralBatchTrainerTest extends AppTestSupport {

	/**
	 * Builds an app in which Start fires the NeuralBatchTrainer named B once per Main cycle. B's
	 * configuration lists three structures: linear, tanh3 and sigmoid. formatted fills in the base
	 * model name and the CSV path, so the path must not contain characters that would break the
	 * JSON string.
	 */
	private GAppEngine batchApp(String baseModel, File csv) throws Exception {
		return startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.neuralbatchtrainer.NeuralBatchTrainer", "name": "B",
				   "properties": {"configuration": {"baseModel": "%s", "trainingDataFile": "%s", "testDataPercent": 10, "maxTrainThreads": 2,
				     "structures": [{"name": "linear", "hiddenLayers": "", "hiddenActivation": 0},
				                    {"name": "tanh3", "hiddenLayers": "3"},
				                    {"name": "sigmoid", "hiddenLayers": "3", "outputActivation": 2}]}}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Done"},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Failed"}],
				"links": [{"from": "S", "output": 0, "to": "B", "input": 0},
				          {"from": "B", "output": 0, "to": "Done", "input": 0},
				          {"from": "B", "output": 1, "to": "Failed", "input": 0}]}""".formatted(baseModel, csv.getPath()));
	}

	@Test
	void trainsEveryStructureAndTellsTheirErrors() throws Exception {
		// The base model must exist before the app starts, because the trainer looks it up by
		// name. Its output is the y column of the 200-row CSV.
		File csv = ModelTestData.writeCsv("nbt_train.csv", 200, null);
		ModelTestData.saveModel("NBT Base", csv, "y");
		GAppEngine engine = batchApp("NBT Base", csv);
		engine.runCycle("Main");
		assertTrue(value(engine, "Done.Year") > 0);
		Data[] test = design(engine).getNumberArrayVariableValue("B.TestErrors");
		assertEquals(3, test.length);
		assertEquals(3, design(engine).getNumberArrayVariableValue("B.TrainErrors").length);
		// y = 2a + b: the linear network fits it better than a sigmoid output squeezing its ends
		assertTrue(test[0].getDoubleValue() > 0 && test[0].getDoubleValue() < test[2].getDoubleValue(),
				test[0].getDoubleValue() + " vs " + test[2].getDoubleValue());
		// Each trained model is expected under the base name followed by the structure name, for
		// example "NBT Base" and "linear" give "NBT Base linear".
		for (String name : new String[] { "NBT Base linear", "NBT Base tanh3", "NBT Base sigmoid" })
			assertTrue(ModelCache.getModel(name).isModelValid(), name);
		assertEquals(8, ModelCache.getModel("NBT Base linear").consult(new double[] { 3, 2 }, null)[0], 0.6);
	}

	@Test
	void aMissingBaseModelFailsTheTraining() throws Exception {
		// No model named "NBT Missing" is ever saved, so the trainer has no base to copy and is
		// expected to fire output 1.
		GAppEngine engine = batchApp("NBT Missing", ModelTestData.writeCsv("nbt_none.csv", 10, null));
		engine.runCycle("Main");
		assertTrue(value(engine, "Failed.Year") > 0);
	}
}
