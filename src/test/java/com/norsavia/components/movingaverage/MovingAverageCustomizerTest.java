/*
 * Drives MovingAverageCustomizer on a MovingAverage placed in a design beside a DateTime named
 * Now. The tests edit its text fields, found by name, and check either what commitChanges writes
 * back to the bean or the dialog text shown when it refuses.
 */
package com.norsavia.components.movingaverage;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;

class MovingAverageCustomizerTest {
	private final MovingAverage average = new MovingAverage();
	private final MovingAverageCustomizer customizer = new MovingAverageCustomizer();
	private JTextField input;

	/**
	 * Places the average in a design first, so that names like Now.Second can be looked up on
	 * commit. The input field is fetched only after setBean has filled the customizer.
	 */
	private void open() throws Exception {
		design(average, "Avg", new DateTime(), "Now");
		customizer.setBean(average);
		input = field(customizer, "inputTextField");
	}

	@Test
	void commitWritesTheInputAndSamples() throws Exception {
		open();
		input.setText("Now.Second");
		JTextField samples = field(customizer, "numSamplesTextField");
		samples.setText("7");
		assertTrue(customizer.commitChanges());
		assertEquals("Now.Second", average.getInputVariable());
		assertEquals(7, average.getMaxSamples());
	}

	@Test
	void refusesAnEmptyOrUnknownInput() throws Exception {
		open();
		input.setText("");
		// answeringDialogs collects the text of each dialog shown. The message for an empty input
		// keeps the trailing space after its prefix.
		assertEquals(List.of("Invalid input variable "), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		input.setText("Now.Nope");
		assertEquals(List.of("Invalid input variable Now.Nope"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// Neither refusal writes to the bean, so its input variable stays at the empty default.
		assertEquals("", average.getInputVariable());
	}
}
