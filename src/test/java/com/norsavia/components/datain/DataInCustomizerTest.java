/*
 * Drives DataInCustomizer against a DataIn that is placed in a design beside a DateTime named
 * Clock. It edits the live-tag table, the time-series tag model and the form fields, then calls
 * commitChanges. The test checks that a valid commit writes the tag pairs, the flags and the
 * time-series read settings to the bean. It also checks that each invalid case shows one dialog
 * message, returns false and leaves the bean as it was. open must run first in each test so the
 * bean and its design exist before the fields are read.
 */
package com.norsavia.components.datain;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;
import com.norsavia.design.NumberArrayVariable;
import com.norsavia.design.gui.DesignVariableTextField;

class DataInCustomizerTest {
	private final DataIn dataIn = new DataIn();
	private final DataInCustomizer customizer = new DataInCustomizer();

	/**
	 * Registers In and Clock in one design so that names such as Clock.Minute resolve, then gives
	 * the bean one tag, Plant:Flow, before the customizer loads it.
	 */
	private void open() throws Exception {
		design(dataIn, "In", new DateTime(), "Clock");
		dataIn.setTagVariables(new TagVariablePair[] { new TagVariablePair("Plant", "Flow") });
		customizer.setBean(dataIn);
	}

	@Test
	void commitWritesTheLiveTagsOrTheTimeSeriesRead() throws Exception {
		open();
		// Column 3 of the live-tag table is the variable name and column 0 is the group name. The
		// group may embed a {{Clock.Minute}} reference, and it is stored unexpanded.
		customizer.model.setValueAt("Rate", 0, 3);
		customizer.model.setValueAt("Line_{{Clock.Minute}}", 0, 0);
		((JCheckBox) field(customizer, "logFailedCB")).setSelected(true);
		assertTrue(customizer.commitChanges());
		assertEquals("Rate", dataIn.getTagVariables()[0].getVariableName());
		assertEquals("Line_{{Clock.Minute}}", dataIn.getTagVariables()[0].getGroupName());
		assertTrue(dataIn.isLogFailedReads());

		((JCheckBox) field(customizer, "timeSeriesCB")).setSelected(true);
		// Adding tag Flow to the time-series model makes the committed bean hold a
		// NumberArrayVariable named Flow. The retention was never set here, so the "1 Year"
		// asserted below is what the customizer writes by default.
		customizer.tsModel.addTags(new String[] { "Flow" });
		((DesignVariableTextField) field(customizer, "relativeValueTF")).setSelectedVariable("Clock.Minute");
		assertTrue(customizer.commitChanges());
		assertTrue(dataIn.isTimeSeriesRead());
		assertEquals("Clock.Minute", dataIn.getTimeSeriesReadConfig().getRelativeTimeValue());
		assertEquals("1 Year", dataIn.getTimeSeriesReadConfig().getRetentionName());
		assertTrue(dataIn.getDesignVariable("Flow") instanceof NumberArrayVariable);
	}

	@Test
	void refusesTagsWithoutOwnVariablesAndAnUnknownTime() throws Exception {
		open();
		// The rows go in at indexes 1 and 2 after the existing Flow row. Only the first failure is
		// reported: the bad group of row 2 comes out before the variable-name clash of row 1.
		customizer.model.addRow(new TagVariablePair("Plant", "Rate", "flow"));
		customizer.model.addRow(new TagVariablePair("bad group", "X", "Values"));
		assertEquals(List.of("Invalid tag group 'bad group' for tag X"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		customizer.model.setValueAt("Plant", 2, 0);
		// After row 2's group is fixed, 'flow' clashes with the existing 'Flow', so variable names
		// are compared without regard to case.
		assertEquals(List.of("Variable name 'flow' is reserved or used twice"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		customizer.model.removeRow(new int[] { 0, 1 });
		// Removing rows 0 and 1 leaves only the row whose variable is Values. That name is refused
		// even with nothing to clash with, because DataIn already has its own Values variable.
		assertEquals(List.of("Variable name 'Values' is reserved or used twice"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));

		((JCheckBox) field(customizer, "timeSeriesCB")).setSelected(true);
		assertEquals(List.of("Enter at least one tag"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		customizer.tsModel.addTags(new String[] { "Flow" });
		((DesignVariableTextField) field(customizer, "sampleValueTF")).setSelectedVariable("Clock.Nope");
		assertEquals(List.of("Invalid sample period 'Clock.Nope'"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// None of the refused commits reached the bean: it still has the original tag and a live
		// read.
		assertEquals("Flow", dataIn.getTagVariables()[0].getVariableName());
		assertFalse(dataIn.isTimeSeriesRead());
	}
}
