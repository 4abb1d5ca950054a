/*
 * Loads a column's current name and type into a text field and a two-entry combo box, and writes
 * them back to that same column only when OK passes its name check. The combo index maps to a type
 * code through TYPES and to its label through TYPE_STRINGS. Cancel and the close box leave the
 * column untouched and report RET_CANCEL, so getReturnStatus tells the caller whether the column
 * changed.
 */
package com.norsavia.components.mixedfifomatrix;

import com.norsavia.utils.text.TextUtils;

import java.awt.Dialog;

import javax.swing.JOptionPane;

/**
 * Edits the name and type (number or string) of one mixed FIFO matrix column in place. Names are
 * reduced to letters, digits and underscores; OK refuses an empty name and keeps the dialog open.
 * A change of type empties the column's FIFOs.
 */
public class MixedFifoMatrixColumnEditorDialog extends javax.swing.JDialog {
	private static final long serialVersionUID = 1L;

	public static final int RET_CANCEL = 0;
	public static final int RET_OK = 1;

	/** Column types: 0 holds numbers, 2 strings. */
	static final int[] TYPES = {0, 2};
	/**
	 * Labels indexed like TYPES: combo index i shows TYPE_STRINGS[i] and stands for TYPES[i], so
	 * the two arrays must keep the same length and order.
	 */
	static final String[] TYPE_STRINGS = {"Number", "String"};

	/**
	 * Written only from okButtonActionPerformed, after its check passes.
	 */
	private final MixedFifoMatrixColumn column;

	public MixedFifoMatrixColumnEditorDialog(java.awt.Window parent, MixedFifoMatrixColumn column) {
		// The title is built from the name at open time and does not follow later edits.
		super(parent, "Column " + column.getName(), Dialog.ModalityType.DOCUMENT_MODAL);
		this.column = column;
		initComponents();
		nameTF.setText(column.getName());
		// Any type other than 0 selects the second entry. For example, a column whose getType
		// returns 5 shows the second entry, and OK then compares TYPES[1] = 2 with 5 and calls
		// setType(2).
		typeCB.setSelectedIndex(column.getType() == 0 ? 0 : 1);
		// Packed after the fields are filled, so the dialog is sized to the loaded name.
		pack();
	}

	public int getReturnStatus() {
		return returnStatus;
	}

	/**
	 * The name is trimmed and cleaned first. A name that cleans to nothing shows an error and
	 * returns, leaving the column unchanged and the dialog open for another try.
	 */
	private void okButtonActionPerformed() {
		String name = TextUtils.ToAlphaNumericAndUnderscore(nameTF.getText().trim());
		if (name.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Column name cannot be empty", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The name is written before the type, and both are written only after the check has
		// passed.
		column.setName(name);
		// Guarded so setType runs only on a real change of type; OK with an unchanged type never
		// reaches it and leaves the FIFOs as they are.
		if (TYPES[typeCB.getSelectedIndex()] != column.getType()) {
			column.setType(TYPES[typeCB.getSelectedIndex()]);
		}
		doClose(RET_OK);
	}

	private void initComponents() {
		nameL = new javax.swing.JLabel();
		nameTF = new javax.swing.JTextField();
		typeL = new javax.swing.JLabel();
		typeCB = new javax.swing.JComboBox<>(TYPE_STRINGS);
		okButton = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();

		// The close box is routed through doClose and counts as Cancel.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				doClose(RET_CANCEL);
			}
		});

		nameL.setText("Name :");
		typeL.setText("Type :");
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
										.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
												.addComponent(nameL)
												.addComponent(typeL))
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
												.addComponent(nameTF, javax.swing.GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
												.addComponent(typeCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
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
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(typeL)
								.addComponent(typeCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(cancelButton)
								.addComponent(okButton))
						.addContainerGap())
		);
		// Enter runs okButtonActionPerformed, so it goes through the same name check as clicking
		// OK.
		getRootPane().setDefaultButton(okButton);
	}

	/**
	 * Stores the status before hiding, because hiding is what releases the caller blocked on the
	 * modal show.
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
	private javax.swing.JComboBox<String> typeCB;
	private javax.swing.JLabel typeL;
	private int returnStatus = RET_CANCEL;
}
