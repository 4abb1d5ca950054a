/*
 * Checks that the StringArray customizer commits the table's values at the size typed into its
 * size field, and that it refuses a size that is not a number of at least 1. open gives the bean
 * the values a and b before placing it in a design and binding the customizer, so the table starts
 * with those two rows.
 */
package com.norsavia.components.stringarray;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class StringArrayCustomizerTest {
	private final StringArray array = new StringArray();
	private final StringArrayCustomizer customizer = new StringArrayCustomizer();
	private JTextField size;

	private void open() throws Exception {
		array.setArrayValues(new String[] { "a", "b" });
		design(array, "Names");
		customizer.setBean(array);
		size = field(customizer, "sizeTextField");
	}

	@Test
	void commitWritesTheValuesAtTheSizeEntered() throws Exception {
		open();
		JTable values = field(customizer, "valuesJTable");
		// Row 1 replaces b; growing the size to 3 keeps a and North and fills the new slot with an
		// empty string.
		values.setValueAt("North", 1, 0);
		// taken without pressing Update
		size.setText("3");
		assertTrue(customizer.commitChanges());
		assertArrayEquals(new String[] { "a", "North", "" }, array.getArrayValues());
	}

	@Test
	void refusesASizeBelowOneOrNotANumber() throws Exception {
		open();
		size.setText("0");
		// The message repeats the rejected text as typed, whether it is a number or not.
		assertEquals(List.of("Invalid array size 0"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		size.setText("two");
		assertEquals(List.of("Invalid array size two"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// Both refusals left the bean's values as open set them.
		assertArrayEquals(new String[] { "a", "b" }, array.getArrayValues());
	}
}
