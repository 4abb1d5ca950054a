/*
 * Drives DataOutCustomizer against a DataOut that is placed in a design beside a DateTime named
 * Now and starts with one tag, Plant:Flow from Now.Second. A valid commit writes the valid period
 * and the tag variables to the bean. Each invalid edit gives one dialog message, returns false and
 * leaves the bean as it was. open must run first so the bean, its design and the validPeriodTF
 * field are ready.
 */
package com.norsavia.components.dataout;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datain.TagVariablePair;
import com.norsavia.components.datetime.DateTime;

class DataOutCustomizerTest {
	private final DataOut dataOut = new DataOut();
	private final DataOutCustomizer customizer = new DataOutCustomizer();
	/**
	 * The data-valid-period text field, looked up by name after setBean has built the form.
	 */
	private JTextField validPeriod;

	private void open() throws Exception {
		design(dataOut, "Out", new DateTime(), "Now");
		dataOut.setTagVariables(new TagVariablePair[] { new TagVariablePair("Plant", "Flow", "Now.Second") });
		customizer.setBean(dataOut);
		validPeriod = field(customizer, "validPeriodTF");
	}

	@Test
	void commitWritesTheValidPeriodAndTheTags() throws Exception {
		open();
		validPeriod.setText("30");
		// Column 3 of the tag table holds the variable name, and it must resolve to a numeric
		// variable in the design.
		customizer.model.setValueAt("Now.Minute", 0, 3);
		assertTrue(customizer.commitChanges());
		assertEquals(30, dataOut.getDataValidPeriod());
		assertEquals("Now.Minute", dataOut.getTagVariables()[0].getVariableName());
	}

	@Test
	void refusesABadPeriodAnUnknownVariableAndDuplicateTags() throws Exception {
		open();
		// A period of 0 is refused, so the period must be greater than zero.
		validPeriod.setText("0");
		assertEquals(List.of("Invalid Data Valid Period : Data Valid Period should be greater than 0"),
				answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		validPeriod.setText("30");
		customizer.model.setValueAt("Now.Nope", 0, 3);
		assertEquals(List.of("Invalid numeric variable 'Now.Nope' used for tag Flow"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		customizer.model.setValueAt("Now.Second", 0, 3);
		// plant:FLOW only differs from Plant:Flow in case, yet it is refused as a duplicate, so
		// tags are compared without regard to case.
		customizer.model.addRows(new TagVariablePair[] { new TagVariablePair("plant", "FLOW", "Now.Minute") });
		assertEquals(List.of("Duplicate tag 'plant:FLOW'"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// No commit in this test succeeded, so the period is still the bean's 60.
		assertEquals(60, dataOut.getDataValidPeriod());
	}
}
