/*
 * Collects the tag-to-variable mappings, live-data valid period and time-series options for a
 * DataOut bean, and writes them back only once every check passes. initializeCustomizer loads the
 * bean into a TagTableModel and the check boxes. The buttons then edit that model through dialogs.
 * commitChanges validates everything and copies it to the bean only if it all passes. The model
 * field is assigned only in initializeCustomizer, so that method must run before any button or
 * check box handler fires. updateTimeSeriesFields keeps the time-series controls and the optional
 * timestamp column in step with the two check boxes.
 */
package com.norsavia.components.dataout;

import com.norsavia.common.Data;
import com.norsavia.common.TagInfo;
import com.norsavia.components.datain.TagAddDialog;
import com.norsavia.components.datain.TagVariablePair;
import com.norsavia.design.Design;
import com.norsavia.design.GAppBean;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.design.gui.VariableTableCellEditor;
import com.norsavia.histdb.client.InfluxDbInfo;
import com.norsavia.memdb.client.gui.TagBrowserDialog;
import com.norsavia.utils.InputDialogs;
import com.norsavia.utils.ui.ComboBoxCellEditor;
import com.norsavia.utils.ui.ExcelAdapter;
import com.norsavia.utils.ui.GuiUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class DataOutCustomizer extends GAppBeanCustomizer {

    /**
     * Built on the table in the constructor; the reference is kept but not used anywhere else in
     * this class.
     */
    ExcelAdapter excelAdapter;
    /**
     * Backing model for jTable, shared with GriffinVariableEditor, which reads the row's value
     * type from it; null until initializeCustomizer runs.
     */
    TagTableModel model;

    /** Creates new form DataOutCustomizer */
    public DataOutCustomizer() {
        initComponents();
        excelAdapter = new ExcelAdapter(jTable);
        // The retention combo is filled from the shared list, and its selected index (not its
        // text) is what gets saved as the bean's retention period.
        histRetentionCB.setModel(new DefaultComboBoxModel<>(InfluxDbInfo.HIST_BUCKET_RETENTIONS));
    }


    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        jPanel1 = new JPanel();
        jScrollPane1 = new JScrollPane();
        jTable = new JTable();
        jPanel3 = new JPanel();
        addButton = new JButton();
        removeButton = new JButton();
        browseButton = new JButton();
        infoButton = new JButton();
        jPanel2 = new JPanel();
        findButton = new JButton();
        findTF = new JTextField();
        bulkAddB = new JButton();
        jLabel3 = new JLabel();
        validPeriodTF = new JTextField();
        histRetentionCB = new JComboBox<>();
        retentionL = new JLabel();
        enableHistCB = new JCheckBox();
        overrideTimeCB = new JCheckBox();

        jPanel1.setBorder(BorderFactory.createTitledBorder("Tags to write"));
        jPanel1.setLayout(new BorderLayout());

        // Empty placeholder model so the table can be built before any bean exists;
        // initializeCustomizer replaces it with a TagTableModel.
        jTable.setModel(new DefaultTableModel(new Object[0][], new String[0]));
        jScrollPane1.setViewportView(jTable);

        jPanel1.add(jScrollPane1, BorderLayout.CENTER);

        addButton.setText("Add");
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addButtonActionPerformed(evt);
            }
        });

        removeButton.setText("Remove");
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeButtonActionPerformed(evt);
            }
        });

        browseButton.setText("Browse");
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                browseButtonActionPerformed(evt);
            }
        });

        infoButton.setText("Info...");
        infoButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                infoButtonActionPerformed(evt);
            }
        });

        jPanel2.setBorder(BorderFactory.createEtchedBorder());
        jPanel2.setLayout(new BorderLayout(2, 2));

        findButton.setText("Find");
        findButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                findButtonActionPerformed(evt);
            }
        });

        jPanel2.add(findButton, BorderLayout.EAST);
        jPanel2.add(findTF, BorderLayout.CENTER);

        bulkAddB.setText("Bulk Add");
        bulkAddB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                bulkAddBActionPerformed(evt);
            }
        });

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(addButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(bulkAddB)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(removeButton)
                .addGap(5, 5, 5)
                .addComponent(browseButton)
                .addGap(5, 5, 5)
                .addComponent(infoButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, 203, GroupLayout.PREFERRED_SIZE))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGap(7, 7, 7)
                .addComponent(addButton))
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGap(7, 7, 7)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(removeButton)
                    .addComponent(bulkAddB)))
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGap(7, 7, 7)
                .addComponent(browseButton))
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGap(7, 7, 7)
                .addComponent(infoButton))
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        jPanel1.add(jPanel3, BorderLayout.SOUTH);

        jLabel3.setText("Live Data Valid Period (seconds) :");

        validPeriodTF.setMinimumSize(new Dimension(4, 22));

        retentionL.setText("History Retention Period :");

        enableHistCB.setText("Write To Time Series DB");
        enableHistCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                enableHistCBActionPerformed(evt);
            }
        });

        overrideTimeCB.setText("Override Time Series DB Time");
        overrideTimeCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                overrideTimeCBActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(21, 21, 21)
                        .addComponent(overrideTimeCB)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel3)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(validPeriodTF, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(enableHistCB)
                        .addGap(44, 44, 44)
                        .addComponent(retentionL)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(histRetentionCB, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addGap(6, 6, 6))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(validPeriodTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(enableHistCB)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(histRetentionCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(retentionL)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 8, Short.MAX_VALUE)
                .addComponent(overrideTimeCB)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 439, GroupLayout.PREFERRED_SIZE))
        );
    }

    private void addButtonActionPerformed(ActionEvent evt) {
        // The cast assumes the customizer sits inside a Dialog; any other window ancestor throws
        // ClassCastException.
        Dialog parent = (Dialog) SwingUtilities.getWindowAncestor(this);
        TagAddDialog addDialog = new TagAddDialog(parent);
        GuiUtilities.placeItAtTheCenterOfTheWindow(addDialog);
        addDialog.setVisible(true);
        // A return status of 0 is treated as cancel, so nothing is added.
        if (addDialog.getReturnStatus() == 0) {
            return;
        }
        String groupName = addDialog.getGroupName();
        String tags[] = addDialog.getTags();

        //Checking duplication
        for (int i = 0; i < tags.length; i++) {
            for (int j = 0; j < tags.length; j++) {
                if (i != j) {
                    if (tags[i].trim().equals(tags[j].trim())) {
                        JOptionPane.showMessageDialog(this, "Duplicate tag names: " + tags[i], "Duplicate tag names", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
            }
        }


        // Rows are added one by one with an empty variable name; if the model rejects one, the
        // rows added before it stay in the table and the rest are skipped.
        for (String tag : tags) {
            TagVariablePair pair = new TagVariablePair(groupName, tag, "");
            try {
                model.addRow(pair);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage(), "Duplicate tag names", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

    }

    private void removeButtonActionPerformed(ActionEvent evt) {
        int rows[] = jTable.getSelectedRows();
        model.removeRow(rows);
    }

    private void browseButtonActionPerformed(ActionEvent evt) {
        try {

            // Any exception in this block, including a rejected addRow, is reported as a database
            // connection error.
            Dialog parent = (Dialog) SwingUtilities.getWindowAncestor(this);
            TagBrowserDialog dialog = new TagBrowserDialog(parent);
            GuiUtilities.placeItAtTheCenterOfTheWindow(dialog);
            dialog.setVisible(true);
            if (dialog.getReturnStatus() == 0) {
                return;
            }
            String groupName = dialog.getSelectedGroup();
            // With no group selected in the browser, nothing is added even if the dialog was
            // confirmed.
            if (groupName == null) {
                return;
            }
            TagInfo tags[] = dialog.getSelectedTags();
            for (TagInfo tag : tags) {
                TagVariablePair pair = new TagVariablePair(groupName, tag.getTagName(), "");
                // The tag's type from the browser becomes the row's value type, which later
                // chooses both the variable check in commitChanges and the variable editor's
                // filter.
                pair.setValueType(tag.getType());
                model.addRow(pair);
            }

        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Error opening connection to database : " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void infoButtonActionPerformed(ActionEvent evt) {
        // Unlike the other dialogs this needs a JDialog ancestor, because InfoDialog's constructor
        // only accepts one.
        JDialog parent = (JDialog) SwingUtilities.getWindowAncestor(this);
        InfoDialog dialog = new InfoDialog(parent);
        dialog.setVisible(true);
    }

    private void findButtonActionPerformed(ActionEvent evt) {
        // Search text is trimmed and lower-cased before being passed to the model's findMatch.
        String txtToFind = findTF.getText().trim().toLowerCase();
        // The search starts just after the selected row, so repeated Find clicks step through the
        // matches; with no selection getSelectedRow gives -1 and the search starts at row 0.
        int startIndex = jTable.getSelectedRow() + 1;

        int found = model.findMatch(txtToFind, startIndex);
        // A negative index from findMatch means no match from the start index.
        if (found < 0) {
            JOptionPane.showMessageDialog(this, "No match found", "No Match", JOptionPane.WARNING_MESSAGE);
        } else {
            // Replaces the selection with the single matched row and scrolls the table so that
            // row's first cell is visible.
            jTable.getSelectionModel().clearSelection();
            jTable.getSelectionModel().addSelectionInterval(found, found);
            jTable.scrollRectToVisible(new Rectangle(jTable.getCellRect(found, 0, true)));
        }
    }

    private void enableHistCBActionPerformed(ActionEvent evt) {
        updateTimeSeriesFields();
    }

    private void overrideTimeCBActionPerformed(ActionEvent evt) {
        updateTimeSeriesFields();
    }

    private void bulkAddBActionPerformed(ActionEvent evt) {
        Integer numElements = InputDialogs.readIntegerValue(SwingUtilities.getWindowAncestor(this), "Number of tags", 10, 1, 1000, 1);
        // Null means the input dialog was dismissed, so no rows are added.
        if (numElements == null) {
            return;
        }
        TagVariablePair tags[] = new TagVariablePair[numElements];
        int curSize = model.getRowCount();
        // Names continue from the current row count: with 5 rows and 3 requested, rows Tags5,
        // Tags6 and Tags7 are added under group "group". If earlier rows were removed these can
        // repeat existing names; commitChanges rejects such duplicates.
        for (int i = 0; i < tags.length; i++) {
            tags[i] = new TagVariablePair("group", "Tags" + (i + curSize));
        }
        model.addRows(tags);
    }

    /**
     * Retention and timestamp override are only editable while time-series writing is on. The
     * timestamp column exists only when both boxes are ticked. Editors are then reattached because
     * the change can alter the table's columns.
     */
    private void updateTimeSeriesFields() {
        retentionL.setEnabled(enableHistCB.isSelected());
        histRetentionCB.setEnabled(enableHistCB.isSelected());
        overrideTimeCB.setEnabled(enableHistCB.isSelected());
        model.setEnableTimeColumn(enableHistCB.isSelected() && overrideTimeCB.isSelected());
        updateTableCellEditors();

    }

    @Override
    protected void initializeCustomizer() {
        // Loads the bean into the form. The model must be set on the table and its time column
        // decided before cell editors are installed, since editors attach to specific column
        // indexes.
        DataOut dataOut = (DataOut) bean;
        enableHistCB.setSelected(dataOut.isEnableTSDB());
        validPeriodTF.setText("" + dataOut.getDataValidPeriod());
        model = new TagTableModel(dataOut.getTagVariables());
        jTable.setModel(model);
        // Makes the table end any open cell edit when focus leaves it, so a value still being
        // typed is stored before commitChanges reads the model.
        jTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        model.setEnableTimeColumn(dataOut.isEnableTSDB() && dataOut.isOverrideTimestamp());
        updateTableCellEditors();
        // The bean stores the retention as an index into the combo's list.
        histRetentionCB.setSelectedIndex(dataOut.getHistRetentionPeriod());
        overrideTimeCB.setSelected(dataOut.isOverrideTimestamp());
        // Called last so the enabled states and the time column reflect both check boxes after
        // they have been loaded.
        updateTimeSeriesFields();
    }

    /**
     * Columns 2 to 5 are assumed to be value type, variable, an extra variable and the optional
     * timestamp. Fresh editors are made on every call, so this must follow any change that
     * recreates the table's columns.
     */
    private void updateTableCellEditors() {
        // The value type is picked from the fixed type-name list.
        jTable.getColumnModel().getColumn(2).setCellEditor(new ComboBoxCellEditor(Data.VALUE_TYPE_NAMES));
        // The variable column's editor filters variables by each row's value type; see
        // GriffinVariableEditor.
        jTable.getColumnModel().getColumn(3).setCellEditor(new GriffinVariableEditor(getBean().getDesign(), bean));
        jTable.getColumnModel().getColumn(4).setCellEditor(new VariableTableCellEditor(getBean().getDesign(), 1, bean));

        // Column 5 gets an editor only while the timestamp column is enabled.
        if (model.isEnableTimeColumn()) {
            jTable.getColumnModel().getColumn(5).setCellEditor(new VariableTableCellEditor(getBean().getDesign(), 1, bean));
        }
    }

    @Override
    public boolean commitChanges() {
        if (validPeriodTF.getText().trim().equals("")) {
            JOptionPane.showMessageDialog(this, "Enter a valid period", "Invalid valid period", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        int validPeriod = -1;
        try {
            // A non-number such as "abc" fails here, and a number below 1 such as "0" is rejected
            // by the explicit throw; both land in the catch and show the exception's message.
            validPeriod = Integer.parseInt(validPeriodTF.getText().trim());
            if (validPeriod < 1) {
                throw new Exception("Data Valid Period should be greater than 0");
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Invalid Data Valid Period : " + ex.getMessage(), "Invalid Data valid period", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if (model.getRowCount() < 1) {
            JOptionPane.showMessageDialog(this, "Enter at least one tag", "No tags defined", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if (enableHistCB.isSelected()) {
            try {
                // Only used as a probe: if fetching the access token throws, the time-series
                // service is treated as not installed and the commit is refused.
                DataOut.getInfluxDBAccessToken();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Install Griffin Timeseries DB Service before writing to it.", "Timeseries DB not installed", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        HashSet<String> uniqueTagSet = new HashSet<>();

        for (TagVariablePair pair : model.getPairs()) {
            // Group-and-tag names are compared lower-cased, so "Plant:Temp" and "plant:temp" count
            // as duplicates.
            if (uniqueTagSet.contains(pair.getGroupTagName().toLowerCase())) {
                JOptionPane.showMessageDialog(this, "Duplicate tag '" + pair.getGroupName() + ":" + pair.getTagName() + "'", "Duplicate tags", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            uniqueTagSet.add(pair.getGroupTagName().toLowerCase());

            //Check for proper variables
            switch (pair.getValueType()) {
                case 0:
                    if (!bean.getDesign().isValidNumberVariable(pair.getVariableName())) {
                        JOptionPane.showMessageDialog(this, "Invalid numeric variable '" + pair.getVariableName() + "' used for tag " + pair.getTagName(), "No tags defined", JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                    break;
                case 1:
                    if (!bean.getDesign().isValidNumberArrayVariable(pair.getVariableName())) {
                        JOptionPane.showMessageDialog(this, "Invalid numeric array variable '" + pair.getVariableName() + "' used for tag " + pair.getTagName(), "No tags defined", JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                    break;
                case 2:
                    if (!bean.getDesign().isValidStringVariable(pair.getVariableName())) {
                        JOptionPane.showMessageDialog(this, "Invalid string variable '" + pair.getVariableName() + "' used for tag " + pair.getTagName(), "No tags defined", JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                    break;
                case 3:
                    if (!bean.getDesign().isValidStringArrayVariable(pair.getVariableName())) {
                        JOptionPane.showMessageDialog(this, "Invalid string array variable '" + pair.getVariableName() + "' used for tag " + pair.getTagName(), "No tags defined", JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                    break;
            }

            //If override time selected
            if (overrideTimeCB.isSelected() && pair.getTimestampVariable() != null && !pair.getTimestampVariable().trim().isEmpty()) {
                if (!bean.getDesign().isValidNumberVariable(pair.getTimestampVariable())) {
                    JOptionPane.showMessageDialog(this, "Invalid time variable " + pair.getTimestampVariable(), "Invalid Time Variable", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
        }

        DataOut dataOut = (DataOut) bean;
        // Every check has passed at this point, so all settings are written together.
        dataOut.setTagVariables(model.getPairs());
        dataOut.setEnableTSDB(enableHistCB.isSelected());
        dataOut.setDataValidPeriod(validPeriod);
        dataOut.setHistRetentionPeriod(histRetentionCB.getSelectedIndex());
        dataOut.setOverrideTimestamp(overrideTimeCB.isSelected());
        return true;
    }

    /**
     * Variable editor for column 3 that narrows the selectable variables to the kind matching the
     * edited row's value type before opening.
     */
    class GriffinVariableEditor extends VariableTableCellEditor {

        public GriffinVariableEditor(Design design, GAppBean callingBean) {
            super(design, 1, callingBean);
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {

            // The row index is used directly as a model index, so this expects view and model rows
            // to line up.
            TagVariablePair pair = model.getTagVariablePair(row);
            try {
                // Map the tag value type to the matching variable type
                switch (pair.getValueType()) {
                    case 0:
                        variableEditor.setVariableType(1);
                        break;
                    case 1:
                        variableEditor.setVariableType(3);
                        break;
                    case 2:
                        variableEditor.setVariableType(2);
                        break;
                    case 3:
                        variableEditor.setVariableType(4);
                        break;
                    default:
                        //Don't change 
                }
            } catch (Exception e) {
            }
            return super.getTableCellEditorComponent(table, value, isSelected, row, column);
        }
    }

    // Variables declaration
    private JButton addButton;
    private JButton browseButton;
    private JButton bulkAddB;
    private JCheckBox enableHistCB;
    private JButton findButton;
    private JTextField findTF;
    private JComboBox<String > histRetentionCB;
    private JButton infoButton;
    private JLabel jLabel3;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JScrollPane jScrollPane1;
    private JTable jTable;
    private JCheckBox overrideTimeCB;
    private JButton removeButton;
    private JLabel retentionL;
    private JTextField validPeriodTF;
    // End of variables declaration

}
