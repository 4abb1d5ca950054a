/*
 * Wraps a combo box over the given strings in a DefaultCellEditor, so a table cell is edited by
 * picking one item and takes the chosen string as its value.
 */
package com.norsavia.utils.ui;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

/**
 * A table cell editor choosing one of a list of strings.
 */
public class ComboBoxCellEditor extends DefaultCellEditor {
	private static final long serialVersionUID = 1L;

	public ComboBoxCellEditor(String[] items) {
		super(new JComboBox<>(items));
	}
}
