/*
 * Lets the user edit a CustomClass's methods as a list of working copies and, on OK, replaces the
 * class's methods with them. The constructor turns each JavaMethod into a MethodEdit, whose two
 * table models hold its parameters and return values. Selecting a method in the list calls
 * showMethod, which first saves the shown fields into the previous copy through keepFields and
 * then points the text fields and tables at the new copy. getEditedMethods turns the copies back
 * into JavaMethods while checking every name. commit stores them in the class, while compile
 * stores them in a throwaway CustomClass and reports the compiler's result. The copies in edits
 * and the entries of methodListModel always share indices.
 */
package com.norsavia.extcall.java;

import com.norsavia.extcall.CallParamInfo;
import com.norsavia.extcall.ExtValueType;
import com.norsavia.extcall.ReturnParamInfo;
import com.norsavia.utils.dyncompiler.DynamicCompilerException;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashSet;

import javax.lang.model.SourceVersion;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

/**
 * Edits the methods of a design's CustomClass: each method's name, description, parameters and
 * return values (name, value type, description) and the Java code of its body. OK checks the
 * names and writes the methods into the class; Compile shows whether they compile.
 */
public class CustomClassEditorDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * The column order fixes the indices used throughout: 0 holds the name, 1 the ExtValueType
	 * edited with a combo box, and 2 the description.
	 */
	private static final String[] COLUMNS = { "Name", "Type", "Description" };

	/**
	 * The class being edited. Only commit writes to it, so Cancel or closing the window leaves its
	 * methods as they were.
	 */
	private final CustomClass customClass;
	/** The methods being edited, in list order. */
	private final ArrayList<MethodEdit> edits = new ArrayList<>();
	/**
	 * Backs methodList and holds the same MethodEdit objects as edits, at the same indices. Each
	 * method's label in the list comes from MethodEdit.toString.
	 */
	private final DefaultListModel<MethodEdit> methodListModel = new DefaultListModel<>();
	/**
	 * The copy that the fields show and that keepFields writes back into. It is null while no
	 * method is shown, and the editing fields are then disabled.
	 */
	private MethodEdit current;

	private JList<MethodEdit> methodList;
	private JScrollPane jScrollPane1;
	private JButton addMethodB;
	private JButton removeMethodB;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JLabel jLabel4;
	private JLabel jLabel5;
	private JTextField nameTF;
	private JTextField descriptionTF;
	private JTable paramsTable;
	private JScrollPane jScrollPane2;
	private JButton addParamB;
	private JButton removeParamB;
	private JTable returnsTable;
	private JScrollPane jScrollPane3;
	private JButton addReturnB;
	private JButton removeReturnB;
	private JTextArea codeTA;
	private JScrollPane jScrollPane4;
	private JPanel jPanel1;
	private JScrollPane jScrollPane5;
	private JTextArea jTextArea1;
	private JButton compileB;
	private JButton okB;
	private JButton cancelB;

	/** One method in the editor. */
	private static class MethodEdit {
		/**
		 * These working values differ from the JavaMethod only after keepFields writes the fields
		 * back into them.
		 */
		String name;
		String description;
		String code;
		/**
		 * Each method has its own models, which showMethod installs directly in the tables, so
		 * cell edits land in this copy without any copying back.
		 */
		final DefaultTableModel params = tableModel();
		final DefaultTableModel returns = tableModel();

		/**
		 * Copies name, description and code, then adds one row per parameter and one per return
		 * value, in Name, Type, Description order.
		 */
		MethodEdit(JavaMethod method) {
			name = method.getName();
			description = method.getDescription();
			code = method.getCode();
			for (CallParamInfo param : method.getCallParameters())
				params.addRow(new Object[] { param.getName(), param.getValueType(), param.getDescription() });
			for (ReturnParamInfo ret : method.getReturnParameters())
				returns.addRow(new Object[] { ret.getName(), ret.getValueType(), ret.getDescription() });
		}

		@Override
		public String toString() {
			// The JList uses this to label the method, which is why keepFields repaints the list
			// after a rename.
			return name;
		}
	}

	/**
	 * Returns a fresh empty model with the three columns. showMethod also uses one to blank the
	 * tables when no method is shown.
	 */
	private static DefaultTableModel tableModel() {
		return new DefaultTableModel(COLUMNS, 0);
	}

	/**
	 * initComponents must run first because it creates methodList around methodListModel.
	 * Selecting index 0 fires the selection listener, which shows that method. The explicit
	 * showMethod call then covers an empty class, where no selection event occurs, and disables
	 * the fields.
	 */
	public CustomClassEditorDialog(Window owner, CustomClass cc) {
		super(owner, Dialog.ModalityType.DOCUMENT_MODAL);
		customClass = cc;
		initComponents();
		for (JavaMethod method : cc.getMethods()) {
			MethodEdit edit = new MethodEdit(method);
			edits.add(edit);
			methodListModel.addElement(edit);
		}
		if (!edits.isEmpty())
			methodList.setSelectedIndex(0);
		showMethod(edits.isEmpty() ? null : edits.get(0));
		// This comes after pack in initComponents, so the dialog's size is known when it is
		// centred on the owner.
		setLocationRelativeTo(owner);
	}

	private void initComponents() {
		methodList = new JList<>(methodListModel);
		jScrollPane1 = new JScrollPane();
		addMethodB = new JButton();
		removeMethodB = new JButton();
		jLabel1 = new JLabel();
		jLabel2 = new JLabel();
		jLabel3 = new JLabel();
		jLabel4 = new JLabel();
		jLabel5 = new JLabel();
		nameTF = new JTextField();
		descriptionTF = new JTextField();
		paramsTable = new JTable();
		jScrollPane2 = new JScrollPane();
		addParamB = new JButton();
		removeParamB = new JButton();
		returnsTable = new JTable();
		jScrollPane3 = new JScrollPane();
		addReturnB = new JButton();
		removeReturnB = new JButton();
		codeTA = new JTextArea();
		jScrollPane4 = new JScrollPane();
		jPanel1 = new JPanel();
		jScrollPane5 = new JScrollPane();
		jTextArea1 = new JTextArea();
		compileB = new JButton();
		okB = new JButton();
		cancelB = new JButton();

		// Closing the window drops the working copies, just as Cancel does.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Java Functions");

		methodList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		methodList.addListSelectionListener(e -> {
			// Intermediate events are ignored while the selection is still changing, so showMethod
			// runs once per settled selection. A null selection shows no method.
			if (!e.getValueIsAdjusting())
				showMethod(methodList.getSelectedValue());
		});
		jScrollPane1.setViewportView(methodList);
		jScrollPane1.setPreferredSize(new Dimension(150, 200));

		addMethodB.setText("Add");
		addMethodB.addActionListener(e -> addMethod());
		removeMethodB.setText("Remove");
		removeMethodB.addActionListener(e -> removeMethod());

		jLabel1.setText("Name :");
		jLabel2.setText("Description :");
		jLabel3.setText("Parameters :");
		jLabel4.setText("Returns :");
		jLabel5.setText("Code :");

		paramsTable.setRowHeight(22);
		jScrollPane2.setViewportView(paramsTable);
		jScrollPane2.setPreferredSize(new Dimension(400, 90));
		addParamB.setText("Add");
		// With no method shown, current is null and addRow does nothing.
		addParamB.addActionListener(e -> addRow(current == null ? null : current.params, "param"));
		removeParamB.setText("Remove");
		removeParamB.addActionListener(e -> removeRow(paramsTable));

		returnsTable.setRowHeight(22);
		jScrollPane3.setViewportView(returnsTable);
		jScrollPane3.setPreferredSize(new Dimension(400, 70));
		addReturnB.setText("Add");
		addReturnB.addActionListener(e -> addRow(current == null ? null : current.returns, "result"));
		removeReturnB.setText("Remove");
		removeReturnB.addActionListener(e -> removeRow(returnsTable));

		codeTA.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		codeTA.setTabSize(4);
		codeTA.setRows(10);
		jScrollPane4.setViewportView(codeTA);

		jPanel1.setBorder(BorderFactory.createTitledBorder("Information"));
		jTextArea1.setEditable(false);
		jTextArea1.setLineWrap(true);
		jTextArea1.setWrapStyleWord(true);
		jTextArea1.setRows(4);
		jTextArea1.setText("The methods are compiled together as one Java class, shared by the JavaCall components of the design. "
				+ "The code is the body of the method: the parameters are variables of their Java types (DOUBLE Double, LONG Long, BOOLEAN Boolean, "
				+ "STRING and the paths String, arrays Double[], Long[], Boolean[], String[], DOUBLE_MATRIX Double[][], MULTI_DIMENSIONAL_DATA JSONArray), "
				+ "and each return value is a variable of its type, set to a default (NaN, 0, false, empty) before the code runs; the code sets it. "
				+ "java.util and org.json are imported. Names must be Java names. Compile shows the compiler's messages (their line numbers count in the whole class).");
		jTextArea1.setCaretPosition(0);
		jScrollPane5.setViewportView(jTextArea1);

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane5, GroupLayout.DEFAULT_SIZE, 600, Short.MAX_VALUE)
		);
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane5, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE)
		);

		compileB.setText("Compile");
		compileB.addActionListener(e -> compile());
		okB.setText("OK");
		// The dialog closes only when commit accepted every name. Otherwise commit has already
		// shown the error, and the edits stay open for correction.
		okB.addActionListener(e -> {
			if (commit())
				dispose();
		});
		cancelB.setText("Cancel");
		cancelB.addActionListener(e -> dispose());

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
							.addGroup(layout.createSequentialGroup()
								.addComponent(addMethodB)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(removeMethodB)))
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(jLabel1)
							.addComponent(jLabel2)
							.addComponent(jLabel3)
							.addComponent(jLabel4)
							.addComponent(jLabel5))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(nameTF)
							.addComponent(descriptionTF)
							.addGroup(layout.createSequentialGroup()
								.addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
									.addComponent(addParamB, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
									.addComponent(removeParamB, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
							.addGroup(layout.createSequentialGroup()
								.addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
									.addComponent(addReturnB, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
									.addComponent(removeReturnB, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
							.addComponent(jScrollPane4, GroupLayout.DEFAULT_SIZE, 480, Short.MAX_VALUE)))
					.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addComponent(compileB)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(okB)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(cancelB)))
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(addMethodB)
							.addComponent(removeMethodB)))
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(jLabel1)
							.addComponent(nameTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(jLabel2)
							.addComponent(descriptionTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(jLabel3)
							.addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
							.addGroup(layout.createSequentialGroup()
								.addComponent(addParamB)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(removeParamB)))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(jLabel4)
							.addComponent(jScrollPane3, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
							.addGroup(layout.createSequentialGroup()
								.addComponent(addReturnB)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(removeReturnB)))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(jLabel5)
							.addComponent(jScrollPane4, GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE))))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(compileB)
					.addComponent(okB)
					.addComponent(cancelB))
				.addContainerGap())
		);
		// Sizes the dialog from the preferred sizes set above, before the constructor places it.
		pack();
	}

	/**
	 * Keeps the fields of the method shown, then shows that method (null: none, fields disabled).
	 */
	private void showMethod(MethodEdit edit) {
		// This must come before current changes: it commits any open cell edit into the old table
		// model and writes the text fields into the old copy.
		keepFields();
		current = edit;
		boolean enabled = edit != null;
		nameTF.setText(enabled ? edit.name : "");
		descriptionTF.setText(enabled ? edit.description : "");
		// A method whose code is null shows an empty area. The caret moves to the start so long
		// code opens at its first line.
		codeTA.setText(enabled && edit.code != null ? edit.code : "");
		codeTA.setCaretPosition(0);
		// When no method is shown, the tables get throwaway empty models, so nothing typed there
		// reaches a copy.
		paramsTable.setModel(enabled ? edit.params : tableModel());
		returnsTable.setModel(enabled ? edit.returns : tableModel());
		// setModel rebuilds the table's columns from the new model, dropping their editors, so the
		// Type combo box editor has to be set again after every switch.
		for (JTable table : new JTable[] { paramsTable, returnsTable })
			table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(new JComboBox<>(ExtValueType.values())));
		// removeMethodB is disabled along with the fields because there is nothing to remove when
		// no method is shown. addMethodB stays enabled.
		for (javax.swing.JComponent field : new javax.swing.JComponent[] { nameTF, descriptionTF, codeTA, paramsTable, returnsTable,
				addParamB, removeParamB, addReturnB, removeReturnB, removeMethodB })
			field.setEnabled(enabled);
	}

	/** Writes the fields into the method shown. */
	private void keepFields() {
		// This runs even with no current method, so a cell still being edited is committed to its
		// model before that model is replaced or read.
		for (JTable table : new JTable[] { paramsTable, returnsTable }) {
			if (table.isEditing())
				table.getCellEditor().stopCellEditing();
		}
		if (current == null)
			return;
		// Name and description are trimmed. The code is kept exactly as typed.
		current.name = nameTF.getText().trim();
		current.description = descriptionTF.getText().trim();
		current.code = codeTA.getText();
		// Repaints so that a renamed method's label in the list follows its new name.
		methodList.repaint();
	}

	private void addMethod() {
		// Picks the smallest functionN not yet used. With function1 and function3 present, n goes
		// from 1 (taken) to 2, giving function2.
		HashSet<String> names = new HashSet<>();
		// The fields are saved first so that a name just typed counts as used.
		keepFields();
		for (MethodEdit edit : edits)
			names.add(edit.name);
		int n = 1;
		while (names.contains("function" + n))
			n++;
		MethodEdit edit = new MethodEdit(new JavaMethod("function" + n, "", new CallParamInfo[0], new ReturnParamInfo[0], ""));
		edits.add(edit);
		methodListModel.addElement(edit);
		// Selecting the new entry fires the listener, which saves the previous method's fields and
		// shows the new one. The true argument scrolls the entry into view.
		methodList.setSelectedValue(edit, true);
	}

	private void removeMethod() {
		int index = methodList.getSelectedIndex();
		if (index < 0)
			return;
		// Cleared before removal, so the removed copy is no longer the one keepFields writes into
		// when the selection changes.
		current = null;
		edits.remove(index);
		methodListModel.remove(index);
		// Selects the entry that took the removed one's place, or else the new last entry. For
		// example, removing index 2 of 3 selects index 1.
		if (!edits.isEmpty())
			methodList.setSelectedIndex(Math.min(index, edits.size() - 1));
		// Also called directly, because when the list becomes empty there is no selection event,
		// and the fields must still be blanked and disabled.
		showMethod(methodList.getSelectedValue());
	}

	private void addRow(DefaultTableModel model, String prefix) {
		if (model == null)
			return;
		// New rows are named from the row count plus one and default to DOUBLE, so a table with
		// two rows gets param3. Names are not checked here; getEditedMethods rejects repeats.
		model.addRow(new Object[] { prefix + (model.getRowCount() + 1), ExtValueType.DOUBLE, "" });
	}

	private void removeRow(JTable table) {
		// An open editor is stopped first, so the edit ends on its own row before rows are removed
		// and indices shift.
		if (table.isEditing())
			table.getCellEditor().stopCellEditing();
		int[] rows = table.getSelectedRows();
		// Rows are removed from the highest selected index down so the earlier indices stay valid.
		// Selected rows 1 and 3 are removed as 3, then 1.
		for (int i = rows.length - 1; i >= 0; i--)
			((DefaultTableModel) table.getModel()).removeRow(rows[i]);
	}

	private static String text(Object value) {
		// Empty cells may hold null. They become the empty string, which the name check then
		// rejects.
		return value == null ? "" : value.toString().trim();
	}

	/**
	 * The edited methods.
	 * @throws Exception with a message for the user when a name is not a Java name or is used twice
	 */
	JavaMethod[] getEditedMethods() throws Exception {
		// The shown method's fields are written back first so its latest edits are included.
		keepFields();
		HashSet<String> methodNames = new HashSet<>();
		JavaMethod[] methods = new JavaMethod[edits.size()];
		for (int m = 0; m < methods.length; m++) {
			MethodEdit edit = edits.get(m);
			// SourceVersion.isName rejects empty names and Java keywords such as class. getClass
			// is rejected as well.
			if (!SourceVersion.isName(edit.name) || edit.name.equals("getClass"))
				throw new Exception("Invalid function name " + edit.name);
			// Method names must be unique across the class; add returns false on the second
			// occurrence.
			if (!methodNames.add(edit.name))
				throw new Exception("Function " + edit.name + " is defined twice");
			// One set per method covers both parameters and return values, so a return value
			// cannot reuse a parameter's name.
			HashSet<String> names = new HashSet<>();
			CallParamInfo[] params = new CallParamInfo[edit.params.getRowCount()];
			for (int i = 0; i < params.length; i++) {
				String name = text(edit.params.getValueAt(i, 0));
				checkName(edit.name, name, names);
				// Column 1 holds an ExtValueType, put there by MethodEdit, addRow or the combo box
				// editor.
				params[i] = new CallParamInfo(name, (ExtValueType) edit.params.getValueAt(i, 1), text(edit.params.getValueAt(i, 2)));
			}
			ReturnParamInfo[] returns = new ReturnParamInfo[edit.returns.getRowCount()];
			for (int i = 0; i < returns.length; i++) {
				String name = text(edit.returns.getValueAt(i, 0));
				checkName(edit.name, name, names);
				returns[i] = new ReturnParamInfo(name, (ExtValueType) edit.returns.getValueAt(i, 1), text(edit.returns.getValueAt(i, 2)));
			}
			// An empty description is replaced by the method's name.
			methods[m] = new JavaMethod(edit.name, edit.description.isEmpty() ? edit.name : edit.description, params, returns, edit.code);
		}
		return methods;
	}

	private static void checkName(String method, String name, HashSet<String> names) throws Exception {
		// Applies the same identifier rule as for method names; griffinResults is rejected too.
		if (!SourceVersion.isName(name) || name.equals("griffinResults"))
			throw new Exception("Function " + method + ": invalid parameter or return name " + name);
		if (!names.add(name))
			throw new Exception("Function " + method + ": the name " + name + " is used twice");
	}

	/**
	 * Writes the edited methods into the custom class.
	 * @return false, after telling why, when a name is not valid
	 */
	boolean commit() {
		try {
			// getEditedMethods either returns every method or throws before setMethods is reached,
			// so the class is not left half updated.
			customClass.setMethods(getEditedMethods());
			return true;
		} catch (Exception ex) {
			// Shows the validation message and returns false, which keeps the dialog open.
			JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	private void compile() {
		String message;
		try {
			// A throwaway class is compiled so that the edited class stays unchanged until OK.
			CustomClass trial = new CustomClass();
			trial.setMethods(getEditedMethods());
			trial.compile();
			message = "The functions compile.";
		} catch (DynamicCompilerException ex) {
			// Compiler diagnostics are listed under this heading. Name errors from
			// getEditedMethods fall to the next catch and show their own message.
			message = "The functions do not compile:\n" + ex.getDiagnostics();
		} catch (Exception ex) {
			message = ex.getMessage();
		}
		// A scrollable, read-only text area keeps long diagnostics readable inside the message
		// dialog.
		JTextArea messageTA = new JTextArea(message);
		messageTA.setEditable(false);
		JScrollPane scroll = new JScrollPane(messageTA);
		scroll.setPreferredSize(new Dimension(600, 200));
		JOptionPane.showMessageDialog(this, scroll, "Compile", JOptionPane.INFORMATION_MESSAGE);
	}
}
