/*
 * Drives DataQualityCheckCustomizer against a DataQualityCheck that is placed in a design beside a
 * DateTime named Now and a NumberArray named Levels. Rows are added with the add button and filled
 * in through the variables table. A valid commit writes the check type and the trimmed variable
 * names. Each invalid case gives one dialog message, returns false and leaves the bean unchanged.
 * open must run first so the table field exists.
 */
package com.norsavia.components.dataqualitycheck;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;
import com.norsavia.components.numberarray.NumberArray;

class DataQualityCheckCustomizerTest {
	private final DataQualityCheck check = new DataQualityCheck();
	private final DataQualityCheckCustomizer customizer = new DataQualityCheckCustomizer();
	private JTable variables;

	private void open() throws Exception {
		// Both Now.Second and Levels.Value resolve only because these components are in the same
		// design as Check.
		design(check, "Check", new DateTime(), "Now", new NumberArray(), "Levels");
		customizer.setBean(check);
		variables = field(customizer, "variablesTable");
	}

	@Test
	void commitWritesTheCheckTypeAndVariables() throws Exception {
		open();
		JButton add = field(customizer, "addButton");
		add.doClick();
		add.doClick();
		variables.setValueAt("Now.Second", 0, 0);
		// The surrounding spaces are dropped on commit, as the array asserted below shows.
		variables.setValueAt(" Levels.Value ", 1, 0);
		((JComboBox<?>) field(customizer, "checkTypeCB")).setSelectedItem("Bad");
		assertTrue(customizer.commitChanges());
		assertEquals(DataQualityCheck.CHECK_FOR_BAD_STATUS, check.getCheckType());
		assertArrayEquals(new String[] { "Now.Second", "Levels.Value" }, check.getVariables());
	}

	@Test
	void refusesNoVariablesAndEmptyOrUnknownVariables() throws Exception {
		open();
		assertEquals(List.of("Add at least one variable to check"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		((JButton) field(customizer, "addButton")).doClick();
		// A freshly added row has an empty name, which is reported as "Invalid variable " with
		// nothing after the space.
		assertEquals(List.of("Invalid variable "), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		variables.setValueAt("Levels.Nope", 0, 0);
		assertEquals(List.of("Invalid variable Levels.Nope"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// No commit succeeded, so the bean's variables were never set.
		assertNull(check.getVariables());
	}
}
