/*
 * Hosts the field and button used inside a table cell. browse opens a modal DesignVariableChooser
 * with the current type and array flag, then writes the pick and calls postActionEvent, which
 * notifies the field's action listeners. textField, allowArrays and appendMode are package-visible
 * so VariableTableCellEditor can set them and listen to the field.
 */
package com.norsavia.design.gui;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.norsavia.design.Design;
import com.norsavia.design.GAppBean;
import com.norsavia.design.utils.IMessageWithVariables;

/**
 * The editing component of a variable cell: a text field and a "..." button that opens a
 * DesignVariableChooser. A chosen variable replaces the text, or in append mode is added to it
 * as {{Comp.Var}}; the field's action is then fired, so a cell editor listening to it ends the
 * edit.
 */
public class VariableEditor extends JPanel {
	private static final long serialVersionUID = 1L;

	final JTextField textField = new JTextField();
	private final JButton browseButton = new JButton("...");
	private final Design design;
	private final GAppBean callingBean;
	private int variableType;
	boolean allowArrays;
	boolean appendMode;

	public VariableEditor(Design design, int variableType, GAppBean callingBean) {
		super(new BorderLayout());
		this.design = design;
		this.variableType = variableType;
		this.callingBean = callingBean;
		// No border, so the field fits inside the table cell's edge.
		textField.setBorder(null);
		// Thin side margins keep the button narrow inside a row's height.
		browseButton.setMargin(new Insets(0, 2, 0, 2));
		add(textField, BorderLayout.CENTER);
		add(browseButton, BorderLayout.EAST);
		browseButton.addActionListener(e -> browse());
	}

	private void browse() {
		DesignVariableChooser chooser = new DesignVariableChooser(this, design, variableType, allowArrays, callingBean);
		if (chooser.showDialog() != JOptionPane.OK_OPTION)
			return;
		String chosen = chooser.getSelectedVariableString();
		// A cancelled dialog has returned above, so chosen is never null here.
		textField.setText(appendMode ? textField.getText() + IMessageWithVariables.toHandlebarVariable(chosen) : chosen);
		// Fires even when the text did not change, so a pick always ends the edit.
		textField.postActionEvent();
	}

	public void setVariableType(int variableType) {
		this.variableType = variableType;
	}

	public String getVariableName() {
		return textField.getText();
	}

	public void setVariableName(String name) {
		textField.setText(name);
	}
}
