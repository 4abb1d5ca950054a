/*
 * Runs two Mpc components in one Main cycle and checks only variable resolution and control flow,
 * not the optimization. Ctl is fully configured, and its output 0 leads through Continued to Typo.
 * Typo's output 1 leads to Failed, which runs when Typo cannot resolve a variable.
 */
package com.norsavia.components.mpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

class MpcTest extends AppTestSupport {

	@Test
	void resolvesItsVariablesAndContinuesWithoutOptimizing() throws Exception {
		// Ctl's variables all resolve; Typo's current value names a variable DateTime lacks.
		GAppEngine engine = startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "In"},
				  {"class": "com.norsavia.components.mpc.Mpc", "name": "Ctl", "properties": {"modelName": "Boiler",
				   "mv": [{"name": "Valve", "min": "0", "max": "100", "rateOfChange": "5", "currentValue": "In.Second"}],
				   "cv": [{"name": "Level", "objectiveType": "3", "objectiveParameter": "In.Minute"}]}},
				  {"class": "com.norsavia.components.mpc.Mpc", "name": "Typo", "properties": {
				   "mv": [{"name": "Valve", "min": "0", "max": "100", "currentValue": "In.Secnd"}], "cv": []}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Continued"},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Failed"}],
				"links": [{"from": "S", "output": 0, "to": "Ctl", "input": 0},
				          {"from": "Ctl", "output": 0, "to": "Continued", "input": 0},
				          {"from": "Continued", "output": 0, "to": "Typo", "input": 0},
				          {"from": "Typo", "output": 1, "to": "Failed", "input": 0}]}""");
		// In.Second gets a good value, so Ctl's MV current value has data when Ctl runs.
		engine.getDesign().setNumberVariableValue("In.Second", 40, 0);
		engine.runCycle("Main");
		// Continued ran, so Ctl took output 0 even though it computed nothing.
		assertTrue(value(engine, "Continued.Year") > 0);
		// Ctl.Valve and Ctl.Level are number arrays named after the MV and the CV under the
		// component name. Both are still size 0 after the cycle.
		assertEquals(0, engine.getDesign().getNumberArrayVariableSize("Ctl.Valve"), "the MV horizon stays empty");
		assertEquals(0, engine.getDesign().getNumberArrayVariableSize("Ctl.Level"));
		assertTrue(value(engine, "Failed.Year") > 0, "an unknown variable fires Failure");
	}
}
