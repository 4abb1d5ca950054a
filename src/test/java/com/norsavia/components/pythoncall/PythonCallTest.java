/*
 * Runs four PythonCall components linked in a chain and checks their results after one Main cycle.
 * Start runs Py1; Py1's success output runs Py2, and Py2's runs Py3. Py3's error output runs
 * Failed, whose success output runs Py4, and Py4's error output runs Failed2. Reaching Failed2
 * therefore needs both failures to take their error outputs. Each argument declares a valueType:
 * useVariable makes its value a variable reference, and otherwise the value is literal text of
 * that type.
 */
package com.norsavia.components.pythoncall;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.norsavia.common.Data;
import com.norsavia.extcall.PythonScripts;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

/**
 * PythonCalls run by the engine on python/calls.py: combine (number, string and array arguments
 * and results), describe (fed combine's string array), fail (raises) and a script that raises
 * when it is loaded. Failed and Failed2 (DateTimes) show which Error outputs fired.
 */
class PythonCallTest extends AppTestSupport {

	@Test
	void callsTwoFunctionsAndTakesTheErrorOutputWhenPythonRaises() throws Exception {
		// The interpreter path from install is put into the app's PYTHON_PATH property through the
		// formatted JSON.
		String python = PythonScripts.install();
		GAppEngine engine = startApp("{" + EVENT_MAIN + """
				"properties": {"PYTHON_PATH": "%s"},
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "In"},
				  {"class": "com.norsavia.components.pythoncall.PythonCall", "name": "Py1", "properties": {
				    "pythonFileName": "calls.py", "functionName": "combine",
				    "arguments": [{"name": "x", "valueType": "DOUBLE", "useVariable": true, "value": "In.Second"},
				      {"name": "n", "valueType": "LONG", "value": "3"}, {"name": "label", "valueType": "STRING", "value": "a,bbb"},
				      {"name": "values", "valueType": "DOUBLE_ARRAY", "value": "[1, 2.5]"}],
				    "results": [{"name": "total", "valueType": "DOUBLE"}, {"name": "text", "valueType": "STRING"},
				      {"name": "scaled", "valueType": "DOUBLE_ARRAY"}, {"name": "words", "valueType": "STRING_ARRAY"}]}},
				  {"class": "com.norsavia.components.pythoncall.PythonCall", "name": "Py2", "properties": {
				    "pythonFileName": "calls.py", "functionName": "describe",
				    "arguments": [{"name": "words", "valueType": "STRING_ARRAY", "useVariable": true, "value": "Py1.words"},
				      {"name": "sep", "valueType": "STRING", "value": "+"}],
				    "results": [{"name": "count", "valueType": "LONG"}, {"name": "longest", "valueType": "STRING"}]}},
				  {"class": "com.norsavia.components.pythoncall.PythonCall", "name": "Py3", "properties": {
				    "pythonFileName": "calls.py", "functionName": "fail",
				    "arguments": [{"name": "x", "valueType": "DOUBLE", "value": "1"}], "results": [{"name": "y", "valueType": "DOUBLE"}]}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Failed"},
				  {"class": "com.norsavia.components.pythoncall.PythonCall", "name": "Py4", "properties": {
				    "pythonFileName": "broken.py", "functionName": "f"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Failed2"}],
				"links": [{"from": "S", "output": 0, "to": "Py1", "input": 0}, {"from": "Py1", "output": 0, "to": "Py2", "input": 0},
				  {"from": "Py2", "output": 0, "to": "Py3", "input": 0}, {"from": "Py3", "output": 1, "to": "Failed", "input": 0},
				  {"from": "Failed", "output": 0, "to": "Py4", "input": 0}, {"from": "Py4", "output": 1, "to": "Failed2", "input": 0}]}"""
				.formatted(python));
		// Only x comes from a variable, so In.Second, set to 16 with status 0, is the one input
		// the test controls.
		design(engine).setNumberVariableValue("In.Second", 16, 0);
		engine.runCycle("Main");

		// The expected values follow from x = 16, n = 3, label "a,bbb" and values [1, 2.5]. Number
		// arrays are read as Data and turned into doubles for comparison.
		assertEquals(51.5, value(engine, "Py1.total"));
		assertEquals("a,bbb:3", design(engine).getStringVariableValue("Py1.text"));
		assertArrayEquals(new double[] { 3, 7.5 },
				java.util.Arrays.stream(design(engine).getNumberArrayVariableValue("Py1.scaled")).mapToDouble(Data::getDoubleValue).toArray());
		// Py1.words is a string array result, and it is also the variable Py2 reads as its words
		// argument.
		assertArrayEquals(new String[] { "a", "bbb" }, design(engine).getStringArrayVariableValue("Py1.words"));
		assertEquals(2, value(engine, "Py2.count"));
		// Py2's count of 2 and its "bbb+a" follow from those two words and its literal sep
		// argument "+".
		assertEquals("bbb+a", design(engine).getStringVariableValue("Py2.longest"));
		assertEquals(0, value(engine, "Py3.y"), "a function that raises leaves its result alone");
		// Failed and Failed2 run only through error outputs, so a nonzero Year on each proves Py3
		// and Py4 both failed.
		assertEquals(true, value(engine, "Failed.Year") != 0 && value(engine, "Failed2.Year") != 0, "both Error outputs fired");
	}
}
