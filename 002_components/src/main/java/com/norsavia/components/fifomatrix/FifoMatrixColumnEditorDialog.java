/*
 * A modal dialog that renames one FifoMatrixColumn in place. The constructor fills the name field
 * with the column's current name. OK cleans the text and writes it straight into the column before
 * closing. Cancel and the window's close button both close without touching the column. After the
 * dialog is hidden, the caller reads getReturnStatus to learn which of these happened.
 */
package com.norsavia.components.fifomatrix;

import com.norsavia.utils.text.TextUtils;

import java.awt.Dialog;

import javax.swing.JOptionPane;

/**
 * Edits the name of one FIFO matrix column in place. Names are reduced to letters, digits and
 * underscores; OK refuses an empty name and keeps the dialog open.
 */
public class FifoMatrixColumnEditorDialog extends javax.swing.JDialog {
	private static final long serialVersionUID = 1L;

	public static final int RET_CANCEL = 0;
	public static final int RET_OK = 1;

	private final FifoMatrixColumn column;

	public FifoMatrixColumnEditorDialog(java.awt.Window parent, FifoMatrixColumn column) {
		// DOCUMENT_MODAL blocks input only to the windows that share the parent's top-level
		// window, not the whole application. The title shows the name as it was before editing.
		super(parent, "Column " + column.getName(), Dialog.ModalityType.DOCUMENT_MODAL);
		this.column = column;
		initComponents();
		nameTF.setText(column.getName());
		pack();
	}

	/**
	 * Stays RET_CANCEL unless OK succeeded, so a close through the window decorations reports a
	 * cancel.
	 */
	public int getReturnStatus() {
		return returnStatus;
	}

	private void okButtonActionPerformed() {
		// The text is trimmed before it is cleaned. A name that cleans down to nothing is refused
		// here.
		String name = TextUtils.ToAlphaNumericAndUnderscore(nameTF.getText().trim());
		if (name.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Column name cannot be empty", "Error", JOptionPane.ERROR_MESSAGE);
			// Returning without doClose keeps the dialog open with the typed text, so the user can
			// try again.
			return;
		}
		// This is the only place the column changes, and it comes after the check, so a refused or
		// cancelled edit leaves the column untouched.
		column.setName(name);
		doClose(RET_OK);
	}

	private void initComponents() {
		nameL = new javax.swing.JLabel();
		nameTF = new javax.swing.JTextField();
		okButton = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();

		// The default close action is disabled so that the window listener can record RET_CANCEL
		// itself before disposing.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				doClose(RET_CANCEL);
			}
		});

		nameL.setText("Name :");
		okButton.setText("OK");
		okButton.addActionListener(evt -> okButtonActionPerformed());
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(evt -> doClose(RET_CANCEL));

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addGroup(layout.createSequentialGroup()
										.addComponent(nameL)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(nameTF, javax.swing.GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE))
								.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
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
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(nameL)
								.addComponent(nameTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(cancelButton)
								.addComponent(okButton))
						.addContainerGap())
		);
		// Pressing Enter in the name field triggers OK, including its empty-name check.
		getRootPane().setDefaultButton(okButton);
	}

	/**
	 * The status is recorded before the dialog is hidden, so it is already set when a modal
	 * setVisible(true) returns to the caller.
	 */
	private void doClose(int retStatus) {
		returnStatus = retStatus;
		setVisible(false);
		dispose();
	}

	private javax.swing.JButton cancelButton;
	private javax.swing.JLabel nameL;
	private javax.swing.JTextField nameTF;
	private javax.swing.JButton okButton;
	private int returnStatus = RET_CANCEL;
}
