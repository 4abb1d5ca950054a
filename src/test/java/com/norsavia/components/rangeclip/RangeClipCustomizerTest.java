/*
 * Checks the RangeClip customizer. open places the bean in a design beside a DateTime named Now
 * and a NumberArray named Levels, binds the customizer and clicks Add once, so the variables table
 * starts with one empty row. commitChanges writes the variable list, the min and max, and the
 * option check boxes into the bean. On a refusal it shows one dialog, collected by
 * answeringDialogs, and leaves the bean unchanged.
 */
package com.norsavia.components.rangeclip;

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
import javax.swing.JCheckBox;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;
import com.norsavia.components.numberarray.NumberArray;
import com.norsavia.design.gui.DesignVariableTextField;

class RangeClipCustomizerTest {
	private final RangeClip clip = new RangeClip();
	private final RangeClipCustomizer customizer = new RangeClipCustomizer();
	private JTable variables;

	private void open() throws Exception {
		design(clip, "Clip", new DateTime(), "Now", new NumberArray(), "Levels");
		customizer.setBean(clip);
		variables = field(customizer, "variablesTable");
		JButton add = field(customizer, "addButton");
		// This single empty row is what the refusal test commits first.
		add.doClick();
	}

	@Test
	void commitWritesTheVariablesRangeAndOptions() throws Exception {
		open();
		variables.setValueAt("Now.Second", 0, 0);
		((JButton) field(customizer, "addButton")).doClick();
		// The NumberArray's Value variable is accepted alongside a plain number variable of Now.
		variables.setValueAt("Levels.Value", 1, 0);
		((DesignVariableTextField) field(customizer, "maxTF")).setSelectedVariable("Now.Minute");
		((JCheckBox) field(customizer, "swapCB")).setSelected(true);
		assertTrue(customizer.commitChanges());
		assertArrayEquals(new String[] { "Now.Second", "Levels.Value" }, clip.getVariables());
		// The min field was left alone and commits as "0".
		assertEquals("0", clip.getMin());
		assertEquals("Now.Minute", clip.getMax());
		assertTrue(clip.getSwapMinMaxIfNeeded());
	}

	@Test
	void refusesNoVariablesAndEmptyOrUnknownVariables() throws Exception {
		open();
		// The empty row is refused with nothing after "Invalid variable ".
		assertEquals(List.of("Invalid variable "), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		variables.setValueAt("Now.Nope", 0, 0);
		assertEquals(List.of("Invalid variable Now.Nope"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		variables.setValueAt("Now.Second", 0, 0);
		((DesignVariableTextField) field(customizer, "minTF")).setSelectedVariable("low");
		assertEquals(List.of("Invalid min low"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// Removing the selected row leaves the table empty, which is the last refusal.
		variables.setRowSelectionInterval(0, 0);
		((JButton) field(customizer, "removeButton")).doClick();
		assertEquals(List.of("Add at least one variable to clip"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// No commit succeeded, so the variable list stays null.
		assertNull(clip.getVariables());
	}
}
