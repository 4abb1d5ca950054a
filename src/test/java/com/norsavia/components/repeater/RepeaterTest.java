/*
 * Runs small apps built around Repeater components and checks, for each loop pass, the RepeatIndex
 * that a recording component read. Recorder is a test component created from the app JSON by its
 * class name. Its variable property names what to read on each trigger, and it publishes its
 * trigger count as the Count variable, which a loop condition can test. The seen helper takes and
 * clears a recorder's list, so each assertion sees only the passes since the previous call.
 */
package com.norsavia.components.repeater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

class RepeaterTest extends AppTestSupport {

	/** On each trigger, records the value of its variable and counts the triggers in Count. */
	public static class Recorder extends AbstractGAppBean {
		private static final long serialVersionUID = 1L;
		private String variable = "";
		/**
		 * transient keeps the list out of serialisation; it exists only in the running engine.
		 */
		final transient List<Integer> seen = new ArrayList<>();

		public Recorder() {
			setTriggerInputs(new TriggerInput[] { new TriggerInput("In", this, "triggerIn") });
			setDesignVariables(new DesignVariable[] { new NumberVariable(this, "Count", "Triggers", 0.0) });
		}

		public void triggerIn(TriggerContext context) throws Exception {
			// The variable is read at trigger time, so a Repeater index read here is the index of
			// the current pass; Count is set after the read, so it is 0 before the first pass, 1
			// after it, and so on.
			seen.add(getDesign().getNumberVariableValue(variable).getIntValue());
			((NumberVariable) getDesignVariables(0)).setIntValue(seen.size());
		}
	}

	private static List<Integer> seen(GAppEngine engine, String recorder) {
		List<Integer> seen = ((Recorder) design(engine).getComponentFromName(recorder).getGAppBean()).seen;
		// Copying before clearing returns a list that later triggers cannot change.
		List<Integer> copy = new ArrayList<>(seen);
		seen.clear();
		return copy;
	}

	private static String recorder(String name, String variable) {
		// The trailing comma lets the result be placed directly in front of further component
		// entries.
		return "{\"class\": \"com.norsavia.components.repeater.RepeaterTest$Recorder\", \"name\": \"" + name
				+ "\", \"properties\": {\"variable\": \"" + variable + "\"}},";
	}

	@Test
	void countsFromZeroAndGoesOnWhenThereIsNothingToRepeat() throws Exception {
		// Holder is never triggered: the test writes the count in its Second.
		GAppEngine engine = startApp("{" + EVENT_MAIN + "\"components\": [" + recorder("Body", "Loop.RepeatIndex")
				+ recorder("Done", "Loop.RepeatIndex") + recorder("NoArray", "Missing.RepeatIndex") + """
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Holder"},
				  {"class": "com.norsavia.components.repeater.Repeater", "name": "Loop", "properties": {"repeatTimes": "Holder.Second"}},
				  {"class": "com.norsavia.components.repeater.Repeater", "name": "Missing",
				   "properties": {"repeatType": 3, "referenceArray": "Nobody.Values"}}],
				"links": [{"from": "S", "output": 0, "to": "Loop", "input": 0},
				          {"from": "Loop", "output": 0, "to": "Body", "input": 0},
				          {"from": "Loop", "output": 1, "to": "Missing", "input": 0},
				          {"from": "Missing", "output": 0, "to": "NoArray", "input": 0},
				          {"from": "Missing", "output": 1, "to": "Done", "input": 0}]}""");
		// RepeatIndex counts from 0, so a count of 3 gives the passes 0, 1 and 2.
		design(engine).setNumberVariableValue("Holder.Second", 3, 0);
		engine.runCycle("Main");
		assertEquals(List.of(0, 1, 2), seen(engine, "Body"));
		// Done is reached through Missing after Loop finishes, and it still reads
		// Loop.RepeatIndex, which holds the last pass, 2.
		assertEquals(List.of(2), seen(engine, "Done"), "Continue fires once, after the last repeat");

		// With a count of 0, Loop goes straight to its Continue output.
		design(engine).setNumberVariableValue("Holder.Second", 0, 0);
		engine.runCycle("Main");
		assertEquals(List.of(), seen(engine, "Body"), "a count of 0 only continues");
		assertEquals(1, seen(engine, "Done").size());
		assertEquals(List.of(), seen(engine, "NoArray"), "an unknown array only continues");
		// Nobody.Values does not exist, so Missing reports that it is not configured, yet it still
		// passes control on.
		assertFalse(design(engine).getComponentFromName("Missing").getGAppBean().isConfigured());
	}

	@Test
	void startStopStepArrayAndConditionModes() throws Exception {
		// Within one cycle the chain runs Down, then Arr, then While, with each Continue output
		// triggering the next loop.
		GAppEngine engine = startApp("{" + EVENT_MAIN + "\"components\": [" + recorder("DownBody", "Down.RepeatIndex")
				+ recorder("ArrBody", "Arr.RepeatIndex") + recorder("WhileBody", "While.RepeatIndex") + """
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.constants.Constants", "name": "K",
				   "properties": {"constants": [{"name": "A", "valueString": "1"}, {"name": "B", "valueString": "2"}]}},
				  {"class": "com.norsavia.components.repeater.Repeater", "name": "Down",
				   "properties": {"repeatType": 1, "repeatIndexStart": "6", "repeatIndexStop": "2", "useStepSize": true, "stepSizeVar": "2"}},
				  {"class": "com.norsavia.components.repeater.Repeater", "name": "Arr", "properties": {"repeatType": 3, "referenceArray": "K.Values"}},
				  {"class": "com.norsavia.components.repeater.Repeater", "name": "While",
				   "properties": {"repeatType": 2, "conditionLhsVariable": "WhileBody.Count", "conditionRhsVariable": "3", "conditionComparisonType": 3}}],
				"links": [{"from": "S", "output": 0, "to": "Down", "input": 0},
				          {"from": "Down", "output": 0, "to": "DownBody", "input": 0},
				          {"from": "Down", "output": 1, "to": "Arr", "input": 0},
				          {"from": "Arr", "output": 0, "to": "ArrBody", "input": 0},
				          {"from": "Arr", "output": 1, "to": "While", "input": 0},
				          {"from": "While", "output": 0, "to": "WhileBody", "input": 0}]}""");
		engine.runCycle("Main");
		// With start 6, stop 2 and step 2, the indices go 6, 4, 2: they count down and include the
		// stop.
		assertEquals(List.of(6, 4, 2), seen(engine, "DownBody"), "the step takes the sign toward the stop");
		// K holds two constants, A and B, so its Values array has two elements and gives the
		// indices 0 and 1.
		assertEquals(List.of(0, 1), seen(engine, "ArrBody"), "one repeat per element");
		// The Recorder raises WhileBody.Count after each pass, to 1, 2 and then 3; the comparison
		// with 3 ends the loop once the count reaches 3, after three passes.
		assertEquals(List.of(0, 1, 2), seen(engine, "WhileBody"), "while WhileBody.Count < 3");
	}
}
