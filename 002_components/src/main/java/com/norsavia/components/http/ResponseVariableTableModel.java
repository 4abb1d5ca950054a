/*
 * Backs a three-column Swing table of an Http bean's response variables with a list of
 * ResponseVariable objects. The constructor gives each incoming variable the bean and adds a new
 * ResponseVariable built from it. getValueAt and setValueAt map the Type column between integer
 * type codes and TYPE_NAMES, while addRow, removeRow and getVariables edit and return the list.
 * The bean is kept so that rows added later are created for it too.
 */
package com.norsavia.components.http;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

/**
 * The response variables of an Http bean as a Name / Type / JSON Path table. It edits copies that
 * belong to the bean; the bean gets them through getVariables. Column 1 shows the type by name,
 * type code 1 to 4 being TYPE_NAMES[0] to [3].
 */
public class ResponseVariableTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	static final String[] TYPE_NAMES = { "Number", "String", "Number Array", "String Array" };

	private static final String[] COLUMN_NAMES = { "Variable Name", "Type", "JSON Path" };

	private final Http http;
	private final ArrayList<ResponseVariable> variables = new ArrayList<ResponseVariable>();

	public ResponseVariableTableModel(Http http, ResponseVariable[] variables) {
		this.http = http;
		if (variables != null) {
			for (ResponseVariable variable : variables) {
				// the back-reference is transient, so a loaded variable may not have it
				variable.setBean(http);
				// The copy is made after setBean, so it is built from a variable that already has
				// the bean.
				this.variables.add(new ResponseVariable(variable));
			}
		}
	}

	public int getRowCount() {
		return variables.size();
	}

	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return true;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		ResponseVariable variable = variables.get(rowIndex);
		switch (columnIndex) {
		case 0:
			return variable.getVariableName();
		case 1:
			int type = variable.getVariableType();
			// A code outside 1 to 4, such as 0, shows as an empty cell; code 3 shows "Number
			// Array".
			return type >= 1 && type <= TYPE_NAMES.length ? TYPE_NAMES[type - 1] : "";
		default:
			return variable.getFieldPath();
		}
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		// Text is trimmed and null becomes "", so a type typed as " String " still matches.
		String text = aValue == null ? "" : aValue.toString().trim();
		ResponseVariable variable = variables.get(rowIndex);
		switch (columnIndex) {
		case 0:
			variable.setVariableName(text);
			break;
		case 1:
			// a name that is not a type (a paste) leaves the type as it was
			int type = Arrays.asList(TYPE_NAMES).indexOf(text);
			if (type >= 0) {
				variable.setVariableType(type + 1);
			}
			break;
		default:
			variable.setFieldPath(text);
		}
		// The update event fires even when the type was left unchanged.
		fireTableCellUpdated(rowIndex, columnIndex);
	}

	/**
	 * Appends a number variable with no name and no path.
	 */
	public void addRow() {
		// The new variable is made for the bean given to the constructor, and createVariable is
		// called on it before it is shown.
		ResponseVariable variable = new ResponseVariable(http);
		variable.createVariable();
		variables.add(variable);
		fireTableRowsInserted(variables.size() - 1, variables.size() - 1);
	}

	/**
	 * Removes these rows, highest first so the lower indexes stay valid.
	 */
	public void removeRow(int[] rows) {
		// Same order as in QueryParamTableModel: a sorted clone removed from the end, so {0, 2}
		// removes row 2 and then row 0.
		int[] sorted = rows.clone();
		Arrays.sort(sorted);
		for (int i = sorted.length - 1; i >= 0; i--) {
			variables.remove(sorted[i]);
		}
		fireTableDataChanged();
	}

	/**
	 * @return the rows as edited, a new array
	 */
	public ResponseVariable[] getVariables() {
		// The array is new, but it holds the same ResponseVariable objects as the table.
		return variables.toArray(new ResponseVariable[0]);
	}
}
