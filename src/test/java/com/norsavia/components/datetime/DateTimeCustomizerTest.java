/*
 * Checks that the DateTime customizer copies its form into the bean only when the seconds variable
 * resolves. Each test first calls open, which places the bean as Convert in a design beside a
 * second DateTime named Clock, binds the customizer and switches the operation combo to
 * SecondsToTime. With that operation chosen, commitChanges validates the secondsTF field, and a
 * failed commit shows one dialog and returns false.
 */
package com.norsavia.components.datetime;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime.OperationType;
import com.norsavia.design.gui.DesignVariableTextField;

class DateTimeCustomizerTest {
	private final DateTime dateTime = new DateTime();
	private final DateTimeCustomizer customizer = new DateTimeCustomizer();
	/**
	 * Filled by open; the tests choose a variable through it rather than typing text.
	 */
	private DesignVariableTextField seconds;

	private void open() throws Exception {
		design(dateTime, "Convert", new DateTime(), "Clock");
		customizer.setBean(dateTime);
		JComboBox<?> operation = field(customizer, "operationCB");
		// Only the form changes here; the bean keeps its own operation until a commit succeeds.
		operation.setSelectedItem(OperationType.SecondsToTime);
		seconds = field(customizer, "secondsTF");
	}

	@Test
	void commitWritesTheOperationAndItsVariable() throws Exception {
		open();
		// This resolves because the design holds a DateTime named Clock, which publishes
		// SecondsSince1970.
		seconds.setSelectedVariable("Clock.SecondsSince1970");
		JTextField format = field(customizer, "formatTF");
		format.setText("yyyy-MM-dd");
		assertTrue(customizer.commitChanges());
		assertEquals(OperationType.SecondsToTime, dateTime.getOperationType());
		assertEquals("Clock.SecondsSince1970", dateTime.getCalculateTimeTotalSeconds());
		assertEquals("yyyy-MM-dd", dateTime.getDateTimeFormat());
	}

	@Test
	void refusesAnEmptyOrUnknownVariable() throws Exception {
		open();
		// With no variable chosen, the message ends in an empty name, so a blank field and an
		// unknown name are refused with the same wording.
		assertEquals(List.of("Invalid seconds variable "), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		seconds.setSelectedVariable("Clock.Nope");
		assertEquals(List.of("Invalid seconds variable Clock.Nope"),
				answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// Both refusals left the bean alone: it still reports CurrentTime, not the SecondsToTime
		// chosen in the combo.
		assertEquals(OperationType.CurrentTime, dateTime.getOperationType());
	}
}
