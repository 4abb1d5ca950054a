/*
 * Checks the JavaCall customizer against a design whose CustomClass property defines one method,
 * stats, taking a number array and a number and returning a number. open builds that class, stores
 * it as a design property beside a DateTime named In, binds the customizer and fills its argument
 * table. In that table, row 0 is values and row 1 is scale; column 2 is the use-variable flag and
 * column 3 the value. A commit writes the method, its arguments and its return values as design
 * variables, and a refused commit leaves the method name empty.
 */
package com.norsavia.components.javacall;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;
import com.norsavia.extcall.CallParamInfo;
import com.norsavia.extcall.ExtValueType;
import com.norsavia.extcall.ReturnParamInfo;
import com.norsavia.extcall.java.CustomClass;
import com.norsavia.extcall.java.JavaMethod;

class JavaCallCustomizerTest {
	private final JavaCall call = new JavaCall();
	private final JavaCallCustomizer customizer = new JavaCallCustomizer();

	/** Opens the customizer on stats(values DOUBLE_ARRAY, scale DOUBLE) -> sum DOUBLE. */
	private JTable open() throws Exception {
		CustomClass cc = new CustomClass();
		cc.setMethods(new JavaMethod[] { new JavaMethod("stats", "Sum of scaled values",
				new CallParamInfo[] { new CallParamInfo("values", ExtValueType.DOUBLE_ARRAY, ""), new CallParamInfo("scale", ExtValueType.DOUBLE, "") },
				new ReturnParamInfo[] { new ReturnParamInfo("sum", ExtValueType.DOUBLE, "") }, "sum = 0.0;") });
		// The class is stored under the design property key the customizer reads, which is how
		// stats becomes the chosen method.
		design(call, "J", new DateTime(), "In").setDesignProperty("com.norsavia.components.javacall.CustomClasses", cc);
		customizer.setBean(call);
		// The table is private to the customizer's argEditor, so it is fetched in two name
		// lookups.
		JTable table = field(field(customizer, "argEditor"), "paramTable");
		// Row 0 gets a literal array; row 1 is switched to variable mode and given In.Second, a
		// number variable that suits a DOUBLE parameter.
		table.setValueAt("[1, 2]", 0, 3);
		table.setValueAt(true, 1, 2);
		table.setValueAt("In.Second", 1, 3);
		return table;
	}

	@Test
	void commitWritesTheMethodItsArgumentsAndResults() throws Exception {
		open();
		assertTrue(customizer.commitChanges());
		assertEquals("stats", call.getMethodName());
		assertEquals("[1, 2]", call.getArguments()[0].getValue());
		assertTrue(call.getArguments()[1].isUseVariable());
		// The return parameter sum becomes a design variable of the call.
		assertEquals("sum", call.getDesignVariables()[0].getName());
		assertTrue(call.isConfigured());
	}

	@Test
	void refusesAVariableOfAnotherKindAndAMissingValue() throws Exception {
		JTable table = open();
		// In variable mode, row 0 needs a Number Array variable, and the plain number In.Second is
		// refused.
		table.setValueAt(true, 0, 2);
		table.setValueAt("In.Second", 0, 3);
		assertEquals(List.of("Parameter values: invalid Number Array variable In.Second"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		table.setValueAt(false, 0, 2);
		table.setValueAt("[1, 2]", 0, 3);
		// With row 1 back in literal mode and its text empty, the scale parameter has no value.
		table.setValueAt(false, 1, 2);
		table.setValueAt("", 1, 3);
		assertEquals(List.of("Parameter scale needs a value"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// Neither refused commit wrote the method name.
		assertEquals("", call.getMethodName());
	}
}
