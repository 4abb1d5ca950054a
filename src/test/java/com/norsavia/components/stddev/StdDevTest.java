/*
 * Runs StdDev components in the engine, writing input values straight into a VariableArray between
 * cycles, and reads back the Mean and StdDev outputs and their status. The first test follows one
 * element through a four-sample window with a three-sample minimum. The second follows a whole
 * array, one result per element, and shows that a StdDev naming an unknown variable is left
 * unconfigured and halts its chain.
 */
package com.norsavia.components.stddev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.norsavia.design.Design;
import com.norsavia.design.GAppBean;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

class StdDevTest extends AppTestSupport {

	@Test
	void givesTheSampleDeviationOfTheGoodValuesOfTheLastMaxSamples() throws Exception {
		// In is never triggered: the test writes its values.
		GAppEngine engine = startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.stddev.StdDev", "name": "Dev",
				   "properties": {"variable": "In.Value[0]", "minSamples": 3, "maxSamples": 4}},
				  {"class": "com.norsavia.components.variablearray.VariableArray", "name": "In", "properties": {"initialValues": [0]}}],
				"links": [{"from": "S", "output": 0, "to": "Dev", "input": 0}]}""");
		Design design = engine.getDesign();
		// Each cycle adds one sample: 2 and 4 are only two, below minSamples 3, so StdDev has
		// status 2 and Mean stays 0.
		design.setNumberVariableValue("In.Value[0]", 2, 0);
		engine.runCycle("Main");
		design.setNumberVariableValue("In.Value[0]", 4, 0);
		engine.runCycle("Main");
		assertEquals(2, status(engine, "Dev.StdDev"), "2 samples are under the minimum of 3");
		assertEquals(0, value(engine, "Dev.Mean"));

		// With samples 2, 4 and 6 the mean is 4, and the sample deviation is sqrt((4 + 0 + 4) / (3
		// - 1)) = 2.
		design.setNumberVariableValue("In.Value[0]", 6, 0);
		engine.runCycle("Main");
		assertEquals(0, status(engine, "Dev.StdDev"));
		assertEquals(4, value(engine, "Dev.Mean"));
		assertEquals(2, value(engine, "Dev.StdDev"), 1e-12);

		// The bad sample takes one of the four slots but is left out of the sums, so the good
		// samples stay 2, 4, 6.
		design.setNumberVariableValue("In.Value[0]", 100, 2);
		engine.runCycle("Main");
		assertEquals(4, value(engine, "Dev.Mean"), "a bad sample is left out");

		// Adding 8 pushes 2 out, leaving 4, 6, the bad value and 8; the good ones give mean 6 and
		// deviation sqrt((4 + 0 + 4) / 2) = 2.
		design.setNumberVariableValue("In.Value[0]", 8, 0);
		engine.runCycle("Main");
		assertEquals(6, value(engine, "Dev.Mean"), "the oldest of 4 samples (2) is dropped");
		assertEquals(2, value(engine, "Dev.StdDev"), 1e-12);
	}

	@Test
	void followsEachElementOfAnArrayAndStopsTheChainOnAnUnknownVariable() throws Exception {
		GAppEngine engine = startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.stddev.StdDev", "name": "Dev", "properties": {"variable": "In.Value", "minSamples": 2}},
				  {"class": "com.norsavia.components.variablearray.VariableArray", "name": "In", "properties": {"initialValues": [1, 10]}},
				  {"class": "com.norsavia.components.stddev.StdDev", "name": "Lost", "properties": {"variable": "Nobody.X"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "After"}],
				"links": [{"from": "S", "output": 0, "to": "Dev", "input": 0},
				          {"from": "Dev", "output": 0, "to": "Lost", "input": 0},
				          {"from": "Lost", "output": 0, "to": "After", "input": 0}]}""");
		// The first cycle samples [1, 10]; the second samples [1, 30]. Element 0 has 1 and 1, so
		// mean 1 and deviation 0. Element 1 has 10 and 30, so mean 20 and deviation sqrt((100 +
		// 100) / 1) = sqrt(200).
		engine.runCycle("Main");
		engine.getDesign().setNumberVariableValue("In.Value[1]", 30, 0);
		engine.runCycle("Main");
		assertEquals(1, value(engine, "Dev.Mean[0]"));
		assertEquals(0, value(engine, "Dev.StdDev[0]"));
		assertEquals(20, value(engine, "Dev.Mean[1]"));
		assertEquals(Math.sqrt(200), value(engine, "Dev.StdDev[1]"), 1e-12);

		// No component is named Nobody, so Lost ends up unconfigured with no design variables, and
		// the error it raises keeps After from running.
		GAppBean lost = engine.getDesign().getComponentFromName("Lost").getGAppBean();
		assertFalse(lost.isConfigured());
		assertEquals(0, lost.getDesignVariables().length);
		assertEquals(0, value(engine, "After.Year"), "the error ends the cycle before Continue");
	}
}
