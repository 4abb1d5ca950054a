/*
 * A Swing form over one OPCLinkConfig. The constructor copies the configuration's values into text
 * fields; validateConfig checks only those fields; commit writes them back. The configuration
 * therefore stays unchanged until commit is called. A blank CLSID or ProgID shows as an empty
 * field and is saved as "", which the configuration's getters read back as null.
 */
package com.norsavia.datalinks.opc;

import com.norsavia.datalinks.ui.IDataLinkEditor;

import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Edits the OPC DA server of a link: host, DCOM domain, user and password, and the server's CLSID
 * or ProgID.
 */
public class OPCLinkEditor extends JPanel implements IDataLinkEditor
{
	private static final long serialVersionUID = 1L;

	/**
	 * Shared with the caller and changed in place by commit.
	 */
	private final OPCLinkConfig config;

	public OPCLinkEditor(OPCLinkConfig config)
	{
		this.config = config;
		// Must run first: the fields filled below are created there.
		initComponents();
		hostTF.setText(config.getServerHostName());
		domainTF.setText(config.getDomain());
		userTF.setText(config.getUsername());
		passwordTF.setText(config.getPassword());
		// getClassID returns null for a blank value, which is mapped to "" for the text field; the
		// same applies to the ProgID.
		clsidTF.setText(config.getClassID() == null ? "" : config.getClassID());
		progIdTF.setText(config.getProgramID() == null ? "" : config.getProgramID());
	}

	@Override
	public JComponent getComponent()
	{
		return this;
	}

	@Override
	public boolean validateConfig()
	{
		String message = null;
		// Repeats OPCLinkConfig.validate on the raw text, so errors show before anything is
		// committed. Only the first failing check is reported, host first.
		if (hostTF.getText().trim().isEmpty())
			message = "Enter the host name or address of the OPC server";
		else if (clsidTF.getText().trim().isEmpty() && progIdTF.getText().trim().isEmpty())
			message = "Enter the CLSID or the ProgID of the OPC server";
		if (message == null)
			return true;
		// The dialog is centered on this panel.
		JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
		return false;
	}

	@Override
	public void commit()
	{
		// Text fields are trimmed before saving.
		config.setServerHostName(hostTF.getText().trim());
		config.setDomain(domainTF.getText().trim());
		config.setUsername(userTF.getText().trim());
		// The password is taken from its char array untrimmed, so leading or trailing spaces are
		// kept.
		config.setPassword(new String(passwordTF.getPassword()));
		// Saved even when blank; the configuration's getter then reads "" as null.
		config.setClassID(clsidTF.getText().trim());
		config.setProgramID(progIdTF.getText().trim());
	}

	private void initComponents()
	{
		hostLabel = new JLabel("Server Host:");
		// Thirty columns only seed the preferred size; the layout below gives the host field a
		// preferred width of 300 and lets it grow without bound.
		hostTF = new JTextField(30);
		domainLabel = new JLabel("Domain:");
		domainTF = new JTextField();
		userLabel = new JLabel("User:");
		userTF = new JTextField();
		passwordLabel = new JLabel("Password:");
		passwordTF = new JPasswordField();
		clsidLabel = new JLabel("CLSID:");
		clsidTF = new JTextField();
		progIdLabel = new JLabel("ProgID:");
		progIdTF = new JTextField();

		clsidTF.setToolTipText("e.g. F8582CF2-88FB-11D0-B850-00C0F0104305; used instead of the ProgID when given");
		progIdTF.setToolTipText("e.g. Matrikon.OPC.Simulation.1");

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// Two columns, labels then fields, each column as wide as its widest member; the 300-pixel
		// host field sets the field column's width.
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(hostLabel)
					.addComponent(domainLabel)
					.addComponent(userLabel)
					.addComponent(passwordLabel)
					.addComponent(clsidLabel)
					.addComponent(progIdLabel))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(hostTF, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
					.addComponent(domainTF)
					.addComponent(userTF)
					.addComponent(passwordTF)
					.addComponent(clsidTF)
					.addComponent(progIdTF))
				.addContainerGap())
		);
		// One baseline-aligned row per label and field, each field held at its preferred height.
		// The stretchable trailing gap takes any extra height, so rows stay packed at the top.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(hostLabel)
					.addComponent(hostTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(domainLabel)
					.addComponent(domainTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(userLabel)
					.addComponent(userTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(passwordLabel)
					.addComponent(passwordTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(clsidLabel)
					.addComponent(clsidTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(progIdLabel)
					.addComponent(progIdTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}

	/**
	 * Declared here and assigned in initComponents, which the constructor calls before using any
	 * of them.
	 */
	private JLabel clsidLabel;
	private JTextField clsidTF;
	private JLabel domainLabel;
	private JTextField domainTF;
	private JLabel hostLabel;
	private JTextField hostTF;
	private JLabel passwordLabel;
	private JPasswordField passwordTF;
	private JLabel progIdLabel;
	private JTextField progIdTF;
	private JLabel userLabel;
	private JTextField userTF;
}
