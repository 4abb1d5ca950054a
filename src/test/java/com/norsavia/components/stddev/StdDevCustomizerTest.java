/*
 * Checks that the StdDev customizer copies its variable and its min and max sample fields into the
 * bean on commit, and that it refuses bad entries with a dialog without writing anything. open
 * puts the bean, named Spread, into a design with a DateTime named Now and a NumberArray named
 * Levels, binds the customizer and pulls its three private text fields out by name.
 */
package com.norsavia.components.stddev;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;
import com.norsavia.components.numberarray.NumberArray;

class StdDevCustomizerTest {
	private final StdDev stdDev = new StdDev();
	private final StdDevCustomizer customizer = new StdDevCustomizer();
	private JTextField variable;
	private JTextField minSamples;
	private JTextField maxSamples;

	private void open() throws Exception {
		design(stdDev, "Spread", new DateTime(), "Now", new NumberArray(), "Levels");
		customizer.setBean(stdDev);
		variable = field(customizer, "varTF");
		minSamples = field(customizer, "minSamplesTF");
		maxSamples = field(customizer, "maxSamplesTF");
	}

	@Test
	void commitWritesTheVariableAndSampleCounts() throws Exception {
		open();
		// Levels.Value names a variable of the NumberArray placed in open, so the variable check
		// passes.
		variable.setText("Levels.Value");
		minSamples.setText("3");
		maxSamples.setText("20");
		assertTrue(customizer.commitChanges());
		assertEquals("Levels.Value", stdDev.getVariable());
		assertEquals(3, stdDev.getMinSamples());
		assertEquals(20, stdDev.getMaxSamples());
	}

	@Test
	void refusesAnEmptyOrUnknownVariableAndBadSampleCounts() throws Exception {
		open();
		// The variable field starts empty, so the first commit fails the variable check; the
		// message is its fixed text followed by the entered name, here nothing.
		assertEquals(List.of("Invalid VAriable "), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		variable.setText("Now.Nope");
		assertEquals(List.of("Invalid VAriable Now.Nope"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		variable.setText("Now.Second");
		// Each commit shows only the first failed check, so min is set back to 3 before the text
		// many is tried for max.
		minSamples.setText("0");
		assertEquals(List.of("Enter a valid min samples"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		minSamples.setText("3");
		maxSamples.setText("many");
		assertEquals(List.of("Enter a valid max samples"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// None of the refused commits wrote the bean, so its variable is still unset.
		assertNull(stdDev.getVariable());
	}
}
