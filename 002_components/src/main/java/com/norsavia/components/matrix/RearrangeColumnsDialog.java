/*
 * Shows the given columns in a single-selection list, lets the selected one be moved one place at
 * a time, and records whether the dialog closed with OK or Cancel. listModel holds the working
 * order: move rewrites it, and getRearrangedColumns reads it back into a new array of the same
 * runtime type as the constructor's array. While visible, the dialog blocks the other windows of
 * its document. Moves made before Cancel stay in the model, so the caller should check
 * getReturnStatus before using the new order.
 */
package com.norsavia.components.matrix;

import java.awt.Dialog;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.ListSelectionModel;

/**
 * Puts columns in a new order. getRearrangedColumns returns the same column objects, in the
 * order chosen. T is the column class (MatrixColumn, MixedMatrixColumn).
 */
public class RearrangeColumnsDialog<T> extends javax.swing.JDialog {
	private static final long serialVersionUID = 1L;

	public static final int RET_CANCEL = 0;
	public static final int RET_OK = 1;

	/**
	 * Filled once from columns in their given order; after that, only move changes it.
	 */
	private final DefaultListModel<T> listModel = new DefaultListModel<>();
	/**
	 * Never reordered here. getRearrangedColumns uses it only as the template whose runtime
	 * element type the returned array gets.
	 */
	private final T[] columns;

	public RearrangeColumnsDialog(java.awt.Window parent, T[] columns) {
		super(parent, "Rearrange Columns", Dialog.ModalityType.DOCUMENT_MODAL);
		this.columns = columns;
		for (T column : columns) {
			listModel.addElement(column);
		}
		// Runs after the model is filled, so the JList built on listModel already holds every
		// column when pack sizes the dialog.
		initComponents();
	}

	public int getReturnStatus() {
		return returnStatus;
	}

	/**
	 * Arrays.copyOf only provides an array of the right type and length; copyInto then overwrites
	 * every slot with the model's current order. The elements are the caller's own objects.
	 * Example: A,B,C with C moved up once gives A,C,B.
	 */
	public T[] getRearrangedColumns() {
		T[] rearranged = Arrays.copyOf(columns, listModel.size());
		listModel.copyInto(rearranged);
		return rearranged;
	}

	/**
	 * Moves the selected column one place up (-1) or down (+1) and keeps it selected.
	 */
	private void move(int step) {
		int index = columnList.getSelectedIndex();
		int target = index + step;
		// Ignores the click when nothing is selected (index -1) or when the step would leave the
		// list. Moving up on row 0 gives target -1, and moving down on the last row gives target
		// equal to size.
		if (index < 0 || target < 0 || target >= listModel.size()) {
			return;
		}
		// Removes and then reinserts. Moving index 2 up in A,B,C,D takes C out and puts it back at
		// 1, giving A,C,B,D.
		T column = listModel.remove(index);
		listModel.add(target, column);
		// Reselecting at the new index lets repeated clicks keep moving the same column and keeps
		// it scrolled into view.
		columnList.setSelectedIndex(target);
		columnList.ensureIndexIsVisible(target);
	}

	private void initComponents() {
		jScrollPane1 = new javax.swing.JScrollPane();
		columnList = new javax.swing.JList<>(listModel);
		upButton = new javax.swing.JButton();
		downButton = new javax.swing.JButton();
		okButton = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();

		// The close box is routed through doClose, so it counts as Cancel and disposes the dialog.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				doClose(RET_CANCEL);
			}
		});

		// Single selection, because move works on the one index from getSelectedIndex.
		columnList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		columnList.setVisibleRowCount(12);
		jScrollPane1.setViewportView(columnList);

		upButton.setText("Move Up");
		upButton.addActionListener(evt -> move(-1));
		downButton.setText("Move Down");
		downButton.addActionListener(evt -> move(1));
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
								.addGroup(layout.createSequentialGroup()
										.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
												.addComponent(upButton)
												.addComponent(downButton)))
								.addGroup(layout.createSequentialGroup()
										.addComponent(okButton)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(cancelButton)))
						.addContainerGap())
		);
		layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[]{upButton, downButton});
		layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[]{cancelButton, okButton});
		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
								.addGroup(layout.createSequentialGroup()
										.addComponent(upButton)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(downButton)))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(cancelButton)
								.addComponent(okButton))
						.addContainerGap())
		);
		getRootPane().setDefaultButton(okButton);
		pack();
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
	private javax.swing.JList<T> columnList;
	private javax.swing.JButton downButton;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JButton okButton;
	private javax.swing.JButton upButton;
	private int returnStatus = RET_CANCEL;
}
