/*
 * One VariableEditor serves every cell: getTableCellEditorComponent loads the cell's value into it
 * and returns it, and getCellEditorValue reads its text back when the table commits. The action
 * listener on the field ties Enter and a chooser pick to stopCellEditing.
 */
package com.norsavia.design.gui;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import com.norsavia.design.Design;
import com.norsavia.design.GAppBean;

/**
 * Table cell editor for a variable reference, through a VariableEditor. The cell's value is the
 * text of the editor. Enter, or choosing a variable, ends the edit; a mouse edit starts with a
 * double click.
 */
public class VariableTableCellEditor extends AbstractCellEditor implements TableCellEditor {
	private static final long serialVersionUID = 1L;

	protected VariableEditor variableEditor;

	public VariableTableCellEditor(Design design, int variableType, GAppBean callingBean) {
		this(design, variableType, callingBean, false);
	}

	/**
	 * @param allowArrays whether the chooser offers the arrays of the variable type too
	 */
	public VariableTableCellEditor(Design design, int variableType, GAppBean callingBean, boolean allowArrays) {
		variableEditor = new VariableEditor(design, variableType, callingBean);
		variableEditor.allowArrays = allowArrays;
		// stopCellEditing has the table take the value from getCellEditorValue.
		variableEditor.textField.addActionListener(e -> stopCellEditing());
	}

	/** In append mode a chosen variable is added to the text as {{Comp.Var}} instead of replacing it. */
	public void setAppendMode(boolean appendMode) {
		variableEditor.appendMode = appendMode;
	}

	public boolean isCellEditable(EventObject e) {
		// Keyboard and programmatic edits start at once; a single click returns false, so the
		// table only selects the cell.
		return !(e instanceof MouseEvent) || ((MouseEvent) e).getClickCount() >= 2;
	}

	public Object getCellEditorValue() {
		return variableEditor.getVariableName();
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// A null value shows as an empty field rather than the text "null".
		variableEditor.setVariableName(value == null ? "" : value.toString());
		return variableEditor;
	}
}
