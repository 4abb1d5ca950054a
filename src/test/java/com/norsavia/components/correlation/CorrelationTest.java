/*
 * Runs Correlation in an engine app with its output 1 linked to a DateTime Error. correlationApp
 * drops raw JSON properties into R. Each test runs one Main cycle and reads the r_ arrays or
 * Error.Year.
 */
package com.norsavia.components.correlation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.norsavia.common.Data;
import com.norsavia.models.ModelTestData;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

class CorrelationTest extends AppTestSupport {

	/**
	 * properties must be a JSON object, and it becomes R's whole properties value.
	 */
	private GAppEngine correlationApp(String properties) throws Exception {
		return startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.correlation.Correlation", "name": "R", "properties": %s},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Error"}],
				"links": [{"from": "S", "output": 0, "to": "R", "input": 0},
				          {"from": "R", "output": 1, "to": "Error", "input": 0}]}""".formatted(properties));
	}

	@Test
	void correlatesTheModelInputsWithItsOutputsInTheFile() throws Exception {
		// y = 2a + b and z = a - b + 10 with a in 0..10 and b in 0..5: r(a,y) = 0.97, r(b,y) = 0.24, r(a,z) = 0.89, r(b,z) = -0.45
		File csv = ModelTestData.writeCsv("corr_data.csv", 300, "oops,1,2,3");
		// The model has two outputs, y and z, and each gets its own r_ array.
		ModelTestData.saveModel("Corr Rule", csv, "y", "z");
		GAppEngine engine = correlationApp("""
				{"csvFilePath": "%s", "modelName": "Corr Rule"}""".formatted(csv.getPath()));
		engine.runCycle("Main");
		// Element 0 is the correlation with input a and element 1 with input b, in the model's
		// input order.
		Data[] ry = design(engine).getNumberArrayVariableValue("R.r_y");
		Data[] rz = design(engine).getNumberArrayVariableValue("R.r_z");
		assertEquals(0.97, ry[0].getDoubleValue(), 0.03);
		assertEquals(0.24, ry[1].getDoubleValue(), 0.08);
		assertEquals(0.89, rz[0].getDoubleValue(), 0.05);
		assertEquals(-0.45, rz[1].getDoubleValue(), 0.08);
		// Error.Year staying 0 shows output 1 did not fire.
		assertEquals(0, value(engine, "Error.Year"));
	}

	@Test
	void anUnknownColumnFiresError() throws Exception {
		File csv = ModelTestData.writeCsv("corr_cols.csv", 50, null);
		GAppEngine engine = correlationApp("""
				{"csvFilePath": "%s", "useModelIO": false, "csvXColumns": ["a", "q"], "csvYColumns": ["y"]}""".formatted(csv.getPath()));
		engine.runCycle("Main");
		// Output 1 fired, so the Error DateTime ran and set its Year.
		assertTrue(value(engine, "Error.Year") > 0);
	}
}
