/*
 * Tests the Constants customizer through its private table, add button and fixed checkbox. open
 * designs the bean beside a DateTime Now and fetches these controls. Each add click appends a row,
 * with the name in column 0 and a number or a variable name in column 1.
 */
package com.norsavia.components.constants;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;

class ConstantsCustomizerTest {
	private final Constants constants = new Constants();
	private final ConstantsCustomizer customizer = new ConstantsCustomizer();
	private JTable table;
	private JButton add;

	private void open() throws Exception {
		design(constants, "Settings", new DateTime(), "Now");
		customizer.setBean(constants);
		table = field(customizer, "jtable");
		add = field(customizer, "addButton");
	}

	@Test
	void commitWritesThePairsAndFixedValues() throws Exception {
		open();
		add.doClick();
		table.setValueAt("Gain", 0, 0);
		table.setValueAt("2.5", 0, 1);
		add.doClick();
		table.setValueAt("Ref", 1, 0);
		// A value may name another design variable rather than a number.
		table.setValueAt("Now.Second", 1, 1);
		JCheckBox fixed = field(customizer, "fixedCB");
		fixed.setSelected(true);
		assertTrue(customizer.commitChanges());
		// Both rows are written, and the second keeps its value as the variable name string.
		assertEquals(2, constants.getConstants().length);
		assertEquals("Now.Second", constants.getConstants()[1].getValueString());
		assertTrue(constants.isFixedValues());
		// Gain can be read as 2.5 on the bean straight after the commit, with no engine running.
		assertEquals(2.5, constants.getNumberVariableValue("Gain").getDoubleValue());
	}

	@Test
	void refusesNoConstantsOrAConstantWithoutAValidValue() throws Exception {
		open();
		add.doClick();
		// One added but empty row still counts as no constants defined.
		assertEquals(List.of("No constants defined."), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		table.setValueAt("Gain", 0, 0);
		// the table drops an unknown variable, so the value stays empty
		table.setValueAt("Now.Nope", 0, 1);
		// Since the unknown variable was dropped, the message shows null as the value and ends
		// with a line break.
		assertEquals(List.of("Invalid value null for variable Gain\n"),
				answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// The refused commits did not write the fixed checkbox either.
		assertFalse(constants.isFixedValues());
	}
}
