/*
 * Shows a document-modal table of numeric and string variables with their new and old values. Each
 * row has an Update checkbox the user can tick. The constructor stores the parallel arrays, builds
 * the widgets and installs VariableTableModel, which reads and writes the shared selected array.
 * OK, Cancel, Esc and the window close button all end in doClose, which records the return status
 * and disposes the dialog. Callers show the dialog, then read getReturnStatus and the getSelected
 * methods, which filter the stored arrays by the checkbox flags.
 */
package com.norsavia.components.tableview;

import com.norsavia.utils.text.TextUtils;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.table.AbstractTableModel;

public class ConfirmAppUpdateDialog extends javax.swing.JDialog {

    /**
     * Return codes stored by doClose; RET_CANCEL is also the starting value, so closing without
     * pressing OK reports a cancel.
     */
    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;

    /**
     * The arrays in each group (numeric and string) must have the same length, because the table
     * model indexes all three with one row number.
     */
    public ConfirmAppUpdateDialog(java.awt.Window parent, String[] variables, double[] newValues,
            double[] oldValues, String[] stringVariables, String[] stringNewValues,
            String[] stringOldValues) {
        super(parent, Dialog.ModalityType.DOCUMENT_MODAL);
        variableNames = variables;
        this.newValues = newValues;
        this.oldValues = oldValues;
        stringVariableNames = stringVariables;
        stringVariableNewValues = stringNewValues;
        stringVariableOldValues = stringOldValues;
        // One flag per row. Numeric variables use indices 0 to variables.length-1 and string
        // variables follow, so with 2 numeric and 3 string variables the string flags are indices
        // 2 to 4. All flags start false.
        selected = new boolean[variables.length + stringVariableNames.length];
        initComponents();
        // Replaces the placeholder model set in initComponents; the fields above must already be
        // set, because the model reads them whenever the table asks for rows.
        tableModel = new VariableTableModel();
        varTable.setModel(tableModel);

        // Close the dialog when Esc is pressed
        String cancelName = "cancel";
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelName);
        ActionMap actionMap = getRootPane().getActionMap();
        actionMap.put(cancelName, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doClose(RET_CANCEL);
            }
        });
    }

    /**
     * Meaningful only after the dialog has closed: RET_OK comes from the OK button or Enter, and
     * every other way out gives RET_CANCEL.
     */
    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * Creates the buttons and table and lays them out with GroupLayout: the scrolling table fills
     * the top, and Select All, OK and Cancel share one row beneath it.
     */
    private void initComponents() {

        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        varTable = new javax.swing.JTable();
        selectAllButton = new javax.swing.JButton();

        // Closing the window from its title bar counts as a cancel.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });

        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        // Placeholder model only; the constructor swaps in VariableTableModel as soon as this
        // method returns.
        varTable.setModel(new javax.swing.table.DefaultTableModel(
                        new Object[][]{{null, null, null, null}, {null, null, null, null}, {null, null, null, null}, {null, null, null, null}},
                        new String[]{"Title 1", "Title 2", "Title 3", "Title 4"}
                ));
        jScrollPane1.setViewportView(varTable);

        selectAllButton.setText("Select All");
        selectAllButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectAllButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(selectAllButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(okButton, javax.swing.GroupLayout.PREFERRED_SIZE, 67, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelButton)
                        .addContainerGap())
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 425, Short.MAX_VALUE)
        );

        // Gives OK and Cancel the same width.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[]{cancelButton, okButton});

        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 222, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(cancelButton)
                                .addComponent(okButton)
                                .addComponent(selectAllButton))
                        .addContainerGap())
        );

        // Pressing Enter activates OK, so it confirms the update just as a click does.
        getRootPane().setDefaultButton(okButton);
        pack();
    }

    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
        doClose(RET_OK);
    }

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        doClose(RET_CANCEL);
    }

    private void closeDialog(java.awt.event.WindowEvent evt) {
        doClose(RET_CANCEL);
    }

    /**
     * Ticks every row, numeric and string alike, then reports a data change so every checkbox
     * redraws.
     */
    private void selectAllButtonActionPerformed(java.awt.event.ActionEvent evt) {
        for (int i = 0; i < selected.length; ++i) {
            selected[i] = true;
        }
        tableModel.fireTableDataChanged();
    }

    /**
     * Shared exit path. The status is stored before the dialog is hidden, so a caller blocked in
     * the modal setVisible call reads the right value once it returns.
     */
    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    /**
     * Returns the names of ticked numeric rows in table order; for example, flags
     * {true,false,true} over names {a,b,c} give {a,c}. String rows are never included.
     */
    public String[] getSelectedVariables() {
        ArrayList<String> varNames = new ArrayList<>();
        for (int i = 0; i < variableNames.length; ++i) {
            if (selected[i]) {
                varNames.add(variableNames[i]);
            }
        }
        return varNames.toArray(new String[varNames.size()]);
    }

    /**
     * Collects newValues at the ticked numeric rows into a primitive array, matching
     * getSelectedVariables element for element while newValues stays parallel to variableNames.
     */
    public double[] getSelectedVariableValues() {
        ArrayList<Double> values = new ArrayList<>();
        for (int i = 0; i < newValues.length; ++i) {
            if (selected[i]) {
                values.add(newValues[i]);
            }
        }

        double[] retval = new double[values.size()];
        for (int i = 0; i < retval.length; ++i) {
            retval[i] = values.get(i).doubleValue();
        }
        return retval;
    }

    /**
     * String rows come after the numeric ones in selected, so the flag for string variable i is at
     * variableNames.length + i.
     */
    public String[] getSelectedStringVariables() {
        ArrayList<String> varNames = new ArrayList<>();
        for (int i = 0; i < stringVariableNames.length; ++i) {
            if (selected[variableNames.length + i]) {
                varNames.add(stringVariableNames[i]);
            }
        }
        return varNames.toArray(new String[varNames.size()]);
    }

    /**
     * Returns the new values of ticked string rows, in the same order as
     * getSelectedStringVariables.
     */
    public String[] getSelectedStringVariableValues() {
        ArrayList<String> values = new ArrayList<>();
        for (int i = 0; i < stringVariableNames.length; ++i) {
            if (selected[variableNames.length + i]) {
                values.add(stringVariableNewValues[i]);
            }
        }
        return values.toArray(new String[values.size()]);
    }
    /**
     * Input arrays as passed to the constructor; the table model and the getSelected methods read
     * them directly.
     */
    String[] variableNames;
    double[] newValues;
    double[] oldValues;
    String[] stringVariableNames;
    String[] stringVariableNewValues;
    String[] stringVariableOldValues;
    boolean[] selected;
    // Variables declaration - do not modify
    VariableTableModel tableModel;
    private javax.swing.JButton cancelButton;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JButton okButton;
    private javax.swing.JButton selectAllButton;
    private javax.swing.JTable varTable;
    // End of variables declaration
    private int returnStatus = RET_CANCEL;

    /**
     * Table view over the dialog's arrays. Column 0 is the editable Update checkbox backed by
     * selected, and columns 1 to 3 show the name, new value and old value. Rows below
     * variableNames.length are numeric, with values formatted by FormatDouble. Later rows map to
     * string index rowIndex - variableNames.length, so with 3 numeric variables row 4 shows string
     * variable 1.
     */
    class VariableTableModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return variableNames.length + stringVariableNames.length;
        }

        @Override
        public int getColumnCount() {
            return COLUMN_NAMES.length;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return selected[rowIndex];
                case 1:
                    return rowIndex < variableNames.length ? variableNames[rowIndex]
                            : stringVariableNames[rowIndex - variableNames.length];
                case 2:
                    return rowIndex < variableNames.length ? TextUtils.FormatDouble(newValues[rowIndex]) :
                            stringVariableNewValues[rowIndex - variableNames.length];
                case 3:
                    return rowIndex < variableNames.length ? TextUtils.FormatDouble(oldValues[rowIndex]) :
                            stringVariableOldValues[rowIndex - variableNames.length];
                default:
                    return null;
            }
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Declaring Boolean for column 0 makes JTable render and edit that column as a
            // checkbox.
            if (columnIndex == 0) {
                return Boolean.class;
            }
            return String.class;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMN_NAMES[column];
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == 0;
        }

        /**
         * JTable only edits cells that isCellEditable allows, which is column 0 alone, so the
         * incoming value is the checkbox's Boolean.
         */
        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            selected[rowIndex] = (Boolean) aValue;
        }

    }
    /**
     * Header texts in column order; getColumnCount takes its count from this array.
     */
    private static final String[] COLUMN_NAMES = new String[]{
        "Update",
        "Variable",
        "New Value",
        "Old Value"
    };
}
