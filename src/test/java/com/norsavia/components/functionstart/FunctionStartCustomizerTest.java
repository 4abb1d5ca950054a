/*
 * Clicks the customizer's add button to get an empty argument row, names that row Text with type
 * String, and commits. The test then checks that the bean holds one argument, that the type label
 * was stored as the int code 2, and that the argument became the design variable Show.Text.
 */
package com.norsavia.components.functionstart;

import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JButton;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class FunctionStartCustomizerTest {
	@Test
	void commitWritesTheArguments() throws Exception {
		FunctionStart function = new FunctionStart();
		design(function, "Show");
		FunctionStartCustomizer customizer = new FunctionStartCustomizer();
		customizer.setBean(function);

		((JButton) field(customizer, "addButton")).doClick();
		// Column 0 holds the argument name and column 1 holds the type label.
		JTable table = field(customizer, "argsJTable");
		table.setValueAt("Text", 0, 0);
		table.setValueAt("String", 0, 1);
		assertTrue(customizer.commitChanges());
		assertEquals(1, function.getFunctionArguments().length);
		assertEquals("Text", function.getFunctionArguments()[0].name);
		assertEquals(2, function.getFunctionArguments()[0].type);
		// The argument's variable is named after the component, Show, followed by the argument
		// name.
		assertEquals("Show.Text", function.getDesignVariables(0).getUniqueName());
	}
}
