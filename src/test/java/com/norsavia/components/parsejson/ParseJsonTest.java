/*
 * Runs two ParseJson components in an app. Str reads JSON from Holder's DateTimeString variable,
 * and File reads a JSON file; both map the same four field paths to variables. Start triggers Str,
 * whose success output triggers File and whose error output triggers the Err DateTime. A nonzero
 * Year on that DateTime shows it ran. The test writes the input variable directly, runs one Main
 * cycle and reads the results back through the design.
 */
package com.norsavia.components.parsejson;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.norsavia.design.Design;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

class ParseJsonTest extends AppTestSupport {
	/**
	 * The types here are 1 for a number (B), 3 for a number array (List), 4 for a string array
	 * (Names) and 2 for a string (Nope). The path a.nope exists in neither input.
	 */
	private static final String FIELDS = """
			[{"fieldPath": "a.b", "variableType": 1, "variableName": "B"},
			 {"fieldPath": "a.list", "variableType": 3, "variableName": "List"},
			 {"fieldPath": "items.name", "variableType": 4, "variableName": "Names"},
			 {"fieldPath": "a.nope", "variableType": 2, "variableName": "Nope"}]""";

	@Test
	void parsesAStringVariableAndAFileAndFiresErrorOnBadJson() throws Exception {
		Path file = dir.resolve("in.json");
		// The file gives b as the string "7" and an empty list, so File.B must turn text into the
		// number 7.
		Files.writeString(file, "{\"a\":{\"b\":\"7\",\"list\":[]},\"items\":[{\"name\":\"p\"}]}");
		// Holder is never triggered: the test writes its DateTimeString.
		GAppEngine engine = startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Holder"},
				  {"class": "com.norsavia.components.parsejson.ParseJson", "name": "Str",
				   "properties": {"jsonSource": "Holder.DateTimeString", "fields": %s}},
				  {"class": "com.norsavia.components.parsejson.ParseJson", "name": "File",
				   "properties": {"parseFile": true, "jsonSource": "%s", "fields": %s}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Err"}],
				"links": [{"from": "S", "output": 0, "to": "Str", "input": 0},
				          {"from": "Str", "output": 0, "to": "File", "input": 0},
				          {"from": "Str", "output": 1, "to": "Err", "input": 0}]}""".formatted(FIELDS, file, FIELDS));
		Design design = design(engine);
		// items is an array of objects, so the path items.name collects every name into one string
		// array, here x and y.
		design.setStringVariableValue("Holder.DateTimeString",
				"{\"a\":{\"b\":5,\"list\":[1,2.5]},\"items\":[{\"name\":\"x\"},{\"name\":\"y\"}]}");
		engine.runCycle("Main");
		assertEquals(5, value(engine, "Str.B"));
		assertEquals(2.5, design.getNumberArrayVariableValue("Str.List")[1].getDoubleValue());
		assertArrayEquals(new String[] { "x", "y" }, design.getStringArrayVariableValue("Str.Names"));
		// A missing path leaves the string variable empty rather than failing the whole parse.
		assertEquals("", design.getStringVariableValue("Str.Nope"), "an unknown field");
		assertEquals(7, value(engine, "File.B"));
		assertArrayEquals(new String[] { "p" }, design.getStringArrayVariableValue("File.Names"));

		// Text that is not JSON fires Str's error output, which runs Err and sets its Year.
		design.setStringVariableValue("Holder.DateTimeString", "not json");
		engine.runCycle("Main");
		assertTrue(value(engine, "Err.Year") > 0);
	}
}
