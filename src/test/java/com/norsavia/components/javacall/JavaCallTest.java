/*
 * Runs JavaCall components against Java functions stored as a design property, and checks their
 * results and outputs. app() builds an app whose stats body comes from each test, so one test can
 * supply code that does not compile. run() fixes the two variable arguments and runs one cycle. J1
 * calls stats; its success output triggers J2, which calls greet, and Done marks J2's success. The
 * last test then points J2 at another function and runs a second cycle.
 */
package com.norsavia.components.javacall;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.norsavia.common.Data;
import com.norsavia.design.extcall.CallParameter;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

/**
 * JavaCalls run by the engine on the design's Java functions (its CustomClass, a design
 * property). Done and Failed (DateTimes) show which output of the last call fired.
 */
class JavaCallTest extends AppTestSupport {

	/**
	 * The stats code is placed into a JSON string with formatted(), so it must not contain an
	 * unescaped double quote.
	 */
	private static String app(String statsCode) {
		return "{" + EVENT_MAIN + """
				"properties": {"com.norsavia.components.javacall.CustomClasses": {"@class": "com.norsavia.extcall.java.CustomClass", "methods": [
				  {"name": "stats", "description": "Sum and scaled values",
				   "callParameters": [{"name": "values", "valueType": "DOUBLE_ARRAY"}, {"name": "scale", "valueType": "DOUBLE"}],
				   "returnParameters": [{"name": "sum", "valueType": "DOUBLE"}, {"name": "scaled", "valueType": "DOUBLE_ARRAY"}],
				   "code": "%s"},
				  {"name": "greet", "description": "Repeats a name",
				   "callParameters": [{"name": "name", "valueType": "STRING"}, {"name": "times", "valueType": "LONG"}],
				   "returnParameters": [{"name": "text", "valueType": "STRING"}, {"name": "words", "valueType": "STRING_ARRAY"},
				     {"name": "positive", "valueType": "BOOLEAN"}],
				   "code": "text = String.join(\\" \\", Collections.nCopies(times.intValue(), name)); words = text.split(\\" \\"); positive = times > 0;"},
				  {"name": "half", "callParameters": [{"name": "x", "valueType": "DOUBLE"}],
				   "returnParameters": [{"name": "h", "valueType": "DOUBLE"}], "code": "h = x / 2;"}]}},
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "In"},
				  {"class": "com.norsavia.components.javacall.JavaCall", "name": "J1", "properties": {"methodName": "stats",
				    "arguments": [{"name": "values", "valueType": "DOUBLE_ARRAY", "value": "[1, 2, 3.5]"},
				      {"name": "scale", "valueType": "DOUBLE", "useVariable": true, "value": "In.Second"}],
				    "results": [{"name": "sum", "valueType": "DOUBLE"}, {"name": "scaled", "valueType": "DOUBLE_ARRAY"}]}},
				  {"class": "com.norsavia.components.javacall.JavaCall", "name": "J2", "properties": {"methodName": "greet",
				    "arguments": [{"name": "name", "valueType": "STRING", "value": "hi"},
				      {"name": "times", "valueType": "LONG", "useVariable": true, "value": "In.Minute"}],
				    "results": [{"name": "text", "valueType": "STRING"}, {"name": "words", "valueType": "STRING_ARRAY"},
				      {"name": "positive", "valueType": "BOOLEAN"}]}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Done"},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Failed"}],
				"links": [{"from": "S", "output": 0, "to": "J1", "input": 0}, {"from": "J1", "output": 0, "to": "J2", "input": 0},
				  {"from": "J1", "output": 1, "to": "Failed", "input": 0}, {"from": "J2", "output": 0, "to": "Done", "input": 0}]}"""
				.formatted(statsCode);
	}

	/**
	 * In is a DateTime that no link triggers, so the Second and Minute set here stay as the scale
	 * and times arguments.
	 */
	private GAppEngine run(String statsCode) throws Exception {
		GAppEngine engine = startApp(app(statsCode));
		design(engine).setNumberVariableValue("In.Second", 2, 0);
		design(engine).setNumberVariableValue("In.Minute", 3, 0);
		engine.runCycle("Main");
		return engine;
	}

	@Test
	void callsTheMethodsOfTheDesignsClass() throws Exception {
		GAppEngine engine = run("sum = 0.0; scaled = new Double[values.length];"
				+ " for (int i = 0; i < values.length; i++) { sum += values[i]; scaled[i] = values[i] * scale; }");
		assertEquals(6.5, value(engine, "J1.sum"));
		assertArrayEquals(new double[] { 2, 4, 7 },
				Arrays.stream(design(engine).getNumberArrayVariableValue("J1.scaled")).mapToDouble(Data::getDoubleValue).toArray());
		// Minute 3 makes greet repeat "hi" three times, separated by spaces.
		assertEquals("hi hi hi", design(engine).getStringVariableValue("J2.text"));
		assertArrayEquals(new String[] { "hi", "hi", "hi" }, design(engine).getStringArrayVariableValue("J2.words"));
		// times 3 > 0 gives positive = true, which reads as 1 through value().
		assertEquals(1, value(engine, "J2.positive"));
		assertNotEquals(0, value(engine, "Done.Year"));
	}

	@Test
	void aClassThatDoesNotCompileTakesTheErrorOutput() throws Exception {
		// The trailing "+" is a syntax error, so the class cannot be compiled.
		GAppEngine engine = run("sum = values.length +;");
		assertNotEquals(0, value(engine, "Failed.Year"));
		assertEquals(0, value(engine, "Done.Year"));
		// Only Failed fires, via J1's error output. J2 never runs, and J1.sum keeps its initial 0.
		assertEquals(0, value(engine, "J1.sum"));
	}

	@Test
	void aFunctionChosenAfterACallIsCheckedAgainstItsOwnArguments() throws Exception {
		// A stats body that compiles lets the first cycle run J1 and J2 normally before J2 is
		// changed.
		GAppEngine engine = run("sum = 0.0;");
		JavaCall call = (JavaCall) design(engine).getComponentFromName("J2").getGAppBean();
		call.setMethodName("half");
		// The argument is copied from half's own parameter x, not from greet's name or times, so
		// it matches what half expects.
		CallParameter x = new CallParameter(call.getCustomClass().getMethod("half").getCallParameters()[0]);
		x.setValue("5");
		call.setArguments(new CallParameter[] { x });
		engine.runCycle("Main");
		// The second cycle runs J2 on half with x = 5, giving h = 2.5.
		assertEquals(2.5, value(engine, "J2.h"));
	}
}
