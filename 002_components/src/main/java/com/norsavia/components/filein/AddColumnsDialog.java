/*
 * A modal dialog that collects column names typed one per line, for use with a FileIn. OK and
 * Cancel only set the return status and close the dialog. Once setVisible(true) returns, the
 * caller checks getReturnStatus and, on RET_OK, calls getColumnNames. That method parses the text
 * area at the moment it is called. The dialog only gathers names: nothing here adds columns to a
 * FileIn or drops repeated names.
 */
package com.norsavia.components.filein;

import java.util.ArrayList;

/**
 * Asks for the names of the file's columns to add to a FileIn, one name per line. Names are
 * trimmed and blank lines skipped; otherwise they are kept as typed, since they must match the
 * file's header.
 */
public class AddColumnsDialog extends javax.swing.JDialog {
	private static final long serialVersionUID = 1L;

	public static final int RET_CANCEL = 0;
	public static final int RET_OK = 1;

	public AddColumnsDialog(java.awt.Dialog parent) {
		// The true argument makes the dialog modal, so showing it blocks until doClose hides it.
		super(parent, "Add Columns", true);
		initComponents();
		pack();
	}

	/**
	 * RET_CANCEL by default, so the result reads as cancelled unless OK was pressed.
	 */
	public int getReturnStatus() {
		return returnStatus;
	}

	/**
	 * The text area keeps its content after dispose, so this can be called once the dialog has
	 * closed.
	 */
	public String[] getColumnNames() {
		ArrayList<String> names = new ArrayList<>();
		// Splitting on "\n" and trimming each line turns "  Temp \n\nPressure\n" into {"Temp",
		// "Pressure"}. Order and repeated names are kept, and an empty area gives an empty array.
		for (String line : namesTA.getText().split("\n")) {
			if (!line.trim().isEmpty()) {
				names.add(line.trim());
			}
		}
		return names.toArray(new String[names.size()]);
	}

	private void initComponents() {
		infoL = new javax.swing.JLabel();
		jScrollPane1 = new javax.swing.JScrollPane();
		namesTA = new javax.swing.JTextArea();
		okButton = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();

		// The default close action is disabled so the window listener can record RET_CANCEL before
		// disposing.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				doClose(RET_CANCEL);
			}
		});

		infoL.setText("<html>Names of the columns to read, one per line, as in the file's header (case is ignored).<br>"
				+ "Each is added as a Number column read into a variable of the same name; names already<br>"
				+ "in the list are skipped. Type and variable can be changed in the table.</html>");

		namesTA.setColumns(20);
		namesTA.setRows(8);
		jScrollPane1.setViewportView(namesTA);

		okButton.setText("OK");
		// OK closes without checking the text, so RET_OK can come back with no names at all.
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
								.addComponent(infoL, javax.swing.GroupLayout.Alignment.LEADING)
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
						.addComponent(infoL)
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
	 * The status is set before hiding so the caller sees it as soon as the modal setVisible(true)
	 * returns.
	 */
	private void doClose(int retStatus) {
		returnStatus = retStatus;
		setVisible(false);
		dispose();
	}

	private javax.swing.JButton cancelButton;
	private javax.swing.JLabel infoL;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JTextArea namesTA;
	private javax.swing.JButton okButton;
	private int returnStatus = RET_CANCEL;
}
