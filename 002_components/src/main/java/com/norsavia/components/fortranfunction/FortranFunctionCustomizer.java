/*
 * Builds the Swing editor for a FortranFunction bean and moves its settings between the bean and
 * the form. initializeCustomizer fills the library, function, return type, argument rows and
 * result field from the bean. commitChanges reads them back, validates every entry, and only then
 * calls the bean's setters, so a refused commit leaves the bean untouched. The argument table is a
 * DefaultTableModel whose rows hold a DataType in column 0 and a variable text in column 1, and
 * the Add and Remove buttons edit that model directly. The column 1 editor and the result field
 * both take the bean's design, so they are wired in initializeCustomizer rather than in
 * initComponents.
 */
package com.norsavia.components.fortranfunction;

import com.norsavia.components.fortranfunction.FortranFunction.DataType;
import com.norsavia.design.Design;
import com.norsavia.design.gui.DesignVariableTextField;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.design.gui.VariableTableCellEditor;

import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.table.DefaultTableModel;

/**
 * FortranFunction customizer: the shared library, the function, its return type, its arguments
 * (type and number variable each) and where the result goes.
 */
public class FortranFunctionCustomizer extends GAppBeanCustomizer {
	private static final long serialVersionUID = 1L;

	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JLabel jLabel4;
	private JLabel jLabel5;
	private JTextField dllTF;
	private JButton browseB;
	private JTextField functionTF;
	private JComboBox<DataType> returnTypeCB;
	private JTable argsTable;
	private DefaultTableModel argsModel;
	private JScrollPane jScrollPane1;
	private JButton addArgB;
	private JButton removeArgB;
	private DesignVariableTextField resultTF;
	private JPanel jPanel1;
	private JScrollPane jScrollPane2;
	private JTextArea jTextArea1;

	public FortranFunctionCustomizer() {
		initComponents();
	}

	private void initComponents() {
		jLabel1 = new JLabel();
		jLabel2 = new JLabel();
		jLabel3 = new JLabel();
		jLabel4 = new JLabel();
		jLabel5 = new JLabel();
		dllTF = new JTextField();
		browseB = new JButton();
		functionTF = new JTextField();
		returnTypeCB = new JComboBox<>();
		// Starts with zero rows. Each row is { DataType, String } as added by the Add button and
		// initializeCustomizer, and commitChanges casts column 0 back to DataType.
		argsModel = new DefaultTableModel(new String[] { "Type", "Variable" }, 0);
		argsTable = new JTable(argsModel);
		jScrollPane1 = new JScrollPane();
		addArgB = new JButton();
		removeArgB = new JButton();
		resultTF = new DesignVariableTextField();
		jPanel1 = new JPanel();
		jScrollPane2 = new JScrollPane();
		jTextArea1 = new JTextArea();

		jLabel1.setText("Library :");
		jLabel2.setText("Function :");
		jLabel3.setText("Returns :");
		jLabel4.setText("Arguments :");
		jLabel5.setText("Result :");

		browseB.setText("...");
		browseB.addActionListener(e -> browse());

		returnTypeCB.setModel(new DefaultComboBoxModel<>(DataType.values()));

		argsTable.setRowHeight(22);
		// Column 0 is edited through a combo box listing every DataType, so an edit puts a
		// DataType in the cell that the cast in commitChanges can take.
		argsTable.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(new JComboBox<>(DataType.values())));
		argsTable.getColumnModel().getColumn(0).setMaxWidth(120);
		jScrollPane1.setViewportView(argsTable);
		addArgB.setText("Add");
		// A new argument defaults to REAL_8 with an empty variable, which commitChanges still
		// checks with isValidNumberVariable before anything is kept.
		addArgB.addActionListener(e -> argsModel.addRow(new Object[] { DataType.REAL_8, "" }));
		removeArgB.setText("Remove");
		removeArgB.addActionListener(e -> {
			// Stopping an active edit first writes the edited cell into the model, so values and
			// rows are current before any are removed.
			if (argsTable.isEditing())
				argsTable.getCellEditor().stopCellEditing();
			// getSelectedRows gives ascending indexes, so removing from the last one down keeps
			// the earlier indexes pointing at the same rows; for selected rows 1 and 3, row 3 goes
			// first, then row 1.
			int[] rows = argsTable.getSelectedRows();
			for (int i = rows.length - 1; i >= 0; i--)
				argsModel.removeRow(rows[i]);
		});

		jPanel1.setBorder(BorderFactory.createTitledBorder("Information"));
		jTextArea1.setEditable(false);
		jTextArea1.setColumns(20);
		jTextArea1.setLineWrap(true);
		jTextArea1.setRows(6);
		jTextArea1.setText("Calls a function of a Fortran shared library (.so, .dll) through a JNA wrapper compiled when the function is first called.\n"
				+ "Library: the library file, or a name found on the library path. Function: the library's name of the function; gfortran "
				+ "names a function add add_ (unless it is declared with bind(C)).\n"
				+ "Arguments, in order: their Fortran types and the numbers or number variables passed (by reference); INTEGER values are rounded, "
				+ "LOGICAL is true for a value other than 0, CHARACTER is the one character whose code is the value.\n"
				+ "Result: " + FortranFunction.RESULT_VARIABLE_NAME + " or another name for this component's own variable, or a number variable of "
				+ "another component. LOGICAL gives 1 or 0, CHARACTER its code. A bad argument gives -99999 with a bad status without calling the function.");
		jTextArea1.setWrapStyleWord(true);
		jTextArea1.setCaretPosition(0);
		jScrollPane2.setViewportView(jTextArea1);

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 440, Short.MAX_VALUE)
		);
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 130, Short.MAX_VALUE)
		);

		// The form is a column of labels beside a column of fields, each field row aligned on its
		// baseline with its label. The arguments table is fixed at 110 pixels high, and the
		// Information panel takes the remaining vertical space.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jLabel1)
					.addComponent(jLabel2)
					.addComponent(jLabel3)
					.addComponent(jLabel4)
					.addComponent(jLabel5))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addComponent(dllTF, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(browseB))
					.addComponent(functionTF, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
					.addComponent(returnTypeCB, 0, 300, Short.MAX_VALUE)
					.addGroup(layout.createSequentialGroup()
						.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
							.addComponent(addArgB, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(removeArgB, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
					.addComponent(resultTF, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE))
				.addContainerGap())
			.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel1)
					.addComponent(dllTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(browseB))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel2)
					.addComponent(functionTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel3)
					.addComponent(returnTypeCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jLabel4)
					.addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE)
					.addGroup(layout.createSequentialGroup()
						.addComponent(addArgB)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(removeArgB)))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel5)
					.addComponent(resultTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}

	private void browse() {
		// With an empty field, new File("") has no parent, so the chooser opens in its default
		// directory; a path that names an existing file is also preselected.
		File current = new File(dllTF.getText().trim());
		JFileChooser chooser = new JFileChooser(current.getParentFile());
		if (current.isFile())
			chooser.setSelectedFile(current);
		// Only an approved choice replaces the text, written as an absolute path; cancelling keeps
		// the field as it was.
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			dllTF.setText(chooser.getSelectedFile().getAbsolutePath());
	}

	protected void initializeCustomizer() {
		FortranFunction function = (FortranFunction) bean;
		dllTF.setText(function.getDllName());
		functionTF.setText(function.getFunctionName());
		returnTypeCB.setSelectedItem(function.getReturnType());
		// The variable editor for column 1 is built here because it takes the bean's design and
		// the bean itself, which initComponents does not touch.
		argsTable.getColumnModel().getColumn(1).setCellEditor(new VariableTableCellEditor(bean.getDesign(), 1, bean));
		DataType[] types = function.getArgumentTypes();
		String[] values = function.getArgumentValues();
		// Clearing first stops a second initialisation from appending the bean's arguments after
		// rows already shown.
		argsModel.setRowCount(0);
		// Rows follow the types array; a shorter values array leaves the extra rows with an empty
		// variable, e.g. three types and two values give "" in row 3.
		for (int i = 0; i < types.length; i++)
			argsModel.addRow(new Object[] { types[i], i < values.length ? values[i] : "" });
		// The result field gets the same 1, design and bean as the column 1 editor before the
		// saved result name is selected in it.
		resultTF.setVariableType(1);
		resultTF.setExcludeBean(bean);
		resultTF.setDesign(bean.getDesign());
		resultTF.setSelectedVariable(function.getResultName());
	}

	/**
	 * Shows the message as an error dialog and returns false, so each check in commitChanges can
	 * reject with a single return statement.
	 */
	private boolean refuse(String message) {
		JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
		return false;
	}

	/**
	 * Checks every entry before anything is written.
	 */
	public boolean commitChanges() {
		FortranFunction function = (FortranFunction) bean;
		Design design = function.getDesign();
		// Ending an open cell edit commits its text to argsModel; without it, the value still
		// being typed would be missed by the loop below.
		if (argsTable.isEditing())
			argsTable.getCellEditor().stopCellEditing();
		String dll = dllTF.getText().trim();
		String name = functionTF.getText().trim();
		// All three entries are trimmed, so text of only spaces counts as empty and is refused.
		String result = resultTF.getSelectedVariable().trim();
		if (dll.isEmpty())
			return refuse("Enter the library");
		if (name.isEmpty())
			return refuse("Enter the name of the function");
		// Types and values are gathered into new arrays. The loop returns at the first argument
		// whose variable fails isValidNumberVariable and names it by its 1-based position; a null
		// cell is checked as "".
		DataType[] types = new DataType[argsModel.getRowCount()];
		String[] values = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			types[i] = (DataType) argsModel.getValueAt(i, 0);
			values[i] = argsModel.getValueAt(i, 1) == null ? "" : argsModel.getValueAt(i, 1).toString().trim();
			if (!design.isValidNumberVariable(values[i]))
				return refuse("Invalid variable " + values[i] + " of argument " + (i + 1));
		}
		// A name of this component's own variable, or a number variable of another component
		int dot = result.indexOf('.');
		// A result counts as this component's own when it has no dot, or when the text before the
		// first dot equals the component name (ignoring case) and something follows the dot. For
		// component Fortran1, "res" and "fortran1.res" are own, while "Other.x" and "Fortran1."
		// must pass isValidNumberVariable.
		boolean own = dot < 0 || (dot < result.length() - 1 && result.substring(0, dot).equalsIgnoreCase(function.getName()));
		// Empty text is always refused; an own name is accepted without asking the design.
		if (result.isEmpty() || (!own && !design.isValidNumberVariable(result)))
			return refuse("Invalid result variable " + result);

		// The setters run only after every check has passed, so a refused commit never leaves the
		// bean half updated.
		function.setDllName(dll);
		function.setFunctionName(name);
		function.setReturnType((DataType) returnTypeCB.getSelectedItem());
		function.setArgumentTypes(types);
		function.setArgumentValues(values);
		function.setResultName(result);
		return true;
	}
}
