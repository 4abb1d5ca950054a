/*
 * Lets the user edit a JsonConfig through a topic field, a retain check box and a three-column
 * table of field name, variable and type. initialize loads the config into a JsonFieldsTableModel
 * holding JsonField copies. commit checks nothing and stores whatever the table holds, so
 * validateConfig is the only check on the way. The Add and Remove buttons change the rows through
 * addRow and removeRows, using the table's current selection.
 */
package com.norsavia.components.mqttpublish;

import com.norsavia.design.Design;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.gui.VariableTableCellEditor;
import com.norsavia.utils.ui.ComboBoxCellEditor;
import com.norsavia.utils.ui.ExcelAdapter;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.table.AbstractTableModel;

/**
 * Editor of a JsonConfig: the topic, the retain flag and the fields of the published object, each
 * a JSON field name, the design variable whose value it carries and that variable's type. The
 * rows are copies until commit.
 */
public class JsonConfigEditorPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private JsonConfig config;
	/**
	 * Built with no fields so that the JTable made in initComponents has a model. Field
	 * initializers run before the constructor body, so this model exists by then. initialize
	 * replaces it.
	 */
	JsonFieldsTableModel tableModel = new JsonFieldsTableModel(null);

	public JsonConfigEditorPanel() {
		initComponents();
		// Ends a cell edit when the table loses focus, so a value being typed is not lost when the
		// user moves to another control.
		fieldsTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		new ExcelAdapter(fieldsTable);
	}

	public void initialize(JsonConfig config, Design design, GAppBean bean) {
		this.config = config;
		topicTF.setText(config.getPublishTopic());
		retainedCB.setSelected(config.isRetainedMessage());
		// The model copies every field, so cancelling the editor leaves the config unchanged.
		tableModel = new JsonFieldsTableModel(config.getJsonFields());
		fieldsTable.setModel(tableModel);
		// Cell editors are set after setModel because a JTable that creates its columns from the
		// model rebuilds them on setModel, which would drop editors set earlier.
		fieldsTable.getColumnModel().getColumn(1).setCellEditor(new VariableTableCellEditor(design, 0, bean, true));
		// copyOfRange with 1 and 5 takes TYPE_NAMES indexes 1 to 4, the four types a field can
		// have; index 0 is not offered.
		fieldsTable.getColumnModel().getColumn(2).setCellEditor(new ComboBoxCellEditor(
				Arrays.copyOfRange(DesignVariable.TYPE_NAMES, 1, 5)));
	}

	/**
	 * A topic, at least one field, field names given and unique, and each variable a design
	 * variable of its type.
	 */
	public boolean validateConfig(Design design) {
		// Stopping an open edit first passes the typed text through setValueAt, so the check sees
		// that text rather than the previous value.
		if (fieldsTable.isEditing())
			fieldsTable.getCellEditor().stopCellEditing();
		if (topicTF.getText().trim().isEmpty())
			return error("Enter a valid publish topic");
		if (tableModel.rows.isEmpty())
			return error("Enter at least one field of the JSON message");
		// Names are compared exactly, so Temp and temp are both accepted.
		HashSet<String> names = new HashSet<>();
		for (int i = 0; i < tableModel.rows.size(); i++) {
			JsonField row = tableModel.rows.get(i);
			// isEmpty without trim is enough, because setValueAt stores trimmed text.
			if (row.jsonField.isEmpty())
				return error("Enter the JSON field name of row " + (i + 1));
			if (!names.add(row.jsonField))
				return error("Duplicate JSON field name " + row.jsonField);
			// The message can index TYPE_NAMES directly because setValueAt and addRow only set
			// types 1 to 4.
			if (!row.isValid(design))
				return error("Row " + (i + 1) + ": " + row.variableName + " is not a "
						+ DesignVariable.TYPE_NAMES[row.getVariableType()] + " variable of the design");
		}
		return true;
	}

	private boolean error(String message) {
		JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
		return false;
	}

	public void commit() {
		config.setPublishTopic(topicTF.getText().trim());
		config.setRetainedMessage(retainedCB.isSelected());
		// The array holds the model's JsonField objects themselves, so the config and the table
		// share them after commit.
		config.setJsonFields(tableModel.rows.toArray(new JsonField[0]));
	}

	class JsonFieldsTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		final String[] columnNames = { "JSON Field Name", "Griffin Variable", "Griffin Variable Type" };
		final ArrayList<JsonField> rows = new ArrayList<>();

		/**
		 * A null array, as passed by the field initializer, gives an empty model.
		 */
		JsonFieldsTableModel(JsonField[] fields) {
			if (fields != null)
				for (JsonField field : fields)
					rows.add(new JsonField(field));
		}

		@Override
		public int getRowCount() {
			return rows.size();
		}

		@Override
		public int getColumnCount() {
			return columnNames.length;
		}

		@Override
		public String getColumnName(int column) {
			return columnNames[column];
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return true;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			JsonField row = rows.get(rowIndex);
			switch (columnIndex) {
				case 0:
					return row.jsonField;
				case 1:
					return row.variableName;
				// Every column past 1 shows the type name; there are only three columns.
				default:
					return DesignVariable.TYPE_NAMES[row.getVariableType()];
			}
		}

		/**
		 * A type name other than Number, String, Number Array and String Array leaves the type.
		 */
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			JsonField row = rows.get(rowIndex);
			// Null becomes empty and text is trimmed, so a cell of only spaces stores an empty
			// string that validateConfig reports.
			String text = aValue == null ? "" : aValue.toString().trim();
			switch (columnIndex) {
				case 0:
					row.jsonField = text;
					break;
				case 1:
					row.variableName = text;
					break;
				default:
					// A case-insensitive match against TYPE_NAMES 1 to 4 sets the type, so typing
					// string array in lower case selects index 4.
					for (int i = 1; i <= 4; i++)
						if (DesignVariable.TYPE_NAMES[i].equalsIgnoreCase(text))
							row.setVariableType(i);
			}
			fireTableRowsUpdated(rowIndex, rowIndex);
		}

		/** A new row below the selected one (or at the end), of the same type. */
		void addRow(int reference) {
			// With three rows and row 1 selected, the new row goes to index 2 with row 1's type.
			// With no selection, where JTable gives -1, it goes to index 3 with type 1, a number.
			boolean below = reference >= 0 && reference < rows.size();
			int index = below ? reference + 1 : rows.size();
			rows.add(index, new JsonField("", "", below ? rows.get(reference).getVariableType() : 1));
			fireTableRowsInserted(index, index);
		}

		void removeRows(int[] rowIdxs) {
			// Sorting and then removing from the highest index keeps the lower indexes pointing at
			// the same rows: a selection of 4 and 1 removes row 4, then row 1. The sort reorders
			// the passed array in place. An empty selection removes nothing but still refreshes
			// the table.
			Arrays.sort(rowIdxs);
			for (int i = rowIdxs.length - 1; i >= 0; i--)
				rows.remove(rowIdxs[i]);
			fireTableDataChanged();
		}
	}

	private void initComponents() {
		topicLabel = new JLabel();
		topicTF = new JTextField();
		retainedCB = new JCheckBox();
		fieldsPanel = new JPanel();
		fieldsScrollPane = new JScrollPane();
		fieldsTable = new JTable(tableModel);
		addB = new JButton();
		removeB = new JButton();

		topicLabel.setText("Topic :");
		retainedCB.setText("Retained message");

		fieldsPanel.setBorder(BorderFactory.createTitledBorder("JSON fields to publish"));
		fieldsScrollPane.setViewportView(fieldsTable);
		addB.setText("Add");
		addB.addActionListener(this::addBActionPerformed);
		removeB.setText("Remove");
		removeB.addActionListener(this::removeBActionPerformed);

		GroupLayout fieldsPanelLayout = new GroupLayout(fieldsPanel);
		fieldsPanel.setLayout(fieldsPanelLayout);
		fieldsPanelLayout.setHorizontalGroup(
			fieldsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(fieldsScrollPane, GroupLayout.DEFAULT_SIZE, 600, Short.MAX_VALUE)
			.addGroup(fieldsPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(addB)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(removeB)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		fieldsPanelLayout.setVerticalGroup(
			fieldsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(fieldsPanelLayout.createSequentialGroup()
				.addComponent(fieldsScrollPane, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(fieldsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(addB)
					.addComponent(removeB)))
		);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(topicLabel)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(topicTF, GroupLayout.DEFAULT_SIZE, 500, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(retainedCB)
				.addContainerGap())
			.addComponent(fieldsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(topicLabel)
					.addComponent(topicTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(retainedCB))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(fieldsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}

	private void addBActionPerformed(ActionEvent evt) {
		// getSelectedRow returns the first selected row, or -1 when none is selected.
		tableModel.addRow(fieldsTable.getSelectedRow());
	}

	private void removeBActionPerformed(ActionEvent evt) {
		tableModel.removeRows(fieldsTable.getSelectedRows());
	}

	private JButton addB;
	private JPanel fieldsPanel;
	private JScrollPane fieldsScrollPane;
	private JTable fieldsTable;
	private JButton removeB;
	private JCheckBox retainedCB;
	private JLabel topicLabel;
	private JTextField topicTF;
}
