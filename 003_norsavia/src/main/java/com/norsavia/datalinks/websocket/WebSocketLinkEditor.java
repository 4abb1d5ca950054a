/*
 * A Swing panel that shows a WebSocketLinkConfig's settings and lets the user check and then store
 * them. The constructor builds the components, fills them from the config and wraps copies of the
 * field mappings in FieldsTableModel, which the Add and Remove buttons and the table edit.
 * validateConfig checks the URL scheme, both numbers and the rows, and shows the first problem in
 * a dialog. commit writes every field back and parses the numbers again with number, which gives
 * null for any text that validateConfig would reject.
 */
package com.norsavia.datalinks.websocket;

import com.norsavia.common.Data;
import com.norsavia.datalinks.ui.IDataLinkEditor;
import com.norsavia.utils.ui.ComboBoxCellEditor;
import com.norsavia.utils.ui.ExcelAdapter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.table.AbstractTableModel;

/**
 * Edits the WebSocket settings of a link: the server URL, timeout, ping interval, per-message
 * deflate, the message sent on connecting and the JSON fields read from the messages. The fields
 * are edited as copies until commit.
 */
public class WebSocketLinkEditor extends JPanel implements IDataLinkEditor {

	private static final long serialVersionUID = 1L;

	private final WebSocketLinkConfig config;
	private final FieldsTableModel tableModel;

	/**
	 * initComponents must run first, because the lines below fill the components it creates.
	 */
	public WebSocketLinkEditor(WebSocketLinkConfig config) {
		this.config = config;
		initComponents();
		urlTF.setText(config.getServerURL());
		timeoutTF.setText(Integer.toString(config.getTimeoutSeconds()));
		pingTF.setText(Integer.toString(config.getPingIntervalSeconds()));
		deflateCB.setSelected(config.isPerMessageDeflate());
		connectMessageTA.setText(config.getConnectMessage());
		// The model holds copies of the mappings, so row edits reach the config only through
		// commit's setMappings.
		tableModel = new FieldsTableModel(config.getMappings());
		fieldsTable.setModel(tableModel);
		// Ends a cell edit when the table loses focus, for example to a dialog button, so the
		// typed text reaches the model.
		fieldsTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		// The data type column edits by name from Data.VALUE_TYPE_NAMES; setValueAt turns the
		// chosen name back into its index.
		fieldsTable.getColumnModel().getColumn(1).setCellEditor(new ComboBoxCellEditor(Data.VALUE_TYPE_NAMES));
		new ExcelAdapter(fieldsTable);
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	public boolean validateConfig() {
		// A cell still being edited is stopped first, so its text is in the model before the rows
		// are checked.
		if (fieldsTable.isEditing())
			fieldsTable.getCellEditor().stopCellEditing();
		String url = urlTF.getText().trim();
		String scheme = null;
		try {
			scheme = new URI(url).getScheme();
		} catch (Exception ex) {
			// reported below
		}
		if (!"ws".equalsIgnoreCase(scheme) && !"wss".equalsIgnoreCase(scheme))
			return error("Enter a server URL starting with ws:// or wss://");
		// Text such as "0", "abc" or an empty field gives null and shows this error.
		if (number(timeoutTF, 1) == null)
			return error("Enter a timeout of at least 1 second");
		if (number(pingTF, 0) == null)
			return error("Enter a ping interval of 0 (no pings) or more seconds");
		// The rows are checked last, and only their first problem is reported.
		String fieldError = tableModel.errorInRows();
		if (fieldError != null)
			return error(fieldError);
		return true;
	}

	private boolean error(String message) {
		JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
		return false;
	}

	/** The field's whole number, at least min, or null. */
	private static Integer number(JTextField field, int min) {
		try {
			int value = Integer.parseInt(field.getText().trim());
			// With min 1, " 5 " gives 5 while "0" and "1.5" give null.
			return value < min ? null : value;
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	@Override
	public void commit() {
		// Trimmed just as validateConfig trimmed it before checking the scheme.
		config.setServerURL(urlTF.getText().trim());
		config.setTimeoutSeconds(number(timeoutTF, 1));
		config.setPingIntervalSeconds(number(pingTF, 0));
		config.setPerMessageDeflate(deflateCB.isSelected());
		// Stored as typed, without trimming; an empty message makes the link send nothing on
		// connecting.
		config.setConnectMessage(connectMessageTA.getText());
		config.setMappings(tableModel.getFields());
	}

	class FieldsTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		/**
		 * The column indexes 0 and 1 used in getValueAt and setValueAt follow this order.
		 */
		final String[] columnNames = { "JSON Field Path", "Data Type" };
		final ArrayList<MessageFieldInfo> rows = new ArrayList<MessageFieldInfo>();

		/**
		 * Each row is a fresh MessageFieldInfo, so edits never change the config's own objects.
		 */
		FieldsTableModel(MessageFieldInfo[] fields) {
			for (MessageFieldInfo field : fields)
				rows.add(new MessageFieldInfo(field.getFieldPath(), field.getDataType()));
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
			MessageFieldInfo row = rows.get(rowIndex);
			if (columnIndex == 0)
				return row.getFieldPath();
			int type = row.getDataType();
			// A stored type outside the list shows as an empty cell instead of throwing.
			return type >= 0 && type < Data.VALUE_TYPE_NAMES.length ? Data.VALUE_TYPE_NAMES[type] : "";
		}

		/**
		 * A type name that matches none of Data.VALUE_TYPE_NAMES leaves the type unchanged.
		 */
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			MessageFieldInfo row = rows.get(rowIndex);
			// A null value becomes empty text, which errorInRows then reports for the path column.
			String text = aValue == null ? "" : aValue.toString().trim();
			// For the type column, names are compared ignoring case and, since the loop does not
			// stop, the last match wins.
			if (columnIndex == 0)
				row.setFieldPath(text);
			else
				for (int i = 0; i < Data.VALUE_TYPE_NAMES.length; i++)
					if (Data.VALUE_TYPE_NAMES[i].equalsIgnoreCase(text))
						row.setDataType(i);
			// Fired after either column changes, so the row repaints with the stored value, which
			// is the old type when the name matched none.
			fireTableRowsUpdated(rowIndex, rowIndex);
		}

		/** The first problem in row order, or null. */
		String errorInRows() {
			// Paths are compared exactly as typed, with case.
			HashSet<String> paths = new HashSet<String>();
			for (int i = 0; i < rows.size(); i++) {
				MessageFieldInfo row = rows.get(i);
				// Rows are numbered from 1 in the message.
				if (row.getFieldPath() == null || row.getFieldPath().isEmpty())
					return "Enter a JSON field path in row " + (i + 1);
				if (!paths.add(row.getFieldPath()))
					return "Duplicate JSON field path " + row.getFieldPath();
			}
			return null;
		}

		MessageFieldInfo[] getFields() {
			return rows.toArray(new MessageFieldInfo[0]);
		}

		/** A new row below the selected one (or at the end), of the same data type. */
		void addRow(int reference) {
			// The reference comes from getSelectedRow, which is -1 with no selection; then the row
			// is appended with type 0. With row 2 of 5 selected, the new row goes to index 3 with
			// row 2's type.
			boolean below = reference >= 0 && reference < rows.size();
			int index = below ? reference + 1 : rows.size();
			rows.add(index, new MessageFieldInfo("", below ? rows.get(reference).getDataType() : 0));
			fireTableRowsInserted(index, index);
		}

		void removeRows(int[] rowIdxs) {
			// Sorting the caller's array in place and removing from the highest index down keeps
			// the earlier indexes valid; {3, 1} becomes {1, 3}, then 3 is removed and then 1.
			Arrays.sort(rowIdxs);
			for (int i = rowIdxs.length - 1; i >= 0; i--)
				rows.remove(rowIdxs[i]);
			// The removed rows need not be next to each other, so the whole table is refreshed; an
			// empty selection removes nothing but still refreshes.
			fireTableDataChanged();
		}
	}

	private void initComponents() {
		urlLabel = new JLabel("Server URL:");
		urlTF = new JTextField();
		timeoutLabel = new JLabel("Timeout (s):");
		timeoutTF = new JTextField(5);
		pingLabel = new JLabel("Ping Interval (s, 0 = none):");
		pingTF = new JTextField(5);
		deflateCB = new JCheckBox("Per-message deflate");
		connectMessageLabel = new JLabel("Connect Message:");
		connectMessageScrollPane = new JScrollPane();
		connectMessageTA = new JTextArea(3, 40);
		fieldsPanel = new JPanel();
		fieldsScrollPane = new JScrollPane();
		fieldsTable = new JTable();
		buttonsPanel = new JPanel();
		addB = new JButton("Add");
		removeB = new JButton("Remove");

		urlTF.setToolTipText("e.g. ws://localhost:8080/ws or wss://example.com/ws");
		deflateCB.setToolTipText("Not offered by this client: the messages come uncompressed");
		connectMessageTA.setToolTipText("Sent once on connecting, e.g. a subscribe request; empty sends nothing");
		connectMessageScrollPane.setViewportView(connectMessageTA);

		fieldsPanel.setBorder(BorderFactory.createTitledBorder("JSON fields to read (path: names joined by '.', [n] into arrays)"));
		fieldsPanel.setLayout(new BorderLayout());
		fieldsScrollPane.setViewportView(fieldsTable);
		fieldsPanel.add(fieldsScrollPane, BorderLayout.CENTER);
		buttonsPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		addB.addActionListener(this::addBActionPerformed);
		buttonsPanel.add(addB);
		removeB.addActionListener(this::removeBActionPerformed);
		buttonsPanel.add(removeB);
		fieldsPanel.add(buttonsPanel, BorderLayout.SOUTH);

		// The labels form one column and the inputs a second column; the timeout row also holds
		// the ping field and the checkbox, and the fields panel spans the full width below.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(urlLabel)
					.addComponent(timeoutLabel)
					.addComponent(connectMessageLabel))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(urlTF, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
					.addGroup(layout.createSequentialGroup()
						.addComponent(timeoutTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(pingLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(pingTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(deflateCB))
					.addComponent(connectMessageScrollPane, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE))
				.addContainerGap())
			.addComponent(fieldsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		// Only the fields panel may grow upward of its preferred size, so extra height goes to the
		// table.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(urlLabel)
					.addComponent(urlTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(timeoutLabel)
					.addComponent(timeoutTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(pingLabel)
					.addComponent(pingTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(deflateCB))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(connectMessageLabel)
					.addComponent(connectMessageScrollPane, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(fieldsPanel, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE))
		);
	}

	private void addBActionPerformed(ActionEvent evt) {
		// Passes -1 when no row is selected, which makes addRow append.
		tableModel.addRow(fieldsTable.getSelectedRow());
	}

	private void removeBActionPerformed(ActionEvent evt) {
		// Passes an empty array when nothing is selected.
		tableModel.removeRows(fieldsTable.getSelectedRows());
	}

	private JButton addB;
	private JPanel buttonsPanel;
	private JLabel connectMessageLabel;
	private JScrollPane connectMessageScrollPane;
	private JTextArea connectMessageTA;
	private JCheckBox deflateCB;
	private JPanel fieldsPanel;
	private JScrollPane fieldsScrollPane;
	private JTable fieldsTable;
	private JLabel pingLabel;
	private JTextField pingTF;
	private JButton removeB;
	private JLabel timeoutLabel;
	private JTextField timeoutTF;
	private JLabel urlLabel;
	private JTextField urlTF;
}
