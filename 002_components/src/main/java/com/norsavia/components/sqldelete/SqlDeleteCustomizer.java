/*
 * Edits a SQL delete component through two tabs: one for where to connect and which table to use,
 * one for the delete condition and the SQL types of the variables it uses. initializeCustomizer
 * copies the bean into the widgets and picks one of two connection modes, a named data source or
 * explicit server fields, by whether the bean's stored server and database name are both blank.
 * commitChanges repeats that same test, validates only the fields of that mode plus the table name
 * and parameters, and writes them back. Every edit of the condition text runs
 * filterConditionChanged, which rebuilds the parameter rows in filterParamTableModel from the
 * variables found in the text. That model stays null until initializeCustomizer runs, so text
 * events before then change nothing.
 */
package com.norsavia.components.sqldelete;

import com.norsavia.components.sqlread.DataSourceManager;
import com.norsavia.components.sqlread.SqlColumn;
import com.norsavia.components.sqlread.SqlTypes;
import com.norsavia.design.gui.DesignVariableChooser;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.design.utils.IMessageWithVariables;
import com.norsavia.utils.ui.ComboBoxCellEditor;
import com.norsavia.utils.ui.ExcelAdapter;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;

/**
 * Customizer for the SqlDelete GAppBean component.
 * Edits the data source or server connection, the table name and the delete condition.
 */
public class SqlDeleteCustomizer extends GAppBeanCustomizer {

    ExcelAdapter excelAdapter;

    /**
     * Creates new form SqlDeleteCustomizer
     */
    public SqlDeleteCustomizer() {
        initComponents();

        // All three document events go to the same rebuild, so typing, deleting and whole-text
        // replacement each regenerate the parameter rows from the current text.
        filterTA.getDocument().addDocumentListener(new DocumentListener() {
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
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        jTabbedPane1 = new javax.swing.JTabbedPane();
        jPanel3 = new javax.swing.JPanel();
        tableInfoPanel = new javax.swing.JPanel();
        jLabel6 = new javax.swing.JLabel();
        tableNameTF = new com.norsavia.design.gui.DesignVariableTextField();
        jPanel7 = new javax.swing.JPanel();
        serverInfoPanel = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        jComboBox1 = new javax.swing.JComboBox();
        jLabel1 = new javax.swing.JLabel();
        hostTF = new com.norsavia.design.gui.DesignVariableTextField();
        portTF = new javax.swing.JTextField();
        jLabel7 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        dbNameTF = new com.norsavia.design.gui.DesignVariableTextField();
        loginTF = new com.norsavia.design.gui.DesignVariableTextField();
        jLabel4 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        passwordTF = new com.norsavia.design.gui.DesignVariableTextField();
        dataSourcePanel = new javax.swing.JPanel();
        jLabel8 = new javax.swing.JLabel();
        dataSourceCB = new javax.swing.JComboBox<>();
        editDataSourcesB = new javax.swing.JButton();
        updateConditionPanel = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();
        jScrollPane2 = new javax.swing.JScrollPane();
        filterTA = new javax.swing.JTextArea();
        filterInsertButton = new javax.swing.JButton();
        jPanel5 = new javax.swing.JPanel();
        jScrollPane3 = new javax.swing.JScrollPane();
        filterParamJTable = new javax.swing.JTable();
        filterInsertStrButton = new javax.swing.JButton();

        // The tabbed pane goes in the centre of a BorderLayout, so the tabs fill the whole
        // customizer.
        setLayout(new java.awt.BorderLayout());

        jPanel3.setLayout(new java.awt.BorderLayout());

        jLabel6.setText("Table Name :");

        javax.swing.GroupLayout tableInfoPanelLayout = new javax.swing.GroupLayout(tableInfoPanel);
        tableInfoPanel.setLayout(tableInfoPanelLayout);
        // Label and table name field share one row; only the field grows with extra width.
        tableInfoPanelLayout.setHorizontalGroup(
            tableInfoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(tableInfoPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel6)
                .addGap(53, 53, 53)
                .addComponent(tableNameTF, javax.swing.GroupLayout.DEFAULT_SIZE, 593, Short.MAX_VALUE)
                .addContainerGap())
        );
        // The trailing gap can grow, which keeps the table name row at the top of the tab.
        tableInfoPanelLayout.setVerticalGroup(
            tableInfoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(tableInfoPanelLayout.createSequentialGroup()
                .addGap(4, 4, 4)
                .addGroup(tableInfoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel6)
                    .addComponent(tableNameTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(288, Short.MAX_VALUE))
        );

        jPanel3.add(tableInfoPanel, java.awt.BorderLayout.CENTER);

        jPanel7.setLayout(new java.awt.BorderLayout());

        jLabel2.setText("SQL Database Type :");

        // The combo box offers a single database type and its selection is never read;
        // commitChanges stores a fixed type value instead.
        jComboBox1.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Microsoft SQL Server" }));

        jLabel1.setText("Server Host :");

        jLabel7.setText("Server Port :");

        jLabel3.setText("Database Name :");

        jLabel4.setText("Username :");

        jLabel5.setText("Password :");

        javax.swing.GroupLayout serverInfoPanelLayout = new javax.swing.GroupLayout(serverInfoPanel);
        serverInfoPanel.setLayout(serverInfoPanelLayout);
        serverInfoPanelLayout.setHorizontalGroup(
            serverInfoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(serverInfoPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(serverInfoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel2)
                    .addComponent(jLabel7)
                    .addComponent(jLabel1)
                    .addComponent(jLabel3)
                    .addComponent(jLabel4)
                    .addComponent(jLabel5))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(serverInfoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jComboBox1, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(hostTF, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(dbNameTF, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(loginTF, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(passwordTF, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(portTF))
                .addContainerGap())
        );
        serverInfoPanelLayout.setVerticalGroup(
            serverInfoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(serverInfoPanelLayout.createSequentialGroup()
                .addGap(4, 4, 4)
                .addGroup(serverInfoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(serverInfoPanelLayout.createSequentialGroup()
                        .addGroup(serverInfoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addGroup(serverInfoPanelLayout.createSequentialGroup()
                                .addGroup(serverInfoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                    .addGroup(serverInfoPanelLayout.createSequentialGroup()
                                        .addGroup(serverInfoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                            .addComponent(jLabel2)
                                            .addComponent(jComboBox1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(serverInfoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                            .addComponent(hostTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                            .addComponent(jLabel1))
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(serverInfoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                            .addComponent(portTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                            .addComponent(jLabel7))
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(dbNameTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                    .addComponent(jLabel3))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(loginTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addComponent(jLabel4))
                        .addGap(4, 4, 4)
                        .addComponent(passwordTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(jLabel5))
                .addGap(4, 4, 4))
        );

        // jPanel7 stacks the data source row above the server fields; initializeCustomizer hides
        // one of the two, so only the fields of the active connection mode are shown.
        jPanel7.add(serverInfoPanel, java.awt.BorderLayout.SOUTH);

        jLabel8.setText("SQL Data Source :");

        editDataSourcesB.setText("Edit Data Source List");
        editDataSourcesB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                editDataSourcesBActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout dataSourcePanelLayout = new javax.swing.GroupLayout(dataSourcePanel);
        dataSourcePanel.setLayout(dataSourcePanelLayout);
        dataSourcePanelLayout.setHorizontalGroup(
            dataSourcePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(dataSourcePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel8)
                .addGap(26, 26, 26)
                .addComponent(dataSourceCB, 0, 453, 32767)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(editDataSourcesB)
                .addContainerGap())
        );
        dataSourcePanelLayout.setVerticalGroup(
            dataSourcePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(dataSourcePanelLayout.createSequentialGroup()
                .addGap(3, 3, 3)
                .addGroup(dataSourcePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel8)
                    .addComponent(dataSourceCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(editDataSourcesB))
                .addGap(2, 2, 2))
        );

        jPanel7.add(dataSourcePanel, java.awt.BorderLayout.NORTH);

        // The connection rows sit above the table name panel in the first tab.
        jPanel3.add(jPanel7, java.awt.BorderLayout.NORTH);

        jTabbedPane1.addTab("Table Info", jPanel3);

        jPanel4.setBorder(javax.swing.BorderFactory.createTitledBorder("SQL Condition"));
        jPanel4.setLayout(new java.awt.BorderLayout());

        filterTA.setColumns(20);
        filterTA.setRows(5);
        jScrollPane2.setViewportView(filterTA);

        jPanel4.add(jScrollPane2, java.awt.BorderLayout.CENTER);

        filterInsertButton.setText("Insert Number Variable ...");
        filterInsertButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                filterInsertButtonActionPerformed(evt);
            }
        });

        jPanel5.setBorder(javax.swing.BorderFactory.createTitledBorder("Filter Parameters"));
        jPanel5.setLayout(new java.awt.BorderLayout());

        // Placeholder model with four empty columns; initializeCustomizer replaces it with a
        // FilterParametersTableModel holding two columns.
        filterParamJTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane3.setViewportView(filterParamJTable);

        jPanel5.add(jScrollPane3, java.awt.BorderLayout.CENTER);

        filterInsertStrButton.setText("Insert String Variable ...");
        filterInsertStrButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                filterInsertStrButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout updateConditionPanelLayout = new javax.swing.GroupLayout(updateConditionPanel);
        updateConditionPanel.setLayout(updateConditionPanelLayout);
        updateConditionPanelLayout.setHorizontalGroup(
            updateConditionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel4, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(updateConditionPanelLayout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(filterInsertStrButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(filterInsertButton)
                .addContainerGap())
            .addComponent(jPanel5, javax.swing.GroupLayout.DEFAULT_SIZE, 732, Short.MAX_VALUE)
        );
        updateConditionPanelLayout.setVerticalGroup(
            updateConditionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(updateConditionPanelLayout.createSequentialGroup()
                .addComponent(jPanel4, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(updateConditionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(filterInsertButton)
                    .addComponent(filterInsertStrButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel5, javax.swing.GroupLayout.DEFAULT_SIZE, 346, Short.MAX_VALUE))
        );

        // The condition tab holds the condition text, the two insert buttons and the parameter
        // table.
        jTabbedPane1.addTab("Delete Condition", updateConditionPanel);

        add(jTabbedPane1, java.awt.BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    private void filterInsertButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_filterInsertButtonActionPerformed
        // Opens the variable chooser with type argument 1, where the string button passes 2.
        DesignVariableChooser chooser = new DesignVariableChooser(this, getBean().getDesign(), 1, bean);
        // A result of 2 from showDialog leaves both the text and the table unchanged.
        if (chooser.showDialog() == 2) {
            return;
        }
        // The placeholder is added at the end of the text, not at the caret. The whole text is
        // then rewritten so that any legacy-style variables also become handlebar form. Both the
        // append and the setText fire the document listener, so the parameter table is rebuilt
        // after each one. The setText passes through empty text, so the rows from before it are
        // put back and the table is rebuilt from them.
        filterTA.append(IMessageWithVariables.toHandlebarVariable(chooser.getSelectedVariableString()));
        SqlColumn[] keptParams = filterParamTableModel.getParameters();
        filterTA.setText(IMessageWithVariables.migrateLegacyVariablesToHandlebars(filterTA.getText()));
        filterParamTableModel.setParameters(keptParams);
        // This last rebuild reads the restored rows, so each variable keeps the SQL type it had
        // before the insert; the inserted variable gets FLOAT unless a row with its name was
        // already there.
        filterConditionChanged();
    }//GEN-LAST:event_filterInsertButtonActionPerformed

    private void filterInsertStrButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_filterInsertStrButtonActionPerformed
        // Same sequence as the number handler, but the chooser is given type 2.
        DesignVariableChooser chooser = new DesignVariableChooser(this, getBean().getDesign(), 2, bean);
        if (chooser.showDialog() == 2) {
            return;
        }
        filterTA.append(IMessageWithVariables.toHandlebarVariable(chooser.getSelectedVariableString()));
        SqlColumn[] keptParams = filterParamTableModel.getParameters();
        filterTA.setText(IMessageWithVariables.migrateLegacyVariablesToHandlebars(filterTA.getText()));
        filterParamTableModel.setParameters(keptParams);
        filterConditionChanged();
    }//GEN-LAST:event_filterInsertStrButtonActionPerformed

    private void editDataSourcesBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_editDataSourcesBActionPerformed
        // The selection is read before the editor opens, because the combo box gets a new model
        // afterwards and would otherwise lose it.
        String curSelection = (String) dataSourceCB.getSelectedItem();
        DataSourceManager mgr = DataSourceManager.getInstance(getBean().getDesign());
        mgr.openDataSourceListEditor(SwingUtilities.getWindowAncestor(this));

        // The list is reloaded from the manager after the editor call, so names added, renamed or
        // removed there show up here.
        String[] newList = mgr.getDataSourceNames();
        // A new DefaultComboBoxModel selects its first name, or nothing when the list is empty.
        this.dataSourceCB.setModel(new DefaultComboBoxModel<>(newList));

        // try to reselect the old selection
        if (curSelection != null) {
            // The combo box is not editable, so this only takes effect when the old name is still
            // in the new list; if it was removed, the first name stays selected.
            this.dataSourceCB.setSelectedItem(curSelection);
        }
    }//GEN-LAST:event_editDataSourcesBActionPerformed

    protected void initializeCustomizer() {
        SqlDelete sqlDelete = (SqlDelete) getBean();

        // The mode comes from the bean's stored values, not the widgets: if server and database
        // name are both blank or whitespace, the data source row is used; a non-blank value in
        // either one selects the server fields. commitChanges runs the same test, so the mode
        // chosen here is the one that gets saved.
        if (sqlDelete.getSqlServer().trim().isEmpty() && sqlDelete.getSqlDBName().trim().isEmpty()) {

            // Data source mode: the server fields are hidden and the combo box is filled with the
            // names known to the design's DataSourceManager.
            serverInfoPanel.setVisible(false); // Hide the server information panel as it is not needed
            serverInfoPanel.setPreferredSize(new java.awt.Dimension(0, 0));

            // Populate the data source list
            String[] dsList = DataSourceManager.getInstance(getBean().getDesign()).getDataSourceNames();
            this.dataSourceCB.setModel(new DefaultComboBoxModel<>(dsList));
            // Only a name present in dsList can be selected, since the combo box is not editable;
            // otherwise the first name stays selected.
            if (sqlDelete.getDataSourceName() != null) {
                this.dataSourceCB.setSelectedItem(sqlDelete.getDataSourceName());
            }
        } else {
            // Server mode: the data source row is hidden and each variable field gets the design
            // and variable type 2 before its stored value is set.
            dataSourcePanel.setVisible(false);
            dataSourcePanel.setPreferredSize(new java.awt.Dimension(0, 0));

            //Table Info
            hostTF.setDesign(sqlDelete.getDesign());
            hostTF.setVariableType(2);
            hostTF.setSelectedVariable(sqlDelete.getSqlServer());
            // The port field is plain text, so the stored int is written as its decimal string,
            // e.g. 1433 becomes "1433".
            portTF.setText(sqlDelete.getSqlPort() + "");
            dbNameTF.setDesign(sqlDelete.getDesign());
            dbNameTF.setVariableType(2);
            dbNameTF.setSelectedVariable(sqlDelete.getSqlDBName());
            loginTF.setDesign(sqlDelete.getDesign());
            loginTF.setVariableType(2);
            loginTF.setSelectedVariable(sqlDelete.getSqlUserName());
            passwordTF.setDesign(sqlDelete.getDesign());
            passwordTF.setVariableType(2);
            passwordTF.setSelectedVariable(sqlDelete.getSqlPassword());
        }

        // The table name field is set up the same way in both modes.
        tableNameTF.setDesign(sqlDelete.getDesign());
        tableNameTF.setVariableType(2);
        tableNameTF.setSelectedVariable(sqlDelete.getSqlTableName());

        // On the first call filterParamTableModel is still null, so the document events from this
        // setText rebuild nothing; the rows below come from the stored parameters rather than from
        // parsing the text.
        filterTA.setText(sqlDelete.getDeleteFilterCondition().getCondition());

        SqlColumn[] curParams = sqlDelete.getDeleteFilterCondition().getParameters();
        // Each stored parameter is passed to the SqlColumn constructor to make a new object in a
        // new array, so table edits work on these objects rather than the bean's until
        // commitChanges hands them over.
        SqlColumn[] filterParams = new SqlColumn[curParams.length];
        for (int i = 0; i < filterParams.length; i++) {
            filterParams[i] = new SqlColumn(curParams[i]);
        }
        filterParamTableModel = new FilterParametersTableModel(filterParams);
        filterParamJTable.setModel(filterParamTableModel);
        // Column 1, the SQL type, is edited through a combo box of the names from SqlTypes.
        filterParamJTable.getColumnModel().getColumn(1).setCellEditor(new ComboBoxCellEditor(SqlTypes.getSqlTypeNames()));
    }

    public boolean commitChanges() {
        SqlDelete sqlDelete = (SqlDelete) getBean();
        // 1433 only remains in data source mode, where the port is never written to the bean; in
        // server mode the parsed port replaces it.
        int port = 1433; //Default port number for SQL Server
        String dbName;
        String host;
        String username;
        String password;
        String tableName;

        // Validate data source or host
        if (sqlDelete.getSqlServer().trim().isEmpty() && sqlDelete.getSqlDBName().trim().isEmpty()) {
            // validateString runs only when nothing is selected, where it shows the error dialog
            // and fails; any selected name passes.
            if (this.dataSourceCB.getSelectedItem() == null && !validateString((String) this.dataSourceCB.getSelectedItem(), "Data Source")) {
                return false;
            }
        } else {
            // Server mode: each field must be non-blank, and the first failure shows its dialog
            // and stops the commit.
            host = hostTF.getSelectedVariable();
            if (!validateString(host, "SQL Server Name")) {
                return false;
            }

            // Validate Port
            String portNumber = portTF.getText();
            // An empty or whitespace-only port is rejected here with a dialog.
            if (!validateString(portNumber, "SQL Server Port")) {
                return false;
            }
            try {
                // parseInt does not trim, so "1433 " passes the check above but throws here, and
                // the commit returns false without a message.
                port = Integer.parseInt(portNumber);
            } catch (NumberFormatException e) {
                return false;
            }

            dbName = dbNameTF.getSelectedVariable();
            if (!validateString(dbName, "SQL Database Name")) {
                return false;
            }
            username = loginTF.getSelectedVariable();
            if (!validateString(username, "SQL User Name")) {
                return false;
            }
            password = passwordTF.getSelectedVariable();
            if (!validateString(password, "SQL Password")) {
                return false;
            }
        }
        // The table name is required in both modes.
        tableName = tableNameTF.getSelectedVariable();
        if (!validateString(tableName, "SQL Table Name")) {
            return false;
        }

        // The rows come from the table model, so they carry the SQL types picked in the table.
        SqlColumn[] filterParams = filterParamTableModel.getParameters();
        for (int i = 0; i < filterParams.length; i++) {
            // The index in the message is zero-based, so the first row is reported as (0).
            if (!validateString(filterParams[i].getVariableName(), "Delete Filter Parameter Name (" + i + ")")) {
                return false;
            }
        }

        // Values are written only after every check has passed, so a commit that returns false
        // leaves the bean unchanged.
        if (sqlDelete.getSqlServer().trim().isEmpty() && sqlDelete.getSqlDBName().trim().isEmpty()) {
            sqlDelete.setDataSourceName((String) this.dataSourceCB.getSelectedItem());
        } else {
            sqlDelete.setDbType(0); // 0 for Microsoft SQL Server
            // Host, database name and user name are stored trimmed; the password is stored as
            // entered, spaces included.
            sqlDelete.setSqlServer(hostTF.getSelectedVariable().trim());
            sqlDelete.setSqlPort(port);
            sqlDelete.setSqlDBName(dbNameTF.getSelectedVariable().trim());
            sqlDelete.setSqlUserName(loginTF.getSelectedVariable().trim());
            sqlDelete.setSqlPassword(passwordTF.getSelectedVariable());
        }
        sqlDelete.setSqlTableName(tableNameTF.getSelectedVariable().trim());

        // The condition is stored trimmed, matching the trimmed text that filterConditionChanged
        // parsed for the parameter rows.
        sqlDelete.getDeleteFilterCondition().setCondition(filterTA.getText().trim());
        sqlDelete.getDeleteFilterCondition().setParameters(filterParams);

        // true tells the caller that the bean now holds the edited values.
        return true;
    }

    /**
     * Null, empty and whitespace-only values all fail; the dialog names the field as "Invalid
     * <paramName>. Enter a valid value".
     */
    private boolean validateString(String val, String paramName) {
        if (val == null || val.trim().equals("")) {
            JOptionPane.showMessageDialog(this, "Invalid " + paramName + ". Enter a valid value", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Rebuilds the parameter rows from the variables in the condition, keeping the SQL type chosen
     * earlier for each variable that is still present.
     */
    private void filterConditionChanged() {
        if (filterParamTableModel == null) {
            return;
        }

        String filterCond = filterTA.getText().trim();

        IMessageWithVariables msgWithVars = IMessageWithVariables.create(filterCond);
        String[] varNames = msgWithVars.getVariableNames();

        // One row per name from getVariableNames, in that order; the old rows are read first
        // because setParameters replaces them at the end.
        SqlColumn[] filterParameters = new SqlColumn[varNames.length];
        SqlColumn[] curParameters = filterParamTableModel.getParameters();
        for (int i = 0; i < filterParameters.length; i++) {
            filterParameters[i] = new SqlColumn();
            filterParameters[i].setVariableName(varNames[i]);
            // FLOAT is the type of any variable with no earlier row of the same name.
            filterParameters[i].setSqlDataType("FLOAT");
            // Fast path: an old row at the same index whose name matches ignoring case hands over
            // its type.
            if (curParameters.length > i && curParameters[i].getVariableName().equalsIgnoreCase(varNames[i])) {
                filterParameters[i].setSqlDataType(curParameters[i].getSqlDataType());
            } else {
                // try to find it
                for (SqlColumn curParameter : curParameters) {
                    // Otherwise the first old row whose trimmed name matches wins. Example: old
                    // rows a:INT, b:VARCHAR and new text naming b then c give b:VARCHAR through
                    // this search, and c:FLOAT since no old row matches.
                    if (curParameter.getVariableName().trim().equalsIgnoreCase(varNames[i])) {
                        filterParameters[i].setSqlDataType(curParameter.getSqlDataType());
                        break;
                    }
                }
            }
        }
        // setParameters fires a structure change, so the JTable rebuilds its columns and drops the
        // cell editor set earlier.
        filterParamTableModel.setParameters(filterParameters);
        // The SQL type combo editor is installed again for that reason; without it column 1 would
        // fall back to a plain text editor.
        filterParamJTable.getColumnModel().getColumn(1).setCellEditor(new ComboBoxCellEditor(SqlTypes.getSqlTypeNames()));
    }

    /**
     * Two-column table model over a SqlColumn array: names are read-only, SQL types are editable,
     * and edits change the SqlColumn objects in place.
     */
    class FilterParametersTableModel extends AbstractTableModel {

        /**
         * The array passed in is stored without copying, so getParameters returns that same array
         * with the objects the table edits.
         */
        SqlColumn[] parameters;
        String[] columnNames = {"Parameter", "SQL Type"};

        public FilterParametersTableModel(SqlColumn[] params) {
            parameters = params;
        }

        public void setParameters(SqlColumn[] params) {
            parameters = params;
            // A structure change rather than a data change is fired, so the JTable recreates its
            // columns from getColumnCount and getColumnName.
            fireTableStructureChanged();
        }

        public SqlColumn[] getParameters() {
            return parameters;
        }

        public int getRowCount() {
            return parameters.length;
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        /**
         * Any column other than 0 returns the SQL type.
         */
        public Object getValueAt(int row, int col) {
            if (col == 0) {
                return parameters[row].getVariableName();
            } else {
                return parameters[row].getSqlDataType();
            }
        }

        public void setValueAt(Object val, int row, int col) {
            if (col == 1) {
                try {
                    // A null value throws here as well and is caught, so the row keeps its old
                    // type.
                    parameters[row].setSqlDataType(val.toString());
                } catch (Exception e) { /* Will not change sql value type if invalid entry */ }
            }
        }

        /**
         * Only the SQL type column is editable; names come from the condition text and change only
         * when that text does.
         */
        public boolean isCellEditable(int row, int col) {
            if (col == 1) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Both columns report String, so the default renderer shows names and type names as plain
         * text.
         */
        public Class<?> getColumnClass(int i) {
            return String.class;
        }

        public String getColumnName(int i) {
            return columnNames[i];
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroup1;
    /**
     * In data source mode the selected name is saved as the bean's data source name.
     */
    private javax.swing.JComboBox<String> dataSourceCB;
    private javax.swing.JPanel dataSourcePanel;
    private com.norsavia.design.gui.DesignVariableTextField dbNameTF;
    private javax.swing.JButton editDataSourcesB;
    private javax.swing.JButton filterInsertButton;
    private javax.swing.JButton filterInsertStrButton;
    private javax.swing.JTable filterParamJTable;
    private javax.swing.JTextArea filterTA;
    private com.norsavia.design.gui.DesignVariableTextField hostTF;
    private javax.swing.JComboBox jComboBox1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JTabbedPane jTabbedPane1;
    private com.norsavia.design.gui.DesignVariableTextField loginTF;
    private com.norsavia.design.gui.DesignVariableTextField passwordTF;
    /**
     * A plain text field, unlike the variable fields, so the port must be a literal integer.
     */
    private javax.swing.JTextField portTF;
    private javax.swing.JPanel serverInfoPanel;
    private javax.swing.JPanel tableInfoPanel;
    private com.norsavia.design.gui.DesignVariableTextField tableNameTF;
    private javax.swing.JPanel updateConditionPanel;
    // End of variables declaration//GEN-END:variables

    FilterParametersTableModel filterParamTableModel;

}
