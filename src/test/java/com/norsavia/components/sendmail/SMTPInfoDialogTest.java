/*
 * Opens the SMTP settings dialog on an SMTPInfo, fills its fields by reflection and presses OK.
 * The tests check that valid entries are written to the object and that invalid ones are refused
 * with one message. The dialog needs a display, so the tests are skipped in headless environments.
 */
package com.norsavia.components.sendmail;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class SMTPInfoDialogTest {
	private final SMTPInfo info = new SMTPInfo();
	private SMTPInfoDialog dialog;
	private JButton ok;

	private void open() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "a dialog needs a display");
		// With a null owner the dialog is not tied to any window.
		dialog = new SMTPInfoDialog((Window) null, info);
		ok = field(dialog, "okB");
	}

	@Test
	void okWritesTheSettings() throws Exception {
		open();
		((JTextField) field(dialog, "serverTF")).setText(" mail.plant.local ");
		((JSpinner) field(dialog, "portS")).setValue(587);
		((JSpinner) field(dialog, "maxS")).setValue(3);
		((JCheckBox) field(dialog, "authCB")).setSelected(true);
		((JTextField) field(dialog, "userTF")).setText("ops");
		((JPasswordField) field(dialog, "passwordTF")).setText("pw");
		// doClick runs the OK handler at once, so the values are in info when the next line runs.
		ok.doClick();
		// The server is stored with its surrounding spaces trimmed.
		assertEquals("mail.plant.local", info.getServer());
		assertEquals(587, info.getPort());
		assertEquals(3, info.getMaxEmailsPerHour());
		assertTrue(info.isUseAuthentication());
		assertEquals("ops", info.getAuthUserName());
		assertEquals("pw", info.getAuthPassword());
	}

	@Test
	void refusesABlankServerOrUser() throws Exception {
		open();
		// The checks stop at the first problem, so a blank server is reported before anything
		// else.
		assertEquals(List.of("Enter the SMTP server"), answeringDialogs(ok::doClick));
		((JTextField) field(dialog, "serverTF")).setText("mail.plant.local");
		((JCheckBox) field(dialog, "authCB")).setSelected(true);
		// A username is required only once authentication is switched on.
		assertEquals(List.of("Enter the username for authentication"), answeringDialogs(ok::doClick));
		// The refused OKs left the object unchanged.
		assertEquals("", info.getServer());
	}
}
