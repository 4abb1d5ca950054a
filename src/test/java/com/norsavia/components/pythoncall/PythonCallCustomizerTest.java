/*
 * Checks the PythonCall customizer against the scripts that PythonScripts installs. open stores
 * the interpreter path on the design, names calls.py and its combine function, binds the
 * customizer and fills the argument table, one row per parameter of combine. commitChanges writes
 * the function and one argument per row into the bean. On a refusal it shows a dialog, captured by
 * answeringDialogs, and leaves the bean unchanged.
 */
package com.norsavia.components.pythoncall;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;
import com.norsavia.extcall.PythonScripts;

class PythonCallCustomizerTest {
	private final PythonCall call = new PythonCall();
	private final PythonCallCustomizer customizer = new PythonCallCustomizer();

	/** Opens the customizer on combine of calls.py: rows x (DOUBLE), n (LONG), label (STRING), values (DOUBLE_ARRAY). */
	private JTable open() throws Exception {
		String python = PythonScripts.install();
		// The path returned by install is stored under PYTHON_PATH_DESIGN_PROPERTY_KEY before the
		// customizer is bound.
		design(call, "Py", new DateTime(), "In").setDesignProperty(PythonCall.PYTHON_PATH_DESIGN_PROPERTY_KEY, python);
		call.setPythonFileName("calls.py");
		call.setFunctionName("combine");
		customizer.setBean(call);
		JTable table = field(field(customizer, "argEditor"), "paramTable");
		// Column 2 marks row 0 (x) as taking a variable. Column 3 holds each value: a variable
		// reference for x, and literal text for n, label and the array list values.
		table.setValueAt(true, 0, 2);
		table.setValueAt("In.Second", 0, 3);
		table.setValueAt("3", 1, 3);
		table.setValueAt("a,b", 2, 3);
		table.setValueAt("[1, 2.5]", 3, 3);
		return table;
	}

	@Test
	void commitWritesTheFunctionAndItsArguments() throws Exception {
		open();
		assertTrue(customizer.commitChanges());
		assertEquals("combine", call.getFunctionName());
		assertEquals(4, call.getArguments().length);
		assertTrue(call.getArguments()[0].isUseVariable());
		assertEquals("In.Second", call.getArguments()[0].getValue());
		assertEquals("[1, 2.5]", call.getArguments()[3].getValue());
		assertTrue(call.isConfigured());
		assertEquals(4, call.getDesignVariables().length, "one variable per return value");
	}

	@Test
	void refusesAVariableOfAnotherKindAMissingValueAndNoFunction() throws Exception {
		JTable table = open();
		// In.Nope names no Number variable of In, so x is refused and its name appears in the
		// message.
		table.setValueAt("In.Nope", 0, 3);
		assertEquals(List.of("Parameter x: invalid Number variable In.Nope"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		table.setValueAt("In.Minute", 0, 3);
		// Once x names a real variable again, a blank value for n is the next refusal.
		table.setValueAt(" ", 1, 3);
		assertEquals(List.of("Parameter n needs a value"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// a script that does not load offers no function
		((JComboBox<?>) field(customizer, "filesCB")).setSelectedItem("broken.py");
		assertEquals(List.of("No python function is selected to call"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// No commit succeeded, so the bean keeps an empty argument array.
		assertEquals(0, call.getArguments().length);
	}
}
