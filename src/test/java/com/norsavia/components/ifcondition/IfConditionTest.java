/*
 * Runs an IfCondition inside a started app and checks which of its two outputs fires. Start
 * triggers If, whose output 0 (true) is linked to the DateTime Yes and output 1 (false) to No.
 * Each call to fired writes the left-hand value into Holder.Second, runs one cycle and reads which
 * marker got a nonzero Year. After the default >= comparison is tested, the bean is changed in
 * place to try every comparison code and one unknown code.
 */
package com.norsavia.components.ifcondition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.norsavia.design.Design;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

class IfConditionTest extends AppTestSupport {

	/** Runs a cycle with Holder.Second = second and tells which output fired. */
	private static String fired(GAppEngine engine, double second) throws Exception {
		Design design = engine.getDesign();
		design.setNumberVariableValue("Holder.Second", second, 0);
		engine.runCycle("Main");
		// Markers are appended, so if both outputs fired the result would be "YesNo" and every
		// assertion would fail.
		String fired = "";
		for (String marker : new String[] { "Yes", "No" }) {
			if (value(engine, marker + ".Year") != 0)
				fired += marker;
			// Both Years are reset after each read, so the next cycle starts with neither marker
			// set.
			design.setNumberVariableValue(marker + ".Year", 0, 0);
		}
		return fired;
	}

	@Test
	void firesTrueOrFalseByTheComparisonOfTheTwoSides() throws Exception {
		// Holder is never triggered: the test writes its Second. Yes and No mark the output that fired.
		GAppEngine engine = startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Holder"},
				  {"class": "com.norsavia.components.ifcondition.IfCondition", "name": "If",
				   "properties": {"lhsVariable": "Holder.Second", "rhsVariable": "3", "compareType": 4}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Yes"},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "No"}],
				"links": [{"from": "S", "output": 0, "to": "If", "input": 0},
				          {"from": "If", "output": 0, "to": "Yes", "input": 0},
				          {"from": "If", "output": 1, "to": "No", "input": 0}]}""");
		// compareType 4 is the fifth entry of CONDITION_STRINGS, >=: 3 >= 3 is true and fires Yes,
		// while 2 >= 3 is false and fires No.
		assertEquals("Yes", fired(engine, 3), "3 >= 3");
		assertEquals("No", fired(engine, 2));

		// 2 against 3 for each condition code, in the order of CONDITION_STRINGS: == != > < >= <=
		IfCondition bean = (IfCondition) design(engine).getComponentFromName("If").getGAppBean();
		// With 2 against 3: == No, != Yes, > No, < Yes, >= No, <= Yes.
		String[] expected = { "No", "Yes", "No", "Yes", "No", "Yes" };
		for (int type = 0; type < expected.length; type++) {
			bean.setCompareType(type);
			assertEquals(expected[type], fired(engine, 2), IfCondition.CONDITION_STRINGS[type]);
		}
		// Code 6 is one past the last of the six strings; 3 would pass >= yet the result is still
		// False.
		bean.setCompareType(6);
		assertEquals("No", fired(engine, 3), "an unknown condition code gives False");

		// Clearing the left variable makes the bean report itself unconfigured.
		bean.setLhsVariable("");
		assertFalse(bean.isConfigured());
	}
}
