/*
 * Checks the LogMessage customizer. open places the bean in a design, binds the customizer and
 * fetches the message area. A commit stores the chosen type and the message; a blank message is
 * refused and the bean keeps its empty message.
 */
package com.norsavia.components.logmessage;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

class LogMessageCustomizerTest {
	private final LogMessage log = new LogMessage();
	private final LogMessageCustomizer customizer = new LogMessageCustomizer();
	private JTextArea message;

	private void open() throws Exception {
		design(log, "Log");
		customizer.setBean(log);
		message = field(customizer, "messageTF");
	}

	@Test
	void commitWritesTheTypeAndMessage() throws Exception {
		open();
		JComboBox<?> type = field(customizer, "messageTypeCB");
		// Index 1 in the type combo maps to WARNING_TYPE.
		type.setSelectedIndex(1);
		// The {{Log.X}} placeholder is stored exactly as typed, not expanded.
		message.setText("second {{Log.X}}");
		assertTrue(customizer.commitChanges());
		assertEquals(LogMessage.WARNING_TYPE, log.getMessageType());
		assertEquals("second {{Log.X}}", log.getMessage());
	}

	@Test
	void refusesAnEmptyMessage() throws Exception {
		open();
		// Text of only spaces counts as empty.
		message.setText("  ");
		assertEquals(List.of("Empty message"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		assertEquals("", log.getMessage());
	}
}
