/*
 * Runs three LinearInterpolation components in one chain over the same line from (0, 100) to (10,
 * 200), with x read from Holder.Second; they differ only in limitsOption. Limit has none and holds
 * the result at the line's end. Extra (1) extrapolates and writes into Holder.Minute instead of
 * its own variable. SetBad (2) extrapolates and gives its result status 2. Each cycle sets x, runs
 * Main, and compares the values and statuses of the three results. A second test uses equal x
 * values, which leave no slope to compute.
 */
package com.norsavia.components.linearinterpolation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.norsavia.design.Design;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

class LinearInterpolationTest extends AppTestSupport {

	/**
	 * One property fragment shared by all three components through the three %s slots.
	 */
	private static final String LINE = "\"x1\": \"0\", \"x2\": \"10\", \"y1\": \"100\", \"y2\": \"200\", \"xInterp\": \"Holder.Second\"";

	@Test
	void interpolatesAndLimitsExtrapolatesOrMarksBadOutsideTheLine() throws Exception {
		// Holder is never triggered: the test writes its Second (x); Extra writes to Holder.Minute.
		GAppEngine engine = startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Holder"},
				  {"class": "com.norsavia.components.linearinterpolation.LinearInterpolation", "name": "Limit", "properties": {%s}},
				  {"class": "com.norsavia.components.linearinterpolation.LinearInterpolation", "name": "Extra",
				   "properties": {%s, "limitsOption": 1, "resultName": "Holder.Minute"}},
				  {"class": "com.norsavia.components.linearinterpolation.LinearInterpolation", "name": "SetBad",
				   "properties": {%s, "limitsOption": 2}}],
				"links": [{"from": "S", "output": 0, "to": "Limit", "input": 0},
				          {"from": "Limit", "output": 0, "to": "Extra", "input": 0},
				          {"from": "Extra", "output": 0, "to": "SetBad", "input": 0}]}""".formatted(LINE, LINE, LINE));
		Design design = engine.getDesign();
		design.setNumberVariableValue("Holder.Second", 2.5, 0);
		engine.runCycle("Main");
		// x = 2.5 lies on the line: 100 + 2.5 × (200 − 100) / (10 − 0) = 125, so all three give
		// 125 and SetBad's status stays 0.
		assertEquals(125, value(engine, "Limit.InterpolatedValue"));
		assertEquals(125, value(engine, "Holder.Minute"));
		assertEquals(125, value(engine, "SetBad.InterpolatedValue"));
		assertEquals(0, status(engine, "SetBad.InterpolatedValue"));

		design.setNumberVariableValue("Holder.Second", 15, 0);
		engine.runCycle("Main");
		// x = 15 is past x2: Limit holds at y2 = 200, and Extra gives 100 + 15 × 10 = 250. SetBad
		// also gives 250 but with status 2.
		assertEquals(200, value(engine, "Limit.InterpolatedValue"));
		assertEquals(250, value(engine, "Holder.Minute"));
		assertEquals(250, value(engine, "SetBad.InterpolatedValue"));
		assertEquals(2, status(engine, "SetBad.InterpolatedValue"));

		// a bad input gives a bad result, and Continue still fires down the chain
		design.setNumberVariableValue("Holder.Second", 5, 2);
		engine.runCycle("Main");
		for (String result : new String[] { "Limit.InterpolatedValue", "Holder.Minute", "SetBad.InterpolatedValue" }) {
			assertEquals(-99999, value(engine, result), result);
			assertEquals(2, status(engine, result), result);
		}
	}

	@Test
	void equalXValuesGiveABadResult() throws Exception {
		GAppEngine engine = startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Holder"},
				  {"class": "com.norsavia.components.linearinterpolation.LinearInterpolation", "name": "Extra",
				   "properties": {"x1": "10", "x2": "10", "y1": "100", "y2": "200", "xInterp": "Holder.Second", "limitsOption": 1}}],
				"links": [{"from": "S", "output": 0, "to": "Extra", "input": 0}]}""");
		// x1 = x2 = 10 gives a zero denominator, so even the extrapolating option yields -99999
		// with status 2.
		design(engine).setNumberVariableValue("Holder.Second", 15, 0);
		engine.runCycle("Main");
		assertEquals(-99999, value(engine, "Extra.InterpolatedValue"));
		assertEquals(2, status(engine, "Extra.InterpolatedValue"));
	}
}
