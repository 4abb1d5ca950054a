/*
 * Checks the ReadMail customizer. open puts the bean alone in a design and binds the customizer,
 * and text sets one of its text fields by field name. commitChanges copies the server, port,
 * login, folder and the TLS and delete options into the bean. On a refusal it shows a dialog,
 * collected by answeringDialogs, and leaves the bean unchanged.
 */
package com.norsavia.components.readmail;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class ReadMailCustomizerTest {
	private final ReadMail mail = new ReadMail();
	private final ReadMailCustomizer customizer = new ReadMailCustomizer();

	private void open() throws Exception {
		design(mail, "Mail");
		customizer.setBean(mail);
	}

	private void text(String field, String text) throws Exception {
		((JTextField) field(customizer, field)).setText(text);
	}

	@Test
	void commitWritesTheConnection() throws Exception {
		open();
		// The server text is trimmed on commit, but the password keeps its spaces, as the " pw "
		// assert shows.
		text("serverTF", " pop.plant.local ");
		text("userTF", "ops");
		((JPasswordField) field(customizer, "passwordTF")).setText(" pw ");
		((JSpinner) field(customizer, "portS")).setValue(110);
		((JCheckBox) field(customizer, "sslCB")).setSelected(false);
		((JCheckBox) field(customizer, "deleteCB")).setSelected(true);
		assertTrue(customizer.commitChanges());
		assertEquals("pop.plant.local", mail.getServer());
		assertEquals(110, mail.getPort());
		assertEquals("ops", mail.getUsername());
		assertEquals(" pw ", mail.getPassword());
		// The folder field was never set, so its starting text INBOX is what gets committed.
		assertEquals("INBOX", mail.getFolderName());
		assertFalse(mail.isEnableTLS());
		assertTrue(mail.isDeleteReadMessage());
	}

	@Test
	void refusesABlankServerUserOrFolder() throws Exception {
		open();
		// The checks run in the order server, user, folder; each refusal appears only once the
		// fields before it are filled.
		assertEquals(List.of("Enter a valid POP3 mail server"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		text("serverTF", "pop.plant.local");
		assertEquals(List.of("Enter a valid mail login username"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		text("userTF", "ops");
		// A folder of one space counts as blank.
		text("folderTF", " ");
		assertEquals(List.of("Enter a valid mail folder"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// The server stays empty because no commit succeeded.
		assertEquals("", mail.getServer());
	}
}
