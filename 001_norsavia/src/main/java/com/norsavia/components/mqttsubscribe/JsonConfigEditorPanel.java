/*
 * Swing panel for editing a subscription configuration: a topic text field above an editable
 * three-column table of JSON field, variable name and type, with Add, Remove and Import buttons.
 * initialize copies the config's fields into an inner table model. Buttons and cell edits change
 * only that model, validateConfig checks it, and commit writes the topic and rows back to the
 * config. configureForDataLink must be called before initialize, because the model reads the flag
 * only when it is built.
 */
package com.norsavia.components.mqttsubscribe;

import com.norsavia.design.DesignVariable;
import com.norsavia.utils.text.TextUtils;
import com.norsavia.utils.ui.ComboBoxCellEditor;
import com.norsavia.utils.ui.ExcelAdapter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

public class JsonConfigEditorPanel extends JPanel
{

    public JsonConfigEditorPanel()
    {
        initComponents();
        // Commits a cell edit still open when focus leaves the table, so a value typed just before
        // pressing a button outside the table reaches the model instead of being dropped.
        jsonFieldsTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        tableAdapter = new ExcelAdapter(jsonFieldsTable);
    }
    
    ExcelAdapter tableAdapter;
    JsonConfig config;
    JsonFieldsTableModel tableModel;
    /**
     * Read only in the JsonFieldsTableModel constructor, so changing it after initialize leaves
     * the column titles as they were.
     */
    boolean isDataLinkEditor = false;
    

    /**
     * Must run before any button handler, validateConfig or commit, since those all use
     * tableModel, which stays null until this method sets it.
     */
    public void initialize(JsonConfig config)
    {
        this.config = config;
        topicTF.setText(config.getSubscribeTopic());
        // The model works on copies of the config's fields, so table edits leave the config
        // untouched until commit.
        tableModel = new JsonFieldsTableModel(config.getJsonFields());
        jsonFieldsTable.setModel(tableModel);
        // Set after setModel because setting a new model rebuilds the table's columns, which would
        // discard an editor installed earlier; column 2 offers the type names as a combo box.
        jsonFieldsTable.getColumnModel().getColumn(2).setCellEditor(new ComboBoxCellEditor(DesignVariable.TYPE_NAMES));
    }

    public void configureForDataLink()
    {
        isDataLinkEditor = true;
    }

    /**
     * Checks run in a fixed order, and only the first problem found is shown in an error dialog: a
     * blank topic, then the row checks in errorInFields, then an empty table. Returns true only
     * when all pass.
     */
    public boolean validateConfig()
    {
        if(topicTF.getText().trim().isEmpty())
        {
            JOptionPane.showMessageDialog(this, "Enter a valid subscription topic", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        String error = tableModel.errorInFields();
        if(error != null)
        {
            JOptionPane.showMessageDialog(this, error, "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        JsonField[] fields = tableModel.getJsonFields();
        if(fields.length == 0)
        {
            JOptionPane.showMessageDialog(this, "Enter at least one field to subscribe in the JSON message", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    public void commit()
    {
        // No checks run here, so anything validateConfig would reject is stored as is; the array
        // holds the model's own row objects, so later table edits still reach the config's fields.
        config.setSubscribeTopic(topicTF.getText().trim());
        config.setJsonFields(tableModel.getJsonFields());
    }
    
    

    class JsonFieldsTableModel extends AbstractTableModel
    {
        /**
         * Each model has its own array, so renaming headers for the data-link case affects only
         * this model.
         */
        String[] columnNames = {"JSON Field Name", "Griffin Variable Name", "Griffin Variable Type"};

        ArrayList<JsonField> rows = new ArrayList<>();

        public JsonFieldsTableModel(JsonField[] fields)
        {
            if (fields != null) {
                for (JsonField field : fields) {
                    rows.add(new JsonField(field));
                }
            }
            // isDataLinkEditor belongs to the enclosing panel and is read only once, here.
            if (isDataLinkEditor) {
                columnNames[1] = "Tag Name";
                columnNames[2] = "Tag Type";
            }
        }

        @Override
        public int getRowCount()
        {
            return rows.size();
        }

        @Override
        public int getColumnCount()
        {
            return columnNames.length;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            JsonField row = rows.get(rowIndex);
            switch(columnIndex)
            {
                case 0: return row.jsonField;
                case 1: return row.variableName;
                // variableType is an index into DesignVariable.TYPE_NAMES; index 0 is displayed
                // but is rejected by errorInFields.
                case 2: return DesignVariable.TYPE_NAMES[row.variableType];
            }
            return "";
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex)
        {
            JsonField row = rows.get(rowIndex);
            switch (columnIndex){
                case 0: row.jsonField = aValue.toString().trim(); break;
                // The value is trimmed, then passed through TextUtils.ToAlphaNumericAndUnderscore
                // before it is stored.
                case 1: row.variableName =  TextUtils.ToAlphaNumericAndUnderscore(aValue.toString().trim()); break;
                case 2:
                    // The search starts at 1, so the name at index 0 can't be picked; text that
                    // matches no name leaves the type unchanged.
                    for(int i=1; i< DesignVariable.TYPE_NAMES.length; i++)
                        if(DesignVariable.TYPE_NAMES[i].equals(aValue.toString())){
                            row.variableType = i;
                            return;
                        }
                    break;
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return true;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex)
        {
            return String.class;
        }

        @Override
        public String getColumnName(int column)
        {
            return columnNames[column];
        }

        public String errorInFields()
        {
            // Each row's JSON name and variable name must be unique across rows, compared exactly
            // and case-sensitively; two new rows both left blank fail as duplicates of the empty
            // name.
            HashSet<String> fieldNames = new HashSet<>();
            HashSet<String> varNames = new HashSet<>();
            for (int i = 0; i < rows.size(); i++) {
                JsonField row = rows.get(i);
                if(fieldNames.contains(row.jsonField))
                    return "Duplicate JSON field name "+row.jsonField;
                else
                    fieldNames.add(row.jsonField);
                if(varNames.contains(row.variableName))
                    return "Duplicate Griffin variable name "+row.variableName;
                else
                    varNames.add(row.variableName);
                // Row numbers in the message are 1-based: i = 0 reports row 1.
                if(row.variableType == 0)
                    return "Select a valid Griffin variable type for row "+(i +1);
            }
            return null;
        }
        
        public JsonField[] getJsonFields()
        {
            // Copies the list into a new array but not the JsonField objects it holds.
            return rows.toArray(new JsonField[rows.size()]);
        }

        public void addRow(int reference) {
            // reference is a row index, -1 when nothing is selected; with five rows and reference
            // 2, the new row goes in at index 3 with row 2's type.
            int insertedRow = reference + 1;
            // A negative or out-of-range reference falls through to appending at the end with type
            // 1.
            if(reference >= 0 && reference < rows.size()){
                // Insert a new row below the current row, copying the value type
                JsonField ref = rows.get(reference);
                JsonField row = new JsonField("","",ref.variableType);
                rows.add(reference + 1, row);
            }
            else
            {
                // Insert a new row at the bottom
                JsonField row = new JsonField("", "", 1);
                rows.add(row);
                insertedRow = rows.size() - 1;
            }
            // Tells the JTable which single row appeared so it can update its view.
            fireTableRowsInserted(insertedRow, insertedRow);
            
        }

        public void addRow(String field, String var, int varType){
            JsonField row = new JsonField(field, var, varType);
            rows.add(row);
            int insertedRow = rows.size()-1;
            fireTableRowsInserted(insertedRow,insertedRow);
        }

        public void addRow(String field, String var, String varType){
            // Identify the variable type
            for(int i=0; i< DesignVariable.TYPE_NAMES.length; i++)
                if(DesignVariable.TYPE_NAMES[i].equalsIgnoreCase(varType)){
                    addRow(field,var,i);
                    return;
                }
        }


        public void removeRows(int[] rowIdxs)
        {
            // Indices are sorted ascending and removed from the highest down, so each removal
            // doesn't shift rows still waiting to be removed: for [3, 1], row 3 goes first, then
            // row 1. Arrays.sort reorders the caller's array in place.
            Arrays.sort(rowIdxs);
            for(int i = rowIdxs.length - 1; i >= 0; i--)
            {
                // rowIdxs[i] is an int, so this is the index-based remove, not remove by value.
                rows.remove(rowIdxs[i]);
            }
            // Fires even when nothing was removed, so the table is refreshed in every case.
            fireTableDataChanged();

        }
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        jLabel1 = new JLabel();
        topicTF = new JTextField();
        jPanel3 = new JPanel();
        jScrollPane2 = new JScrollPane();
        jsonFieldsTable = new JTable();
        jPanel2 = new JPanel();
        addB = new JButton();
        removeB = new JButton();
        importB = new JButton();

        jLabel1.setText("Topic:");

        jPanel3.setBorder(BorderFactory.createTitledBorder("JSON fields to extract"));
        jPanel3.setLayout(new BorderLayout());

        // initialize replaces this four-column model, and that replacement is what gives the table
        // its three columns.
        jsonFieldsTable.setModel(new DefaultTableModel(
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
        jScrollPane2.setViewportView(jsonFieldsTable);

        jPanel3.add(jScrollPane2, BorderLayout.CENTER);

        jPanel2.setLayout(new FlowLayout(FlowLayout.LEFT));

        addB.setText("Add");
        addB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addBActionPerformed(evt);
            }
        });
        jPanel2.add(addB);

        removeB.setText("Remove");
        removeB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeBActionPerformed(evt);
            }
        });
        jPanel2.add(removeB);

        importB.setText("Import");
        importB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                importBActionPerformed(evt);
            }
        });
        jPanel2.add(importB);

        jPanel3.add(jPanel2, BorderLayout.SOUTH);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The topic field stretches horizontally, while the fields panel takes the remaining width
        // and height.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(topicTF, GroupLayout.DEFAULT_SIZE, 654, Short.MAX_VALUE)
                .addContainerGap())
            .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(topicTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, 396, Short.MAX_VALUE))
        );
    }

    private void addBActionPerformed(ActionEvent evt) {
        // getSelectedRow returns -1 with no selection, which makes addRow append the new row at
        // the bottom.
        tableModel.addRow(jsonFieldsTable.getSelectedRow());
    }

    private void removeBActionPerformed(ActionEvent evt) {
        // All selected rows are removed in one call; an empty selection gives an empty array and
        // only refreshes the table.
        int[] delRows = jsonFieldsTable.getSelectedRows();
        tableModel.removeRows(delRows);
    }

    private void importBActionPerformed(ActionEvent evt) {
        // Import fields entered in a text dialog, one per line: JSONField,VariableName,DataType
        JTextArea textArea = new JTextArea();
        textArea.setColumns(50);
        textArea.setRows(15);
        textArea.setLineWrap(false);
        textArea.setSize(textArea.getPreferredSize().width,textArea.getPreferredSize().height);
        if(JOptionPane.showConfirmDialog(this,new JScrollPane(textArea),"Enter fields in CSV format",JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION){
            String csv = textArea.getText();
            // Accepts both \n and \r\n line endings.
            String[] lines = csv.split("\\r?\\n");
            for(String line : lines){
                // Separate the line
                String[] fields = line.split("\\s*,\\s*");
                // Lines with fewer than three parts, blank lines included, are skipped, and parts
                // after the third are ignored.
                if(fields.length >= 3)
                {
                    // One leading and one trailing double quote are stripped from each part. Rows
                    // added this way skip setValueAt's trimming and name filtering, and are
                    // appended in line order.
                    tableModel.addRow(fields[0].replaceAll("^\"|\"$", ""),fields[1].replaceAll("^\"|\"$", ""),fields[2].replaceAll("^\"|\"$", ""));
                }
            }
        }
    }


    private JButton addB;
    private JButton importB;
    private JLabel jLabel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JScrollPane jScrollPane2;
    private JTable jsonFieldsTable;
    private JButton removeB;
    private JTextField topicTF;
}
