/*
 * Lets the user set the Start block sequence number of a JumpTo bean. initializeCustomizer copies
 * the bean's number into a text field, and commitChanges parses it back, refusing anything that is
 * not a whole number of at least 1. Both methods read the inherited bean field and cast it to
 * JumpTo, so the bean must be set and must be a JumpTo before either runs.
 */
package com.norsavia.components.jumpto;

import com.norsavia.design.gui.GAppBeanCustomizer;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * JumpTo customizer: the sequence number of the Start block where processing continues.
 */
public class JumpToCustomizer extends GAppBeanCustomizer {
	private JLabel jLabel1;
	/**
	 * Holds the number as free text and nothing stops other characters being typed, so all
	 * checking happens in commitChanges.
	 */
	private JTextField sequenceNumberTF;
	private JPanel jPanel1;
	private JScrollPane jScrollPane1;
	/**
	 * Read-only help text shown inside jPanel1, below the label and field row.
	 */
	private JTextArea jTextArea1;

	public JumpToCustomizer() {
		initComponents();
	}

	/**
	 * Places the label and field on one row above the Information panel; the panel's scroll pane
	 * starts at 392 by 120 pixels and grows with the customizer.
	 */
	private void initComponents() {
		jLabel1 = new JLabel();
		sequenceNumberTF = new JTextField();
		jPanel1 = new JPanel();
		jScrollPane1 = new JScrollPane();
		jTextArea1 = new JTextArea();

		jLabel1.setText("Start Sequence Number :");

		jPanel1.setBorder(BorderFactory.createTitledBorder("Information"));

		jTextArea1.setEditable(false);
		jTextArea1.setColumns(20);
		jTextArea1.setLineWrap(true);
		jTextArea1.setRows(5);
		jTextArea1.setText("Start Sequence Number: processing of the thread continues at the Start block with this sequence number. It must be a whole number greater than 0.\n");
		jTextArea1.setWrapStyleWord(true);
		jScrollPane1.setViewportView(jTextArea1);

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 392, Short.MAX_VALUE)
		);
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE)
		);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jLabel1)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(sequenceNumberTF, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
				.addContainerGap())
			.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel1)
					.addComponent(sequenceNumberTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}

	protected void initializeCustomizer() {
		// A bean that is not a JumpTo makes this cast throw ClassCastException.
		JumpTo jumpTo = (JumpTo) bean;
		// Concatenating with an empty string writes the int in decimal, e.g. 5 becomes "5".
		sequenceNumberTF.setText("" + jumpTo.getSequenceNumber());
	}

	public boolean commitChanges() {
		int sequenceNumber;
		try {
			// Surrounding spaces are dropped, so " 12 " is read as 12, and a leading sign such as
			// "+3" is also accepted by Integer.parseInt.
			sequenceNumber = Integer.parseInt(sequenceNumberTF.getText().trim());
		} catch (NumberFormatException ex) {
			// Text that is not an int, such as an empty field or a number past Integer.MAX_VALUE,
			// becomes 0 so it takes the same refusal path as 0 or a negative number.
			sequenceNumber = 0;
		}
		// JumpTo counts as configured only with a number greater than 0.
		if (sequenceNumber < 1) {
			// The message shows the text as typed, spaces included; the bean is not touched and
			// false reports the refusal to the caller.
			JOptionPane.showMessageDialog(this, "Invalid sequence number " + sequenceNumberTF.getText(),
					"Invalid sequence number", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		((JumpTo) bean).setSequenceNumber(sequenceNumber);
		// Reached only with a value of 1 or more, which has just been stored in the bean.
		return true;
	}
}
