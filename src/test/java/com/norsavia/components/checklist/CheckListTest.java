/*
 * Tests CheckList storage and its run in the engine. The first test saves a design as .gappj and
 * loads it back. The second runs an app whose constants give K.A = 5 and K.B = 3, with CL's
 * outputs 0 and 1 linked to the DateTimes Yes and No. A nonzero Year on one of them marks the
 * output that fired.
 */
package com.norsavia.components.checklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.norsavia.design.Design;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

/**
 * A CheckList run by the engine: A = 5, B = 3, items A > B and A == B.
 */
class CheckListTest extends AppTestSupport {
	/** Runs a cycle and tells which output fired (Yes and No mark them). */
	@Test
	void isSavedAsJsonAndLoadedBack() throws Exception {
		CheckList list = new CheckList();
		list.setCheckItems(new CheckItem[] { new CheckItem("K.A", "K.B", CheckItem.GREATER_CHECK) });
		Design design = new Design();
		list.setName("CL");
		design.addComponent(list);
		// save also writes Checks.gapp beside this file. Deleting it makes Design.load read the
		// JSON file.
		File file = dir.resolve("Checks.gappj").toFile();
		design.save(file);
		Files.delete(dir.resolve("Checks.gapp"));
		CheckList loaded = (CheckList) Design.load(file).getComponentFromName("CL").getGAppBean();
		assertEquals("K.A > K.B", loaded.getCheckItems()[0].toString());
		// Output 1 of the loaded list is the very object in its falseOutput field, so the field
		// and the trigger outputs stay linked after loading.
		assertSame(loaded.getTriggerOutputs()[1], loaded.falseOutput);
	}

	/**
	 * Returns "Yes", "No", both joined, or "" by which Year became nonzero. It then puts both
	 * Years back to 0, so the next call sees only its own cycle.
	 */
	private static String fired(GAppEngine engine) throws Exception {
		engine.runCycle("Main");
		String fired = "";
		for (String marker : new String[] { "Yes", "No" }) {
			if (value(engine, marker + ".Year") != 0)
				fired += marker;
			design(engine).setNumberVariableValue(marker + ".Year", 0, 0);
		}
		return fired;
	}

	@Test
	void firesTrueWhenAllOrOneOfTheItemsHoldAndFalseOnAnUnknownVariable() throws Exception {
		GAppEngine engine = startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.constants.Constants", "name": "K",
				   "properties": {"constants": [{"name": "A", "valueString": "5"}, {"name": "B", "valueString": "3"}]}},
				  {"class": "com.norsavia.components.checklist.CheckList", "name": "CL",
				   "properties": {"checkItems": [{"leftVariable": "K.A", "rightVariable": "K.B", "checkType": 2},
				                                 {"leftVariable": "K.A", "rightVariable": "K.B", "checkType": 0}]}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Yes"},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "No"}],
				"links": [{"from": "S", "output": 0, "to": "CL", "input": 0},
				          {"from": "CL", "output": 0, "to": "Yes", "input": 0},
				          {"from": "CL", "output": 1, "to": "No", "input": 0}]}""");
		// By default all items must hold. 5 > 3 is true but 5 == 3 is false, so only No fires.
		assertEquals("No", fired(engine), "all are true: 5 > 3 and 5 == 3");
		CheckList list = (CheckList) design(engine).getComponentFromName("CL").getGAppBean();
		list.setResultType(CheckList.ATLEAST_ONE_TRUE_RESULT_TYPE);
		// With at least one true, 5 > 3 is enough and Yes fires.
		assertEquals("Yes", fired(engine), "at least one is true");
		design(engine).setNumberVariableValue("K.A", 3, 0);
		// With A = 3, 3 > 3 is false but 3 == 3 is true, so Yes fires again.
		assertEquals("Yes", fired(engine), "3 == 3");

		// The items replace the earlier ones on the running bean and take effect on the next
		// cycle.
		list.setCheckItems(new CheckItem[] { new CheckItem("K.Nope", "K.B", CheckItem.LESS_CHECK) });
		assertEquals("No", fired(engine), "an unknown variable is logged and gives False");
	}
}
