/*
 * Shows a modal dialog in which the comment of a table cell is edited. The caller builds it with
 * the current comment, makes it visible, then reads getReturnStatus and, on RET_OK, getComments.
 * Every way of closing, whether OK, Cancel or the window's close box, goes through doClose.
 * doClose records the status and disposes the dialog, so the status is set before the caller's
 * setVisible call returns.
 */
package com.norsavia.components.tableview;

import java.awt.Dialog;

/**
 * Edits the comment of a table cell. The comment is read with getComments after OK.
 */
public class CommentsDialog extends javax.swing.JDialog {
	private static final long serialVersionUID = 1L;

	public static final int RET_CANCEL = 0;
	public static final int RET_OK = 1;

	public CommentsDialog(java.awt.Window parent, String comment) {
		// DOCUMENT_MODAL blocks the other windows of the parent's document, so the caller's
		// setVisible(true) waits until doClose hides the dialog.
		super(parent, "Comment", Dialog.ModalityType.DOCUMENT_MODAL);
		initComponents();
		// A null comment is shown as an empty text.
		commentTA.setText(comment == null ? "" : comment);
		setLocationRelativeTo(parent);
	}

	public int getReturnStatus() {
		return returnStatus;
	}

	public String getComments() {
		// The text area keeps its text after dispose, so this works once the dialog is closed. It
		// also returns the edited text after Cancel, so callers check the status first.
		return commentTA.getText();
	}

	private void initComponents() {
		jScrollPane1 = new javax.swing.JScrollPane();
		commentTA = new javax.swing.JTextArea();
		okButton = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();

		// The close box does nothing by itself; the listener below routes it through doClose with
		// RET_CANCEL.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				doClose(RET_CANCEL);
			}
		});

		commentTA.setColumns(30);
		commentTA.setRows(6);
		commentTA.setLineWrap(true);
		commentTA.setWrapStyleWord(true);
		jScrollPane1.setViewportView(commentTA);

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
								.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
								.addGroup(layout.createSequentialGroup()
										.addComponent(okButton, javax.swing.GroupLayout.PREFERRED_SIZE, 67, javax.swing.GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(cancelButton)))
						.addContainerGap())
		);
		// Gives OK and Cancel the same width.
		layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[]{cancelButton, okButton});
		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 140, Short.MAX_VALUE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(cancelButton)
								.addComponent(okButton))
						.addContainerGap())
		);
		// Packed here, inside the constructor, so setLocationRelativeTo then centres the dialog
		// using its final size.
		pack();
	}

	private void doClose(int retStatus) {
		returnStatus = retStatus;
		setVisible(false);
		dispose();
	}

	private javax.swing.JButton cancelButton;
	private javax.swing.JTextArea commentTA;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JButton okButton;
	/**
	 * Stays RET_CANCEL unless OK is pressed.
	 */
	private int returnStatus = RET_CANCEL;
}
