/*
 * Runs a small app through the engine to check how SwitchBranch picks an output and how its
 * outputs follow a change of conditions. The start S triggers Switch, whose two conditions test
 * Holder.Second against 3 and 2 and whose outputs lead to the markers A, B and Def. fired writes
 * Holder.Second, runs one cycle of Main and reports which markers were triggered.
 */
package com.norsavia.components.switchbranch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import com.norsavia.components.switchbranch.Condition.ComparisonOperator;
import com.norsavia.design.Design;
import com.norsavia.design.TriggerOutput;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

class SwitchBranchTest extends AppTestSupport {

	// Holder is never triggered: the test writes its Second. A, B and Def mark the output that fired.
	private static final String APP = "{" + EVENT_MAIN + """
			"components": [
			  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
			  {"class": "com.norsavia.components.datetime.DateTime", "name": "Holder"},
			  {"class": "com.norsavia.components.switchbranch.SwitchBranch", "name": "Switch",
			   "properties": {"conditions": [
			     {"lhsVariable": "Holder.Second", "rhsVariable": "3", "compareOp": "GreaterThan"},
			     {"lhsVariable": "Holder.Second", "rhsVariable": "2", "compareOp": "GreaterThanOrEqualTo"}]},
			   "outputs": ["Conditional Out 1", "Conditional Out 2", "Default Out"]},
			  {"class": "com.norsavia.components.datetime.DateTime", "name": "A"},
			  {"class": "com.norsavia.components.datetime.DateTime", "name": "B"},
			  {"class": "com.norsavia.components.datetime.DateTime", "name": "Def"}],
			"links": [{"from": "S", "output": 0, "to": "Switch", "input": 0},
			          {"from": "Switch", "output": 0, "to": "A", "input": 0},
			          {"from": "Switch", "output": 1, "to": "B", "input": 0},
			          {"from": "Switch", "output": 2, "to": "Def", "input": 0}]}""";

	/** Runs a cycle with Holder.Second = second and tells which outputs fired. */
	private static String fired(GAppEngine engine, double second) throws Exception {
		Design design = engine.getDesign();
		design.setNumberVariableValue("Holder.Second", second, 0);
		engine.runCycle("Main");
		String fired = "";
		for (String marker : new String[] { "A", "B", "Def" }) {
			// A marker counts as fired when its Year is non-zero, so every marker's Year is reset
			// to 0 whether it fired or not; otherwise a later call would report it again.
			if (value(engine, marker + ".Year") != 0)
				fired += marker;
			design.setNumberVariableValue(marker + ".Year", 0, 0);
		}
		return fired;
	}

	@Test
	void firesTheFirstTrueConditionOrElseTheDefault() throws Exception {
		GAppEngine engine = startApp(APP);
		// With 5, both 5 > 3 and 5 >= 2 hold; with 2, only the second holds; with 1, neither
		// holds, so the default fires.
		assertEquals("A", fired(engine, 5), "both hold: the first wins");
		assertEquals("B", fired(engine, 2));
		assertEquals("Def", fired(engine, 1));

		// an unknown variable: a true condition before it still fires; reaching it fires nothing
		SwitchBranch branch = (SwitchBranch) design(engine).getComponentFromName("Switch").getGAppBean();
		// With an unknown right side in the second condition, the first is still evaluated as
		// before, but a cycle that reaches the second fires no output at all, not even the
		// default.
		branch.getConditions()[1].setRhsVariable("Nobody.X");
		assertFalse(branch.isConfigured());
		assertEquals("A", fired(engine, 5));
		assertEquals("", fired(engine, 1));
	}

	@Test
	void resizingTheConditionsKeepsTheKeptOutputsAndTheirLinks() throws Exception {
		GAppEngine engine = startApp(APP);
		SwitchBranch branch = (SwitchBranch) design(engine).getComponentFromName("Switch").getGAppBean();
		TriggerOutput[] before = branch.getTriggerOutputs();
		Condition third = new Condition("Holder.Second", "0", ComparisonOperator.EqualTo);
		// Appending Holder.Second == 0 gives four outputs: the two conditional ones are kept as
		// the same objects, and the new one goes before the default, which moves from index 2 to
		// 3.
		branch.setConditions(new Condition[] { branch.getConditions()[0], branch.getConditions()[1], third });
		TriggerOutput[] grown = branch.getTriggerOutputs();
		assertEquals(4, grown.length);
		assertSame(before[1], grown[1]);
		assertEquals("Conditional Out 3", grown[2].getCaption());
		assertSame(before[2], grown[3], "the default stays last");
		// At 0 the first two conditions fail and the third holds, so its new output fires but
		// leads nowhere.
		assertEquals("", fired(engine, 0), "the third condition fires its new output, not linked yet");
		assertEquals("Def", fired(engine, 1), "the default keeps its link");

		// Cutting back to one condition leaves one conditional output and the default; at 2 the
		// only condition, 2 > 3, fails, so Def fires.
		branch.setConditions(new Condition[] { branch.getConditions()[0] });
		assertEquals(2, branch.getTriggerOutputs().length);
		assertNull(before[1].getConnectedTo(), "a dropped output loses its link");
		assertEquals("Def", fired(engine, 2));
	}
}
