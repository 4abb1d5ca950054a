/*
 * Swing editor panel for a ParseJson bean: the user picks a JSON source, either a file path or a
 * design variable, and fills a table that maps JSON field paths to a variable type and name. A
 * checkbox switches a CardLayout between the file input and the variable input.
 * initializeCustomizer copies the bean's state into the controls and installs a
 * FieldInfosTableModel built from new JsonFieldInfo objects made from the bean's fields. Table
 * edits live only in that model until commitChanges validates the input and writes the source, the
 * fields and the mode back to the bean. initializeCustomizer must run before the Add/Remove
 * buttons or commitChanges are used, because tableModel is null until then.
 */
package com.norsavia.components.parsejson;

import com.norsavia.design.DesignVariable;
import com.norsavia.design.gui.DesignVariableTextField;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.utils.ui.ComboBoxCellEditor;
import com.norsavia.utils.ui.ExtFileChooser;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

public class ParseJsonCustomizer extends GAppBeanCustomizer {

    /**
     * Creates new form ParseJsonCustomizer
     */
    public ParseJsonCustomizer() {
        // Only builds the widgets; bean values are loaded later by initializeCustomizer.
        initComponents();
    }

    @SuppressWarnings("unchecked")

    private void initComponents() {

        buttonGroup1 = new ButtonGroup();
        fileCheckBox = new JCheckBox();
        cardPanel = new JPanel();
        jPanel3 = new JPanel();
        jLabel2 = new JLabel();
        jsonVariableTF = new DesignVariableTextField();
        jPanel2 = new JPanel();
        jLabel1 = new JLabel();
        fileTF = new JTextField();
        fileBrowseB = new JButton();
        jPanel4 = new JPanel();
        jScrollPane1 = new JScrollPane();
        fieldsTable = new JTable();
        addFieldB = new JButton();
        removeFieldB = new JButton();

        fileCheckBox.setText("Parse a File");
        fileCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fileCheckBoxActionPerformed(evt);
            }
        });

        // The 8 px horizontal gap insets both cards. The card names used below must match the
        // strings passed to show() in updateCardPanel.
        cardPanel.setLayout(new CardLayout(8, 0));

        jPanel3.setLayout(new BorderLayout());

        jLabel2.setText("JSON Variable :");
        jPanel3.add(jLabel2, BorderLayout.WEST);
        jPanel3.add(jsonVariableTF, BorderLayout.CENTER);

        // CardLayout shows the first card added, so the variable input is visible until
        // updateCardPanel runs.
        cardPanel.add(jPanel3, "VARIABLE_PANEL");

        jPanel2.setLayout(new BorderLayout());

        jLabel1.setText("JSON File :");
        jPanel2.add(jLabel1, BorderLayout.WEST);
        jPanel2.add(fileTF, BorderLayout.CENTER);

        fileBrowseB.setText("...");
        fileBrowseB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fileBrowseBActionPerformed(evt);
            }
        });
        jPanel2.add(fileBrowseB, BorderLayout.EAST);

        cardPanel.add(jPanel2, "FILE_PANEL");

        jPanel4.setBorder(BorderFactory.createTitledBorder("JSON Fields"));

        // Placeholder model that initializeCustomizer replaces with a FieldInfosTableModel.
        fieldsTable.setModel(new DefaultTableModel(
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
        jScrollPane1.setViewportView(fieldsTable);

        addFieldB.setText("Add");
        addFieldB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addFieldBActionPerformed(evt);
            }
        });

        removeFieldB.setText("Remove");
        removeFieldB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeFieldBActionPerformed(evt);
            }
        });

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addComponent(addFieldB)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(removeFieldB)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addComponent(jScrollPane1)
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 393, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(addFieldB)
                    .addComponent(removeFieldB))
                .addContainerGap())
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(cardPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(fileCheckBox)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addComponent(jPanel4, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(fileCheckBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cardPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    private void fileCheckBoxActionPerformed(ActionEvent evt) {
        updateCardPanel();
    }

    private void addFieldBActionPerformed(ActionEvent evt) {
        tableModel.addField();
    }

    private void removeFieldBActionPerformed(ActionEvent evt) {
        // These are view indices; no row sorter is installed, so they equal the model's list
        // indices.
        int[] rows = fieldsTable.getSelectedRows();
        // With an empty selection nothing is removed, but the table is still refreshed.
        tableModel.removeFields(rows);
    }

    private void fileBrowseBActionPerformed(ActionEvent evt) {
    	ExtFileChooser chooser = new ExtFileChooser("json", "JSON");
        // Only an approved choice changes the text, so cancelling keeps the current path.
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            fileTF.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * JCheckBox.setSelected fires no ActionEvent, so code that sets the checkbox directly must
     * call this itself to keep the visible card in step.
     */
    private void updateCardPanel() {
        if (fileCheckBox.isSelected()) {
            ((CardLayout) cardPanel.getLayout()).show(cardPanel, "FILE_PANEL");
        } else {
        	((CardLayout) cardPanel.getLayout()).show(cardPanel, "VARIABLE_PANEL");
        }
    }

    protected void initializeCustomizer() {
        ParseJson parser = (ParseJson)getBean();
        fileCheckBox.setSelected(parser.isParseFile());
        // Needed because the setSelected call above does not trigger fileCheckBoxActionPerformed.
        updateCardPanel();
        jsonVariableTF.setDesign(parser.getDesign());
        jsonVariableTF.setVariableType(2);
        // Only the input for the current mode is filled; the other keeps its default.
        if (parser.isParseFile()) {
            fileTF.setText(parser.getJsonSource());
        } else {
            jsonVariableTF.setSelectedVariable(parser.getJsonSource());
        }
        // A fresh model is made on each initialization, discarding any uncommitted table edits.
        tableModel = new FieldInfosTableModel(parser.getFields());
        fieldsTable.setModel(tableModel);
        // The combo offers four of the TYPE_NAMES entries. setValueAt maps the chosen name back to
        // its index by searching the array, so the order here does not affect the stored type.
        String[] typeNames = {DesignVariable.TYPE_NAMES[1], DesignVariable.TYPE_NAMES[3],
            DesignVariable.TYPE_NAMES[2], DesignVariable.TYPE_NAMES[4]};
        // Column 1 is "Variable Type", so types are picked from a list instead of typed freely.
        fieldsTable.getColumnModel().getColumn(1).setCellEditor(new ComboBoxCellEditor(typeNames));
    }

    /**
     * Returns false and shows an error dialog on the first failed check. The checks run before any
     * setter, so failing them leaves the bean untouched. Only after setFields succeeds are the
     * source and mode written.
     */
    public boolean commitChanges() {
        ParseJson parser = (ParseJson) getBean();
        // In variable mode the design must accept the trimmed name as a string variable.
        if (!fileCheckBox.isSelected() && !parser.getDesign().isValidStringVariable(jsonVariableTF.getSelectedVariable().trim())) {
            JOptionPane.showMessageDialog(this, "Invalid JSON Variable " + jsonVariableTF.getSelectedVariable(), "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // File mode only rejects a blank path; it does not check that the file exists.
        if (fileCheckBox.isSelected() && fileTF.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Enter a valid JSON file ", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        JsonFieldInfo[] fields = tableModel.getFields();
        // At least one row is required, although row contents are not checked here.
        if (fields.length < 1) {
            JOptionPane.showMessageDialog(this, "Add a valid JSON field to parse ", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // Any exception from setFields is reported with its message, and the rest of the commit is
        // skipped.
        try {
            parser.setFields(fields);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (fileCheckBox.isSelected()) {
            parser.setJsonSource(fileTF.getText().trim());
        } else {
            parser.setJsonSource(jsonVariableTF.getSelectedVariable());
        }
        // The mode is stored last, after the source that matches it.
        parser.setParseFile(fileCheckBox.isSelected());
        return true;
    }
    /**
     * Package-private and null until initializeCustomizer assigns it.
     */
    FieldInfosTableModel tableModel;
    private JButton addFieldB;
    private ButtonGroup buttonGroup1;
    private JPanel cardPanel;
    private JTable fieldsTable;
    private JButton fileBrowseB;
    private JCheckBox fileCheckBox;
    private JTextField fileTF;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JScrollPane jScrollPane1;
    private DesignVariableTextField jsonVariableTF;
    private JButton removeFieldB;

    /**
     * Table model over a list of JsonFieldInfo, with one row per field and three columns: path,
     * type name and variable name.
     */
    class FieldInfosTableModel extends AbstractTableModel {

        /**
         * The trailing comma adds no element, so there are three columns.
         */
        private final String[] COLUMN_NAMES = {"JSON Field Path", "Variable Type", "Variable Name", };
        ArrayList<JsonFieldInfo> fields = new ArrayList<JsonFieldInfo>();

        public FieldInfosTableModel(JsonFieldInfo[] fields) {
            // A null array gives an empty table.
            if (fields != null) {
                for (int i = 0; i < fields.length; i++) {
                    this.fields.add(new JsonFieldInfo(fields[i]));
                }
            }
        }

        @Override
        public int getRowCount() {
            return fields.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMN_NAMES.length;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return fields.get(rowIndex).getFieldPath();
                case 1:
                    // The stored type is an index into DesignVariable.TYPE_NAMES, shown here as
                    // its name.
                    return DesignVariable.TYPE_NAMES[fields.get(rowIndex).getVariableType()];
                case 2:
                    return fields.get(rowIndex).getVariableName();
                default:
                    // Unreachable through the table, since getColumnCount limits columns to 0–2.
                    return "";
            }
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            switch (columnIndex) {
                case 0:
                    fields.get(rowIndex).setFieldPath(aValue.toString());
                    break;
                case 1:
                    // Linear search for the edited name. For example, picking TYPE_NAMES[3] stops
                    // at i = 3 and stores 3. A name not in the array leaves the type unchanged.
                    for (int i = 0; i < DesignVariable.TYPE_NAMES.length; i++) {
                        if (DesignVariable.TYPE_NAMES[i].equals(aValue.toString())) {
                            fields.get(rowIndex).setVariableType(i);
                            return;
                        }
                    }
                    break;
                case 2:
                    fields.get(rowIndex).setVariableName(aValue.toString());
                    break;
            }

        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Every column is String, so columns 0 and 2 use JTable's default text editor.
            return String.class;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMN_NAMES[column];
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Every cell is editable, including the type column, which uses the combo editor.
            return true;
        }

        public void addField() {
            // The new row starts from a default JsonFieldInfo. fireTableDataChanged redraws the
            // whole table and clears the selection.
            fields.add(new JsonFieldInfo());
            fireTableDataChanged();
        }

        public void removeFields(int[] indices) {
            // Sorts the caller's array in place, then removes rows from the highest index down so
            // earlier removals don't shift later ones. With a selection of {1, 3}, row 3 goes
            // first, then row 1; going upward would remove 1 and then the old row 4.
            Arrays.sort(indices);
            for (int i = indices.length - 1; i >= 0; i--) {
                fields.remove(indices[i]);
            }
            fireTableDataChanged();
        }

        public JsonFieldInfo[] getFields() {
            // The array holds the model's own JsonFieldInfo objects, not copies.
            return fields.toArray(new JsonFieldInfo[0]);
        }
    }
}
