/*
 * Fills the SendMail customizer's fields by reflection and checks that commitChanges writes the
 * trimmed addresses, subject, message and message type to the bean, or refuses a blank entry with
 * one dialog message. The enter helper sets the three required fields together, so each refusal
 * tests a single blank field.
 */
package com.norsavia.components.sendmail;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class SendMailCustomizerTest {
	private final SendMail mail = new SendMail();
	private final SendMailCustomizer customizer = new SendMailCustomizer();

	private void open() throws Exception {
		// Registers the bean in a design under the name Mail.
		design(mail, "Mail");
		// With SMTP settings in the design, commitChanges opens no mail server dialog.
		mail.setSMTPInfo(new SMTPInfo());
		customizer.setBean(mail);
	}

	private void enter(String from, String to, String message) throws Exception {
		((JTextField) field(customizer, "fromAddressTF")).setText(from);
		((JTextField) field(customizer, "toAddressesTF")).setText(to);
		((JTextArea) field(customizer, "messageTF")).setText(message);
	}

	@Test
	void commitWritesTheMail() throws Exception {
		open();
		// The spaces around the from address are trimmed on commit; the message is kept as typed,
		// variable reference included.
		enter(" plant@localhost ", "ops@localhost", "<b>{{Mail.X}}</b>");
		((JTextField) field(customizer, "subjectTF")).setText("Alarm");
		((JComboBox<?>) field(customizer, "messageTypeCB")).setSelectedIndex(1);
		assertTrue(customizer.commitChanges());
		assertEquals("plant@localhost", mail.getFromAddress());
		assertEquals("ops@localhost", mail.getToAddresses());
		assertEquals("Alarm", mail.getSubject());
		assertEquals("<b>{{Mail.X}}</b>", mail.getMessage());
		// Index 1 of the message type combo is stored as message type 1.
		assertEquals(1, mail.getMessageType());
		// With no attachments chosen, the bean holds an empty array, not null.
		assertEquals(0, mail.getAttachments().length);
	}

	@Test
	void refusesABlankFromToOrMessage() throws Exception {
		open();
		// Input made only of spaces counts as blank.
		enter(" ", "ops@localhost", "Hi");
		assertEquals(List.of("Enter a valid from mail address"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		enter("plant@localhost", "", "Hi");
		assertEquals(List.of("Enter a valid To mail address"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		enter("plant@localhost", "ops@localhost", "  ");
		assertEquals(List.of("Enter a valid message"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// None of the refused commits wrote to the bean.
		assertEquals("", mail.getFromAddress());
	}
}
