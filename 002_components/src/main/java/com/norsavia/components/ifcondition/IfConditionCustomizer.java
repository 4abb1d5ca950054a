/*
 * Edits an IfCondition. Two text fields hold the left and right number variable names, each with a
 * browse button that opens a variable chooser, and a combo box holds the operator.
 * initializeCustomizer copies the bean's names and operator into these controls. commitChanges
 * checks both names against the design before writing them back, so nothing is stored unless both
 * pass, and it stores the combo's selected index directly as the compare type.
 */
package com.norsavia.components.ifcondition;

import com.norsavia.design.gui.DesignVariableChooser;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Customizer window for an IfCondition object.
 * Lets the user select variables and configure
 * what conditions to test for.
 */
public class IfConditionCustomizer extends GAppBeanCustomizer {

	public IfConditionCustomizer() {
		initComponents();

		// The model lists CONDITION_STRINGS in constant order, so a combo index equals an
		// IfCondition compare type; for example, index 3 is "<", which is LESS_CONDITION.
		compareCombo.setModel(new DefaultComboBoxModel<String>(IfCondition.CONDITION_STRINGS));
	}

	// private members
	private JComboBox compareCombo;
	private JButton lhsBrowse;
	private JTextField lhsTextField;
	private JButton rhsBrowse;
	private JTextField rhsTextField;

	private void initComponents() {
		lhsTextField = new JTextField();
		compareCombo = new JComboBox();
		rhsTextField = new JTextField();
		lhsBrowse = new JButton();
		rhsBrowse = new JButton();

		lhsBrowse.setText("...");
		lhsBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				lhsBrowseActionPerformed(evt);
			}
		});

		rhsBrowse.setText("...");
		rhsBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				rhsBrowseActionPerformed(evt);
			}
		});

		// Lays everything out in one row: left field, its button, an operator combo fixed at 63
		// pixels, right field and its button; the two fields share any extra width.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(GroupLayout.Alignment.TRAILING,
								layout.createSequentialGroup()
										.addContainerGap()
										.addComponent(lhsTextField, GroupLayout.DEFAULT_SIZE, 296, Short.MAX_VALUE)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(lhsBrowse)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(compareCombo, GroupLayout.PREFERRED_SIZE, 63, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(rhsTextField, GroupLayout.DEFAULT_SIZE, 297, Short.MAX_VALUE)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(rhsBrowse)
										.addContainerGap()));
	// All five controls sit on one baseline row, and the trailing gap takes up any extra height.
	layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
							.addContainerGap()
	.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
	.addComponent(rhsBrowse)
	.addComponent(rhsTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
	.addComponent(compareCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
	.addComponent(lhsBrowse)
	.addComponent(lhsTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
							.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
	}
	
	private void lhsBrowseActionPerformed(ActionEvent evt) {
		// 1 selects number variables
		DesignVariableChooser chooser = new DesignVariableChooser(this,
		bean.getDesign(), 1, bean);

		// Cancelling the chooser leaves the current text unchanged.
		if (chooser.showDialog() == JOptionPane.CANCEL_OPTION)
			return;
		
		lhsTextField.setText(chooser.getSelectedVariableString());
	}

	private void rhsBrowseActionPerformed(ActionEvent evt) {
		// 1 selects number variables
		DesignVariableChooser chooser = new DesignVariableChooser(this,
		bean.getDesign(), 1, bean);

		if (chooser.showDialog() == JOptionPane.CANCEL_OPTION)
			return;
		
		rhsTextField.setText(chooser.getSelectedVariableString());
	}

	/**
	 * Casts bean to IfCondition, so this customizer must be bound to one.
	 */
	protected void initializeCustomizer() {
		IfCondition ifcondition = (IfCondition) bean;

		// set the values of the fields
		lhsTextField.setText(ifcondition.getLhsVariable());
		rhsTextField.setText(ifcondition.getRhsVariable());
		// JComboBox rejects an index outside its model, so a stored compareType above 5 or below
		// -1 would throw here.
		compareCombo.setSelectedIndex(ifcondition.getCompareType());
	}

	/**
	 * Shows an error dialog and returns false when either name is not a valid number variable,
	 * checking the left one first; the bean changes only when both checks pass.
	 */
	public boolean commitChanges() {
		// make sure the variables aren't bad
		if (!bean.getDesign().isValidNumberVariable(lhsTextField.getText())) {
			JOptionPane.showMessageDialog(this, "Left variable " + lhsTextField.getText() + " is not a valid variable",
			"Invalid Left Variable",JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// make sure the variables aren't bad
		if (!bean.getDesign().isValidNumberVariable(rhsTextField.getText())) {
			JOptionPane.showMessageDialog(this, "Right variable " + rhsTextField.getText() + " is not a valid variable",
			"Invalid Right Variable",JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// commit the values
		IfCondition condition = (IfCondition) bean;
		// Validation ran on the untrimmed text, while the names stored here are trimmed.
		condition.setLhsVariable(lhsTextField.getText().trim());
		condition.setRhsVariable(rhsTextField.getText().trim());
		condition.setCompareType(compareCombo.getSelectedIndex());
		return true;
	}
}
