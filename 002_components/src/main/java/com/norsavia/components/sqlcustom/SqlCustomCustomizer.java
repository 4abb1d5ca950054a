/*
 * Swing editor for an SqlCustom bean: it picks a data source name, edits a query text with
 * inserted design variables, maps result-set columns to variables and sets an array-result flag.
 * initializeCustomizer copies the bean's values into the widgets and builds SqlColumnsTableModel
 * over new SqlColumn objects. The buttons then edit that model and the text area. commitChanges
 * validates everything and only then writes it back to the bean. Until it returns true, edits stay
 * in the widgets and the model.
 */
package com.norsavia.components.sqlcustom;

import com.norsavia.components.sqlread.DataSourceManager;
import com.norsavia.components.sqlread.SqlColumn;
import com.norsavia.components.sqlread.SqlTypes;
import com.norsavia.design.gui.DesignVariableChooser;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.design.utils.IMessageWithVariables;
import com.norsavia.utils.ui.ComboBoxCellEditor;
import com.norsavia.utils.ui.ExcelAdapter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

/**
 * The base class supplies getBean(), the bean field and, judging by the overrides, calls
 * initializeCustomizer to load and commitChanges to save.
 */
public class SqlCustomCustomizer extends GAppBeanCustomizer {
    ExcelAdapter excelAdapter;
    private JButton addRowButton;
    private ButtonGroup buttonGroup1;
    private JComboBox<String> dataSourceCB;
    private JButton editDataSourcesB;
    private JButton insertNumericVarB;
    private JButton insertStringVarB;
    private JLabel jLabel8;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JTextArea queryTA;
    private JTable readColJTable;
    private JButton removeRowButton;
    private JCheckBox resultArrayCB;
    /**
     * Assigned only in initializeCustomizer, so the Add and Remove handlers and commitChanges rely
     * on that method having run first.
     */
    SqlColumnsTableModel          sqlColumnsTableModel;
    FilterParametersTableModel    filterParamTableModel;

    /**
     * initComponents must come first because the adapter is handed the result-set table that it
     * creates.
     */
    public SqlCustomCustomizer() {
        initComponents();
        excelAdapter = new ExcelAdapter(readColJTable); 
    }
    
    /**
     * Builds the widget tree and wires each button to its handler. The four-by-four placeholder
     * model given to the table here is replaced in initializeCustomizer.
     */
    private void initComponents() {
        buttonGroup1 = new ButtonGroup();
        jLabel8 = new JLabel();
        dataSourceCB = new JComboBox<>();
        editDataSourcesB = new JButton();
        jPanel1 = new JPanel();
        jScrollPane2 = new JScrollPane();
        queryTA = new JTextArea();
        insertNumericVarB = new JButton();
        insertStringVarB = new JButton();
        jPanel2 = new JPanel();
        jScrollPane1 = new JScrollPane();
        readColJTable = new JTable();
        removeRowButton = new JButton();
        addRowButton = new JButton();
        resultArrayCB = new JCheckBox();

        jLabel8.setText("SQL Data Source :");

        editDataSourcesB.setText("Edit Data Source List");
        editDataSourcesB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                editDataSourcesBActionPerformed(evt);
            }
        });

        jPanel1.setBorder(BorderFactory.createTitledBorder("Query String"));

        queryTA.setColumns(20);
        queryTA.setRows(5);
        jScrollPane2.setViewportView(queryTA);

        insertNumericVarB.setText("Insert Numeric Variable");
        insertNumericVarB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                insertNumericVarBActionPerformed(evt);
            }
        });

        insertStringVarB.setText("Insert String Variable");
        insertStringVarB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                insertStringVarBActionPerformed(evt);
            }
        });

        // The query area grows with the panel while the two insert buttons stay right-aligned
        // beneath it.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(
                GroupLayout.Alignment.LEADING).addComponent(jScrollPane2).addGroup(
                jPanel1Layout.createSequentialGroup().addGap(0, 0,
                        Short.MAX_VALUE).addComponent(insertStringVarB).addPreferredGap(
                        LayoutStyle.ComponentPlacement.UNRELATED).addComponent(insertNumericVarB)));
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(
                GroupLayout.Alignment.LEADING).addGroup(
                jPanel1Layout.createSequentialGroup().addComponent(jScrollPane2,
                        GroupLayout.DEFAULT_SIZE, 84, Short.MAX_VALUE).addPreferredGap(
                        LayoutStyle.ComponentPlacement.RELATED).addGroup(
                        jPanel1Layout.createParallelGroup(
                                GroupLayout.Alignment.BASELINE).addComponent(insertNumericVarB).addComponent(
                                insertStringVarB))));
        
        jPanel2.setBorder(BorderFactory.createTitledBorder("Result Set"));

        // Placeholder content only; setModel in initializeCustomizer replaces both the rows and
        // the column headers.
        readColJTable.setModel(new DefaultTableModel(new Object[][]{
                new Object[]{null, null, null, null},
                new Object[]{null, null, null, null},
                new Object[]{null, null, null, null},
                new Object[]{null, null, null, null}},
                new String[]{"Title 1", "Title 2", "Title 3", "Title 4"}));
        jScrollPane1.setViewportView(readColJTable);

        removeRowButton.setText("Remove");
        removeRowButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeRowButtonActionPerformed(evt);
            }
        });

        addRowButton.setText("Add");
        addRowButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addRowButtonActionPerformed(evt);
            }
        });

        resultArrayCB.setText("Result as an array");

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        // The checkbox sits at the left and the Add and Remove buttons are pushed to the right by
        // the flexible gap.
        jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(
                GroupLayout.Alignment.LEADING).addComponent(jScrollPane1,
                GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 717,
                Short.MAX_VALUE).addGroup(jPanel2Layout.createSequentialGroup().addContainerGap().addComponent(
                resultArrayCB).addPreferredGap(
                LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE,
                Short.MAX_VALUE).addComponent(addRowButton).addPreferredGap(
                LayoutStyle.ComponentPlacement.UNRELATED).addComponent(removeRowButton).addContainerGap()));
        jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(
                GroupLayout.Alignment.LEADING).addGroup(
                GroupLayout.Alignment.TRAILING,
                jPanel2Layout.createSequentialGroup().addComponent(jScrollPane1,
                        GroupLayout.DEFAULT_SIZE, 208, Short.MAX_VALUE).addPreferredGap(
                        LayoutStyle.ComponentPlacement.RELATED).addGroup(
                        jPanel2Layout.createParallelGroup(
                                GroupLayout.Alignment.BASELINE).addComponent(removeRowButton).addComponent(
                                addRowButton).addComponent(resultArrayCB))));

        // Top-level layout: a data source row, then the query panel and the result panel, both of
        // which may grow.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(
                GroupLayout.Alignment.LEADING).addGroup(
                layout.createSequentialGroup().addContainerGap().addComponent(
                        jLabel8).addPreferredGap(
                        LayoutStyle.ComponentPlacement.RELATED).addComponent(
                        dataSourceCB, 0, GroupLayout.DEFAULT_SIZE,
                        Short.MAX_VALUE).addPreferredGap(
                        LayoutStyle.ComponentPlacement.RELATED).addComponent(
                        editDataSourcesB).addContainerGap()).addComponent(jPanel1,
                GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
                Short.MAX_VALUE).addComponent(jPanel2, GroupLayout.DEFAULT_SIZE,
                GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
        layout.setVerticalGroup(layout.createParallelGroup(
                GroupLayout.Alignment.LEADING).addGroup(
                GroupLayout.Alignment.TRAILING,
                layout.createSequentialGroup().addContainerGap().addGroup(
                        layout.createParallelGroup(
                                GroupLayout.Alignment.BASELINE).addComponent(jLabel8).addComponent(
                                dataSourceCB, GroupLayout.PREFERRED_SIZE,
                                GroupLayout.DEFAULT_SIZE,
                                GroupLayout.PREFERRED_SIZE).addComponent(editDataSourcesB)).addPreferredGap(
                        LayoutStyle.ComponentPlacement.RELATED).addComponent(jPanel1,
                        GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
                        Short.MAX_VALUE).addPreferredGap(
                        LayoutStyle.ComponentPlacement.RELATED).addComponent(jPanel2,
                        GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
                        Short.MAX_VALUE)));
    }
    
    /**
     * Passes every selected row index to the model, which handles the order of deletion; with
     * nothing selected, nothing happens.
     */
    private void removeRowButtonActionPerformed(ActionEvent evt)  { 
        int[] rows = readColJTable.getSelectedRows();
        if ((rows != null) && (rows.length>0))
            sqlColumnsTableModel.removeRows(rows);
    }
    
    /**
     * Appends one empty SqlColumn row at the end of the table.
     */
    private void addRowButtonActionPerformed(ActionEvent evt)  { 
        sqlColumnsTableModel.addColumn();
    }
    
    /**
     * Opens the data source list editor, then rebuilds the combo box from the manager's current
     * names. A new model selects its first entry, so the name chosen before is restored by value
     * afterwards.
     */
    private void editDataSourcesBActionPerformed(ActionEvent evt)  { 
        String curSelection = (String) dataSourceCB.getSelectedItem();
        DataSourceManager mgr = DataSourceManager.getInstance(getBean().getDesign());
        mgr.openDataSourceListEditor(SwingUtilities.getWindowAncestor(this));
        String[] newList = mgr.getDataSourceNames();
        dataSourceCB.setModel(new DefaultComboBoxModel<>(newList));
        if (curSelection!=null)
            dataSourceCB.setSelectedItem(curSelection);
    }
    
    /**
     * Any selected text is first deleted, so the variable replaces it at the caret. Afterwards the
     * whole query is passed through the legacy-to-handlebar migration, so older variable syntax
     * already in the text is converted too.
     */
    private void insertNumericVarBActionPerformed(ActionEvent evt)  { 
        // 1 = numeric variables; showDialog() returns 2 on cancel
        DesignVariableChooser dialog = new DesignVariableChooser(this, 
                getBean().getDesign(), 1, bean);
        if (dialog.showDialog() == 2)
            return;
        queryTA.replaceSelection("");
        queryTA.insert(IMessageWithVariables.toHandlebarVariable
                    (dialog.getSelectedVariableString()), queryTA.getCaretPosition());

        queryTA.setText(IMessageWithVariables.
                migrateLegacyVariablesToHandlebars(queryTA.getText()));
    }
    
    /**
     * Same steps as the numeric insert, but the chooser lists string variables.
     */
    private void insertStringVarBActionPerformed(ActionEvent evt)  { 
        // 2 = string variables; showDialog() returns 2 on cancel
        DesignVariableChooser dialog = new DesignVariableChooser (this, 
                getBean().getDesign(), 2, bean);
        if (dialog.showDialog() == 2) 
            return;
        
        queryTA.replaceSelection("");
        queryTA.insert(IMessageWithVariables.
                toHandlebarVariable(dialog.getSelectedVariableString()), 
                queryTA.getCaretPosition());

        queryTA.setText(IMessageWithVariables.
                migrateLegacyVariablesToHandlebars(queryTA.getText()));
    }
    
    /**
     * Loads the bean into the widgets: the data source list and selection, the column table, the
     * query text and the array flag.
     */
    protected void initializeCustomizer() {
        SqlCustom sqlComp = (SqlCustom) getBean();
        
        // Populate the list of data sources
        String[] dsList = DataSourceManager.getInstance(getBean().getDesign()).getDataSourceNames();
        dataSourceCB.setModel(new DefaultComboBoxModel<>(dsList));
        if (sqlComp.getDataSourceName()!=null)
            dataSourceCB.setSelectedItem(sqlComp.getDataSourceName());

        // Populate the result set table
        sqlColumnsTableModel = new SqlColumnsTableModel(sqlComp.getReadColumns());
        // setModel rebuilds the table's column model from the new model, so the cell editors below
        // have to be installed after this call.
        readColJTable.setModel(sqlColumnsTableModel);
                
        // Define the various column types
        readColJTable.getColumnModel().getColumn(1).setCellEditor(
                new ComboBoxCellEditor(SqlTypes.getSqlTypeNames()));

        // Column 3 is Variable Type; the two choices are the exact strings that
        // SqlColumnsTableModel.setValueAt maps to codes 1 and 2.
        readColJTable.getColumnModel().getColumn(3).setCellEditor(
                new ComboBoxCellEditor(new String[] {"Number", "String"}));
        
        // Populate the query string.
        queryTA.setText(sqlComp.getSqlQuery());
        
        // Result as an array
        resultArrayCB.setSelected(sqlComp.isResultAsArray());
    }
    
    /**
     * Runs every check before the first setter, so a failed check returns false and leaves the
     * bean untouched. Row numbers in the messages are zero-based: a blank name in the third row is
     * reported as "(2)".
     */
    public boolean commitChanges() {
        SqlCustom sqlComp = (SqlCustom) getBean();
        if ((dataSourceCB.getSelectedItem()==null) && !validateString
                ((String)dataSourceCB.getSelectedItem(), "Data Source"))
            return false;
        if (!validateString(queryTA.getText(), "Query"))
            return false;
        
        // Get the columns and validate
        SqlColumn[] readCols = sqlColumnsTableModel.getSqlColumns();
        for (int i=0; i<readCols.length; i++) {
            if (!validateString(readCols[i].getColumnName(), "SQL Column Name (" + i + ")"))
                return false;
            if (!validateString(readCols[i].getVariableName(), "Variable Name (" + i + ")"))
                return false;
        }
        
        // Store the values entered by the user
        sqlComp.setDataSourceName((String)dataSourceCB.getSelectedItem());
        sqlComp.setSqlQuery(queryTA.getText());
        sqlComp.setReadColumns(readCols);
        sqlComp.setResultAsArray(resultArrayCB.isSelected());
        
        return true;
    }
    
    /**
     * A value made only of whitespace counts as empty; for example, "  " is rejected with an error
     * dialog naming paramName.
     */
    private boolean validateString(String val, String paramName) {
        if ((val==null) || (val.trim().equals(""))) {
            JOptionPane.showMessageDialog(SqlCustomCustomizer.this, "Invalid " +
                paramName + ". Enter a valid value", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }
    
    /**
     * Table model over a private list of result-column mappings, one row per SqlColumn, with six
     * columns in the order of columnNames.
     */
    class SqlColumnsTableModel extends AbstractTableModel {
        ArrayList<SqlColumn> sqlColumns = new ArrayList<>();
        String[] columnNames = new String[] {
            "SQL Column Name", "SQL Type", "Variable Name", "Variable Type",
            "Replace Null", "Null Value"
        };
        
        /**
         * A null array gives an empty table. Rows are new SqlColumn objects built from the bean's
         * columns, so setters called by table edits act on these objects, not on the bean's own
         * ones.
         */
        public SqlColumnsTableModel(SqlColumn[] curCols) {
            if (curCols!=null) {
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

        /**
         * Column 3 turns the numeric variable type into its label, column 5 shows a null
         * replacement value as an empty string, and any other column index yields "?".
         */
        public Object getValueAt(int row, int col) {
            switch (col) {
                case 0 :
                    return sqlColumns.get(row).getColumnName();
                case 1 :
                    return sqlColumns.get(row).getSqlDataType();
                case 2 :
                    return sqlColumns.get(row).getVariableName();
                case 3 :
                    // Variable type 1 is numeric, anything else is a string
                    return (sqlColumns.get(row).getVariableType()==1)?
                        "Number" : "String";
                case 4 :
                    return sqlColumns.get(row).isReplaceNull();
                case 5 :
                    return (sqlColumns.get(row).getNullReplacementValue()==null)?"":sqlColumns.get(row).getNullReplacementValue();
            }
            return "?";
        }

        /**
         * Converts each edited cell back into the matching SqlColumn setter. Column 4 expects a
         * Boolean, which the checkbox editor chosen by getColumnClass supplies.
         */
        public void setValueAt (Object val, int row, int col) {
            switch (col) {
                case 0 :
                    sqlColumns.get(row).setColumnName(val.toString());
                    break;
                case 1 :
                    // An SQL type name that setSqlDataType rejects by throwing is dropped, and the
                    // old type stays. On success the Variable Type cell is refreshed so it is read
                    // again from the same column object.
                    try {
                        sqlColumns.get(row).setSqlDataType(val.toString());
                        fireTableCellUpdated(row, 3);
                    } catch (Exception e) {}
                    break;
                case 2 :
                    sqlColumns.get(row).setVariableName(val.toString());
                    break;
                // Only the exact label "Number" gives code 1; anything else is stored as 2. So a
                // column loaded with code 3 shows "String" and, if this cell is edited, is saved
                // as 2.
                case 3 :
                    sqlColumns.get(row).setVariableType
                        ((val.toString().equals("Number"))?
                        1 : 2);
                    break;
                case 4 :
                    sqlColumns.get(row).setReplaceNull((Boolean) val);
                    break;
                case 5 :
                    sqlColumns.get(row).setNullReplacementValue((String)val);
                    break;
            }
        }

        public boolean isCellEditable(int row, int col) {
            return true;
        }
        
        /**
         * Returning Boolean for column 4 makes JTable render and edit that column as a checkbox.
         */
        public Class<?> getColumnClass(int col) {
            if (col==4)
                return Boolean.class;
            return String.class;
        }
        
        public String getColumnName(int i) {
            return columnNames[i];
        }
        
        /**
         * Fires the insert for the new last index, so with three rows the event covers row 3.
         */
        public void addColumn() {
            sqlColumns.add(new SqlColumn());
            fireTableRowsInserted(sqlColumns.size()-1, sqlColumns.size()-1);
        }
        
        /**
         * Rows are removed from the highest index down, so each removal leaves the smaller indices
         * still to be removed unchanged. For example, {3, 1} is sorted to {1, 3}, then row 3 goes
         * before row 1. The sort reorders the caller's array in place.
         */
        public void removeRows(int[] rows) {
            Arrays.sort(rows); // Sort in ascending order
            
            for (int i = rows.length-1; i>=0 ; i--) {
                sqlColumns.remove(rows[i]);
                fireTableRowsDeleted(rows[i], rows[i]);
            }
        }
        
        /**
         * Returns the live SqlColumn objects in table order; commitChanges hands them to the bean.
         */
        public SqlColumn[] getSqlColumns() {
            return sqlColumns.toArray(new SqlColumn[sqlColumns.size()]);
        }
    }
    
    /**
     * Two-column model over a parameter array: variable name and SQL type. It keeps the array it
     * is given, so type edits write into the caller's SqlColumn objects.
     */
    class FilterParametersTableModel extends AbstractTableModel {
        SqlColumn[] parameters;
        String[] columnNames = new String[] {"Parameter", "SQL Type"};
        
        public FilterParametersTableModel(SqlColumn[] params) {
            parameters = params;
        }
        
        /**
         * Replaces the array and fires a structure change so that the table rereads its row and
         * column counts.
         */
        public void setParameters(SqlColumn[] params) {
            parameters = params;
            fireTableStructureChanged();
        }
        
        public SqlColumn[] getParameters() {
            return parameters;
        }
        
        public int getRowCount() {
            return this.parameters.length;
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public Object getValueAt(int row, int col) {
            if (col==0)
                return parameters[row].getVariableName();
            return parameters[row].getSqlDataType();
        }
        
        /**
         * Only column 1 is written, matching isCellEditable. A type that setSqlDataType rejects by
         * throwing is ignored, and the old type stays.
         */
        public void setValueAt (Object val, int row, int col) {
            if (col==1) {
                try {
                    parameters[row].setSqlDataType(val.toString());
                } catch (Exception e) {}
            }
        }

        public boolean isCellEditable(int row, int col) {
            // Only the SQL Type column is editable
            return (col==1);
        }
        
        public Class<?> getColumnClass(int i) {
            return String.class;
        }
        
        public String getColumnName(int i) {
            return columnNames[i];
        }
    }
}
