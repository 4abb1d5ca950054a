/*
 * Tests the CallFunction customizer against a design holding the call, a FunctionStart named Show
 * with one argument Value, and a DateTime named Now. The test types an argument variable into the
 * customizer's private argument table, then checks what commitChanges writes to the bean or which
 * dialog messages it raises.
 */
package com.norsavia.components.callfunction;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;
import com.norsavia.components.functionstart.FunctionStart;

class CallFunctionCustomizerTest {
	private final CallFunction call = new CallFunction();
	private final CallFunctionCustomizer customizer = new CallFunctionCustomizer();
	private JTable arguments;

	/**
	 * Every test must call this first. JUnit makes a new instance for each test, so the bean,
	 * customizer and table start fresh each time.
	 */
	private void open() throws Exception {
		FunctionStart function = new FunctionStart();
		function.setFunctionArguments(new FunctionStart.FunctionArgument[] { new FunctionStart.FunctionArgument("Value", 1, "") });
		design(call, "Call", function, "Show", new DateTime(), "Now");
		customizer.setBean(call);
		arguments = field(customizer, "argsJTable");
	}

	@Test
	void commitWritesTheFunctionAndItsArguments() throws Exception {
		open();
		// Row 0 is the argument Value, and column 2 holds the variable passed for it.
		arguments.setValueAt("Now.Second", 0, 2);
		assertTrue(customizer.commitChanges());
		assertEquals("Show", call.getFunctionName());
		assertArrayEquals(new String[] { "Value" }, call.getArgumentNames());
		assertArrayEquals(new String[] { "Now.Second" }, call.getArguments());
	}

	@Test
	void refusesAnEmptyOrUnknownArgument() throws Exception {
		open();
		// With nothing typed the commit is refused. answeringDialogs returns the messages of the
		// dialogs shown while the lambda ran.
		assertEquals(List.of("Invalid argument for Value"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// the table drops an unknown variable, so the argument stays empty
		arguments.setValueAt("Now.Nope", 0, 2);
		assertEquals(List.of("Invalid argument for Value"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// After two refused commits the bean is still untouched: no function name has been
		// written.
		assertNull(call.getFunctionName());
	}
}
