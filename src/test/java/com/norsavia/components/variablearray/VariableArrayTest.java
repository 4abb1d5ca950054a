/*
 * Checks copyTransientProperties between two running VariableArray components whose design values
 * differ in length. app builds a one-component app from a JSON array of initial values. gains
 * fetches that component's bean from an engine's design.
 */
package com.norsavia.components.variablearray;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.norsavia.design.GAppBean;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

class VariableArrayTest extends AppTestSupport {

	private static String app(String values) {
		return "{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.components.variablearray.VariableArray", "name": "Gains",
				   "properties": {"initialValues": %s}}]}""".formatted(values);
	}

	private static GAppBean gains(GAppEngine engine) {
		return engine.getDesign().getComponentFromName("Gains").getGAppBean();
	}

	@Test
	void aRefreshKeepsTheRuntimeValuesTheOldArrayHas() throws Exception {
		GAppEngine old = startApp(app("[0.5, 1.25]"));
		assertEquals(2, value(old, "Gains.Size"));
		assertEquals(1.25, value(old, "Gains.Value[1]"));
		old.getDesign().setNumberVariableValue("Gains.Value[0]", 5, 0);

		// the refreshed design has a longer array: the elements the old one lacks keep their design values
		GAppEngine refreshed = startApp(app("[10, 20, 30]"));
		// Copying from the old bean: index 0 takes its runtime 5 and index 1 its 1.25. Index 2,
		// which the old bean lacks, keeps 30, and Size stays 3.
		gains(refreshed).copyTransientProperties(gains(old));
		assertEquals(5, value(refreshed, "Gains.Value[0]"));
		assertEquals(1.25, value(refreshed, "Gains.Value[1]"));
		assertEquals(30, value(refreshed, "Gains.Value[2]"));
		assertEquals(3, value(refreshed, "Gains.Size"));
	}
}
