/*
 * Checks that the TimeDelay customizer shows the bean's delay, writes a new one on commit and
 * refuses text that is negative or not a number. Each test gets the field from milliseconds, which
 * must run before the form is touched.
 */
package com.norsavia.components.delay;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class TimeDelayCustomizerTest {
	private final TimeDelay delay = new TimeDelay();
	private final TimeDelayCustomizer customizer = new TimeDelayCustomizer();

	/**
	 * Places the bean in a design as Wait, binds the customizer to it and hands back its
	 * millisecondsTF field.
	 */
	private JTextField milliseconds() throws Exception {
		design(delay, "Wait");
		customizer.setBean(delay);
		return field(customizer, "millisecondsTF");
	}

	@Test
	void commitWritesTheDelay() throws Exception {
		JTextField milliseconds = milliseconds();
		// The form starts from the bean's value, which is 1000 for a new TimeDelay.
		assertEquals("1000", milliseconds.getText());
		milliseconds.setText("250");
		assertTrue(customizer.commitChanges());
		assertEquals(250, delay.getMilliseconds());
	}

	@Test
	void refusesNegativeDelaysAndNoNumber() throws Exception {
		JTextField milliseconds = milliseconds();
		milliseconds.setText("-5");
		assertEquals(List.of("Invalid delay -5"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		milliseconds.setText("");
		// An empty field fails the same way, and the message ends right after "delay ".
		assertEquals(List.of("Invalid delay "), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// Neither refusal reached the bean, so it keeps the 1000 it started with.
		assertEquals(1000, delay.getMilliseconds());
	}
}
