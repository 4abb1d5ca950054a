/*
 * Tests the Calculator component inside a started engine app. The app chains Start, then a
 * Calculator Bad whose expression does not compile, then Calc with the test's expression, then
 * Ext, which writes Calc.Result minus one into In.Hour. Each test writes the In variables
 * directly, runs one cycle of the Main thread and reads values and statuses back through the
 * support helpers.
 */
package com.norsavia.components.calculator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

/**
 * Calculators run by the engine, their sources compiled before the app starts. In is never
 * triggered: the test writes its Minute and Second.
 */
class CalculatorTest extends AppTestSupport {

	/**
	 * The expression is formatted into a JSON string, so it must not hold double quotes. Every
	 * link uses output 0 and input 0, so Calc runs only if Bad passes the trigger on even though
	 * its expression fails.
	 */
	private static String app(String calcExpression) {
		return "{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "In"},
				  {"class": "com.norsavia.components.calculator.Calculator", "name": "Bad", "properties": {"expression": "In.Minute * * 2"}},
				  {"class": "com.norsavia.components.calculator.Calculator", "name": "Calc", "properties": {"expression": "%s"}},
				  {"class": "com.norsavia.components.calculator.Calculator", "name": "Ext",
				   "properties": {"expression": "Calc.Result - 1", "resultName": "In.Hour"}}],
				"links": [{"from": "S", "output": 0, "to": "Bad", "input": 0}, {"from": "Bad", "output": 0, "to": "Calc", "input": 0},
				  {"from": "Calc", "output": 0, "to": "Ext", "input": 0}]}""".formatted(calcExpression);
	}

	@Test
	void computesOverVariablesAndGoesOnAfterOneThatDoesNotCompile() throws Exception {
		GAppEngine engine = startApp(app("In.Minute*2 + sqrt(In.Second)"));
		design(engine).setNumberVariableValue("In.Minute", 3, 0);
		design(engine).setNumberVariableValue("In.Second", 16, 0);
		engine.runCycle("Main");
		// 3 * 2 + sqrt(16) = 6 + 4 = 10.
		assertEquals(10, value(engine, "Calc.Result"));
		assertEquals(0, status(engine, "Calc.Result"));
		// Ext gives Calc.Result - 1 = 10 - 1 = 9 and writes it into In.Hour, a variable of another
		// component.
		assertEquals(9, value(engine, "In.Hour"));
		// Bad never computes, so its Result stays at 0.
		assertEquals(0, value(engine, "Bad.Result"));

		// The third argument is the status. With status 2 on Second, the asserts below expect
		// Calc.Result to be -99999 carrying status 2.
		design(engine).setNumberVariableValue("In.Second", 16, 2);
		engine.runCycle("Main");
		assertEquals(-99999, value(engine, "Calc.Result"));
		assertEquals(2, status(engine, "Calc.Result"));
	}

	@Test
	void aChangedExpressionIsCompiledAndResolvedAgain() throws Exception {
		GAppEngine first = startApp(app("In.Minute*2"));
		design(first).setNumberVariableValue("In.Minute", 3, 0);
		first.runCycle("Main");
		assertEquals(6, value(first, "Calc.Result"));
		first.shutdown();

		// the same class name, GriffinCustomCalc_Calc, with another source
		GAppEngine second = startApp(app("In.Second + In.Minute*10"));
		design(second).setNumberVariableValue("In.Minute", 3, 0);
		design(second).setNumberVariableValue("In.Second", 16, 0);
		second.runCycle("Main");
		// 16 + 3 * 10 = 46. This shows the second engine uses the new source, not the class
		// compiled for the first app.
		assertEquals(46, value(second, "Calc.Result"));

		((Calculator) design(second).getComponentFromName("Calc").getGAppBean()).setExpression("In.Minute - In.Second");
		second.runCycle("Main");
		// The expression is changed on the running bean without a restart, and the next cycle
		// gives 3 - 16 = -13.
		assertEquals(-13, value(second, "Calc.Result"));
	}
}
