/*
 * Runs CurveLookup components inside a started app and checks the Y they give for chosen X values.
 * Each test builds the app from JSON, writes the X variable directly, runs one cycle of the Main
 * thread and reads the results back through the design. The first test covers single values:
 * interpolation, clamping and the failure output. The second covers an array input on a fitted
 * line, and the array-based sample configuration.
 */
package com.norsavia.components.curvelookup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Year;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.norsavia.common.Data;
import com.norsavia.design.Design;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

class CurveLookupTest extends AppTestSupport {

	/**
	 * The samples are given with the higher x first, yet 2.5 still interpolates between (0, 0) and
	 * (10, 100).
	 */
	@Test
	void looksUpTheCurveAndClampsTheResult() throws Exception {
		// Holder is never triggered: the test writes its Second (x).
		GAppEngine engine = startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Holder"},
				  {"class": "com.norsavia.components.curvelookup.CurveLookup", "name": "Curve",
				   "properties": {"x": "Holder.Second", "minX": "0", "maxX": "10", "minY": "0", "maxY": "50",
				     "samples": [{"x": 10, "y": 100}, {"x": 0, "y": 0}]}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Failed"}],
				"links": [{"from": "S", "output": 0, "to": "Curve", "input": 0},
				          {"from": "Curve", "output": 1, "to": "Failed", "input": 0}]}""");
		Design design = engine.getDesign();
		design.setNumberVariableValue("Holder.Second", 2.5, 0);
		engine.runCycle("Main");
		// x = 2.5 lies a quarter of the way from 0 to 10, so y = 0 + 0.25 × 100 = 25, which is
		// inside [0, 50].
		assertEquals(25, value(engine, "Curve.Y"));

		design.setNumberVariableValue("Holder.Second", 10, 0);
		engine.runCycle("Main");
		assertEquals(50, value(engine, "Curve.Y"), "100 clamped to maxY; maxX is inclusive");
		// Output 1 of Curve is linked to Failed, so a Year of 0 means that output has not fired
		// yet.
		assertEquals(0, value(engine, "Failed.Year"));

		design.setNumberVariableValue("Holder.Second", 11, 0);
		engine.runCycle("Main");
		// Failed has run only once output 1 fires, so its Year becomes the current year.
		assertEquals(Year.now().getValue(), value(engine, "Failed.Year"), "x above maxX fails");
		// The failed lookup leaves Y at the 50 from the previous cycle.
		assertEquals(50, value(engine, "Curve.Y"));
	}

	/**
	 * With curveType 0 the three samples fit the line y = 2x + 1, and the result goes to the array
	 * variable Curve.YArray.
	 */
	@Test
	void looksUpEachGoodElementOfAnArrayOnAFittedLine() throws Exception {
		GAppEngine engine = startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.logmessage.LogMessage", "name": "Data", "properties": {"designVariables": [
				    {"@class": "com.norsavia.design.NumberArrayVariable", "name": "Arr", "type": 3,
				     "value": {"@class": "[D", "value": [0, 0, 0]}, "status": [0, 0, 0]}]}},
				  {"class": "com.norsavia.components.curvelookup.CurveLookup", "name": "Curve",
				   "properties": {"x": "Data.Arr", "curveType": 0, "minX": "0", "maxX": "10", "minY": "-1000", "maxY": "1000",
				     "samples": [{"x": 0, "y": 1}, {"x": 10, "y": 21}, {"x": 20, "y": 41}]}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Done"}],
				"links": [{"from": "S", "output": 0, "to": "Curve", "input": 0},
				          {"from": "Curve", "output": 0, "to": "Done", "input": 0}]}""");
		Design design = engine.getDesign();
		// The middle element is built with status 2, so the lookup should skip it.
		design.resolveNumberArrayVariable("Data.Arr").setNumberArray(
				new Data[] { new Data(2.5), new Data(System.currentTimeMillis(), 3, 2), new Data(30) });
		engine.runCycle("Main");
		Data[] y = design.getNumberArrayVariableValue("Curve.YArray");
		// The results are 2 × 2.5 + 1 = 6 and 2 × 30 + 1 = 61. Unlike the single-value case, 30
		// lies above maxX but is not failed. The skipped element comes out as -99999.
		assertArrayEquals(new double[] { 6, -99999, 61 }, Arrays.stream(y).mapToDouble(Data::getDoubleValue).toArray(),
				1e-6, "y = 2x + 1, extrapolated past maxX");
		// The bad input keeps its status 2 in the output, and the good ones get 0.
		assertArrayEquals(new int[] { 0, 2, 0 }, Arrays.stream(y).mapToInt(Data::getStatus).toArray());
		// Output 0 goes to Done, so this shows the array lookup as a whole succeeded despite the
		// bad element.
		assertEquals(Year.now().getValue(), value(engine, "Done.Year"));

		// with array samples, configured by its two sample arrays
		CurveLookup curve = (CurveLookup) design.getComponentFromName("Curve").getGAppBean();
		curve.setUseArrayForSamples(true);
		curve.setXArrayVariable("Data.Arr");
		curve.setYArrayVariable("Data.Arr");
		// Both sample arrays point at Data.Arr, which exists, so the component counts as
		// configured.
		assertTrue(curve.isConfigured());
		curve.setYArrayVariable("Data.None");
		// A Y array that names no variable in the design makes the component unconfigured.
		assertFalse(curve.isConfigured());
	}
}
