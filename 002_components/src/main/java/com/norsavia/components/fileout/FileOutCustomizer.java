/*
 * Edits a FileOut bean through several controls. They cover the CSV path, a table of
 * column-to-variable pairs, a leading time stamp or row header, creating a new file on each write,
 * and size-based rotation. initializeCustomizer builds a PairTableModel from copies of the bean's
 * pairs and loads the other controls; from then on the table, Add and Remove work only on those
 * copies. commitChanges first ends any cell edit and validates the path and every pair. Only after
 * that does it trim the values and write everything to the bean, so a refused commit leaves the
 * bean unchanged. updateEnabled keeps the dependent controls in step with the two check boxes.
 */
package com.norsavia.components.fileout;

import com.norsavia.design.Design;
import com.norsavia.design.gui.DesignVariableTextField;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.design.gui.VariableTableCellEditor;
import com.norsavia.design.utils.IMessageWithVariables;
import com.norsavia.utils.ui.ComboBoxCellEditor;
import com.norsavia.utils.ui.ExcelAdapter;
import com.norsavia.utils.ui.ExtFileChooser;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.AbstractTableModel;

/**
 * FileOut customizer: the file, its columns (each a variable or a 'constant), the leading time
 * stamp or row header, and rotation.
 */
public class FileOutCustomizer extends GAppBeanCustomizer {
	private static final long serialVersionUID = 1L;

	private JLabel fileL;
	private JTextField fileTF;
	private JButton browseButton;
	private JScrollPane tableSP;
	private JTable table;
	private JButton addButton;
	private JButton removeButton;
	private JCheckBox timeStampCB;
	private JLabel rowHeaderL;
	private DesignVariableTextField rowHeaderTF;
	private JCheckBox createNewCB;
	private JCheckBox rotateCB;
	private JSpinner thresholdSpinner;
	private JLabel keepL;
	private JSpinner retainSpinner;
	private JLabel rowsL;
	private JPanel infoPanel;
	private JScrollPane infoSP;
	private JTextArea infoTA;
	/**
	 * Created in the constructor, after initComponents has made the table it wraps.
	 */
	private ExcelAdapter excelAdapter;
	/**
	 * Copies of the bean's pairs, so edits reach the bean only through commitChanges.
	 */
	PairTableModel tableModel;

	public FileOutCustomizer() {
		initComponents();
		excelAdapter = new ExcelAdapter(table);
	}

	private void initComponents() {
		fileL = new JLabel();
		fileTF = new JTextField();
		browseButton = new JButton();
		tableSP = new JScrollPane();
		table = new JTable();
		addButton = new JButton();
		removeButton = new JButton();
		timeStampCB = new JCheckBox();
		rowHeaderL = new JLabel();
		rowHeaderTF = new DesignVariableTextField();
		createNewCB = new JCheckBox();
		rotateCB = new JCheckBox();
		// Rotation threshold in MB: it starts at 100, has a minimum of 1 and steps by 1.
		thresholdSpinner = new JSpinner(new SpinnerNumberModel(100, 1, Integer.MAX_VALUE, 1));
		keepL = new JLabel();
		// Number of rows to keep: it starts at 10000, has a minimum of 0 and steps by 100.
		retainSpinner = new JSpinner(new SpinnerNumberModel(10000, 0, Integer.MAX_VALUE, 100));
		rowsL = new JLabel();
		infoPanel = new JPanel();
		infoSP = new JScrollPane();
		infoTA = new JTextArea();

		fileL.setText("File :");
		browseButton.setText("...");
		browseButton.addActionListener(evt -> browseButtonActionPerformed());

		// Ends a cell edit when the table loses focus, for example to a button, so typed text
		// reaches the model.
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		tableSP.setViewportView(table);
		addButton.setText("Add");
		// Acts on tableModel, which initializeCustomizer sets up.
		addButton.addActionListener(evt -> tableModel.addPair());
		removeButton.setText("Remove");
		// The edit is ended first so that the edited value lands in its own row before removal
		// shifts the row indexes.
		removeButton.addActionListener(evt -> {
			stopEditing();
			tableModel.removePairs(table.getSelectedRows());
		});

		timeStampCB.setText("Time stamp as first column");
		timeStampCB.addActionListener(evt -> updateEnabled());
		rowHeaderL.setText("Otherwise row header :");
		createNewCB.setText("Create a new file on every write");
		rotateCB.setText("Rotate the file at (MB)");
		rotateCB.addActionListener(evt -> updateEnabled());
		keepL.setText("keeping the last");
		rowsL.setText("rows");

		infoPanel.setBorder(BorderFactory.createTitledBorder("Information"));
		infoTA.setEditable(false);
		infoTA.setColumns(20);
		infoTA.setLineWrap(true);
		infoTA.setWrapStyleWord(true);
		infoTA.setRows(6);
		infoTA.setText("Each trigger appends one row to the CSV file, then fires Continue (also after an error, which is logged). The file path may hold variables as {{Component.Variable}}; their current values are used at every write. A new file, missing folders included, starts with a header of the column names.\n"
				+ "The first column is the time of the write (MM/dd/yy HH:mm:ss, header Date_Time) or, without a time stamp, the row header: a string variable or a text (header Row_Header). "
				+ "A Number column writes a number variable (-99999 when bad), a String column a string variable, a Timestamp column a number variable holding a time in ms (empty when bad); a variable starting with ' is a constant written as it is. Texts are not quoted, so they must not hold commas.\n"
				+ "With rotation, a file of the given size or more is renamed MMddyyyy_HHmmss_<name> before the write; when it held more rows than the number to keep, the last ones are copied into the new file.\n");
		infoTA.setCaretPosition(0);
		infoSP.setViewportView(infoTA);

		GroupLayout infoPanelLayout = new GroupLayout(infoPanel);
		infoPanel.setLayout(infoPanelLayout);
		infoPanelLayout.setHorizontalGroup(
			infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(infoSP, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
		);
		infoPanelLayout.setVerticalGroup(
			infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(infoSP, GroupLayout.DEFAULT_SIZE, 130, Short.MAX_VALUE)
		);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addComponent(fileL)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(fileTF, GroupLayout.DEFAULT_SIZE, 480, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(browseButton))
					.addComponent(tableSP, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
					.addGroup(layout.createSequentialGroup()
						.addComponent(addButton)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(removeButton))
					.addGroup(layout.createSequentialGroup()
						.addComponent(timeStampCB)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(rowHeaderL)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(rowHeaderTF, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE))
					.addComponent(createNewCB)
					.addGroup(layout.createSequentialGroup()
						.addComponent(rotateCB)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(thresholdSpinner, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(keepL)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(retainSpinner, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(rowsL)))
				.addContainerGap())
			.addComponent(infoPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(fileL)
					.addComponent(fileTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(browseButton))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(tableSP, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(addButton)
					.addComponent(removeButton))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(timeStampCB)
					.addComponent(rowHeaderL)
					.addComponent(rowHeaderTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(createNewCB)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(rotateCB)
					.addComponent(thresholdSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(keepL)
					.addComponent(retainSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(rowsL))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(infoPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}

	private void browseButtonActionPerformed() {
		// Cancelling keeps the current path. An approved choice replaces the whole field with an
		// absolute path, including any {{variables}} typed earlier.
		ExtFileChooser chooser = new ExtFileChooser("CSV", "Comma Separated Values");
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		fileTF.setText(chooser.getSelectedFile().getAbsolutePath());
	}

	/**
	 * The row header counts only without a time stamp, the sizes only with rotation.
	 */
	private void updateEnabled() {
		rowHeaderL.setEnabled(!timeStampCB.isSelected());
		rowHeaderTF.setEnabled(!timeStampCB.isSelected());
		thresholdSpinner.setEnabled(rotateCB.isSelected());
		keepL.setEnabled(rotateCB.isSelected());
		retainSpinner.setEnabled(rotateCB.isSelected());
		rowsL.setEnabled(rotateCB.isSelected());
	}

	private void stopEditing() {
		// getCellEditor returns an editor only while a cell is being edited, hence the check.
		// stopCellEditing writes the editor's value into the model.
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
	}

	protected void initializeCustomizer() {
		// Without a bean nothing is loaded, and tableModel stays as it was.
		if (bean == null) {
			return;
		}
		FileOut fileOut = (FileOut) bean;
		// A null path is shown as an empty field.
		fileTF.setText(fileOut.getFilePath() != null ? fileOut.getFilePath() : "");
		// The model copies the pairs, so table edits stay local until commitChanges. A null array
		// gives an empty table.
		tableModel = new PairTableModel(fileOut.getColumnVariablePairs());
		table.setModel(tableModel);
		// Set after setModel, which rebuilds the columns and drops their editors.
		table.getColumnModel().getColumn(1).setCellEditor(new ComboBoxCellEditor(ColumnVariablePair.COLUMN_TYPE_NAMES));
		table.getColumnModel().getColumn(2).setCellEditor(new VariableTableCellEditor(bean.getDesign(), 0, bean));
		timeStampCB.setSelected(fileOut.isIncludeTimeStamp());
		rowHeaderTF.setVariableType(2);
		rowHeaderTF.setExcludeBean(bean);
		rowHeaderTF.setDesign(bean.getDesign());
		rowHeaderTF.setSelectedVariable(fileOut.getRowHeader() != null ? fileOut.getRowHeader() : "");
		createNewCB.setSelected(fileOut.isCreateNewFile());
		rotateCB.setSelected(fileOut.isEnableRotate());
		// Clamped to the spinner minimums, so a stored threshold of 0 shows as 1 and is saved as 1
		// on the next commit. The retain count likewise never shows below 0.
		thresholdSpinner.setValue(Math.max(1, fileOut.getRotateSizeThreshold()));
		retainSpinner.setValue(Math.max(0, fileOut.getNumPatternsToRetain()));
		// setSelected fires no action event, so the enabled state for the loaded check boxes is
		// set explicitly here.
		updateEnabled();
	}

	/**
	 * Shows the message and returns false, so any check can end commitChanges in a single return
	 * statement.
	 */
	private boolean refuse(String message) {
		JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
		return false;
	}

	/**
	 * Checks the path, its variables and every column before anything is written.
	 */
	public boolean commitChanges() {
		if (bean == null) {
			return false;
		}
		// Pushes a half-typed cell into the model before the pairs are read.
		stopEditing();
		Design design = bean.getDesign();
		String path = fileTF.getText().trim();
		if (path.isEmpty()) {
			return refuse("Enter a valid file name.");
		}
		// The path may hold {{Component.Variable}} references, and each one must resolve in the
		// design.
		if (!IMessageWithVariables.create(path).validateMessage(design)) {
			return refuse("Invalid variable in the file name.");
		}
		// Every pair is validated before any pair is changed, so a refusal leaves both the table
		// rows and the bean as they were.
		ColumnVariablePair[] pairs = tableModel.getPairs();
		for (ColumnVariablePair pair : pairs) {
			if (pair.columnName == null || pair.columnName.trim().isEmpty()) {
				return refuse("Enter a name for every column.");
			}
			if (pair.variableName == null || pair.variableName.trim().isEmpty()) {
				return refuse("Enter a variable or a 'constant for column " + pair.columnName + ".");
			}
			// Any column type other than String needs a valid number variable unless the entry
			// starts with '. A String column's variable is not checked here. For example, a Number
			// column with variable Sensor.T passes only if Sensor.T is a number variable.
			if (!pair.variableName.startsWith("'") && pair.columnType != ColumnVariablePair.COLUMN_TYPE_STRING
					&& !design.isValidNumberVariable(pair.variableName.trim())) {
				return refuse("Invalid number variable " + pair.variableName + " for column " + pair.columnName + ".");
			}
		}

		FileOut fileOut = (FileOut) bean;
		// Values are trimmed only now, after all checks have passed. A 'constant keeps its spaces
		// because it is written as typed. These are the model's own pair objects, so the table
		// shows the trimmed values too.
		for (ColumnVariablePair pair : pairs) {
			pair.columnName = pair.columnName.trim();
			if (!pair.variableName.startsWith("'")) {
				pair.variableName = pair.variableName.trim();
			}
		}
		fileOut.setFilePath(path);
		// The bean receives the same pair objects that the table model holds.
		fileOut.setColumnVariablePairs(pairs);
		fileOut.setIncludeTimeStamp(timeStampCB.isSelected());
		String rowHeader = rowHeaderTF.getSelectedVariable().trim();
		// An empty row header is stored as null, and initializeCustomizer maps null back to an
		// empty field.
		fileOut.setRowHeader(rowHeader.isEmpty() ? null : rowHeader);
		fileOut.setCreateNewFile(createNewCB.isSelected());
		fileOut.setEnableRotate(rotateCB.isSelected());
		// The spinner models hold Integer values, hence the casts.
		fileOut.setRotateSizeThreshold((Integer) thresholdSpinner.getValue());
		fileOut.setNumPatternsToRetain((Integer) retainSpinner.getValue());
		return true;
	}

	/**
	 * Column Name, Column Type (a name of COLUMN_TYPE_NAMES), Variable Name.
	 */
	class PairTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		/**
		 * Header texts for the table; getColumnCount follows the length of this array.
		 */
		final String[] columnNames = { "Column Name", "Column Type", "Variable Name" };
		/**
		 * Rows in display order: table row i is pairs.get(i).
		 */
		final ArrayList<ColumnVariablePair> pairs = new ArrayList<>();

		PairTableModel(ColumnVariablePair[] list) {
			if (list != null) {
				for (ColumnVariablePair pair : list) {
					pairs.add(new ColumnVariablePair(pair));
				}
			}
		}

		@Override
		public String getColumnName(int column) {
			return columnNames[column];
		}

		public int getRowCount() {
			return pairs.size();
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Every cell is editable. Column 1 uses the combo box editor and column 2 the variable
			// editor, both installed in initializeCustomizer.
			return true;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			ColumnVariablePair pair = pairs.get(rowIndex);
			switch (columnIndex) {
				case 0:
					return pair.columnName;
				case 1:
					// The stored type serves as an index into COLUMN_TYPE_NAMES. setValueAt turns
					// a chosen name back into that index with getColumnType, so the two
					// round-trip.
					return ColumnVariablePair.COLUMN_TYPE_NAMES[pair.columnType];
				default:
					return pair.variableName;
			}
		}

		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			ColumnVariablePair pair = pairs.get(rowIndex);
			switch (columnIndex) {
				case 0:
					pair.columnName = value.toString();
					break;
				case 1:
					pair.columnType = ColumnVariablePair.getColumnType(value.toString());
					break;
				default:
					pair.variableName = value.toString();
					break;
			}
		}

		/**
		 * A Number column named Column<n>, n the new row count, with no variable yet.
		 */
		void addPair() {
			// With two rows, for example, the new row is named Column3. fireTableDataChanged makes
			// the table re-read every row.
			pairs.add(new ColumnVariablePair("Column" + (pairs.size() + 1), ""));
			fireTableDataChanged();
		}

		void removePairs(int[] rows) {
			// The caller's array is cloned so that sorting it does not reorder the caller's copy.
			// Removing from the highest index down keeps the lower indexes valid: selected rows
			// {3, 1} remove index 3, then index 1. An empty selection removes nothing but still
			// refreshes the table.
			int[] sorted = rows.clone();
			Arrays.sort(sorted);
			for (int i = sorted.length - 1; i >= 0; i--) {
				pairs.remove(sorted[i]);
			}
			fireTableDataChanged();
		}

		ColumnVariablePair[] getPairs() {
			// Returns a new array on every call, but the array holds the model's own pair objects,
			// not copies.
			return pairs.toArray(new ColumnVariablePair[pairs.size()]);
		}
	}
}
