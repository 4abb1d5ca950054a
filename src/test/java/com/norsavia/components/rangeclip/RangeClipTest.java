/*
 * Runs RangeClip components in an app and checks their variables after one Main cycle. The first
 * test clips two DateTime number variables and every element of a number array held in a
 * LogMessage's design variable. Its max comes from Holder.Hour and its min stays at the default;
 * an unknown name in the list is skipped, and the success output still runs After. The second test
 * chains three clips whose min of 50 lies above their max of 40, one for each way of mending the
 * range.
 */
package com.norsavia.components.rangeclip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.norsavia.common.Data;
import com.norsavia.design.Design;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

class RangeClipTest extends AppTestSupport {

	@Test
	void clipsNumbersAndArrayElementsToTheRange() throws Exception {
		// Holder and Data are never triggered: the test writes their variables.
		GAppEngine engine = startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Holder"},
				  {"class": "com.norsavia.components.logmessage.LogMessage", "name": "Data", "properties": {"designVariables": [
				    {"@class": "com.norsavia.design.NumberArrayVariable", "name": "Arr", "type": 3,
				     "value": {"@class": "[D", "value": [0, 0, 0, 0]}, "status": [0, 0, 0, 0]}]}},
				  {"class": "com.norsavia.components.rangeclip.RangeClip", "name": "Clip",
				   "properties": {"variables": ["Holder.Second", "Holder.Minute", "Data.Arr", "Nope.X"], "max": "Holder.Hour"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "After"}],
				"links": [{"from": "S", "output": 0, "to": "Clip", "input": 0},
				          {"from": "Clip", "output": 0, "to": "After", "input": 0}]}""");
		Design design = engine.getDesign();
		// Hour 100 is the max. With the default min of 0, Second 120 drops to 100 and Minute -3
		// rises to 0.
		design.setNumberVariableValue("Holder.Hour", 100, 0);
		design.setNumberVariableValue("Holder.Second", 120, 0);
		design.setNumberVariableValue("Holder.Minute", -3, 0);
		// Each array element is clipped on its own: -5 rises to 0, 50 lies inside the range, and
		// 100 equals the max.
		design.resolveNumberArrayVariable("Data.Arr").setNumberArray(
				new Data[] { new Data(-5), new Data(50), new Data(Double.NaN), new Data(100) });
		engine.runCycle("Main");
		assertEquals(100, value(engine, "Holder.Second"));
		assertEquals(0, value(engine, "Holder.Minute"));
		assertArrayEquals(new double[] { 0, 50, Double.NaN, 100 }, values(design, "Data.Arr"), "NaN and bounds kept");
		// After's Year equals the current year only if Clip fired its success output despite
		// Nope.X.
		assertEquals(java.time.Year.now().getValue(), value(engine, "After.Year"), "an unknown name is left out");
	}

	@Test
	void mendsAMinAboveTheMax() throws Exception {
		GAppEngine engine = startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Holder"},
				  {"class": "com.norsavia.components.rangeclip.RangeClip", "name": "RaiseMax",
				   "properties": {"variables": ["Holder.Second"], "min": "50", "max": "40"}},
				  {"class": "com.norsavia.components.rangeclip.RangeClip", "name": "LowerMin",
				   "properties": {"variables": ["Holder.Minute"], "min": "50", "max": "40", "updateMinIfNeeded": true}},
				  {"class": "com.norsavia.components.rangeclip.RangeClip", "name": "Swap",
				   "properties": {"variables": ["Holder.Hour", "Holder.Date"], "min": "50", "max": "40", "swapMinMaxIfNeeded": true}}],
				"links": [{"from": "S", "output": 0, "to": "RaiseMax", "input": 0},
				          {"from": "RaiseMax", "output": 0, "to": "LowerMin", "input": 0},
				          {"from": "LowerMin", "output": 0, "to": "Swap", "input": 0}]}""");
		Design design = engine.getDesign();
		design.setNumberVariableValue("Holder.Second", 60, 0);
		design.setNumberVariableValue("Holder.Minute", 10, 0);
		design.setNumberVariableValue("Holder.Hour", 60, 0);
		design.setNumberVariableValue("Holder.Date", 10, 0);
		// With no option, RaiseMax sets max to 50 + 0.5 = 50.5, so Second 60 falls to 50.5.
		// LowerMin sets min to 40 - 0.4 = 39.6, so Minute 10 rises to it. Swap uses 40 to 50, so
		// Hour 60 drops to 50 and Date 10 rises to 40.
		engine.runCycle("Main");
		assertEquals(50.5, value(engine, "Holder.Second"), 1e-9, "max = min + 1% of min");
		assertEquals(39.6, value(engine, "Holder.Minute"), 1e-9, "min = max - 1% of max");
		assertEquals(50, value(engine, "Holder.Hour"));
		assertEquals(40, value(engine, "Holder.Date"));
	}

	/**
	 * Turns a number array into doubles so assertArrayEquals can compare it. JUnit counts NaN as
	 * equal to NaN in double arrays.
	 */
	private static double[] values(Design design, String ref) throws Exception {
		return Arrays.stream(design.getNumberArrayVariableValue(ref)).mapToDouble(Data::getDoubleValue).toArray();
	}
}
