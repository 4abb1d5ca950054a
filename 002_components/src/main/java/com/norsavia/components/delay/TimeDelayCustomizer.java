/*
 * Edits the one setting of a TimeDelay bean, its wait in milliseconds, through a single text
 * field. initializeCustomizer shows the bean's current value as text. commitChanges parses that
 * text back and accepts only a whole number of zero or more. On a refusal it shows an error and
 * leaves the bean unchanged.
 */
package com.norsavia.components.delay;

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
 * TimeDelay customizer: how long the delay waits, in milliseconds.
 */
public class TimeDelayCustomizer extends GAppBeanCustomizer {
	private JLabel jLabel1;
	private JTextField millisecondsTF;
	private JPanel jPanel1;
	private JScrollPane jScrollPane1;
	private JTextArea jTextArea1;

	public TimeDelayCustomizer() {
		initComponents();
	}

	private void initComponents() {
		jLabel1 = new JLabel();
		millisecondsTF = new JTextField();
		jPanel1 = new JPanel();
		jScrollPane1 = new JScrollPane();
		jTextArea1 = new JTextArea();

		jLabel1.setText("Delay (milliseconds) :");

		jPanel1.setBorder(BorderFactory.createTitledBorder("Information"));

		jTextArea1.setEditable(false);
		jTextArea1.setColumns(20);
		jTextArea1.setLineWrap(true);
		jTextArea1.setRows(5);
		jTextArea1.setText("Delay: the time in milliseconds that the thread waits before the Continue output fires. It must be a whole number, 0 or more; the thread does nothing else while it waits.\n");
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
				.addComponent(millisecondsTF, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
				.addContainerGap())
			.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel1)
					.addComponent(millisecondsTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}

	protected void initializeCustomizer() {
		// String concatenation turns the int into decimal text, for example 1500 becomes "1500".
		millisecondsTF.setText("" + ((TimeDelay) bean).getMilliseconds());
	}

	public boolean commitChanges() {
		int milliseconds;
		try {
			// Surrounding spaces are trimmed first. A decimal such as 1.5, an empty field, or a
			// value above Integer.MAX_VALUE such as 3000000000 makes parseInt throw
			// NumberFormatException.
			milliseconds = Integer.parseInt(millisecondsTF.getText().trim());
		} catch (NumberFormatException ex) {
			// Using -1 sends unparsable text into the same refusal as a negative number. So "abc"
			// and "-5" both end at the Invalid delay message, while "2500" is stored as 2500.
			milliseconds = -1;
		}
		// A negative delay makes Thread.sleep throw.
		if (milliseconds < 0) {
			// The message quotes the untrimmed field text, exactly as typed.
			JOptionPane.showMessageDialog(this, "Invalid delay " + millisecondsTF.getText(),
					"Invalid delay", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		((TimeDelay) bean).setMilliseconds(milliseconds);
		return true;
	}
}
