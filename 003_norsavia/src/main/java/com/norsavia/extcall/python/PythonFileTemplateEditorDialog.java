/*
 * Builds a Python script from a function's name, description and two tables of parameters and
 * return values, shows it in an editable area, and saves it under the home folder.
 * generateTemplate validates the names and assembles the text, using entries for each table's
 * tuple list and name list, and quote for every string literal. save writes whatever is in the
 * text area and generates it first only when the area is empty, so edits made after Generate
 * Template are kept. Each table keeps its model for the dialog's life, and nothing is stored
 * outside the components.
 */
package com.norsavia.extcall.python;

import com.norsavia.common.PlatformSettings;
import com.norsavia.extcall.ExtValueType;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.lang.model.SourceVersion;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

/**
 * Writes a new Python script for PythonCall into &lt;GRIFFIN_HOME&gt;/python: from a function's
 * name, description, parameters and return values it generates a template that declares the
 * function with the griffin helper package; the template can be edited before it is saved.
 */
public class PythonFileTemplateEditorDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * The column indices are fixed by this order: 0 holds the name, 1 the ExtValueType, and 2 the
	 * description.
	 */
	private static final String[] COLUMNS = { "Name", "Type", "Description" };

	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JLabel jLabel4;
	private JLabel jLabel5;
	private JTextField fileTF;
	private JTextField functionTF;
	private JTextField descriptionTF;
	private JTable paramsTable;
	private JScrollPane jScrollPane1;
	private JButton addParamB;
	private JButton removeParamB;
	private JTable returnsTable;
	private JScrollPane jScrollPane2;
	private JButton addReturnB;
	private JButton removeReturnB;
	private JButton generateB;
	private JTextArea templateTA;
	private JScrollPane jScrollPane3;
	private JPanel jPanel1;
	private JScrollPane jScrollPane4;
	private JTextArea jTextArea1;
	private JButton saveB;
	private JButton cancelB;

	/**
	 * Fields and tables start empty, and nothing is read until Generate Template or Save.
	 */
	public PythonFileTemplateEditorDialog(Window owner) {
		super(owner, Dialog.ModalityType.DOCUMENT_MODAL);
		initComponents();
	}

	private void initComponents() {
		jLabel1 = new JLabel();
		jLabel2 = new JLabel();
		jLabel3 = new JLabel();
		jLabel4 = new JLabel();
		jLabel5 = new JLabel();
		fileTF = new JTextField();
		functionTF = new JTextField();
		descriptionTF = new JTextField();
		paramsTable = new JTable(new DefaultTableModel(COLUMNS, 0));
		jScrollPane1 = new JScrollPane();
		addParamB = new JButton();
		removeParamB = new JButton();
		returnsTable = new JTable(new DefaultTableModel(COLUMNS, 0));
		jScrollPane2 = new JScrollPane();
		addReturnB = new JButton();
		removeReturnB = new JButton();
		generateB = new JButton();
		templateTA = new JTextArea();
		jScrollPane3 = new JScrollPane();
		jPanel1 = new JPanel();
		jScrollPane4 = new JScrollPane();
		jTextArea1 = new JTextArea();
		saveB = new JButton();
		cancelB = new JButton();

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Python Script Template");

		jLabel1.setText("File :");
		jLabel2.setText("Function :");
		jLabel3.setText("Description :");
		jLabel4.setText("Parameters :");
		jLabel5.setText("Returns :");

		// Each table keeps one model for the dialog's life, so the Type combo box editor only
		// needs to be set once.
		for (JTable table : new JTable[] { paramsTable, returnsTable }) {
			table.setRowHeight(22);
			table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(new JComboBox<>(ExtValueType.values())));
		}
		jScrollPane1.setViewportView(paramsTable);
		jScrollPane2.setViewportView(returnsTable);
		addParamB.setText("Add");
		addParamB.addActionListener(e -> addRow(paramsTable, "param"));
		removeParamB.setText("Remove");
		removeParamB.addActionListener(e -> removeRow(paramsTable));
		addReturnB.setText("Add");
		addReturnB.addActionListener(e -> addRow(returnsTable, "result"));
		removeReturnB.setText("Remove");
		removeReturnB.addActionListener(e -> removeRow(returnsTable));

		generateB.setText("Generate Template");
		// A name error leaves the text area as it was and shows the message.
		generateB.addActionListener(e -> {
			try {
				templateTA.setText(generateTemplate());
				templateTA.setCaretPosition(0);
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		});

		templateTA.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		templateTA.setRows(14);
		jScrollPane3.setViewportView(templateTA);

		jPanel1.setBorder(BorderFactory.createTitledBorder("Information"));
		jTextArea1.setEditable(false);
		jTextArea1.setLineWrap(true);
		jTextArea1.setWrapStyleWord(true);
		jTextArea1.setRows(3);
		jTextArea1.setText("Generate Template writes a script that declares the function with the griffin package "
				+ "(python/griffin in the Griffin home folder) and answers PythonCall's calls; edit the function's body, then Save writes the script to "
				+ "python/<file>.py in the Griffin home folder. An existing file is not overwritten. The function returns its values as a dict by return name.");
		jTextArea1.setCaretPosition(0);
		jScrollPane4.setViewportView(jTextArea1);

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane4, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
		);
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane4, GroupLayout.DEFAULT_SIZE, 60, Short.MAX_VALUE)
		);

		saveB.setText("Save");
		// The dialog closes only when save returns normally. On an error it stays open and shows
		// the message.
		saveB.addActionListener(e -> {
			try {
				save();
				dispose();
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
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
							.addComponent(jLabel1)
							.addComponent(jLabel2)
							.addComponent(jLabel3)
							.addComponent(jLabel4)
							.addComponent(jLabel5))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(fileTF)
							.addComponent(functionTF)
							.addComponent(descriptionTF)
							.addGroup(layout.createSequentialGroup()
								.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
									.addComponent(addParamB, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
									.addComponent(removeParamB, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
							.addGroup(layout.createSequentialGroup()
								.addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
									.addComponent(addReturnB, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
									.addComponent(removeReturnB, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))))
					.addComponent(generateB)
					.addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
					.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addComponent(saveB)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(cancelB)))
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel1)
					.addComponent(fileTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel2)
					.addComponent(functionTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel3)
					.addComponent(descriptionTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jLabel4)
					.addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
					.addGroup(layout.createSequentialGroup()
						.addComponent(addParamB)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(removeParamB)))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jLabel5)
					.addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
					.addGroup(layout.createSequentialGroup()
						.addComponent(addReturnB)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(removeReturnB)))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(generateB)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(saveB)
					.addComponent(cancelB))
				.addContainerGap())
		);
		pack();
	}

	private void addRow(JTable table, String prefix) {
		DefaultTableModel model = (DefaultTableModel) table.getModel();
		// The default name comes from the row count plus one, with type DOUBLE, so a returns table
		// with one row gets result2.
		model.addRow(new Object[] { prefix + (model.getRowCount() + 1), ExtValueType.DOUBLE, "" });
	}

	private void removeRow(JTable table) {
		// The open editor is ended first, so its value lands in its own row before indices shift.
		if (table.isEditing())
			table.getCellEditor().stopCellEditing();
		int[] rows = table.getSelectedRows();
		// Removing the highest index first keeps the remaining selected indices valid.
		for (int i = rows.length - 1; i >= 0; i--)
			((DefaultTableModel) table.getModel()).removeRow(rows[i]);
	}

	/** A Python string literal of the text. */
	private static String quote(Object text) {
		// Backslashes are doubled before quotes are escaped; the other order would also double the
		// backslashes added for the quotes. For example, the text a"b\c becomes "a\"b\\c". Null
		// gives "", and surrounding spaces are trimmed.
		return "\"" + (text == null ? "" : text.toString().trim()).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** The (name, type, description) tuples of a table's rows, each row's name put in names. */
	private static String entries(JTable table, StringBuilder names) throws Exception {
		// The open cell editor is stopped so that its value is read rather than the cell's older
		// content.
		if (table.isEditing())
			table.getCellEditor().stopCellEditing();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < table.getRowCount(); i++) {
			// A null cell becomes empty, which isName rejects, so every row needs a name.
			String name = table.getValueAt(i, 0) == null ? "" : table.getValueAt(i, 0).toString().trim();
			if (!SourceVersion.isName(name))
				throw new Exception("Invalid parameter or return name " + name);
			ExtValueType type = (ExtValueType) table.getValueAt(i, 1);
			// Rows after the first start on a new line indented 18 + 12 = 30 spaces, which is the
			// decorator's 18 leading spaces plus the width of parameters=[. This lines each tuple
			// up under the first one.
			text.append(i > 0 ? ",\n                  " + " ".repeat(12) : "").append("(").append(quote(name)).append(", griffin.")
					.append(type.getPythonValueTypeString()).append(", ").append(quote(table.getValueAt(i, 2))).append(")");
			// Names are joined with a comma and a space, the form used for the def line's
			// parameter list and split apart again for the return values.
			names.append(i > 0 ? ", " : "").append(name);
		}
		return text.toString();
	}

	/**
	 * The script for the function entered.
	 * @throws Exception with a message for the user when a name is not valid
	 */
	String generateTemplate() throws Exception {
		// isName also rejects an empty string, so the function field must be filled in.
		String function = functionTF.getText().trim();
		if (!SourceVersion.isName(function))
			throw new Exception("Invalid function name " + function);
		StringBuilder paramNames = new StringBuilder();
		StringBuilder returnNames = new StringBuilder();
		// Parameter names are checked before return names, and the first invalid name stops
		// generation.
		String params = entries(paramsTable, paramNames);
		String returns = entries(returnsTable, returnNames);
		StringBuilder results = new StringBuilder();
		// Splits the joined return names back apart. With no return values the string is empty, so
		// split yields one empty string, which is skipped. Return values a and b give "a": a, "b":
		// b.
		for (String name : returnNames.toString().split(", ")) {
			if (!name.isEmpty())
				results.append(results.length() > 0 ? ", " : "").append(quote(name)).append(": ").append(name);
		}
		StringBuilder body = new StringBuilder();
		// Each return value gets a placeholder assignment to None for the user to replace.
		for (String name : returnNames.toString().split(", ")) {
			if (!name.isEmpty())
				body.append("    ").append(name).append(" = None  # TODO compute ").append(name).append("\n");
		}
		return "import griffin\n\n\n"
				+ "@griffin.function(" + quote(descriptionTF.getText()) + ",\n"
				+ "                  parameters=[" + params + "],\n"
				+ "                  returns=[" + returns + "])\n"
				+ "def " + function + "(" + paramNames + "):\n"
				+ body
				+ "    return {" + results + "}\n\n\n"
				+ "if __name__ == \"__main__\":\n"
				+ "    griffin.run()\n";
	}

	/**
	 * Writes the template (generated first when empty) to python/&lt;file&gt;.py in the home folder.
	 * @throws Exception with a message for the user when the file name is empty, the file exists
	 *         or cannot be written
	 */
	void save() throws Exception {
		String name = fileTF.getText().trim();
		if (name.isEmpty())
			throw new Exception("Enter the name of the Python file");
		// For example, calc becomes calc.py, and calc.py is kept as it is.
		if (!name.endsWith(".py"))
			name += ".py";
		// The file goes in the python folder under PlatformSettings.GetHomeDirectory().
		File file = new File(new File(PlatformSettings.GetHomeDirectory(), "python"), name);
		// This is checked before anything is generated or written, so an existing script is not
		// replaced.
		if (file.exists())
			throw new Exception("The file " + file + " already exists");
		// A template is generated only into an empty area. Any text already there, edited or not,
		// is saved unchanged, and a name error from generateTemplate stops the save.
		if (templateTA.getText().trim().isEmpty())
			templateTA.setText(generateTemplate());
		// Creates the python folder if it is missing. A failure to write shows up as the
		// IOException from Files.write.
		file.getParentFile().mkdirs();
		// The text is written as UTF-8 bytes.
		Files.write(file.toPath(), templateTA.getText().getBytes(StandardCharsets.UTF_8));
	}
}
