/*
 * Lets the user turn CA checking on or off and pick the certificate file, working on a private
 * copy of the given settings so the caller's object is never changed. The constructor makes that
 * copy, builds the components and loads the copy's values into them. OK first validates the typed
 * values in a scratch object. Only if they pass does it write them into the copy, record OK_OPTION
 * and dispose. Cancel or the window's close button leaves userAction at CANCEL_OPTION. Being
 * application-modal, setVisible(true) returns only once the dialog is disposed, and then
 * getUserAction and getSslInfo are read.
 */
package com.norsavia.utils.ssl;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Modal dialog that edits a copy of an SSLCertificateInfo: whether the server is checked against a
 * CA certificate, and the file holding it. OK checks that the file holds a certificate (a refusal
 * keeps the dialog open); getSslInfo then gives the edited copy.
 */
public class SSLCertificateInfoEditorDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	private final SSLCertificateInfo sslInfo;
	/**
	 * Starts as CANCEL_OPTION so that closing by the title bar, which only disposes, reads as a
	 * cancel.
	 */
	private int userAction = JOptionPane.CANCEL_OPTION;

	/**
	 * @param info the settings to edit, or null for none yet
	 */
	public SSLCertificateInfoEditorDialog(Window parent, SSLCertificateInfo info) {
		// APPLICATION_MODAL blocks input to every other window of the application while the dialog
		// is shown.
		super(parent, ModalityType.APPLICATION_MODAL);
		// A copy keeps the caller's object untouched even after OK; null starts from the defaults,
		// with the check off.
		sslInfo = info == null ? new SSLCertificateInfo() : new SSLCertificateInfo(info);
		// Must run before the next two lines, which fill the check box and text field it creates.
		initComponents();
		useCaCB.setSelected(sslInfo.isUseServerCACertificate());
		caFileTF.setText(sslInfo.getServerCACertificateFile());
	}

	/** JOptionPane.OK_OPTION after OK, else JOptionPane.CANCEL_OPTION. */
	public int getUserAction() {
		return userAction;
	}

	/** The edited copy. */
	public SSLCertificateInfo getSslInfo() {
		return sslInfo;
	}

	private void initComponents() {
		useCaCB = new JCheckBox();
		caFileLabel = new JLabel();
		caFileTF = new JTextField();
		browseB = new JButton();
		okB = new JButton();
		cancelB = new JButton();

		// Closing by the title bar disposes without running okBActionPerformed, so nothing is
		// validated or copied.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("SSL Certificates");

		useCaCB.setText("Check the server's certificate with this CA certificate (else the Java trusted certificates)");
		caFileLabel.setText("CA Certificate File (PEM or DER) :");
		caFileTF.setColumns(40);
		browseB.setText("Browse...");
		browseB.addActionListener(this::browseBActionPerformed);
		okB.setText("OK");
		okB.addActionListener(this::okBActionPerformed);
		cancelB.setText("Cancel");
		cancelB.addActionListener(this::cancelBActionPerformed);
		// Enter anywhere in the dialog presses OK and so runs the same validation.
		getRootPane().setDefaultButton(okB);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// Horizontally, only the path field stretches (preferred width 360, maximum
		// Short.MAX_VALUE), so widening the dialog widens the field while the label and Browse
		// keep their sizes; OK and Cancel sit at the right edge.
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(useCaCB)
					.addGroup(layout.createSequentialGroup()
						.addComponent(caFileLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(caFileTF, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(browseB))
					.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addComponent(okB)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(cancelB)))
				.addContainerGap())
		);
		// Gives OK and Cancel the same width, that of the wider one.
		layout.linkSize(SwingConstants.HORIZONTAL, okB, cancelB);
		// Vertically, BASELINE lines up the text of the label, field and Browse button, and the
		// field is held at its preferred height.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(useCaCB)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(caFileLabel)
					.addComponent(caFileTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(browseB))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(okB)
					.addComponent(cancelB))
				.addContainerGap())
		);
		// Sizes the dialog to its components' preferred sizes once the layout is set.
		pack();
	}

	private void browseBActionPerformed(ActionEvent evt) {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter("Certificates (*.crt, *.pem, *.cer, *.der)", "crt", "pem", "cer", "der"));
		// Opens the chooser in the folder of the typed path; a bare file name has no parent, so
		// the chooser then keeps its default folder.
		File current = new File(caFileTF.getText().trim());
		if (current.getParentFile() != null)
			chooser.setCurrentDirectory(current.getParentFile());
		// Only an approved choice replaces the text, and the absolute path is stored so it does
		// not depend on the working directory.
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			caFileTF.setText(chooser.getSelectedFile().getAbsolutePath());
	}

	/**
	 * With the check on, the file must hold a certificate.
	 */
	private void okBActionPerformed(ActionEvent evt) {
		// Validating in a scratch object means a refused OK leaves sslInfo exactly as it was.
		SSLCertificateInfo edited = new SSLCertificateInfo();
		edited.setUseServerCACertificate(useCaCB.isSelected());
		// Trimmed so spaces around a pasted path do not make the file unreadable.
		edited.setServerCACertificateFile(caFileTF.getText().trim());
		// With the check off, the path is kept without being read, even if it is empty or wrong.
		if (edited.isUseServerCACertificate()) {
			try {
				edited.loadServerCACertificates();
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(this, "Cannot read a CA certificate from \"" + edited.getServerCACertificateFile() + "\": "
						+ ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				// Returning here keeps the dialog open and userAction unchanged, so the user can
				// correct the path.
				return;
			}
		}
		// Only values that passed are copied into sslInfo, the object getSslInfo hands back.
		sslInfo.setUseServerCACertificate(edited.isUseServerCACertificate());
		sslInfo.setServerCACertificateFile(edited.getServerCACertificateFile());
		userAction = JOptionPane.OK_OPTION;
		dispose();
	}

	private void cancelBActionPerformed(ActionEvent evt) {
		userAction = JOptionPane.CANCEL_OPTION;
		// Disposing ends the modal wait of the caller.
		dispose();
	}

	/**
	 * Created in initComponents; they are null until the constructor has called it.
	 */
	private JButton browseB;
	private JButton cancelB;
	private JLabel caFileLabel;
	private JTextField caFileTF;
	private JButton okB;
	private JCheckBox useCaCB;
}
