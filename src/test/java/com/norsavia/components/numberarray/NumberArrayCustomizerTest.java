/*
 * Exercises the NumberArray customizer: resizing the value table with the Update button, editing a
 * cell, and committing. open gives the bean the values {1, 2} before setBean, so the table starts
 * with two rows. The first test grows the table, types a value into the new row and checks the
 * bean afterwards. The second test checks that a bad size is refused by dialog and changes
 * nothing.
 */
package com.norsavia.components.numberarray;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class NumberArrayCustomizerTest {
	private final NumberArray array = new NumberArray();
	private final NumberArrayCustomizer customizer = new NumberArrayCustomizer();
	private JTextField size;
	private JButton update;

	/**
	 * The values are set before setBean so that the customizer shows them when it opens.
	 */
	private void open() throws Exception {
		array.setArrayValues(new double[] { 1, 2 });
		design(array, "Levels");
		customizer.setBean(array);
		size = field(customizer, "sizeTextField");
		update = field(customizer, "updateButton");
	}

	@Test
	void commitWritesTheResizedValuesAndFlags() throws Exception {
		open();
		// Growing from 2 to 3 is expected to keep 1 and 2 and to add a row at index 2 for the
		// edit.
		size.setText("3");
		update.doClick();
		JTable values = field(customizer, "valuesJTable");
		values.editCellAt(2, 0);
		JFormattedTextField cell = (JFormattedTextField) values.getEditorComponent();
		cell.selectAll();
		// typed key by key
		for (char key : "-7.5".toCharArray())
			cell.replaceSelection(String.valueOf(key));
		// Stopping the edit commits the typed text to the table model; without it, commitChanges
		// would not see -7.5.
		values.getCellEditor().stopCellEditing();
		JCheckBox persist = field(customizer, "persistCB");
		persist.setSelected(true);
		assertTrue(customizer.commitChanges());
		assertArrayEquals(new double[] { 1, 2, -7.5 }, array.getArrayValues());
		assertTrue(array.isPersistValues());
	}

	@Test
	void updateRefusesASizeThatIsNotANumber() throws Exception {
		open();
		// "three" cannot be parsed as a size, so Update shows one dialog and leaves the table at
		// two rows.
		size.setText("three");
		assertEquals(List.of("Enter a valid number for array size."), answeringDialogs(update::doClick));
		// Only the Update button validates the size, so the commit still succeeds and keeps the
		// original {1, 2}.
		assertTrue(customizer.commitChanges());
		assertArrayEquals(new double[] { 1, 2 }, array.getArrayValues());
	}
}
