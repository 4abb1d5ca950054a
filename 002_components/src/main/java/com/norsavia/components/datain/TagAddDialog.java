/*
 * Collects a group name and a block of tag names in a modal dialog. The caller shows it with
 * setVisible(true) and, once it closes, reads back getReturnStatus, getGroupName and getTags. OK
 * checks the entries through isValidGroupEntry and getTags and closes only when both pass, while
 * Cancel and the window's close box leave the status at RET_CANCEL. DataInCustomizer checks its
 * table rows at commit with the same isValidGroupEntry.
 */
package com.norsavia.components.datain;

import java.awt.Dialog;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Modal dialog that asks for a tag group and the names of the tags to add to it, one per line.
 * Without a group (time-series tags) only the names are asked. OK refuses an invalid group name or
 * an empty list.
 */
public class TagAddDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/** Return status returned for cancel button */
	public static final int RET_CANCEL = 0;
	/** Return status returned for OK button */
	public static final int RET_OK = 1;

	private final boolean askGroupName;
	/**
	 * Starts at RET_CANCEL, so closing with the window's close box, which runs no button code,
	 * reads as cancel.
	 */
	private int returnStatus = RET_CANCEL;

	private JLabel groupL;
	private JTextField groupTF;
	private JLabel tagsL;
	private JScrollPane tagsSP;
	private JTextArea tagsTA;
	private JPanel infoPanel;
	private JScrollPane infoSP;
	private JTextArea infoTA;
	private JButton okButton;
	private JButton cancelButton;

	public TagAddDialog(Dialog parent) {
		this(parent, true);
	}

	/**
	 * @param askGroupName false for tags that have no group (time-series tags)
	 */
	public TagAddDialog(Dialog parent, boolean askGroupName) {
		// The true flag makes the dialog modal, so the caller's setVisible(true) blocks until
		// doClose hides it.
		super(parent, "Add Tags", true);
		this.askGroupName = askGroupName;
		initComponents();
		groupL.setVisible(askGroupName);
		groupTF.setVisible(askGroupName);
		if (!askGroupName) {
			infoTA.setText("Tag Names: the time-series tags (the tag names DataOut writes to the time-series DB), one per line; "
					+ "blank lines and names already in the list are skipped.");
		}
		// The group field does not consume Enter, so Enter there presses OK; in the tag area Enter
		// inserts a new line instead.
		getRootPane().setDefaultButton(okButton);
		// Runs after the group row's visibility is set; GroupLayout leaves out hidden components,
		// so the packed size fits only the rows shown.
		pack();
	}

	private void initComponents() {
		groupL = new JLabel();
		groupTF = new JTextField();
		tagsL = new JLabel();
		tagsSP = new JScrollPane();
		tagsTA = new JTextArea();
		infoPanel = new JPanel();
		infoSP = new JScrollPane();
		infoTA = new JTextArea();
		okButton = new JButton();
		cancelButton = new JButton();

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		groupL.setText("Tag Group :");
		tagsL.setText("Tag Names (one per line) :");

		tagsTA.setColumns(30);
		tagsTA.setRows(10);
		tagsSP.setViewportView(tagsTA);

		infoPanel.setBorder(BorderFactory.createTitledBorder("Information"));
		infoTA.setEditable(false);
		infoTA.setLineWrap(true);
		infoTA.setWrapStyleWord(true);
		infoTA.setRows(4);
		infoTA.setText("Tag Group: the Griffin DB group of the tags; letters, digits, '_', '.', '<', '>' and {{Component.Variable}} "
				+ "references only. In the group \"_\" the tag name is the value itself (a number).\n"
				+ "Tag Names: one tag per line; blank lines are skipped. Paste a column of names to add many at once.");
		infoSP.setViewportView(infoTA);

		GroupLayout infoPanelLayout = new GroupLayout(infoPanel);
		infoPanel.setLayout(infoPanelLayout);
		infoPanelLayout.setHorizontalGroup(
			infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(infoSP, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
		);
		infoPanelLayout.setVerticalGroup(
			infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(infoSP, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE)
		);

		okButton.setText("OK");
		okButton.addActionListener(e -> okButtonActionPerformed());
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(e -> doClose(RET_CANCEL));

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addComponent(groupL)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(groupTF, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE))
					.addComponent(tagsL)
					.addComponent(tagsSP, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
					.addComponent(infoPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addComponent(okButton)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(cancelButton)))
				.addContainerGap())
		);
		layout.linkSize(okButton, cancelButton);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(groupL)
					.addComponent(groupTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(tagsL)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(tagsSP, GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(infoPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(okButton)
					.addComponent(cancelButton))
				.addContainerGap())
		);
	}

	/**
	 * Leaves the dialog open on either error so the entry can be corrected; the group is checked
	 * only when the dialog asks for one.
	 */
	private void okButtonActionPerformed() {
		if (askGroupName && !isValidGroupEntry(getGroupName())) {
			JOptionPane.showMessageDialog(this, "Invalid tag group '" + getGroupName() + "'", "Invalid tag group", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (getTags().length == 0) {
			JOptionPane.showMessageDialog(this, "Enter at least one tag name", "No tags", JOptionPane.ERROR_MESSAGE);
			return;
		}
		doClose(RET_OK);
	}

	/**
	 * A group name as DataIn.isValidGroupName takes it, where each {{Component.Variable}} reference
	 * (resolved when the app runs) counts as one letter.
	 */
	static boolean isValidGroupEntry(String name) {
		// Each {{...}} reference is replaced by the single letter x before the check, so
		// Area.{{Pump.Unit}}_A is checked as Area.x_A. An unclosed {{ does not match and reaches
		// isValidGroupName as typed.
		return DataIn.isValidGroupName(name.replaceAll("\\{\\{[^}]*\\}\\}", "x"));
	}

	private void doClose(int retStatus) {
		// The status is set before hiding, because hiding ends the caller's modal wait and the
		// caller reads getReturnStatus next.
		returnStatus = retStatus;
		setVisible(false);
		dispose();
	}

	/** @return RET_OK (1) after OK, else RET_CANCEL (0) */
	public int getReturnStatus() {
		return returnStatus;
	}

	/** @return the group entered, trimmed */
	public String getGroupName() {
		return groupTF.getText().trim();
	}

	/** @return the tag names entered, trimmed, without blank lines */
	public String[] getTags() {
		ArrayList<String> tags = new ArrayList<>();
		// Trimming each line also drops a trailing carriage return, so pasted text keeps the same
		// names. For example, a, then an empty line, then " b " gives the two names a and b.
		// Duplicates are kept here.
		for (String line : tagsTA.getText().split("\n")) {
			if (!line.trim().isEmpty())
				tags.add(line.trim());
		}
		return tags.toArray(new String[0]);
	}
}
