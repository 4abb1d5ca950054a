/*
 * A Swing editor for a BranchTwo bean's one setting, the number of output branches, shown as a
 * spinner above a read-only help text. The constructor only builds the controls.
 * initializeCustomizer then copies the bean's count into the spinner, and commitChanges writes the
 * spinner's value back. Both methods read the inherited bean field as a BranchTwo.
 */
package com.norsavia.components.branchtwo;

import com.norsavia.design.gui.GAppBeanCustomizer;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;

/**
 * BranchTwo customizer: the number of output branches, 2 to 10.
 */
public class BranchTwoCustomizer extends GAppBeanCustomizer {
	private JLabel jLabel1;
	private JSpinner numBranchesSpinner;
	private JPanel jPanel1;
	private JScrollPane jScrollPane1;
	private JTextArea jTextArea1;

	public BranchTwoCustomizer() {
		initComponents();
	}

	/**
	 * Builds the controls and their layout once, from the constructor; they hold no bean values
	 * until initializeCustomizer runs.
	 */
	private void initComponents() {
		jLabel1 = new JLabel();
		numBranchesSpinner = new JSpinner();
		jPanel1 = new JPanel();
		jScrollPane1 = new JScrollPane();
		jTextArea1 = new JTextArea();

		jLabel1.setText("Number of Branches :");

		// The same range BranchTwo.setNumBranches clamps to.
		numBranchesSpinner.setModel(new SpinnerNumberModel(2, 2, 10, 1));

		jPanel1.setBorder(BorderFactory.createTitledBorder("Information"));

		jTextArea1.setEditable(false);
		jTextArea1.setColumns(20);
		jTextArea1.setLineWrap(true);
		jTextArea1.setRows(5);
		// This text describes the bean's behaviour to the user, so it must change whenever the
		// range or the firing order in BranchTwo changes.
		jTextArea1.setText("Number of Branches: the number of outputs (2 to 10). A trigger fires every output in turn, from the first to the last. Removing branches removes the links of the outputs that go away.\n");
		jTextArea1.setWrapStyleWord(true);
		jScrollPane1.setViewportView(jTextArea1);

		// The help area fills the titled panel; it starts at 392 by 120 pixels and can grow
		// without limit.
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
		// The label and a spinner fixed at 60 pixels share the top row, and the information panel
		// spans the full width below it.
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jLabel1)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(numBranchesSpinner, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
			.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		// The label and spinner line up on their baseline, and the information panel takes all the
		// extra height.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel1)
					.addComponent(numBranchesSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}

	/**
	 * Runs after the bean is known and loads its current count; the spinner's own starting value
	 * of 2 shows only until then.
	 */
	protected void initializeCustomizer() {
		numBranchesSpinner.setValue(((BranchTwo) bean).getNumBranches());
	}

	/**
	 * The cast to Integer holds because the model was built from int arguments, and the spinner
	 * keeps its value between 2 and 10, so this always accepts it. For example, a spinner showing
	 * 5 gives setNumBranches(5) and returns true.
	 */
	public boolean commitChanges() {
		((BranchTwo) bean).setNumBranches((Integer) numBranchesSpinner.getValue());
		return true;
	}
}
