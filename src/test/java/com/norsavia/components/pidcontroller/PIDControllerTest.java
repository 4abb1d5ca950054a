package com.norsavia.components.pidcontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.norsavia.design.Design;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

/**
 * Runs a PID controller in an app. Its process value and integral gain live in the Second and
 * Minute variables of a DateTime that never runs. Each run writes those two variables, with a
 * status for the process value, and runs one Main cycle; the controller's outputs are then read
 * back. The integral depends on the time between cycles, so the tests sleep between runs where a
 * minimum amount must build up.
 */
class PIDControllerTest extends AppTestSupport {

	/**
	 * In (never triggered) holds the process value (Second) and the integral gain (Minute); the
	 * setpoint is 50, the proportional gain 2, the output 0 to 100. Failure fires the DateTime Failed.
	 */
	private GAppEngine startPidApp() throws Exception {
		return startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "In"},
				  {"class": "com.norsavia.components.pidcontroller.PIDController", "name": "Pid",
				   "properties": {"targetValue": "50", "processValue": "In.Second", "propGain": "2", "intGain": "In.Minute",
				                  "derGain": "0", "controlMin": "0", "controlMax": "100"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Failed"}],
				"links": [{"from": "S", "output": 0, "to": "Pid", "input": 0},
				          {"from": "Pid", "output": 1, "to": "Failed", "input": 0}]}""");
	}

	/**
	 * Only the process value carries the given status; the integral gain is always written with
	 * status 0.
	 */
	private static void run(GAppEngine engine, double processValue, int status, double intGain) throws Exception {
		Design design = engine.getDesign();
		design.setNumberVariableValue("In.Second", processValue, status);
		design.setNumberVariableValue("In.Minute", intGain, 0);
		engine.runCycle("Main");
	}

	@Test
	void actsOnTheErrorWithinTheLimitsAndSkipsBadInputs() throws Exception {
		GAppEngine engine = startPidApp();
		run(engine, 45, 0, 0.1);
		// The first pass has no earlier time to integrate over, so the output is only the
		// proportional part, 5 times 2. ControlError is process minus setpoint, 45 - 50 = -5.
		assertEquals(10, value(engine, "Pid.ControlOutput"), "reverse acting: (50 - 45) * 2, no integral on the first pass");
		assertEquals(0, value(engine, "Pid.IntValue"));
		assertEquals(-5, value(engine, "Pid.ControlError"));

		run(engine, 40, 0, 0.1);
		double integral = value(engine, "Pid.IntValue");
		assertEquals(20, value(engine, "Pid.PropValue"));
		assertTrue(integral > 0, "the error integrates over the time since the last pass");
		// Below the limit, the output is the proportional part (10 times 2) plus the integral.
		assertEquals(20 + integral, value(engine, "Pid.ControlOutput"), 1e-9);

		run(engine, -100, 0, 0.1);
		// A process value of -100 gives an error of 150 and a proportional part of 300, which the
		// upper limit cuts to 100.
		assertEquals(100, value(engine, "Pid.ControlOutput"), "clamped to the maximum");

		// Status 2 marks the process value as bad, so the controller fires its failure output
		// instead of computing, and the output keeps 100.
		run(engine, 45, 2, 0.1);
		assertTrue(value(engine, "Failed.Year") > 0, "a bad process value fires Failure");
		assertEquals(100, value(engine, "Pid.ControlOutput"));
	}

	@Test
	void freezesTheIntegralWhileTheOutputSitsAtALimit() throws Exception {
		GAppEngine engine = startPidApp();
		// The first pass only records the time. The sleep makes the second pass integrate an error
		// of 5 at gain 1000 over at least 20 ms.
		run(engine, 45, 0, 1000);
		Thread.sleep(20);
		run(engine, 45, 0, 1000);
		double wound = value(engine, "Pid.IntValue");
		assertEquals(100, value(engine, "Pid.ControlOutput"));
		assertTrue(wound > 90, "5 * 1000 over 20 ms or more");

		Thread.sleep(20);
		run(engine, 45, 0, 1000);
		// The output already sits at 100, so a further increase in the same direction is dropped.
		assertEquals(wound, value(engine, "Pid.IntValue"), "no further windup at the maximum");

		// A process value of 55 gives a negative error. Its increment pulls the output back below
		// the limit, so it is applied.
		run(engine, 55, 0, 1000);
		assertTrue(value(engine, "Pid.IntValue") < wound, "an increment back into range still applies");
	}
}
