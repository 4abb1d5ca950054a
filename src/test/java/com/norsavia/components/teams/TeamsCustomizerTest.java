/*
 * Checks the Teams customizer's commit of its webhook field and message area. open places the bean
 * in a design as Post, binds the customizer and fetches both text components. A commit succeeds
 * only when both hold text, and a refused commit leaves the bean's webhook as it was.
 */
package com.norsavia.components.teams;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class TeamsCustomizerTest {
	private final Teams teams = new Teams();
	private final TeamsCustomizer customizer = new TeamsCustomizer();
	private JTextField url;
	private JTextArea message;

	private void open() throws Exception {
		design(teams, "Post");
		customizer.setBean(teams);
		url = field(customizer, "urlTF");
		message = field(customizer, "messageTF");
	}

	@Test
	void commitWritesTheWebhookAndMessage() throws Exception {
		open();
		url.setText("http://127.0.0.1:8080/hook");
		message.setText("Pump stopped");
		assertTrue(customizer.commitChanges());
		assertEquals("http://127.0.0.1:8080/hook", teams.getWebhook());
		assertEquals("Pump stopped", teams.getMessage());
	}

	@Test
	void refusesABlankWebhookOrMessage() throws Exception {
		open();
		message.setText("Pump stopped");
		// The webhook is checked first, so the blank URL is reported even though the message is
		// filled.
		assertEquals(List.of("Enter a valid webhook URL"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		url.setText("http://127.0.0.1:8080/hook");
		// A message of only spaces counts as empty.
		message.setText(" ");
		assertEquals(List.of("Empty message"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		assertEquals("", teams.getWebhook());
	}
}
