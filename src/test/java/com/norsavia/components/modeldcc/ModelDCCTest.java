/*
 * Checks the ModelDCC component end to end. trainedModel writes a CSV, then trains and saves a
 * neural net model named DCC Rule. dccApp starts a design where Start triggers ModelDCC, and its
 * output 0 triggers a DateTime named Continued. Each test runs one Main cycle and reads the D.DCC
 * number array, which holds one entry per model output. Continued must run whether the deadbands
 * fit or not.
 */
package com.norsavia.components.modeldcc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.norsavia.common.Data;
import com.norsavia.models.ModelTestData;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

class ModelDCCTest extends AppTestSupport {

	/**
	 * Fills the data file path and the deadbands text into the template with formatted. The
	 * deadbands text goes in unquoted, so it must already be JSON array text such as [5.0, 5.0].
	 */
	private GAppEngine dccApp(String dataFile, String deadbands) throws Exception {
		return startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.modeldcc.ModelDCC", "name": "D",
				   "properties": {"modelName": "DCC Rule", "dataFile": "%s", "deadbands": %s}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Continued"}],
				"links": [{"from": "S", "output": 0, "to": "D", "input": 0},
				          {"from": "D", "output": 0, "to": "Continued", "input": 0}]}""".formatted(dataFile, deadbands));
	}

	/**
	 * The design refers to the model only by the name DCC Rule, so training must finish and the
	 * model must be saved before dccApp starts. The model's outputs are y and z, as passed to
	 * saveModel.
	 */
	private static File trainedModel() throws Exception {
		File csv = ModelTestData.writeCsv("dcc_train.csv", 300, "oops,1,2,3");
		NeuralNetModel model = ModelTestData.saveModel("DCC Rule", csv, "y", "z");
		model.startTraining(false);
		ModelTestData.save(model);
		return csv;
	}

	@Test
	void predictsTheDirectionOfTheChangesInTheFile() throws Exception {
		File csv = trainedModel();
		GAppEngine engine = dccApp(csv.getPath(), "[5.0, 5.0]");
		engine.runCycle("Main");
		Data[] dcc = design(engine).getNumberArrayVariableValue("D.DCC");
		// Two entries, one for each of the two outputs y and z given to saveModel.
		assertEquals(2, dcc.length);
		for (Data d : dcc) {
			assertEquals(0, d.getStatus());
			assertTrue(d.getDoubleValue() > 0.9, "DCC " + d.getDoubleValue());
		}
		assertTrue(value(engine, "Continued.Year") > 0);
	}

	@Test
	void tooFewDeadbandsGiveBadValuesAndContinue() throws Exception {
		File csv = trainedModel();
		// Only one deadband is given for two outputs. Every entry is expected with status 2 rather
		// than an exception, and the success path still reaches Continued.
		GAppEngine engine = dccApp(csv.getPath(), "[5.0]");
		engine.runCycle("Main");
		for (Data d : design(engine).getNumberArrayVariableValue("D.DCC"))
			assertEquals(2, d.getStatus());
		assertTrue(value(engine, "Continued.Year") > 0);
	}
}
