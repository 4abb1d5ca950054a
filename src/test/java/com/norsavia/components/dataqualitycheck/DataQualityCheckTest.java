/*
 * Builds one app before each test in which DataQualityCheck checks two DateTime values and a
 * number array, with DateTimes on its true and false outputs. route writes values with chosen
 * statuses, sets the check type on the bean, runs one cycle and reports which output fired. The
 * tests cover which statuses each check type accepts, how NaN, infinity and -99999 are treated,
 * and what happens with an unknown variable name.
 */
package com.norsavia.components.dataqualitycheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.norsavia.common.Data;
import com.norsavia.design.Design;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

class DataQualityCheckTest extends AppTestSupport {
	private GAppEngine engine;
	private Design design;

	/**
	 * Check looks at In.Second, In.Minute (In is never triggered) and the number array Arr.A (an
	 * Mpc, used only to hold the array); True fires the DateTime Yes, False fires No.
	 */
	@BeforeEach
	void startCheckApp() throws Exception {
		engine = startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "In"},
				  {"class": "com.norsavia.components.mpc.Mpc", "name": "Arr", "properties": {"mv": [{"name": "A"}], "cv": []}},
				  {"class": "com.norsavia.components.dataqualitycheck.DataQualityCheck", "name": "Check",
				   "properties": {"variables": ["In.Second", "In.Minute", "Arr.A"]}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Yes"},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "No"}],
				"links": [{"from": "S", "output": 0, "to": "Check", "input": 0},
				          {"from": "Check", "output": 0, "to": "Yes", "input": 0},
				          {"from": "Check", "output": 1, "to": "No", "input": 0}]}""");
		// Kept in a field so that route and the tests can write variables and reach the bean
		// between cycles.
		design = engine.getDesign();
	}

	/** Sets the values, each as {value, status}, and the check type, runs a cycle, returns the route. */
	private String route(int checkType, double[] second, double[] minute, double[]... array) throws Exception {
		design.setNumberVariableValue("In.Second", second[0], (int) second[1]);
		design.setNumberVariableValue("In.Minute", minute[0], (int) minute[1]);
		Data[] elements = new Data[array.length];
		for (int i = 0; i < array.length; i++)
			elements[i] = new Data(System.currentTimeMillis(), array[i][0], (int) array[i][1]);
		design.resolveNumberArrayVariable("Arr.A").setNumberArray(elements);
		((DataQualityCheck) design.getComponentFromName("Check").getGAppBean()).setCheckType(checkType);
		// Both markers are reset before the cycle so the route reflects only this run. With
		// neither set, route returns "none".
		design.setNumberVariableValue("Yes.Year", 0, 0);
		design.setNumberVariableValue("No.Year", 0, 0);
		engine.runCycle("Main");
		return value(engine, "Yes.Year") > 0 ? "True" : value(engine, "No.Year") > 0 ? "False" : "none";
	}

	private static double[] v(double value, int status) {
		return new double[] { value, status };
	}

	@Test
	void everyValueAndArrayElementMustHaveTheCheckedStatus() throws Exception {
		// Type 1 passes only when all are status 0, so one status-1 element fails it. Type 2 also
		// accepts status 1. Type 3 needs every value at status 1, so one status-0 value fails it.
		// Type 4 passes when every value has status 2. Checks on the array cover each element,
		// whatever the array's length.
		assertEquals("True", route(1, v(10, 0), v(5, 0), v(1, 0), v(2, 0)));
		assertEquals("False", route(1, v(10, 0), v(5, 0), v(1, 0), v(2, 1)), "one warning element");
		assertEquals("True", route(2, v(10, 0), v(5, 0), v(1, 0), v(2, 1)));
		assertEquals("False", route(3, v(10, 0), v(5, 1), v(1, 1), v(2, 1)), "one good value");
		assertEquals("True", route(3, v(10, 1), v(5, 1), v(1, 1), v(2, 1)));
		assertEquals("True", route(4, v(10, 2), v(5, 2), v(1, 2)));
	}

	@Test
	void nanFailsTheGoodChecksAndTheBadValueCountsAsBad() throws Exception {
		// NaN fails the type 2 check even though its status is 0.
		assertEquals("False", route(2, v(Double.NaN, 0), v(5, 0), v(1, 0)));
		// Type 4 passes even though none of these values has status 2: -99999 and positive
		// infinity count as bad whatever status they carry.
		assertEquals("True", route(4, v(-99999, 0), v(Double.POSITIVE_INFINITY, 0), v(-99999, 1)),
				"a bad number is bad whatever its status");
	}

	@Test
	void anUnknownVariableSendsTheTriggerToFalse() throws Exception {
		((DataQualityCheck) design.getComponentFromName("Check").getGAppBean())
				.setVariables(new String[] { "In.Second", "In.Secnd" });
		assertEquals("False", route(2, v(10, 0), v(5, 0), v(1, 0)));
	}
}
