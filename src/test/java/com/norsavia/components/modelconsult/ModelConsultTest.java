/*
 * Trains and saves small neural-net models from generated data, then runs a ModelConsult on them
 * in an engine one cycle at a time. The checks show the data follow y = 2a + b and z = a − b + 10.
 * With the inputs 3 and 2 the consult should therefore give about 8 and 11, and the tolerance of
 * 0.6 allows for training error. Output 1 of the consult is wired to a DateTime named Error, so a
 * nonzero Error.Year shows that the error output fired.
 */
package com.norsavia.components.modelconsult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.norsavia.models.ModelTestData;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

class ModelConsultTest extends AppTestSupport {

	private GAppEngine consultApp(String model) throws Exception {
		// Builds the app for the given model name with constant inputs "3" and "2". Each runCycle
		// of Main lets the consult read the model and set C.y and C.z.
		return startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.modelconsult.ModelConsult", "name": "C",
				   "properties": {"modelFileName": "%s", "consultInputs": ["3", "2"]}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Error"}],
				"links": [{"from": "S", "output": 0, "to": "C", "input": 0},
				          {"from": "C", "output": 1, "to": "Error", "input": 0}]}""".formatted(model));
	}

	@Test
	void consultsCloseToTheRuleAndSeesTheRetrainedModel() throws Exception {
		File csv = ModelTestData.writeCsv("mc_train.csv", 300, null);
		NeuralNetModel model = ModelTestData.saveModel("MC Rule", csv, "y", "z");
		model.startTraining(false);
		ModelTestData.save(model);
		GAppEngine engine = consultApp("MC Rule");
		engine.runCycle("Main");
		assertEquals(2 * 3 + 2, value(engine, "C.y"), 0.6);
		assertEquals(3 - 2 + 10, value(engine, "C.z"), 0.6);

		// retrained on the file with y and z swapped, while the app runs
		File swapped = new File(csv.getParent(), "mc_swapped.csv");
		// Swapping the header names only swaps which column is trained as y and which as z, so
		// after retraining the expected values trade places.
		Files.writeString(swapped.toPath(), Files.readString(csv.toPath()).replaceFirst("a,b,y,z", "a,b,z,y"));
		model.getTrainingConfig().setTrainDataFile(swapped.getPath());
		model.startTraining(false);
		ModelTestData.save(model);
		// The engine is not restarted; the next cycle picks up the newly saved model.
		engine.runCycle("Main");
		assertEquals(3 - 2 + 10, value(engine, "C.y"), 0.6);
		assertEquals(2 * 3 + 2, value(engine, "C.z"), 0.6);
		// Error.Year staying 0 shows the error output did not fire in either consult.
		assertEquals(0, value(engine, "Error.Year"));
	}

	@Test
	void consultsTheInputsSetWhileTheAppRuns() throws Exception {
		NeuralNetModel model = ModelTestData.saveModel("MC Inputs", ModelTestData.writeCsv("mc_inputs.csv", 300, null), "y", "z");
		model.startTraining(false);
		ModelTestData.save(model);
		GAppEngine engine = consultApp("MC Inputs");
		engine.runCycle("Main");
		assertEquals(2 * 3 + 2, value(engine, "C.y"), 0.6);
		// Replaces input 0 with "4" while the app runs, so the next cycle expects 2 × 4 + 2 = 10.
		engine.remoteFunctionCall("C", "setConsultInputs", new Object[] { 0, "4" });
		engine.runCycle("Main");
		assertEquals(2 * 4 + 2, value(engine, "C.y"), 0.6);
	}

	@Test
	void aMissingModelFiresError() throws Exception {
		GAppEngine engine = consultApp("MC Missing");
		engine.runCycle("Main");
		// No model named "MC Missing" was saved, so the first consult fails and takes output 1 to
		// Error.
		assertTrue(value(engine, "Error.Year") > 0);
	}
}
