/*
 * Runs a small app through the engine and checks the ControlInState flag and ControlInStatePercent
 * outputs of Statistics components fed by one number and by a three-element array. Thread Main has
 * two chains: S triggers Over5, Between and Outside in turn, and S2 triggers Unknown, then After.
 * Before each runCycle the test writes the inputs straight into the design, and value or values
 * reads the outputs back afterwards.
 */
package com.norsavia.components.statistics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.norsavia.common.Data;
import com.norsavia.design.Design;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

class StatisticsTest extends AppTestSupport {

	@Test
	void reportsTheStateAndThePercentOfTheLastCyclesInState() throws Exception {
		// Holder and Data are never triggered: the test writes X and Arr.
		GAppEngine engine = startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main", "sequenceNumber": 1}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Holder"},
				  {"class": "com.norsavia.components.logmessage.LogMessage", "name": "Data", "properties": {"designVariables": [
				    {"@class": "com.norsavia.design.NumberArrayVariable", "name": "Arr", "type": 3,
				     "value": {"@class": "[D", "value": [0, 0, 0]}, "status": [0, 0, 0]}]}},
				  {"class": "com.norsavia.components.statistics.Statistics", "name": "Over5",
				   "properties": {"variable": "Holder.Second", "numCyclesForPercentCalc": 3,
				     "stateConditions": [{"type": "GREATER_THAN", "rightHandValue": "5"}]}},
				  {"class": "com.norsavia.components.statistics.Statistics", "name": "Between",
				   "properties": {"variable": "Data.Arr", "stateConditions": [
				     {"type": "GREATER_THAN", "rightHandValue": "5"}, {"type": "LESS_THAN", "rightHandValue": "8"}]}},
				  {"class": "com.norsavia.components.statistics.Statistics", "name": "Outside", "properties": {"variable": "Data.Arr",
				   "combineLogic": 1, "stateConditions": [
				     {"type": "LESS_THAN", "rightHandValue": "5"}, {"type": "GREATER_THAN_OR_EQUAL_TO", "rightHandValue": "8"}]}},
				  {"class": "com.norsavia.design.Start", "name": "S2", "properties": {"threadName": "Main", "sequenceNumber": 2}},
				  {"class": "com.norsavia.components.statistics.Statistics", "name": "Unknown",
				   "properties": {"variable": "Nope.X", "stateConditions": [{"type": "GREATER_THAN", "rightHandValue": "5"}]}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "After"}],
				"links": [{"from": "S", "output": 0, "to": "Over5", "input": 0},
				          {"from": "Over5", "output": 0, "to": "Between", "input": 0},
				          {"from": "Between", "output": 0, "to": "Outside", "input": 0},
				          {"from": "S2", "output": 0, "to": "Unknown", "input": 0},
				          {"from": "Unknown", "output": 0, "to": "After", "input": 0}]}""");
		Design design = engine.getDesign();
		// Over5 keeps 3 cycles: 3 is not over 5 (0 of 1, 0%), 7 is (1 of 2, 50%), 8 is (2 of 3,
		// 66.67%), and 2 is not, but the first cycle then drops out, leaving 7, 8, 2 for 2 of 3
		// again.
		double[] x = { 3, 7, 8, 2 };
		double[] states = { 0, 1, 1, 0 };
		double[] percents = { 0, 50, 200.0 / 3, 200.0 / 3 };
		for (int i = 0; i < x.length; i++) {
			design.setNumberVariableValue("Holder.Second", x[i], 0);
			engine.runCycle("Main");
			assertEquals(states[i], value(engine, "Over5.ControlInState"));
			assertEquals(percents[i], value(engine, "Over5.ControlInStatePercent"), 1e-9, "3 cycles kept");
		}

		// Between needs both conditions (over 5 and under 8), so only 6 is in state; Outside has
		// combineLogic 1 and needs either one (under 5, or 8 and up), so 8 and 2 are.
		design.resolveNumberArrayVariable("Data.Arr").setNumberArray(
				new Data[] { new Data(6), new Data(8), new Data(2) });
		engine.runCycle("Main");
		assertArrayEquals(new double[] { 1, 0, 0 }, values(design, "Between.ControlInState"), "all conditions");
		assertArrayEquals(new double[] { 0, 1, 1 }, values(design, "Outside.ControlInState"), "any condition");
		// Outside has now run five cycles: element 0 was 0, which is in state, for four of them
		// and 6 in the last, giving 4 of 5 = 80, while elements 1 and 2 end at 8 and 2 and are in
		// state in all five.
		assertArrayEquals(new double[] { 80, 100, 100 }, values(design, "Outside.ControlInStatePercent"),
				"per element: 0, then 6, is in state in 4 of 5 cycles");

		// After never runs, so its Year output keeps 0.
		assertEquals(0, value(engine, "After.Year"), "an unknown variable throws before Continue");
	}

	/**
	 * Turns each Data element of an array output into its double so it can be compared with
	 * assertArrayEquals.
	 */
	private static double[] values(Design design, String ref) throws Exception {
		return Arrays.stream(design.getNumberArrayVariableValue(ref)).mapToDouble(Data::getDoubleValue).toArray();
	}
}
