/*
 * Collects row or column names as free text in a modal dialog and turns them into a list of
 * cleaned names when asked. The type argument only picks the title and the prompt: "cols" means
 * columns, and any other value, null included, means rows. The caller shows the dialog, checks
 * getReturnStatus, and then calls getEntries, which re-reads the text area on every call.
 */
package com.norsavia.components.matrix;

import com.norsavia.utils.text.TextUtils;

import java.util.ArrayList;

/**
 * Asks for the names of rows ("rows") or columns ("cols") to add, one name per line. Names are
 * reduced to letters, digits and underscores; blank lines are skipped.
 */
public class RowColDialog extends javax.swing.JDialog {
	private static final long serialVersionUID = 1L;

	public static final int RET_CANCEL = 0;
	public static final int RET_OK = 1;

	public RowColDialog(java.awt.Dialog parent, String type) {
		// The true argument makes the dialog modal to its parent, so the caller waits until
		// doClose hides it.
		super(parent, "cols".equals(type) ? "Add Columns" : "Add Rows", true);
		initComponents();
		// Set after initComponents creates the label and before pack, so the dialog is sized to
		// the full prompt.
		promptL.setText("Names of the " + ("cols".equals(type) ? "columns" : "rows") + " to add, one per line:");
		pack();
	}

	public int getReturnStatus() {
		return returnStatus;
	}

	/**
	 * Splits on "\n" only and trims each line before cleaning it, so a trailing "\r" from pasted
	 * Windows text goes too. Lines that clean to nothing are dropped. Duplicates are kept, and
	 * order follows the text, so "a b\n\nc" yields the cleaned first line followed by "c".
	 */
	public String[] getEntries() {
		ArrayList<String> entries = new ArrayList<>();
		for (String line : entriesTA.getText().split("\n")) {
			String name = TextUtils.ToAlphaNumericAndUnderscore(line.trim());
			if (!name.isEmpty()) {
				entries.add(name);
			}
		}
		return entries.toArray(new String[entries.size()]);
	}

	private void initComponents() {
		promptL = new javax.swing.JLabel();
		jScrollPane1 = new javax.swing.JScrollPane();
		entriesTA = new javax.swing.JTextArea();
		okButton = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();

		// The close box goes through doClose, so it reports RET_CANCEL like the Cancel button.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				doClose(RET_CANCEL);
			}
		});

		// Twenty columns by eight rows gives the text area the preferred size that the scroll pane
		// and pack use.
		entriesTA.setColumns(20);
		entriesTA.setRows(8);
		jScrollPane1.setViewportView(entriesTA);

		okButton.setText("OK");
		okButton.addActionListener(evt -> doClose(RET_OK));
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(evt -> doClose(RET_CANCEL));

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
								.addComponent(promptL, javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
								.addGroup(layout.createSequentialGroup()
										.addComponent(okButton)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(cancelButton)))
						.addContainerGap())
		);
		layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[]{cancelButton, okButton});
		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(promptL)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 160, Short.MAX_VALUE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(cancelButton)
								.addComponent(okButton))
						.addContainerGap())
		);
	}

	/**
	 * Stores the status before hiding, since hiding is what lets the blocked caller continue and
	 * read it.
	 */
	private void doClose(int retStatus) {
		returnStatus = retStatus;
		setVisible(false);
		dispose();
	}

	private javax.swing.JButton cancelButton;
	private javax.swing.JTextArea entriesTA;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JButton okButton;
	private javax.swing.JLabel promptL;
	/**
	 * Stays RET_CANCEL unless OK is pressed.
	 */
	private int returnStatus = RET_CANCEL;
}
