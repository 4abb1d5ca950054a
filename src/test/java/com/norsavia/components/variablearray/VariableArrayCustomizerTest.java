/*
 * Checks the VariableArray customizer's resize and commit. open starts the array at {1, 2}, binds
 * the customizer, enters size 3, presses update and then fetches the list of value fields, which
 * now has three entries. The tests either fill the new field or spoil an old one, then commit.
 */
package com.norsavia.components.variablearray;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class VariableArrayCustomizerTest {
	private final VariableArray array = new VariableArray();
	private final VariableArrayCustomizer customizer = new VariableArrayCustomizer();
	private List<JTextField> values;

	private void open() throws Exception {
		array.setArrayValues(new double[] { 1, 2 });
		design(array, "Gains");
		customizer.setBean(array);
		JTextField size = field(customizer, "sizeTextField");
		size.setText("3");
		JButton update = field(customizer, "updateButton");
		update.doClick();
		values = field(customizer, "valueTextFields");
	}

	@Test
	void commitWritesTheResizedValues() throws Exception {
		open();
		values.get(2).setText("4.5");
		assertTrue(customizer.commitChanges());
		// The first two fields keep their old values, so the committed array is {1, 2, 4.5}.
		assertArrayEquals(new double[] { 1, 2, 4.5 }, array.getArrayValues());
	}

	@Test
	void refusesAValueThatIsNotANumber() throws Exception {
		open();
		values.get(1).setText("two");
		// The message carries the parse error for two, and the refused commit leaves the
		// two-element array unchanged.
		assertEquals(List.of("Invalid value: For input string: \"two\""),
				answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		assertArrayEquals(new double[] { 1, 2 }, array.getArrayValues());
	}
}
