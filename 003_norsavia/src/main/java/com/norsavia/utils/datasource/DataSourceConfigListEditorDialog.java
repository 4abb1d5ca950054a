/*
 * Document-modal dialog that edits data source settings in a table. The constructor copies the
 * given configs into a ConfigTableModel, installs a type combo box, a password editor and a
 * masking renderer, and sizes the columns. Add and Remove change the model's list. OK checks every
 * row, trims the text fields and records OK before disposing; Cancel or closing the window leaves
 * CANCEL. After the dialog closes, the caller reads getAction and getConfigs, and the objects it
 * passed in are never changed.
 */
package com.norsavia.utils.datasource;

import com.norsavia.utils.ui.ComboBoxCellEditor;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Edits the list of the application's SQL data sources. The dialog works on copies: getConfigs
 * gives the edited list, and getAction tells whether OK (1) or Cancel (0) closed it.
 */
public class DataSourceConfigListEditorDialog extends javax.swing.JDialog {

	private static final long serialVersionUID = 1L;
	public static final int CANCEL = 0;
	public static final int OK = 1;
	/** Shown in the Type column; entry i stands for data source type i + 1. */
	static final String[] TYPE_NAMES = { "1 - TOP (SQL Server)", "2 - LIMIT (PostgreSQL)" };

	/**
	 * Starts at CANCEL, so any close other than a successful OK reports Cancel.
	 */
	private int action = CANCEL;
	private final ConfigTableModel tableModel;

	public DataSourceConfigListEditorDialog(Window parent, DataSourceConfig[] configs) {
		// DOCUMENT_MODAL blocks input to the parent's window tree while the dialog is shown.
		super(parent, Dialog.ModalityType.DOCUMENT_MODAL);
		initComponents();
		ArrayList<DataSourceConfig> copies = new ArrayList<>();
		// Each config is copied so that edits followed by Cancel do not reach the caller's
		// objects; a null array gives an empty list.
		if (configs != null) {
			for (DataSourceConfig cfg : configs)
				copies.add(new DataSourceConfig(cfg));
		}
		tableModel = new ConfigTableModel(copies);
		configTable.setModel(tableModel);
		// Column indexes follow ConfigTableModel.columnNames: 1 is Type and 5 is Password.
		configTable.getColumnModel().getColumn(1).setCellEditor(new ComboBoxCellEditor(TYPE_NAMES));
		configTable.getColumnModel().getColumn(5).setCellEditor(new DefaultCellEditor(new JPasswordField()));
		configTable.getColumnModel().getColumn(5).setCellRenderer(new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				// The cell shows only whether a password is set, as a fixed mask that reveals
				// neither its text nor its length; an empty or null value shows blank.
				String shown = value == null || value.toString().isEmpty() ? "" : "********";
				return super.getTableCellRendererComponent(table, shown, isSelected, hasFocus, row, column);
			}
		});
		// Preferred widths in pixels for the six columns, in column order.
		int[] widths = { 90, 140, 260, 300, 80, 80 };
		for (int i = 0; i < widths.length; i++)
			configTable.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
		pack();
	}

	private void initComponents() {
		jScrollPane1 = new JScrollPane();
		configTable = new JTable();
		addB = new JButton();
		removeB = new JButton();
		okB = new JButton();
		cancelB = new JButton();
		jPanel1 = new JPanel();
		jScrollPane2 = new JScrollPane();
		infoTA = new JTextArea();

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("SQL Data Sources");

		configTable.setRowHeight(22);
		// Commits an open cell edit when the table loses focus, e.g. to a button, so typed text is
		// not lost.
		configTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		jScrollPane1.setViewportView(configTable);

		addB.setText("Add");
		addB.addActionListener(evt -> addBActionPerformed(evt));
		removeB.setText("Remove");
		removeB.addActionListener(evt -> removeBActionPerformed(evt));
		okB.setText("OK");
		okB.addActionListener(evt -> okBActionPerformed(evt));
		cancelB.setText("Cancel");
		// Cancel only disposes, which leaves action at CANCEL.
		cancelB.addActionListener(evt -> dispose());

		jPanel1.setBorder(BorderFactory.createTitledBorder("Information"));
		infoTA.setEditable(false);
		infoTA.setLineWrap(true);
		infoTA.setWrapStyleWord(true);
		infoTA.setRows(5);
		infoTA.setText("Each data source is a database connection the SQL components of this application choose by name (names ignore case). "
				+ "Data Source Class: the javax.sql.DataSource class of the JDBC driver, e.g. com.microsoft.sqlserver.jdbc.SQLServerDataSource, "
				+ "org.postgresql.ds.PGSimpleDataSource or org.h2.jdbcx.JdbcDataSource; its jar must be on the class path. "
				+ "Connection URL: the driver's JDBC URL, e.g. jdbc:sqlserver://host:1433;databaseName=Plant. "
				+ "Type: how rows are limited and names quoted: 1 = SELECT TOP n and [name] (SQL Server), 2 = LIMIT n and \"name\" (PostgreSQL); "
				+ "with type 2 a blank username or password is left out.\n"
				+ "Connections are pooled; a changed source gets a new pool.");
		infoTA.setCaretPosition(0);
		jScrollPane2.setViewportView(infoTA);

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 700, Short.MAX_VALUE)
		);
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
		);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 950, Short.MAX_VALUE)
					.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addGroup(layout.createSequentialGroup()
						.addComponent(addB)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(removeB)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(okB)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(cancelB)))
				.addContainerGap())
		);
		// Gives the four buttons the same size.
		layout.linkSize(addB, removeB, okB, cancelB);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(addB)
					.addComponent(removeB)
					.addComponent(okB)
					.addComponent(cancelB))
				.addContainerGap())
		);
	}

	private void addBActionPerformed(ActionEvent evt) {
		tableModel.addConfig();
	}

	private void removeBActionPerformed(ActionEvent evt) {
		// Any open editor is stopped first so that it cannot write its value into a row that the
		// deletion removes or moves.
		stopEditing();
		int[] rows = configTable.getSelectedRows();
		// Rows are removed from the highest index down, so earlier removals do not shift the
		// indexes still to come; e.g. a selection of {1, 3} removes 3 and then 1.
		Arrays.sort(rows);
		for (int i = rows.length - 1; i >= 0; i--)
			tableModel.removeConfig(rows[i]);
	}

	/**
	 * Closes with OK only when every row has a name, used once (ignoring case), a data source
	 * class and a URL.
	 */
	private void okBActionPerformed(ActionEvent evt) {
		// Stopping the editor commits a value still being typed, so that value is checked too.
		stopEditing();
		HashSet<String> names = new HashSet<>();
		for (DataSourceConfig cfg : tableModel.configs) {
			String name = cfg.getName().trim();
			String message = null;
			// The first failing row stops the check with a single message. Names are compared
			// trimmed and in lower case, so "Plant" and " plant " clash.
			if (name.isEmpty())
				message = "Enter a name for every data source";
			else if (!names.add(name.toLowerCase()))
				message = "The data source name " + name + " is used twice";
			else if (cfg.getDataSourceClassName().trim().isEmpty())
				message = "Enter the data source class of " + name;
			else if (cfg.getConnectionUrl().trim().isEmpty())
				message = "Enter the connection URL of " + name;
			if (message != null) {
				JOptionPane.showMessageDialog(this, message, "Invalid Data Source", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		// Trimming happens only once every row has passed, so a rejected attempt leaves the user's
		// text as typed.
		for (DataSourceConfig cfg : tableModel.configs) {
			cfg.setName(cfg.getName().trim());
			cfg.setDataSourceClassName(cfg.getDataSourceClassName().trim());
			cfg.setConnectionUrl(cfg.getConnectionUrl().trim());
		}
		action = OK;
		dispose();
	}

	private void stopEditing() {
		if (configTable.isEditing())
			configTable.getCellEditor().stopCellEditing();
	}

	/** @return OK (1) when the dialog was closed with OK, else CANCEL (0) */
	public int getAction() {
		return action;
	}

	/** @return the edited data sources */
	public DataSourceConfig[] getConfigs() {
		// Builds a new array on each call, holding the edited config objects themselves.
		return tableModel.configs.toArray(new DataSourceConfig[0]);
	}

	/**
	 * One row per data source: name, type, data source class, URL, username and password.
	 */
	class ConfigTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		final ArrayList<DataSourceConfig> configs;
		final String[] columnNames = { "Name", "Type", "Data Source Class", "Connection URL", "Username", "Password" };

		ConfigTableModel(ArrayList<DataSourceConfig> configs) {
			this.configs = configs;
		}

		void addConfig() {
			configs.add(new DataSourceConfig());
			// The new row gets the DataSourceConfig defaults: type 1, the default class name and
			// empty strings.
			fireTableRowsInserted(configs.size() - 1, configs.size() - 1);
		}

		void removeConfig(int row) {
			configs.remove(row);
			fireTableRowsDeleted(row, row);
		}

		public int getRowCount() {
			return configs.size();
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		public String getColumnName(int col) {
			return columnNames[col];
		}

		public boolean isCellEditable(int row, int col) {
			return true;
		}

		public Object getValueAt(int row, int col) {
			DataSourceConfig cfg = configs.get(row);
			switch (col) {
				case 0:
					return cfg.getName();
				case 1:
					int type = cfg.getDataSourceType();
					// A type that has an entry shows that entry and any other number shows as
					// plain digits; e.g. 2 gives TYPE_NAMES[1] and 7 gives "7".
					return type >= 1 && type <= TYPE_NAMES.length ? TYPE_NAMES[type - 1] : Integer.toString(type);
				case 2:
					return cfg.getDataSourceClassName();
				case 3:
					return cfg.getConnectionUrl();
				case 4:
					return cfg.getUsername();
				default:
					return cfg.getPassword();
			}
		}

		public void setValueAt(Object value, int row, int col) {
			DataSourceConfig cfg = configs.get(row);
			// A null value is stored as "".
			String text = value == null ? "" : value.toString();
			switch (col) {
				case 0:
					cfg.setName(text);
					break;
				case 1:
					// Text that is not in TYPE_NAMES, such as "7" shown for an unknown type,
					// leaves the type unchanged.
					int index = Arrays.asList(TYPE_NAMES).indexOf(text);
					if (index >= 0)
						cfg.setDataSourceType(index + 1);
					break;
				case 2:
					cfg.setDataSourceClassName(text);
					break;
				case 3:
					cfg.setConnectionUrl(text);
					break;
				case 4:
					cfg.setUsername(text);
					break;
				// Column 5, the password.
				default:
					cfg.setPassword(text);
			}
			fireTableCellUpdated(row, col);
		}
	}

	private JButton addB;
	private JButton cancelB;
	private JTable configTable;
	private JTextArea infoTA;
	private JPanel jPanel1;
	private JScrollPane jScrollPane1;
	private JScrollPane jScrollPane2;
	private JButton okB;
	private JButton removeB;
}
