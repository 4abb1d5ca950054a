/*
 * Edits an SMTPInfo in a modal dialog. The constructor builds the controls and copies the settings
 * into them, bringing out-of-range numbers into the spinners' bounds. It then sets which fields
 * are enabled, and the TLS and authentication boxes keep those states current as they change. OK
 * checks the server and the user name, and only when both pass writes every entry back into the
 * given SMTPInfo and closes. Cancel or closing the window disposes without writing.
 */
package com.norsavia.components.sendmail;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;

/**
 * Edits the mail server settings of the application. OK writes the entries into the SMTPInfo it
 * was given; Cancel leaves it as it was.
 */
public class SMTPInfoDialog extends javax.swing.JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * The caller's object, edited in place: nothing is copied, so the caller sees the new values
	 * as soon as OK has written them.
	 */
	private final SMTPInfo smtpInfo;

	public SMTPInfoDialog(Window parent, SMTPInfo smtpInfo) {
		// Document modality blocks the windows of the parent's document until the dialog is
		// disposed.
		super(parent, Dialog.ModalityType.DOCUMENT_MODAL);
		this.smtpInfo = smtpInfo;
		initComponents();

		// Controls must exist before they are filled, so this comes after initComponents.
		enableCB.setSelected(smtpInfo.isEnableEmail());
		serverTF.setText(smtpInfo.getServer());
		// A SpinnerNumberModel does not clamp a value set from code, so the stored port is clamped
		// here: a stored 0 shows as 1 and 70000 shows as 65535.
		portS.setValue(Math.max(1, Math.min(65535, smtpInfo.getPort())));
		// Only the lower bound is enforced here: a stored -5 shows as 0.
		maxS.setValue(Math.max(0, smtpInfo.getMaxEmailsPerHour()));
		disableTlsCB.setSelected(smtpInfo.isDisableTLS());
		disableVerifyCB.setSelected(smtpInfo.isDisableTLSVerification());
		authCB.setSelected(smtpInfo.isUseAuthentication());
		userTF.setText(smtpInfo.getAuthUserName());
		passwordTF.setText(smtpInfo.getAuthPassword());
		// setSelected fires no action events, so the box listeners have not run yet and the
		// enabled states are set once by hand.
		updateEnabledFields();
		// Packing after the values are in sizes the dialog to the loaded text.
		pack();
	}

	/**
	 * Creates the controls and sets their labels, spinner ranges and listeners. It then lays them
	 * out with GroupLayout: a label column beside a field column, the check boxes, indented user
	 * and password rows, the information panel, and the OK and Cancel buttons at the bottom right.
	 */
	private void initComponents() {
		enableCB = new JCheckBox();
		jLabel1 = new JLabel();
		serverTF = new JTextField();
		jLabel2 = new JLabel();
		portS = new JSpinner();
		jLabel3 = new JLabel();
		maxS = new JSpinner();
		disableTlsCB = new JCheckBox();
		disableVerifyCB = new JCheckBox();
		authCB = new JCheckBox();
		jLabel4 = new JLabel();
		userTF = new JTextField();
		jLabel5 = new JLabel();
		passwordTF = new JPasswordField();
		jPanel1 = new JPanel();
		jScrollPane1 = new JScrollPane();
		infoTA = new JTextArea();
		okB = new JButton();
		cancelB = new JButton();

		// Closing the window behaves like Cancel: the dialog goes away and nothing is written.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Mail Server");

		enableCB.setText("Enable sending e-mail");
		jLabel1.setText("SMTP Server :");
		jLabel2.setText("Port :");
		// Default 25, range 1 to 65535, step 1.
		portS.setModel(new SpinnerNumberModel(25, 1, 65535, 1));
		// The "#" pattern shows the port without grouping, so 2525 appears as 2525 and not 2,525.
		portS.setEditor(new JSpinner.NumberEditor(portS, "#"));
		jLabel3.setText("Max E-mails per Hour :");
		// Default 10 matches SMTPInfo's default; 0 is allowed.
		maxS.setModel(new SpinnerNumberModel(10, 0, 100000, 1));
		disableTlsCB.setText("Disable TLS (no STARTTLS)");
		// Each click re-runs updateEnabledFields so the certificate box follows the TLS box.
		disableTlsCB.addActionListener(evt -> updateEnabledFields());
		disableVerifyCB.setText("Do not check the server name in its certificate");
		authCB.setText("Server requires authentication");
		// Each click re-runs updateEnabledFields so the user and password fields follow this box.
		authCB.addActionListener(evt -> updateEnabledFields());
		jLabel4.setText("Username :");
		jLabel5.setText("Password :");

		jPanel1.setBorder(BorderFactory.createTitledBorder("Information"));
		infoTA.setEditable(false);
		infoTA.setLineWrap(true);
		infoTA.setWrapStyleWord(true);
		infoTA.setRows(5);
		infoTA.setText("These settings are shared by every Send Mail component of the application.\n"
				+ "Unless TLS is disabled, the connection switches to TLS (STARTTLS) when the server offers it; usual ports are 25 and 587.\n"
				+ "Each Send Mail component sends at most the given number of e-mails in any hour (0 sends none); "
				+ "beyond that, and on any error, its Failure output fires. With sending disabled nothing is sent and Success fires.");
		// Moves the caret back to the start so the scroll pane shows the text from its first line.
		infoTA.setCaretPosition(0);
		jScrollPane1.setViewportView(infoTA);

		okB.setText("OK");
		okB.addActionListener(evt -> okBActionPerformed(evt));
		cancelB.setText("Cancel");
		// Entries reach smtpInfo only in okBActionPerformed, so disposing here leaves it
		// unchanged.
		cancelB.addActionListener(evt -> dispose());

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE)
		);
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 110, Short.MAX_VALUE)
		);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(enableCB)
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(jLabel1)
							.addComponent(jLabel2)
							.addComponent(jLabel3))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(serverTF, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
							.addComponent(portS, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
							.addComponent(maxS, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)))
					.addComponent(disableTlsCB)
					.addComponent(disableVerifyCB)
					.addComponent(authCB)
					.addGroup(layout.createSequentialGroup()
						.addGap(21, 21, 21)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(jLabel4)
							.addComponent(jLabel5))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(userTF, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
							.addComponent(passwordTF, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)))
					.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addComponent(okB)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(cancelB)))
				.addContainerGap())
		);
		// Gives OK and Cancel the same size.
		layout.linkSize(okB, cancelB);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(enableCB)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel1)
					.addComponent(serverTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel2)
					.addComponent(portS, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel3)
					.addComponent(maxS, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(disableTlsCB)
				.addComponent(disableVerifyCB)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(authCB)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel4)
					.addComponent(userTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel5)
					.addComponent(passwordTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(okB)
					.addComponent(cancelB))
				.addContainerGap())
		);
	}

	private void updateEnabledFields() {
		// The certificate check only applies when TLS is not disabled. A disabled box keeps its
		// tick, and OK still writes it.
		disableVerifyCB.setEnabled(!disableTlsCB.isSelected());
		// The user name and password are editable only with authentication on. Their text is kept
		// and written on OK either way.
		userTF.setEnabled(authCB.isSelected());
		passwordTF.setEnabled(authCB.isSelected());
	}

	/**
	 * Needs a server while sending is enabled, and a user name when the server requires
	 * authentication. Nothing is written when an entry is refused.
	 */
	private void okBActionPerformed(ActionEvent evt) {
		// Server and user name are checked and stored trimmed; the password is taken as typed.
		String server = serverTF.getText().trim();
		String user = userTF.getText().trim();
		// A blank server is accepted while sending is off, so the settings can be saved with mail
		// disabled.
		if (enableCB.isSelected() && server.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Enter the SMTP server", "Invalid Server", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The password may be blank; only the user name is required.
		if (authCB.isSelected() && user.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Enter the username for authentication", "Invalid Username",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Every field is written together after both checks pass, so a refused OK leaves all
		// settings as they were.
		smtpInfo.setEnableEmail(enableCB.isSelected());
		smtpInfo.setServer(server);
		// Both spinner models were built from int arguments, so their values are Integer objects.
		smtpInfo.setPort((Integer) portS.getValue());
		smtpInfo.setMaxEmailsPerHour((Integer) maxS.getValue());
		smtpInfo.setDisableTLS(disableTlsCB.isSelected());
		smtpInfo.setDisableTLSVerification(disableVerifyCB.isSelected());
		smtpInfo.setUseAuthentication(authCB.isSelected());
		smtpInfo.setAuthUserName(user);
		// getPassword returns a char array, which is turned into the String the setting holds.
		smtpInfo.setAuthPassword(new String(passwordTF.getPassword()));
		// Disposing ends the modal block, so the caller resumes with the written settings.
		dispose();
	}

	private JCheckBox authCB;
	private JButton cancelB;
	private JCheckBox disableTlsCB;
	private JCheckBox disableVerifyCB;
	private JCheckBox enableCB;
	private JTextArea infoTA;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JLabel jLabel4;
	private JLabel jLabel5;
	private JPanel jPanel1;
	private JScrollPane jScrollPane1;
	private JSpinner maxS;
	private JButton okB;
	private JPasswordField passwordTF;
	private JSpinner portS;
	private JTextField serverTF;
	private JTextField userTF;
}
