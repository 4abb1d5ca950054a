/*
 * Builds the Swing editor for a FileIn bean: a file path with a CSV browse button, a
 * stop-at-end-of-file option, a table of column/variable pairs, and an option to load the data
 * into a named Matrix or MixedMatrix component instead. initializeCustomizer copies the bean's
 * settings into the widgets and installs the ColumnVariableNameTableModel. The Add, Bulk Add,
 * Insert, Remove and browse handlers then edit that model. commitChanges checks the path and the
 * matrix name, and only after both pass writes the settings back to the bean. initializeCustomizer
 * must run before any table button is used, because tableModel is null until then.
 */
package com.norsavia.components.filein;

import com.norsavia.components.matrix.Matrix;
import com.norsavia.components.mixedmatrix.MixedMatrix;
import com.norsavia.design.gui.DesignComponentNameField;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.utils.InputDialogs;
import com.norsavia.utils.ui.ComboBoxCellEditor;
import com.norsavia.utils.ui.ExcelAdapter;
import com.norsavia.utils.ui.ExtFileChooser;
import com.norsavia.utils.ui.GuiUtilities;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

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
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

/**
 * Customizer for the FileIn component.
 */
public class FileInCustomizer extends GAppBeanCustomizer {
    ExcelAdapter excelAdapter;
    /**
     * Set only in initializeCustomizer, where it replaces the two-column placeholder model that
     * initComponents installs on the table.
     */
    ColumnVariableNameTableModel tableModel;
    
    /** Creates new form FileInCustomizer */
    public FileInCustomizer() {
        initComponents();
        // Created after initComponents, because the table field is still null before that call.
        excelAdapter = new ExcelAdapter(table);
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        fileNamePanel = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        fileTF = new javax.swing.JTextField();
        browseButton = new javax.swing.JButton();
        fileConfigPanel = new javax.swing.JPanel();
        stopEofCB = new javax.swing.JCheckBox();
        jPanel1 = new javax.swing.JPanel();
        addButton = new javax.swing.JButton();
        bulkAddB = new javax.swing.JButton();
        insertButton = new javax.swing.JButton();
        removeButton = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        table = new javax.swing.JTable();
        loadToMatrixCB = new javax.swing.JCheckBox();
        matrixCompTF = new DesignComponentNameField();
        matrixCompL = new javax.swing.JLabel();

        fileNamePanel.setPreferredSize(new java.awt.Dimension(276, 40));
        jLabel1.setText("File :");

        browseButton.setText("...");
        browseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                browseButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout fileNamePanelLayout = new javax.swing.GroupLayout(fileNamePanel);
        fileNamePanel.setLayout(fileNamePanelLayout);
        fileNamePanelLayout.setHorizontalGroup(
            fileNamePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(fileNamePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(fileTF)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(browseButton)
                .addContainerGap())
        );
        fileNamePanelLayout.setVerticalGroup(
            fileNamePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(fileNamePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(fileNamePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(fileTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(browseButton))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        fileConfigPanel.setLayout(new java.awt.BorderLayout());

        stopEofCB.setText("Stop at end of file");
        fileConfigPanel.add(stopEofCB, java.awt.BorderLayout.NORTH);

        jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        addButton.setText("Add");
        addButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addButtonActionPerformed(evt);
            }
        });

        jPanel1.add(addButton);

        bulkAddB.setText("Bulk Add");
        bulkAddB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bulkAddBActionPerformed(evt);
            }
        });

        jPanel1.add(bulkAddB);

        insertButton.setText("Insert");
        insertButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                insertButtonActionPerformed(evt);
            }
        });

        jPanel1.add(insertButton);

        removeButton.setText("Remove");
        removeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeButtonActionPerformed(evt);
            }
        });

        jPanel1.add(removeButton);

        fileConfigPanel.add(jPanel1, java.awt.BorderLayout.SOUTH);

        // Placeholder with two headers; initializeCustomizer swaps in a three-column
        // ColumnVariableNameTableModel, so these headers are never what a configured customizer
        // shows.
        table.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Column Name", "Variable Name"
            }
        ));
        jScrollPane1.setViewportView(table);

        fileConfigPanel.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        loadToMatrixCB.setText("Load CSV Data to Matrix");
        loadToMatrixCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loadToMatrixCBActionPerformed(evt);
            }
        });

        matrixCompL.setText("Matrix Component :");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(fileNamePanel, javax.swing.GroupLayout.DEFAULT_SIZE, 722, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addComponent(loadToMatrixCB)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(matrixCompL)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(matrixCompTF, javax.swing.GroupLayout.DEFAULT_SIZE, 446, Short.MAX_VALUE)
                .addContainerGap())
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(fileConfigPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 722, Short.MAX_VALUE))
        );
        // The 72-pixel gap before fileConfigPanel keeps it below the file row and the matrix row,
        // which share the same vertical span.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(fileNamePanel, javax.swing.GroupLayout.PREFERRED_SIZE, 34, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(matrixCompTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(matrixCompL)
                        .addComponent(loadToMatrixCB)))
                .addGap(0, 466, Short.MAX_VALUE))
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                    .addGap(72, 72, 72)
                    .addComponent(fileConfigPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 456, Short.MAX_VALUE)))
        );
    }

    private void addButtonActionPerformed(ActionEvent evt) {
        // A position of -1 makes addColumns append the dialog's names after the existing rows.
        insertEntries(-1);
    }

    /**
     * Opens a modal AddColumnsDialog over the enclosing Dialog and inserts the names it returns at
     * pos, or appends them when pos is negative.
     */
    private void insertEntries(int pos) {
        // Add a new entry in the list.
        Dialog parent = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, this);
        AddColumnsDialog dialog = new AddColumnsDialog(parent);
        com.norsavia.utils.ui.GuiUtilities.placeItAtTheCenterOfTheWindow(dialog);
        dialog.setVisible(true);
        // A return status of 0 means the dialog was cancelled.
        if (dialog.getReturnStatus() == 0) {
            return;
        }
        String[] columns = dialog.getColumnNames();
        // Names already present in the model are skipped by addColumns, so repeating a name adds
        // no second row.
        tableModel.addColumns(columns, pos);
    }

    private void removeButtonActionPerformed(ActionEvent evt) {
        // Each table row is one file column, so the selected row indices are the entries to
        // delete.
        int[] cols = table.getSelectedRows();
        tableModel.removeColumns(cols);
    }

    private void browseButtonActionPerformed(ActionEvent evt) {
        ExtFileChooser chooser = new ExtFileChooser("CSV", "Comma Separated Values");
        // Only an explicit cancel stops here; any other return value goes on to read the selected
        // file.
        if (chooser.showOpenDialog(this) == JFileChooser.CANCEL_OPTION) {
            return;
        }
        fileTF.setText(chooser.getSelectedFile().getAbsolutePath());

        // Now read the columns from the file.
        try {
            // readHeader runs before clearColumns, so if it throws, the catch is reached with the
            // old rows still in place while the path field already shows the new file.
            String[] cols = FileIn.readHeader(chooser.getSelectedFile());
            tableModel.clearColumns();
            // A header of {a, b, a} yields rows a and b, because addColumns drops the repeated
            // name.
            tableModel.addColumns(cols, -1);
        } catch (Exception e) { }
    }

    private void insertButtonActionPerformed(ActionEvent evt) {
        // With nothing selected, getSelectedRow returns -1, so Insert then appends just like Add.
        int row = table.getSelectedRow();
        insertEntries(row);
    }

    private void loadToMatrixCBActionPerformed(ActionEvent evt) {
        // The same checkbox state is passed with opposite signs, so the column table area and the
        // matrix name controls are never enabled together. The event argument is unused, which
        // lets initializeCustomizer call this with null.
        GuiUtilities.setChildrenEnabled(fileConfigPanel, !loadToMatrixCB.isSelected());

        GuiUtilities.setChildrenEnabled(matrixCompL, loadToMatrixCB.isSelected());
        GuiUtilities.setChildrenEnabled(matrixCompTF, loadToMatrixCB.isSelected());
    }

    private void bulkAddBActionPerformed(ActionEvent evt) {
        // A null result means no value was entered, and the action ends without changing the
        // table.
        Integer numElements = InputDialogs.readIntegerValue(SwingUtilities.getWindowAncestor(this), "Number of columns", 10, 1, 1000, 1);
        if (numElements == null) {
            return;
        }

        String[] columns = new String[numElements];
        String prefix = "Column";
        // Numbering continues from the current row count: with 3 rows and a request for 2, the new
        // names are Column3 and Column4.
        int curSize = tableModel.getRowCount();
        for (int i = 0; i < columns.length; i++) {
            columns[i] = prefix + (i + curSize);
        }
        // A generated name that matches an existing row is skipped by addColumns, so fewer rows
        // than requested can be added.
        tableModel.addColumns(columns, -1);
    }

    // Variables declaration
    private javax.swing.JButton addButton;
    private javax.swing.JButton browseButton;
    private javax.swing.JButton bulkAddB;
    private javax.swing.JPanel fileConfigPanel;
    private javax.swing.JPanel fileNamePanel;
    private javax.swing.JTextField fileTF;
    private javax.swing.JButton insertButton;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JCheckBox loadToMatrixCB;
    private javax.swing.JLabel matrixCompL;
    private com.norsavia.design.gui.DesignComponentNameField matrixCompTF;
    private javax.swing.JButton removeButton;
    private javax.swing.JCheckBox stopEofCB;
    private javax.swing.JTable table;
    // End of variables declaration

    @Override
    protected void initializeCustomizer() {
        if (bean == null) {
            return;
        }

        // The cast assumes the bean given to this customizer is a FileIn.
        FileIn fileIn = (FileIn) bean;

        if (fileIn.getFilePath() != null) {
            fileTF.setText(fileIn.getFilePath());
        }
        stopEofCB.setSelected(fileIn.isStopAtEOF());

        loadToMatrixCB.setSelected(fileIn.isLoadToMatrix());
        matrixCompTF.setDesign(fileIn.getDesign());
        // A missing matrix name is shown as an empty string rather than passed on as null.
        matrixCompTF.setComponentName(fileIn.getMatrixComponent() != null?
                                        fileIn.getMatrixComponent()
                                        : "");
        // Limits the name field to components of these two types.
        matrixCompTF.setComponentTypes(new Class[] {Matrix.class, MixedMatrix.class});

        // Swing client property that ends cell editing when the table loses focus, so a typed but
        // unconfirmed value is stored in the model before commitChanges reads it.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        // The model rebuilds each pair with new ColumnVariablePair(pair), so table edits touch
        // these objects and reach the bean only through commitChanges.
        tableModel = new ColumnVariableNameTableModel(fileIn.getColumnVariablePairs());
        table.setModel(tableModel);
        // Column 1 is Column Type, edited through a combo box of the type names that getValueAt
        // and setValueAt map to and from type indices.
        table.getColumnModel().getColumn(1).setCellEditor(
                new ComboBoxCellEditor(ColumnVariablePair.COLUMN_TYPE_NAMES));
        // Called once here so the enabled state matches the loaded loadToMatrix value before the
        // user touches the checkbox.
        loadToMatrixCBActionPerformed(null);
    }

    @Override
    public boolean commitChanges() {
        if(this.bean == null){
            return false;
        }

        FileIn fileIn = (FileIn) bean;
        // Both checks run before any setter, so a rejected commit leaves the bean unchanged.
        if (fileTF.getText().trim().equals("")) {
            JOptionPane.showMessageDialog(this, "Enter a valid file name.", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // The matrix name must resolve to a component in the bean's design, but only when loading
        // to a matrix is selected.
        if (loadToMatrixCB.isSelected() && fileIn.getDesign().getComponentFromName(matrixCompTF.getComponentName()) == null) {
            JOptionPane.showMessageDialog(this, "Select a valid matrix component.", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        fileIn.setFilePath(fileTF.getText().trim());
        fileIn.setColumnVariablePairs(tableModel.getPairs());
        fileIn.setStopAtEOF(stopEofCB.isSelected());

        fileIn.setLoadToMatrix(loadToMatrixCB.isSelected());
        // The matrix name is stored even when loading to a matrix is off, so it is kept for later.
        fileIn.setMatrixComponent(matrixCompTF.getComponentName());

        return true;
    }
    
    /**
     * Table model holding the column/variable pairs shown in the table.
     */
    class ColumnVariableNameTableModel extends AbstractTableModel {
        /**
         * These three headers are what the table shows once this model replaces the placeholder;
         * their count sets getColumnCount.
         */
        String[] columnNames = {"Column Name", "Column Type", "Variable Name"};
        ArrayList<ColumnVariablePair> pairs = new ArrayList<ColumnVariablePair>();

        public ColumnVariableNameTableModel(ColumnVariablePair[] list) {
            if (list != null) {
                for (ColumnVariablePair pair : list) {
                    // A null list leaves the model with zero rows.
                    pairs.add(new ColumnVariablePair(pair));
                }
            }
        }

        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }

        /**
         * Every cell, including the type column, can be edited in the table.
         */
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            switch (columnIndex) {
                case 0:
                    pairs.get(rowIndex).columnName = aValue.toString();
                    break;
                case 1:
                    // Turns the combo box text back into the int type that ColumnVariablePair
                    // stores; getValueAt does the reverse through COLUMN_TYPE_NAMES.
                    pairs.get(rowIndex).columnType = ColumnVariablePair.getColumnType(aValue.toString());
                    break;
                // Index 2, Variable Name, and any higher index end up here.
                default:
                    pairs.get(rowIndex).variableName = aValue.toString();
                    break;
            }
        }

        public int getRowCount() {
            return pairs.size();
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // All three columns report String, including the type column, which is shown by name
            // rather than by index.
            return String.class;
        }

        public ColumnVariablePair[] getPairs() {
            // Returns a new array, but its elements are the same pair objects the table edits.
            return pairs.toArray(new ColumnVariablePair[pairs.size()]);
        }

        @Override
        public synchronized Object getValueAt(int rowIndex, int columnIndex) {
            if (pairs != null) {
                switch (columnIndex) {
                    case 0:
                        return pairs.get(rowIndex).columnName;
                    case 1:
                        // The stored columnType is used directly as an index into
                        // COLUMN_TYPE_NAMES.
                        return ColumnVariablePair.COLUMN_TYPE_NAMES[pairs.get(rowIndex).columnType];
                    default:
                        return pairs.get(rowIndex).variableName;
                }
            }
            return "";
        }

        public void clearColumns() {
            pairs.clear();
            fireTableDataChanged();
        }

        public synchronized void addColumns(String[] columnNames, int pos) {
            for (int i = 0; i < columnNames.length; i++) {
                // The same string is passed for both constructor arguments, so each new row starts
                // with identical column and variable text.
                ColumnVariablePair newPair = new ColumnVariablePair(columnNames[i], columnNames[i]);
                // contains relies on ColumnVariablePair's equals to decide what counts as a
                // duplicate.
                if (!pairs.contains(newPair)) {
                    if (pos >= 0) {
                        // pos is incremented after each insert, so the names keep their order:
                        // with pos 2, names {a, b} end up at rows 2 and 3.
                        pairs.add(pos++, newPair);
                    } else {
                        pairs.add(newPair);
                    }
                }
            }
            fireTableDataChanged();
        }

        /**
         * cols holds row indices taken from the table selection.
         */
        private void removeColumns(int[] cols) {
            // Sorting first and then removing from the highest index down keeps the lower indices
            // valid. For rows {3, 1}, row 3 goes first; removing row 1 first would shift the old
            // row 3 to index 2.
            Arrays.sort(cols);
            for (int i = cols.length - 1; i >= 0; i--) {
                // Because cols[i] is a primitive int, this calls the index-based remove rather
                // than the remove that matches an equal object.
                pairs.remove(cols[i]);
            }
            fireTableDataChanged();
        }
    }

}
