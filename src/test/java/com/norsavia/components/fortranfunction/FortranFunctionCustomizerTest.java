/*
 * Tests the FortranFunction customizer's commit and its refusals. open designs function F beside a
 * DateTime In and binds the customizer. It then fills in a padded library path, a function name, a
 * return type, and two argument rows: one holding a variable of In and one holding a literal. The
 * first test checks that the bean receives trimmed and typed values. The second test triggers one
 * refusal at a time and repairs each before the next, so every message comes from a single cause.
 */
package com.norsavia.components.fortranfunction;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;
import com.norsavia.components.fortranfunction.FortranFunction.DataType;
import com.norsavia.design.gui.DesignVariableTextField;

class FortranFunctionCustomizerTest {
	private final FortranFunction function = new FortranFunction();
	private final FortranFunctionCustomizer customizer = new FortranFunctionCustomizer();
	/**
	 * The customizer's argument table: column 0 holds the DataType and column 1 holds a variable
	 * name or a literal value.
	 */
	private DefaultTableModel args;

	private void open() throws Exception {
		design(function, "F", new DateTime(), "In");
		customizer.setBean(function);
		((JTextField) field(customizer, "dllTF")).setText(" /opt/lib/libcalc.so ");
		((JTextField) field(customizer, "functionTF")).setText("hypot3_");
		((JComboBox<?>) field(customizer, "returnTypeCB")).setSelectedItem(DataType.INTEGER_4);
		// field reads the customizer's private model by reflection, so rows added here appear in
		// the customizer's table.
		args = field(customizer, "argsModel");
		args.addRow(new Object[] { DataType.REAL_8, "In.Second" });
		args.addRow(new Object[] { DataType.LOGICAL, "1" });
	}

	@Test
	void commitWritesTheFunctionItsArgumentsAndResult() throws Exception {
		open();
		((DesignVariableTextField) field(customizer, "resultTF")).setSelectedVariable("In.Minute");
		assertTrue(customizer.commitChanges());
		// The spaces typed around the path are trimmed before the path is stored.
		assertEquals("/opt/lib/libcalc.so", function.getDllName());
		assertEquals("hypot3_", function.getFunctionName());
		assertEquals(DataType.INTEGER_4, function.getReturnType());
		assertArrayEquals(new DataType[] { DataType.REAL_8, DataType.LOGICAL }, function.getArgumentTypes());
		assertArrayEquals(new String[] { "In.Second", "1" }, function.getArgumentValues());
		assertEquals("In.Minute", function.getResultName());
		// In.Minute belongs to In, so F declares no design variable of its own.
		assertEquals(0, function.getDesignVariables().length, "an outside result needs no own variable");
	}

	@Test
	void refusesAnEmptyLibraryAnUnknownArgumentOrResult() throws Exception {
		open();
		((JTextField) field(customizer, "dllTF")).setText(" ");
		assertEquals(List.of("Enter the library"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		((JTextField) field(customizer, "dllTF")).setText("calc");
		// Row 1, column 1 is the second argument's value; the message counts arguments from 1.
		args.setValueAt("In.Nope", 1, 1);
		assertEquals(List.of("Invalid variable In.Nope of argument 2"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// A literal number is accepted, so the next refusal can only come from the result
		// variable.
		args.setValueAt("2", 1, 1);
		((DesignVariableTextField) field(customizer, "resultTF")).setSelectedVariable("In.Nope");
		assertEquals(List.of("Invalid result variable In.Nope"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// None of the refused commits wrote the library, so the bean keeps its initial name.
		assertEquals("", function.getDllName());
	}
}
