/*
 * Edits a SqlRead component in a three-tab customizer. initializeCustomizer loads the bean into
 * the fields and into two table models that hold copies of its columns and parameters.
 * commitChanges checks every entry, shows the first problem in a message and returns false; only
 * when all checks pass does it write everything back. Whether the data source or the server fields
 * are shown and saved is decided each time from the bean's stored server and database name. Every
 * edit of the filter condition rebuilds the parameter list through a document listener, keeping
 * the SQL types already chosen for variables still present.
 */
package com.norsavia.components.sqlread;

import com.norsavia.design.Design;
import com.norsavia.design.gui.DesignVariableChooser;
import com.norsavia.design.gui.DesignVariableTextField;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.design.utils.IMessageWithVariables;
import com.norsavia.utils.ui.ComboBoxCellEditor;
import com.norsavia.utils.ui.ExcelAdapter;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;

/**
 * Customizer for SqlRead: the connection (a named data source, or the server fields of a
 * component set up with them), the table, the columns to read into variables, the filter
 * condition with its parameters, the order, the row limit and the result mode.
 */
public class SqlReadCustomizer extends GAppBeanCustomizer {

	private static final long serialVersionUID = 1L;
	ExcelAdapter excelAdapter;
	/**
	 * Null until initializeCustomizer creates it; the Add and Remove buttons and commitChanges all
	 * use it.
	 */
	SqlColumnsTableModel sqlColumnsTableModel;
	/**
	 * Null until initializeCustomizer creates it; filterConditionChanged does nothing while it is
	 * null.
	 */
	FilterParametersTableModel filterParamTableModel;

	public SqlReadCustomizer() {
		initComponents();
		// Created after initComponents, because it needs the read-columns table to exist.
		excelAdapter = new ExcelAdapter(readColJTable);

		// Every edit of the condition derives the parameter list again.
		filterTA.getDocument().addDocumentListener(new DocumentListener() {
			// All three document events lead to the same rebuild, so typing, deleting and
			// replacing text are handled alike.
			public void insertUpdate(DocumentEvent e) {
				filterConditionChanged();
			}

			public void removeUpdate(DocumentEvent e) {
				filterConditionChanged();
			}

			public void changedUpdate(DocumentEvent e) {
				filterConditionChanged();
			}
		});
	}

	/**
	 * Builds three tabs. Table Info holds the data source or server panel, the table, order,
	 * limit, array mode and information. Read Columns holds the column table with Add and Remove.
	 * Filter Condition holds the condition text, the insert buttons and the parameter table. Both
	 * connection panels are laid out here, and initializeCustomizer hides one of them.
	 */
	private void initComponents() {
		jTabbedPane1 = new JTabbedPane();
		tableInfoPanel = new JPanel();
		dataSourcePanel = new JPanel();
		jLabel8 = new JLabel();
		dataSourceCB = new JComboBox<>();
		editDataSourcesB = new JButton();
		serverInfoPanel = new JPanel();
		jLabel2 = new JLabel();
		dbTypeCB = new JComboBox<>();
		jLabel1 = new JLabel();
		hostTF = new DesignVariableTextField();
		jLabel7 = new JLabel();
		portTF = new JTextField();
		jLabel3 = new JLabel();
		dbNameTF = new DesignVariableTextField();
		jLabel4 = new JLabel();
		loginTF = new DesignVariableTextField();
		jLabel5 = new JLabel();
		passwordTF = new DesignVariableTextField();
		jLabel6 = new JLabel();
		tableNameTF = new DesignVariableTextField();
		jLabel9 = new JLabel();
		orderByTF = new JTextField();
		jLabel10 = new JLabel();
		limitTF = new DesignVariableTextField();
		resultArrayCB = new JCheckBox();
		jPanel1 = new JPanel();
		jScrollPane1 = new JScrollPane();
		infoTA = new JTextArea();
		columnsPanel = new JPanel();
		jScrollPane2 = new JScrollPane();
		readColJTable = new JTable();
		addColButton = new JButton();
		removeColButton = new JButton();
		filterPanel = new JPanel();
		jPanel4 = new JPanel();
		jScrollPane3 = new JScrollPane();
		filterTA = new JTextArea();
		filterInsertButton = new JButton();
		filterInsertStrButton = new JButton();
		jPanel5 = new JPanel();
		jScrollPane4 = new JScrollPane();
		filterParamJTable = new JTable();

		// Data source panel
		jLabel8.setText("SQL Data Source :");
		editDataSourcesB.setText("Edit Data Source List");
		editDataSourcesB.addActionListener(evt -> editDataSourcesBActionPerformed(evt));

		GroupLayout dataSourcePanelLayout = new GroupLayout(dataSourcePanel);
		dataSourcePanel.setLayout(dataSourcePanelLayout);
		dataSourcePanelLayout.setHorizontalGroup(
			dataSourcePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(dataSourcePanelLayout.createSequentialGroup()
				.addComponent(jLabel8)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(dataSourceCB, 0, 300, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(editDataSourcesB))
		);
		dataSourcePanelLayout.setVerticalGroup(
			dataSourcePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
			.addComponent(jLabel8)
			.addComponent(dataSourceCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
			.addComponent(editDataSourcesB)
		);

		// Server panel, for components set up with a server rather than a data source
		jLabel2.setText("SQL Database Type :");
		// Only one entry is offered, and commitChanges stores MS_SQL_SERVER without reading this
		// combo.
		dbTypeCB.setModel(new DefaultComboBoxModel<>(new String[] { "Microsoft SQL Server" }));
		jLabel1.setText("Server Host :");
		jLabel7.setText("Server Port :");
		jLabel3.setText("Database Name :");
		jLabel4.setText("Username :");
		jLabel5.setText("Password :");

		GroupLayout serverInfoPanelLayout = new GroupLayout(serverInfoPanel);
		serverInfoPanel.setLayout(serverInfoPanelLayout);
		serverInfoPanelLayout.setHorizontalGroup(
			serverInfoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(serverInfoPanelLayout.createSequentialGroup()
				.addGroup(serverInfoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jLabel2)
					.addComponent(jLabel1)
					.addComponent(jLabel7)
					.addComponent(jLabel3)
					.addComponent(jLabel4)
					.addComponent(jLabel5))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(serverInfoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(dbTypeCB, 0, 300, Short.MAX_VALUE)
					.addComponent(hostTF, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
					.addComponent(portTF, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
					.addComponent(dbNameTF, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
					.addComponent(loginTF, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
					.addComponent(passwordTF, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)))
		);
		serverInfoPanelLayout.setVerticalGroup(
			serverInfoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(serverInfoPanelLayout.createSequentialGroup()
				.addGroup(serverInfoPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel2)
					.addComponent(dbTypeCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(serverInfoPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel1)
					.addComponent(hostTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(serverInfoPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel7)
					.addComponent(portTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(serverInfoPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel3)
					.addComponent(dbNameTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(serverInfoPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel4)
					.addComponent(loginTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(serverInfoPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel5)
					.addComponent(passwordTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
		);

		jLabel6.setText("Table Name :");
		jLabel9.setText("Order By :");
		jLabel10.setText("Limit Number of Rows :");
		resultArrayCB.setText("Result as arrays (one variable per column holds all rows)");

		jPanel1.setBorder(BorderFactory.createTitledBorder("Information"));
		infoTA.setEditable(false);
		infoTA.setLineWrap(true);
		infoTA.setWrapStyleWord(true);
		infoTA.setRows(7);
		infoTA.setText("Reads the columns of the Read Columns tab from the table, keeping the rows that meet the filter condition. "
				+ "Table Name: the table as named in the database (it is quoted, so write it as stored), or a string variable holding it. "
				+ "Order By: SQL put after ORDER BY, e.g. Time DESC. Limit Number of Rows: a number or number variable; blank or 0 reads all rows.\n"
				+ "Each row fires the output \"Iterate for each SQL Row\" with the column variables, ColumnValues (the numeric columns) and RowIndex set; no row fires nothing. "
				+ "With the result as arrays, the output fires once with one array per column and ArraySize.\n"
				+ "A SQL NULL gives the column's Null Value (a variable, or a number for a Number column) when Replace Null is set, else a bad number or an empty string. "
				+ "Any error fires the output \"Error during SQL read\".");
		infoTA.setCaretPosition(0);
		jScrollPane1.setViewportView(infoTA);

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
		);
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 130, Short.MAX_VALUE)
		);

		GroupLayout tableInfoPanelLayout = new GroupLayout(tableInfoPanel);
		tableInfoPanel.setLayout(tableInfoPanelLayout);
		tableInfoPanelLayout.setHorizontalGroup(
			tableInfoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(tableInfoPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(tableInfoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(dataSourcePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(serverInfoPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addGroup(tableInfoPanelLayout.createSequentialGroup()
						.addGroup(tableInfoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(jLabel6)
							.addComponent(jLabel9)
							.addComponent(jLabel10))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(tableInfoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(tableNameTF, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
							.addComponent(orderByTF, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
							.addComponent(limitTF, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)))
					.addComponent(resultArrayCB)
					.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addContainerGap())
		);
		tableInfoPanelLayout.setVerticalGroup(
			tableInfoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(tableInfoPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(dataSourcePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addComponent(serverInfoPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(tableInfoPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel6)
					.addComponent(tableNameTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(tableInfoPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel9)
					.addComponent(orderByTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(tableInfoPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel10)
					.addComponent(limitTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(resultArrayCB)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addContainerGap())
		);

		jTabbedPane1.addTab("Table Info", tableInfoPanel);

		// Read columns
		jScrollPane2.setViewportView(readColJTable);
		addColButton.setText("Add");
		// Appends an empty SqlColumn row to the end of the table.
		addColButton.addActionListener(evt -> sqlColumnsTableModel.addColumn());
		removeColButton.setText("Remove");
		removeColButton.addActionListener(evt -> removeColButtonActionPerformed(evt));

		GroupLayout columnsPanelLayout = new GroupLayout(columnsPanel);
		columnsPanel.setLayout(columnsPanelLayout);
		columnsPanelLayout.setHorizontalGroup(
			columnsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 600, Short.MAX_VALUE)
			.addGroup(GroupLayout.Alignment.TRAILING, columnsPanelLayout.createSequentialGroup()
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(addColButton)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(removeColButton)
				.addContainerGap())
		);
		columnsPanelLayout.setVerticalGroup(
			columnsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(columnsPanelLayout.createSequentialGroup()
				.addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(columnsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(addColButton)
					.addComponent(removeColButton))
				.addContainerGap())
		);

		jTabbedPane1.addTab("Read Columns", columnsPanel);

		// Filter condition
		jPanel4.setBorder(BorderFactory.createTitledBorder("SQL Condition (after WHERE; each {{variable}} is passed as a parameter)"));
		filterTA.setColumns(20);
		filterTA.setRows(5);
		jScrollPane3.setViewportView(filterTA);
		GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
		jPanel4.setLayout(jPanel4Layout);
		jPanel4Layout.setHorizontalGroup(
			jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
		);
		jPanel4Layout.setVerticalGroup(
			jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
		);

		filterInsertButton.setText("Insert Number Variable ...");
		// Both insert buttons share insertVariable and differ only in the variable type they pass.
		filterInsertButton.addActionListener(evt -> insertVariable(1));
		filterInsertStrButton.setText("Insert String Variable ...");
		filterInsertStrButton.addActionListener(evt -> insertVariable(2));

		jPanel5.setBorder(BorderFactory.createTitledBorder("Filter Parameters"));
		jScrollPane4.setViewportView(filterParamJTable);
		GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
		jPanel5.setLayout(jPanel5Layout);
		jPanel5Layout.setHorizontalGroup(
			jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane4, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
		);
		jPanel5Layout.setVerticalGroup(
			jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane4, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
		);

		GroupLayout filterPanelLayout = new GroupLayout(filterPanel);
		filterPanel.setLayout(filterPanelLayout);
		filterPanelLayout.setHorizontalGroup(
			filterPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.addGroup(GroupLayout.Alignment.TRAILING, filterPanelLayout.createSequentialGroup()
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(filterInsertStrButton)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(filterInsertButton)
				.addContainerGap())
			.addComponent(jPanel5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		filterPanelLayout.setVerticalGroup(
			filterPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(filterPanelLayout.createSequentialGroup()
				.addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(filterPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(filterInsertButton)
					.addComponent(filterInsertStrButton))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanel5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		jTabbedPane1.addTab("Filter Condition", filterPanel);

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jTabbedPane1, GroupLayout.DEFAULT_SIZE, 640, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jTabbedPane1, GroupLayout.DEFAULT_SIZE, 480, Short.MAX_VALUE)
		);
	}

	private void removeColButtonActionPerformed(ActionEvent evt) {
		// An open cell edit is committed first, so the typed value reaches the model before rows
		// are removed.
		if (readColJTable.isEditing())
			readColJTable.getCellEditor().stopCellEditing();
		// Several rows may be selected; with none selected nothing happens.
		int[] rows = readColJTable.getSelectedRows();
		if (rows.length > 0)
			sqlColumnsTableModel.removeRows(rows);
	}

	private void editDataSourcesBActionPerformed(ActionEvent evt) {
		// The selection is saved because the combo gets a new model below.
		String curSelection = (String) dataSourceCB.getSelectedItem();
		DataSourceManager mgr = DataSourceManager.getInstance(getBean().getDesign());
		mgr.openDataSourceListEditor(SwingUtilities.getWindowAncestor(this));
		// The names are read again after the editor, so sources added or removed there show up.
		dataSourceCB.setModel(new DefaultComboBoxModel<>(mgr.getDataSourceNames()));
		// If the saved name no longer exists, the new model's first entry stays selected, because
		// a non-editable combo box ignores an item that is not in its list.
		if (curSelection != null)
			dataSourceCB.setSelectedItem(curSelection);
	}

	/**
	 * Puts the chosen variable of the type (1 number, 2 string) at the caret of the condition, in
	 * place of any selected text.
	 */
	private void insertVariable(int variableType) {
		// The current bean is passed to the chooser along with the design and the wanted variable
		// type.
		DesignVariableChooser chooser = new DesignVariableChooser(this, getBean().getDesign(), variableType, bean);
		// A result of 2 leaves the condition unchanged.
		if (chooser.showDialog() == 2)
			return;
		// replaceSelection fires the document listener, so the parameter table gains the new
		// variable at once.
		filterTA.replaceSelection(IMessageWithVariables.toHandlebarVariable(chooser.getSelectedVariableString()));
	}

	/** Server fields are shown only for a component already set up with a server and database. */
	private boolean usesDataSource(SqlRead sqlRead) {
		// Both must be blank. A component holding only a server, or only a database name, still
		// shows the server fields.
		return sqlRead.getSqlServer().trim().isEmpty() && sqlRead.getSqlDBName().trim().isEmpty();
	}

	/**
	 * Fills the controls from the bean and creates both table models. Add, Remove, condition edits
	 * and commitChanges all depend on those models, so this must run first.
	 */
	protected void initializeCustomizer() {
		SqlRead sqlRead = (SqlRead) getBean();
		Design design = sqlRead.getDesign();

		// One connection panel is shown and the other is hidden, following usesDataSource.
		if (usesDataSource(sqlRead)) {
			serverInfoPanel.setVisible(false);
			// The panel is both hidden and given a zero preferred size, so the Table Info tab
			// leaves it no room.
			serverInfoPanel.setPreferredSize(new Dimension(0, 0));
			dataSourceCB.setModel(new DefaultComboBoxModel<>(DataSourceManager.getInstance(design).getDataSourceNames()));
			// A stored name missing from the list leaves the combo's first entry selected.
			if (sqlRead.getDataSourceName() != null)
				dataSourceCB.setSelectedItem(sqlRead.getDataSourceName());
		} else {
			dataSourcePanel.setVisible(false);
			dataSourcePanel.setPreferredSize(new Dimension(0, 0));
			initTextField(hostTF, design, 2, sqlRead.getSqlServer());
			// The port is shown as text and parsed back, with a range check, in commitChanges.
			portTF.setText(Integer.toString(sqlRead.getSqlPort()));
			initTextField(dbNameTF, design, 2, sqlRead.getSqlDBName());
			initTextField(loginTF, design, 2, sqlRead.getSqlUserName());
			initTextField(passwordTF, design, 2, sqlRead.getSqlPassword());
		}
		initTextField(tableNameTF, design, 2, sqlRead.getSqlTableName());
		// A null limit shows as an empty field, which commitChanges accepts and stores as "".
		initTextField(limitTF, design, 1, sqlRead.getLimitNumberOfRows() == null ? "" : sqlRead.getLimitNumberOfRows());
		orderByTF.setText(sqlRead.getOrderResultsBy());
		resultArrayCB.setSelected(sqlRead.isResultAsArray());

		// The model copies each column, so table edits reach the bean only through a successful
		// commitChanges.
		sqlColumnsTableModel = new SqlColumnsTableModel(sqlRead.getReadColumns());
		readColJTable.setModel(sqlColumnsTableModel);
		// Set after setModel, because setModel rebuilds the table's columns and would drop any
		// editor set earlier. Column 1 is the SQL type and column 3 the variable type.
		readColJTable.getColumnModel().getColumn(1).setCellEditor(new ComboBoxCellEditor(SqlTypes.getSqlTypeNames()));
		readColJTable.getColumnModel().getColumn(3).setCellEditor(new ComboBoxCellEditor(new String[] { "Number", "String" }));

		// The condition goes in before the parameter model exists, so its listener keeps the stored
		// parameter types.
		filterTA.setText(sqlRead.getFilterCondition().getCondition());
		// The stored parameters are copied the same way, so editing their types touches the bean
		// only on commit.
		SqlColumn[] curParams = sqlRead.getFilterCondition().getParameters();
		SqlColumn[] filterParams = new SqlColumn[curParams.length];
		for (int i = 0; i < filterParams.length; i++)
			filterParams[i] = new SqlColumn(curParams[i]);
		filterParamTableModel = new FilterParametersTableModel(filterParams);
		filterParamJTable.setModel(filterParamTableModel);
		// Set after setModel for the same reason as the read-columns editors.
		filterParamJTable.getColumnModel().getColumn(1).setCellEditor(new ComboBoxCellEditor(SqlTypes.getSqlTypeNames()));
	}

	private void initTextField(DesignVariableTextField field, Design design, int variableType, String value) {
		// Each variable field gets the design, the variable type it accepts, the bean for
		// setExcludeBean and its current text.
		field.setDesign(design);
		field.setVariableType(variableType);
		field.setExcludeBean(bean);
		field.setSelectedVariable(value);
	}

	/**
	 * Checks every entry before anything is written: the data source (or the server fields), the
	 * table, at least one column with a column and variable name, the row limit and the variables
	 * of the condition.
	 */
	public boolean commitChanges() {
		SqlRead sqlRead = (SqlRead) getBean();
		Design design = sqlRead.getDesign();
		// Replaced by the parsed field value on the server path, which is the only path that
		// stores the port.
		int port = sqlRead.getSqlPort();
		// Open edits in either table are committed so the last typed cell is checked and saved.
		if (readColJTable.isEditing())
			readColJTable.getCellEditor().stopCellEditing();
		if (filterParamJTable.isEditing())
			filterParamJTable.getCellEditor().stopCellEditing();

		// The same test as in initializeCustomizer, on a bean not changed yet, so the checks
		// always match the visible panel.
		if (usesDataSource(sqlRead)) {
			if (!validateString((String) dataSourceCB.getSelectedItem(), "Data Source"))
				return false;
		} else {
			if (!validateString(hostTF.getSelectedVariable(), "SQL Server Name"))
				return false;
			try {
				port = Integer.parseInt(portTF.getText().trim());
				// Numbers out of range take the same path as text that does not parse: "0",
				// "70000" and "abc" all give the same message.
				if (port < 1 || port > 65535)
					throw new NumberFormatException();
			} catch (NumberFormatException ex) {
				return refuse("Invalid SQL Server Port " + portTF.getText() + ". Enter a number from 1 to 65535");
			}
			// Stops at the first blank field, so only one message is shown.
			if (!validateString(dbNameTF.getSelectedVariable(), "SQL Database Name")
					|| !validateString(loginTF.getSelectedVariable(), "SQL User Name")
					|| !validateString(passwordTF.getSelectedVariable(), "SQL Password"))
				return false;
		}
		if (!validateString(tableNameTF.getSelectedVariable(), "SQL Table Name"))
			return false;

		// An array of the model's rows, taken after any open edit has been committed.
		SqlColumn[] readCols = sqlColumnsTableModel.getSqlColumns();
		if (readCols.length == 0)
			return refuse("Add at least one column to read");
		for (int i = 0; i < readCols.length; i++) {
			// The index in the message counts from 0, so a blank name in the first row is reported
			// as (0).
			if (!validateString(readCols[i].getColumnName(), "SQL Column Name (" + i + ")")
					|| !validateString(readCols[i].getVariableName(), "Variable Name (" + i + ")"))
				return false;
		}

		// A blank limit passes without a check; anything else must pass
		// design.isValidNumberVariable.
		String limit = limitTF.getSelectedVariable().trim();
		if (!limit.isEmpty() && !design.isValidNumberVariable(limit))
			return refuse("Invalid row limit " + limit + ". Enter a number or a number variable");

		// Trimmed here just as in filterConditionChanged, so the stored condition yields the same
		// variables as the parameter table.
		String condition = filterTA.getText().trim();
		// Each variable in the condition must name a number or string variable of the design; the
		// first that does not stops the commit.
		for (String variable : IMessageWithVariables.create(condition).getVariableNames()) {
			if (!design.isValidNumberVariable(variable) && !design.isValidStringVariable(variable))
				return refuse("Invalid variable " + variable + " in the filter condition");
		}

		// Nothing is written before this point, so a refused commit leaves the bean exactly as it
		// was.
		if (usesDataSource(sqlRead)) {
			sqlRead.setDataSourceName((String) dataSourceCB.getSelectedItem());
		} else {
			// The database type is always set to MS_SQL_SERVER on the server path.
			sqlRead.setDbType(SqlRead.MS_SQL_SERVER);
			sqlRead.setSqlServer(hostTF.getSelectedVariable().trim());
			sqlRead.setSqlPort(port);
			sqlRead.setSqlDBName(dbNameTF.getSelectedVariable().trim());
			sqlRead.setSqlUserName(loginTF.getSelectedVariable().trim());
			// The password is stored as entered, while the other server fields are trimmed.
			sqlRead.setSqlPassword(passwordTF.getSelectedVariable());
		}
		sqlRead.setSqlTableName(tableNameTF.getSelectedVariable().trim());
		sqlRead.setOrderResultsBy(orderByTF.getText().trim());
		// A blank limit is stored as an empty string.
		sqlRead.setLimitNumberOfRows(limit);
		sqlRead.setResultAsArray(resultArrayCB.isSelected());
		sqlRead.setReadColumns(readCols);
		sqlRead.getFilterCondition().setCondition(condition);
		// These match the condition, because the listener rebuilt them from the same trimmed text
		// after every edit.
		sqlRead.getFilterCondition().setParameters(filterParamTableModel.getParameters());
		return true;
	}

	private boolean validateString(String val, String paramName) {
		// Null and blank both count as missing; the value itself is not trimmed when stored.
		if (val == null || val.trim().isEmpty())
			return refuse("Invalid " + paramName + ". Enter a valid value");
		return true;
	}

	private boolean refuse(String message) {
		// Always returns false, so a caller can refuse and return in one statement.
		JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
		return false;
	}

	/**
	 * One parameter per variable of the condition, in order; a parameter keeps the SQL type it had
	 * under the same name, new ones start as FLOAT.
	 */
	private void filterConditionChanged() {
		// Skipped while the model does not exist, which is the case when initializeCustomizer sets
		// the condition text.
		if (filterParamTableModel == null)
			return;
		// Variable names come from the trimmed condition in the order IMessageWithVariables gives
		// them.
		String[] varNames = IMessageWithVariables.create(filterTA.getText().trim()).getVariableNames();
		SqlColumn[] curParameters = filterParamTableModel.getParameters();
		SqlColumn[] parameters = new SqlColumn[varNames.length];
		// Example: for "Temp > {{T1}} AND Site = {{S}}", with T1 stored as REAL, the rows become
		// T1 REAL and S FLOAT.
		for (int i = 0; i < parameters.length; i++) {
			parameters[i] = new SqlColumn();
			parameters[i].setVariableName(varNames[i]);
			parameters[i].setSqlDataType("FLOAT");
			for (SqlColumn cur : curParameters) {
				// Matching trims the old name and ignores case, and the first match wins.
				if (cur.getVariableName().trim().equalsIgnoreCase(varNames[i])) {
					parameters[i].setSqlDataType(cur.getSqlDataType());
					break;
				}
			}
		}
		filterParamTableModel.setParameters(parameters);
		// setParameters fires a structure change, which makes the JTable rebuild its columns and
		// lose the SQL Type editor, so the editor is set again.
		filterParamJTable.getColumnModel().getColumn(1).setCellEditor(new ComboBoxCellEditor(SqlTypes.getSqlTypeNames()));
	}

	/**
	 * The columns to read: SQL column name, SQL type, variable name, variable type (Number or
	 * String), Replace Null and the null value variable. It works on copies of the bean's columns.
	 */
	class SqlColumnsTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		/**
		 * Copies of the bean's columns, in table row order.
		 */
		ArrayList<SqlColumn> sqlColumns = new ArrayList<>();
		String[] columnNames = { "SQL Column Name", "SQL Type", "Variable Name", "Variable Type", "Replace Null", "Null Value" };

		/**
		 * A null array gives an empty table.
		 */
		SqlColumnsTableModel(SqlColumn[] curCols) {
			if (curCols != null) {
				for (SqlColumn col : curCols)
					sqlColumns.add(new SqlColumn(col));
			}
		}

		public int getRowCount() {
			return sqlColumns.size();
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		public String getColumnName(int i) {
			return columnNames[i];
		}

		public Class<?> getColumnClass(int col) {
			// Column 4 reports Boolean, so the JTable draws and edits it as a check box; the other
			// columns are text.
			return col == 4 ? Boolean.class : String.class;
		}

		public boolean isCellEditable(int row, int col) {
			return true;
		}

		public Object getValueAt(int row, int col) {
			SqlColumn column = sqlColumns.get(row);
			switch (col) {
				case 0:
					return column.getColumnName();
				case 1:
					return column.getSqlDataType();
				case 2:
					return column.getVariableName();
				case 3:
					// Variable type 1 shows as Number, and any other value shows as String.
					return column.getVariableType() == 1 ? "Number" : "String";
				case 4:
					return column.isReplaceNull();
				default:
					// A null replacement value shows as an empty cell.
					return column.getNullReplacementValue() == null ? "" : column.getNullReplacementValue();
			}
		}

		public void setValueAt(Object val, int row, int col) {
			SqlColumn column = sqlColumns.get(row);
			switch (col) {
				case 0:
					// Column and variable names are stored trimmed.
					column.setColumnName(val.toString().trim());
					break;
				case 1:
					// The type sets the variable type too.
					column.setSqlDataType(val.toString());
					// Redraws the Variable Type cell of the same row after the SQL type changes.
					fireTableCellUpdated(row, 3);
					break;
				case 2:
					column.setVariableName(val.toString().trim());
					break;
				case 3:
					// Any text other than "Number" sets type 2.
					column.setVariableType(val.toString().equals("Number") ? 1 : 2);
					break;
				case 4:
					// The cast holds because column 4 is edited with the JTable's Boolean
					// check-box editor.
					column.setReplaceNull((Boolean) val);
					break;
				default:
					column.setNullReplacementValue(val.toString().trim());
			}
		}

		void addColumn() {
			sqlColumns.add(new SqlColumn());
			// Only the new last row is announced to the table.
			fireTableRowsInserted(sqlColumns.size() - 1, sqlColumns.size() - 1);
		}

		void removeRows(int[] rows) {
			// Removing from the highest index down keeps the lower indexes valid. For rows {3, 1},
			// row 3 goes first and then row 1. The sort reorders the caller's array in place.
			Arrays.sort(rows);
			for (int i = rows.length - 1; i >= 0; i--) {
				sqlColumns.remove(rows[i]);
				fireTableRowsDeleted(rows[i], rows[i]);
			}
		}

		SqlColumn[] getSqlColumns() {
			// Each call returns a new array.
			return sqlColumns.toArray(new SqlColumn[0]);
		}
	}

	/**
	 * The parameters of the condition: the variable (from the condition) and its SQL type, the only
	 * editable column.
	 */
	class FilterParametersTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		/**
		 * Replaced whole by setParameters rather than copied, and getParameters returns this same
		 * array.
		 */
		SqlColumn[] parameters;
		String[] columnNames = { "Parameter", "SQL Type" };

		FilterParametersTableModel(SqlColumn[] params) {
			parameters = params;
		}

		void setParameters(SqlColumn[] params) {
			parameters = params;
			// A structure change makes the JTable recreate its columns, which is why
			// filterConditionChanged sets the editor again.
			fireTableStructureChanged();
		}

		SqlColumn[] getParameters() {
			return parameters;
		}

		public int getRowCount() {
			return parameters.length;
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		public String getColumnName(int i) {
			return columnNames[i];
		}

		public Object getValueAt(int row, int col) {
			return col == 0 ? parameters[row].getVariableName() : parameters[row].getSqlDataType();
		}

		public void setValueAt(Object val, int row, int col) {
			// Only the SQL type can be edited, because the variable names come from the condition
			// text.
			if (col == 1)
				parameters[row].setSqlDataType(val.toString());
		}

		public boolean isCellEditable(int row, int col) {
			return col == 1;
		}
	}

	private JButton addColButton;
	private JPanel columnsPanel;
	private JComboBox<String> dataSourceCB;
	private JPanel dataSourcePanel;
	private DesignVariableTextField dbNameTF;
	private JComboBox<String> dbTypeCB;
	private JButton editDataSourcesB;
	private JButton filterInsertButton;
	private JButton filterInsertStrButton;
	private JTable filterParamJTable;
	private JPanel filterPanel;
	private JTextArea filterTA;
	private DesignVariableTextField hostTF;
	private JTextArea infoTA;
	private JLabel jLabel1;
	private JLabel jLabel10;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JLabel jLabel4;
	private JLabel jLabel5;
	private JLabel jLabel6;
	private JLabel jLabel7;
	private JLabel jLabel8;
	private JLabel jLabel9;
	private JPanel jPanel1;
	private JPanel jPanel4;
	private JPanel jPanel5;
	private JScrollPane jScrollPane1;
	private JScrollPane jScrollPane2;
	private JScrollPane jScrollPane3;
	private JScrollPane jScrollPane4;
	private JTabbedPane jTabbedPane1;
	private DesignVariableTextField limitTF;
	private DesignVariableTextField loginTF;
	private JTextField orderByTF;
	private DesignVariableTextField passwordTF;
	private JTextField portTF;
	private JCheckBox resultArrayCB;
	private JTable readColJTable;
	private JButton removeColButton;
	private JPanel serverInfoPanel;
	private JPanel tableInfoPanel;
	private DesignVariableTextField tableNameTF;
}
