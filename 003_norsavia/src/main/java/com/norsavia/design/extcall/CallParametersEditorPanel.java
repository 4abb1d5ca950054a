/*
 * Edits copies of each argument's flag and text, held in parallel arrays indexed like params and
 * args, so the table can be changed and abandoned without touching the CallParameter objects. The
 * table model reads and writes these arrays, and the Value column uses an editor for each row
 * chosen from the parameter's variable type code. checkConfigured validates the copies with the
 * same rules CallParameter applies at call time, and applySettings copies them back. Both first
 * finish any cell still being edited.
 */
package com.norsavia.design.extcall;

import com.norsavia.design.Design;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.gui.VariableTableCellEditor;
import com.norsavia.extcall.CallParamInfo;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

/**
 * Edits the arguments of a function call, one table row per parameter: whether a variable is
 * passed, and the variable or the constant. The edits reach the CallParameter objects only by
 * applySettings.
 */
public class CallParametersEditorPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private static final String[] COLUMNS = { "Parameter", "Type", "Variable", "Value", "Description" };

	private final CallParamInfo[] params;
	private final CallParameter[] args;
	private final Design design;
	/**
	 * useVariable, values and valueEditors are indexed by row, which is also the index into params
	 * and args; args must be at least as long as params.
	 */
	private final boolean[] useVariable;
	private final String[] values;
	private final TableCellEditor[] valueEditors;

	private JTable paramTable;
	private JScrollPane jScrollPane1;
	private JPanel jPanel1;
	private JScrollPane jScrollPane2;
	private JTextArea jTextArea1;

	/**
	 * @param args the arguments of params, index by index; applySettings writes them
	 */
	public CallParametersEditorPanel(CallParamInfo[] params, CallParameter[] args, Design design, GAppBean callingBean) {
		this.params = params;
		this.args = args;
		this.design = design;
		useVariable = new boolean[params.length];
		values = new String[params.length];
		valueEditors = new TableCellEditor[params.length];
		for (int i = 0; i < params.length; i++) {
			useVariable[i] = args[i].isUseVariable();
			values[i] = args[i].getValue();
			// Maps the parameter's value type to a variable code, so a LONG parameter gets an
			// editor for number variables (1) and a STRING_ARRAY one gets an editor for string
			// array variables (4).
			int type = CallParameter.getVariableType(params[i].getValueType());
			// the variable chooser offers no multidimensional data: typed by hand
			valueEditors[i] = type == 7 ? new DefaultCellEditor(new JTextField()) : new VariableTableCellEditor(design, type, callingBean);
		}
		initComponents();
	}

	private void initComponents() {
		paramTable = new JTable(new ParamTableModel()) {
			private static final long serialVersionUID = 1L;

			@Override
			public TableCellEditor getCellEditor(int row, int column) {
				// Only the Value column (3) gets the row's own editor; the Variable column keeps
				// the default Boolean editor that getColumnClass selects.
				return column == 3 ? valueEditors[row] : super.getCellEditor(row, column);
			}
		};
		jScrollPane1 = new JScrollPane();
		jPanel1 = new JPanel();
		jScrollPane2 = new JScrollPane();
		jTextArea1 = new JTextArea();

		paramTable.setRowHeight(22);
		paramTable.getColumnModel().getColumn(2).setMaxWidth(70);
		paramTable.getColumnModel().getColumn(3).setPreferredWidth(220);
		jScrollPane1.setViewportView(paramTable);

		jPanel1.setBorder(BorderFactory.createTitledBorder("Information"));
		jTextArea1.setEditable(false);
		jTextArea1.setLineWrap(true);
		jTextArea1.setWrapStyleWord(true);
		jTextArea1.setRows(4);
		jTextArea1.setText("Each parameter takes a design variable (Variable ticked: Comp.Var, \"...\" to choose one) or a constant. "
				+ "Numbers pass as they are; a BOOLEAN variable passes true for a value other than 0, a LONG variable its rounded value. "
				+ "Constants: true or false, numbers, text as it is; arrays and matrices in JSON: [1, 2.5], [\"a\", \"b\"], [[1, 2], [3, 4]]. "
				+ "A parameter that has a default may be left empty.");
		jTextArea1.setCaretPosition(0);
		jScrollPane2.setViewportView(jTextArea1);

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
		);
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE)
		);

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
			.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
				.addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		);
	}

	/**
	 * @throws Exception with a message for the user when a variable is not of the parameter's kind,
	 *         a constant does not parse, or a parameter without a default is empty
	 */
	public void checkConfigured() throws Exception {
		// Commits a cell still being edited so that the text just typed is checked; if the editor
		// refuses to stop, the value stored before editing is the one checked.
		if (paramTable.isEditing())
			paramTable.getCellEditor().stopCellEditing();
		for (int i = 0; i < params.length; i++) {
			// A null entry counts as empty for the variable check; the constant check below
			// receives the untrimmed original.
			String value = values[i] == null ? "" : values[i].trim();
			if (useVariable[i]) {
				if (!CallParameter.isValidVariable(design, value, params[i].getValueType()))
					throw new Exception("Parameter " + params[i].getName() + ": invalid "
							+ DesignVariable.TYPE_NAMES[CallParameter.getVariableType(params[i].getValueType())] + " variable " + value);
			} else {
				Object constant;
				try {
					constant = CallParameter.parseConstant(values[i], params[i].getValueType());
				} catch (Exception ex) {
					throw new Exception("Parameter " + params[i].getName() + ": " + ex.getMessage());
				}
				// An empty constant of a non-string type parses to null and passes only when the
				// parameter has a default; an empty STRING constant parses to empty text and
				// always passes.
				if (constant == null && params[i].getDefaultValue() == null)
					throw new Exception("Parameter " + params[i].getName() + " needs a value");
			}
		}
	}

	/**
	 * Writes the edits into the arguments.
	 */
	public void applySettings() {
		if (paramTable.isEditing())
			paramTable.getCellEditor().stopCellEditing();
		for (int i = 0; i < params.length; i++) {
			args[i].setUseVariable(useVariable[i]);
			// Variable references are stored trimmed and constants exactly as typed, so leading
			// spaces in a text constant are kept.
			args[i].setValue(useVariable[i] && values[i] != null ? values[i].trim() : values[i]);
		}
	}

	private class ParamTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		public int getRowCount() {
			return params.length;
		}

		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMNS[column];
		}

		@Override
		public Class<?> getColumnClass(int column) {
			// Returning Boolean for the Variable column makes the table render and edit it as a
			// check box.
			return column == 2 ? Boolean.class : String.class;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// Only Variable and Value can be edited; name, type and description come from params.
			return column == 2 || column == 3;
		}

		public Object getValueAt(int row, int column) {
			switch (column) {
			case 0:
				return params[row].getName();
			case 1:
				return params[row].getValueType().toString();
			case 2:
				return useVariable[row];
			case 3:
				return values[row];
			default:
				// For a parameter with description "Gain" and default 1, this shows "Gain (default
				// 1)".
				String description = params[row].getDescription();
				return params[row].getDefaultValue() == null ? description : description + " (default " + params[row].getDefaultValue() + ")";
			}
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			if (column == 2)
				useVariable[row] = (Boolean) value;
			else if (column == 3)
				values[row] = value == null ? "" : value.toString();
			fireTableCellUpdated(row, column);
		}
	}
}
