/*
 * Holds a "Comp.Var" reference that the user types or picks. The setters only store the design,
 * type, bean to exclude and array flag; browse hands them to a new DesignVariableChooser on every
 * click, so changes take effect on the next click, and setDesign must come before the first one. A
 * pick just replaces the text and fires no event, and setEnabled carries the state to both child
 * parts.
 */
package com.norsavia.design.gui;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.norsavia.design.Design;
import com.norsavia.design.GAppBean;

/**
 * A text field for a variable reference ("Comp.Var") with a "..." button that opens a
 * DesignVariableChooser of the field's variable type.
 */
public class DesignVariableTextField extends JPanel {
	private static final long serialVersionUID = 1L;

	private final JTextField textField = new JTextField();
	private final JButton browseButton = new JButton("...");
	private Design design;
	private int variableType;
	private GAppBean excludeBean;
	private boolean allowArraySelection;

	public DesignVariableTextField() {
		super(new BorderLayout(4, 0));
		add(textField, BorderLayout.CENTER);
		add(browseButton, BorderLayout.EAST);
		browseButton.addActionListener(e -> browse());
	}

	private void browse() {
		DesignVariableChooser chooser = new DesignVariableChooser(this, design, variableType, allowArraySelection,
				excludeBean);
		// Any answer other than OK leaves the text as it was; after OK the chooser's selection is
		// a variable reference, never null.
		if (chooser.showDialog() == JOptionPane.OK_OPTION)
			textField.setText(chooser.getSelectedVariableString());
	}

	public void setDesign(Design design) {
		this.design = design;
	}

	public void setVariableType(int variableType) {
		this.variableType = variableType;
	}

	/** The chooser leaves this bean's variables out. */
	public void setExcludeBean(GAppBean excludeBean) {
		this.excludeBean = excludeBean;
	}

	/** The chooser offers the arrays of the variable type too. */
	public void setAllowArraySelection(boolean allowArraySelection) {
		this.allowArraySelection = allowArraySelection;
	}

	public void setSelectedVariable(String variable) {
		textField.setText(variable);
	}

	/** @return the text of the field, never null */
	public String getSelectedVariable() {
		return textField.getText();
	}

	public void setEnabled(boolean enabled) {
		// The panel's own flag alone would not grey out its children, so both are set as well.
		super.setEnabled(enabled);
		textField.setEnabled(enabled);
		browseButton.setEnabled(enabled);
	}

	/** The text's baseline, so the field lines up with its label in a baseline row. */
	public int getBaseline(int width, int height) {
		// Subtracts the button's width and the 4-pixel layout gap from the panel width to get the
		// field's own width. Example: a 200-wide panel with a 30-wide button measures the field at
		// 166.
		return textField.getBaseline(width - browseButton.getPreferredSize().width - 4, height);
	}
}
