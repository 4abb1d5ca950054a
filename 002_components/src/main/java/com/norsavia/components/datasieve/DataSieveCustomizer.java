/*
 * Builds and drives a Swing settings form for a DataSieve bean: input and output CSV paths,
 * maximum data age, per-cluster pattern limits, optional purging tied to a model, and a cluster
 * definition given either as per-variable breakpoints or as a list of min/max clusters.
 * initializeCustomizer copies the bean's values into the widgets and creates the two table models,
 * and commitChanges checks every field before writing all values back to the bean, returning false
 * and showing a dialog at the first failure. The column names read from the header of the input
 * CSV are cached and used both as choices in the breakpoint editor and for checking that each
 * cluster variable exists in the file. Export and import save and load the active cluster
 * definition as a serialized array. A combo box picks which of the two definitions is shown on a
 * CardLayout panel and stored as the active one.
 */
package com.norsavia.components.datasieve;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.models.cluster.ClusterInfo;
import com.norsavia.models.cluster.ClusterInfoEditDialog;
import com.norsavia.models.cluster.VariableBreakpoints;
import com.norsavia.utils.file.CsvFileReader;
import com.norsavia.utils.text.TextUtils;
import com.norsavia.utils.ui.ExcelAdapter;
import com.norsavia.utils.ui.ExtFileChooser;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

/**
 * Form whose widgets are built in the constructor; the table models, cell editor and combo model
 * are created only in initializeCustomizer, so the button handlers that use them depend on that
 * method having run first.
 */
public class DataSieveCustomizer extends GAppBeanCustomizer {
    /** Creates new form DataSieveCustomizer */
    public DataSieveCustomizer() {
        // Only builds and lays out the widgets; it does not read the bean.
        initComponents();
    }

    /**
     * Editable combo-box editor for the variable-name column of the breakpoints table, so a name
     * can be picked from the input file's columns or typed by hand.
     */
    DefaultCellEditor varNamesCellEditor;
    /**
     * Backing list of the variable-name editor, refilled by updateVarPicker from the input file's
     * column names.
     */
    DefaultComboBoxModel varNamesComboModel;
    ExcelAdapter breakpointsExcelAdapter;
    ExcelAdapter clustersExcelAdapter;
    /**
     * Column names from the last call to updateVarPicker; null means no readable input file yet,
     * and adding or editing a min/max cluster is then refused.
     */
    private String[] inputFileColumns;
    /**
     * Replaced whenever breakpoints are imported, so code must read the field each time rather
     * than keep its own reference.
     */
    BreakpointsTableModel breakpointsTableModel;
    /**
     * Replaced on import in the same way as breakpointsTableModel.
     */
    ClusterInfoTableModel clusterInfoTableModel;

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        jPanel5 = new JPanel();
        jLabel1 = new JLabel();
        inputBrowseButton = new JButton();
        inputFileTF = new JTextField();
        outputFileTF = new JTextField();
        jLabel2 = new JLabel();
        outputBrowseButton = new JButton();
        jLabel3 = new JLabel();
        maxAgeTF = new JTextField();
        jLabel4 = new JLabel();
        maxPatternsPerClusterTF = new JTextField();
        jLabel6 = new JLabel();
        minPatternsPerClusterTF = new JTextField();
        jLabel7 = new JLabel();
        enablePurgeCB = new JCheckBox();
        purgePercentSpinner = new JSpinner();
        modelLabel = new JLabel();
        modelCB = new JComboBox<>();
        jPanel4 = new JPanel();
        jPanel6 = new JPanel();
        jLabel8 = new JLabel();
        clusterTypeCB = new JComboBox<>();
        exportButton = new JButton();
        importButton = new JButton();
        clusterCardPanel = new JPanel();
        breakpointsPanel = new JPanel();
        jPanel3 = new JPanel();
        jScrollPane1 = new JScrollPane();
        breakpointsJTable = new JTable();
        jPanel2 = new JPanel();
        addBreakButton = new JButton();
        insertBreakButton = new JButton();
        removeBreakButton = new JButton();
        minMaxPanel = new JPanel();
        jPanel1 = new JPanel();
        addClusterButton = new JButton();
        insertClusterButton = new JButton();
        removeClusterButton = new JButton();
        editClusterButton = new JButton();
        moveClusterUpButton = new JButton();
        moveClusterDownButton = new JButton();
        jScrollPane2 = new JScrollPane();
        minMaxClusterJTable = new JTable();
        jLabel9 = new JLabel();

        GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 100, Short.MAX_VALUE)
        );
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 100, Short.MAX_VALUE)
        );

        jLabel1.setText("Input File :");

        inputBrowseButton.setText("Browse");
        inputBrowseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                inputBrowseButtonActionPerformed(evt);
            }
        });

        jLabel2.setText("Output File :");

        outputBrowseButton.setText("Browse");
        outputBrowseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                outputBrowseButtonActionPerformed(evt);
            }
        });

        jLabel3.setText("Max Age of Data (Days) :");

        jLabel4.setText("Max Patterns per Cluster :");

        jLabel6.setText("Min. Patterns per Cluster :");

        jLabel7.setText("(0 will disable max. age check)");

        enablePurgeCB.setText("Purge Data Rows with % Difference < ");
        enablePurgeCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                enablePurgeCBActionPerformed(evt);
            }
        });

        // Purge threshold starts at 5 and is limited to whole numbers from 1 to 100.
        purgePercentSpinner.setModel(new SpinnerNumberModel(5, 1, 100, 1));

        modelLabel.setText("Model :");
        // The model fields start disabled and are enabled only while the purge checkbox is ticked,
        // through enablePurgeCBActionPerformed.
        modelLabel.setEnabled(false);

        modelCB.setEnabled(false);

        jPanel4.setBorder(BorderFactory.createTitledBorder("Cluster Definition"));
        jPanel4.setLayout(new BorderLayout());

        jPanel6.setLayout(new FlowLayout(FlowLayout.LEFT));

        jLabel8.setText("Define using :");
        jPanel6.add(jLabel8);

        // These two item strings are also the names of the cards in clusterCardPanel, and
        // updateCardPanel, export, import and commitChanges compare against them literally, so
        // renaming one means renaming all of them.
        clusterTypeCB.setModel(new DefaultComboBoxModel<>(new String[] { "Breakpoints", "Min Max" }));
        clusterTypeCB.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                clusterTypeCBItemStateChanged(evt);
            }
        });
        jPanel6.add(clusterTypeCB);

        exportButton.setText("Export");
        exportButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                exportButtonActionPerformed(evt);
            }
        });
        jPanel6.add(exportButton);

        importButton.setText("Import");
        importButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                importButtonActionPerformed(evt);
            }
        });
        jPanel6.add(importButton);

        jPanel4.add(jPanel6, BorderLayout.NORTH);

        // CardLayout shows exactly one of the breakpoints panel or the min/max panel at a time.
        clusterCardPanel.setLayout(new CardLayout());

        breakpointsPanel.setLayout(new BorderLayout());

        jPanel3.setLayout(new BorderLayout());

        // Placeholder empty model; initializeCustomizer installs a BreakpointsTableModel in its
        // place.
        breakpointsJTable.setModel(new DefaultTableModel(
                new Object [][] {

                },
                new String [] {

                }
        ));
        jScrollPane1.setViewportView(breakpointsJTable);

        jPanel3.add(jScrollPane1, BorderLayout.CENTER);

        breakpointsPanel.add(jPanel3, BorderLayout.CENTER);

        jPanel2.setLayout(new FlowLayout(FlowLayout.LEFT));

        addBreakButton.setText("Add");
        addBreakButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addBreakButtonActionPerformed(evt);
            }
        });
        jPanel2.add(addBreakButton);

        insertBreakButton.setText("Insert");
        insertBreakButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                insertBreakButtonActionPerformed(evt);
            }
        });
        jPanel2.add(insertBreakButton);

        removeBreakButton.setText("Remove");
        removeBreakButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeBreakButtonActionPerformed(evt);
            }
        });
        jPanel2.add(removeBreakButton);

        breakpointsPanel.add(jPanel2, BorderLayout.SOUTH);

        // Card name must match the "Breakpoints" item of clusterTypeCB.
        clusterCardPanel.add(breakpointsPanel, "Breakpoints");

        minMaxPanel.setLayout(new BorderLayout());

        jPanel1.setLayout(new FlowLayout(FlowLayout.LEFT));

        addClusterButton.setText("Add");
        addClusterButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addClusterButtonActionPerformed(evt);
            }
        });
        jPanel1.add(addClusterButton);

        insertClusterButton.setText("Insert");
        insertClusterButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                insertClusterButtonActionPerformed(evt);
            }
        });
        jPanel1.add(insertClusterButton);

        removeClusterButton.setText("Remove");
        removeClusterButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeClusterButtonActionPerformed(evt);
            }
        });
        jPanel1.add(removeClusterButton);

        editClusterButton.setText("Edit");
        editClusterButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                editClusterButtonActionPerformed(evt);
            }
        });
        jPanel1.add(editClusterButton);

        moveClusterUpButton.setText("Move Up");
        moveClusterUpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                moveClusterUpButtonActionPerformed(evt);
            }
        });
        jPanel1.add(moveClusterUpButton);

        moveClusterDownButton.setText("Move Down");
        moveClusterDownButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                moveClusterDownButtonActionPerformed(evt);
            }
        });
        jPanel1.add(moveClusterDownButton);

        minMaxPanel.add(jPanel1, BorderLayout.SOUTH);

        minMaxClusterJTable.setModel(new DefaultTableModel(
                new Object [][] {

                },
                new String [] {

                }
        ));
        jScrollPane2.setViewportView(minMaxClusterJTable);

        minMaxPanel.add(jScrollPane2, BorderLayout.CENTER);

        // Card name must match the "Min Max" item of clusterTypeCB.
        clusterCardPanel.add(minMaxPanel, "Min Max");

        jPanel4.add(clusterCardPanel, BorderLayout.CENTER);

        jLabel9.setText("(requires model to specify columns)");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel3)
                            .addComponent(jLabel2)
                            .addComponent(jLabel1))
                        .addGap(24, 24, 24)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(inputFileTF)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(inputBrowseButton))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(outputFileTF)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(outputBrowseButton))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(maxAgeTF, GroupLayout.PREFERRED_SIZE, 96, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jLabel7)
                                .addGap(0, 0, Short.MAX_VALUE))))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel4)
                        .addGap(26, 26, 26)
                        .addComponent(maxPatternsPerClusterTF))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel6)
                        .addGap(25, 25, 25)
                        .addComponent(minPatternsPerClusterTF))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(enablePurgeCB)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(purgePercentSpinner, GroupLayout.PREFERRED_SIZE, 47, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(jLabel9))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(modelLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(modelCB, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(inputFileTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(inputBrowseButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(outputFileTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(outputBrowseButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel7, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabel3)
                        .addComponent(maxAgeTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel4)
                    .addComponent(maxPatternsPerClusterTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel6)
                    .addComponent(minPatternsPerClusterTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(enablePurgeCB)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(purgePercentSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabel9)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(modelLabel)
                    .addComponent(modelCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, 399, GroupLayout.PREFERRED_SIZE))
        );

    }

    /**
     * Re-reads the input file's column names and refills the variable-name editor; it uses
     * varNamesComboModel, so it must not run before initializeCustomizer creates that model.
     */
    private void updateVarPicker() {
        inputFileColumns = getInputFileColumnNames();
        // When the names cannot be read, the old entries stay in the combo while inputFileColumns
        // becomes null.
        if (inputFileColumns != null) {
            varNamesComboModel.removeAllElements();
            for (int i = 0; i < inputFileColumns.length; i++) {
                varNamesComboModel.addElement(inputFileColumns[i]);
            }
        }
    }

    /**
     * Lets the user pick the input CSV, then refreshes the column names so the breakpoint editor
     * and the cluster dialog see the new file at once.
     */
    private void inputBrowseButtonActionPerformed(ActionEvent evt) {
        ExtFileChooser chooser = new ExtFileChooser("csv", "CSV File");
        if (chooser.showOpenDialog(this) == JFileChooser.CANCEL_OPTION)
            return;
        // The absolute path is written into the text field; getInputFileColumnNames reads the path
        // back from this field rather than from the chooser.
        inputFileTF.setText(chooser.getSelectedFile().getAbsolutePath());
        updateVarPicker();
    }

    /**
     * Only sets the output path text; nothing here or in commitChanges checks that the file
     * exists.
     */
    private void outputBrowseButtonActionPerformed(ActionEvent evt) {
        ExtFileChooser chooser = new ExtFileChooser("csv", "CSV File");
        if (chooser.showSaveDialog(this) == JFileChooser.CANCEL_OPTION)
            return;
        outputFileTF.setText(chooser.getSelectedFile().getAbsolutePath());
    }

    /**
     * Appends a blank row with an empty name and four empty breakpoint cells.
     */
    private void addBreakButtonActionPerformed(ActionEvent evt) {
        breakpointsTableModel.addEntry();
    }

    /**
     * With no row selected getSelectedRow returns -1 and a row is appended; otherwise the blank
     * row goes in above the selected one.
     */
    private void insertBreakButtonActionPerformed(ActionEvent evt) {
        int index = breakpointsJTable.getSelectedRow();
        if (index < 0) {
            breakpointsTableModel.addEntry();
        } else {
            breakpointsTableModel.insertEntry(index);
        }
    }

    /**
     * Removes every selected breakpoint row.
     */
    private void removeBreakButtonActionPerformed(ActionEvent evt) {
        int[] selectedIndices = breakpointsJTable.getSelectedRows();
        Arrays.sort(selectedIndices);
        // Rows are removed from the highest index down so that each removal does not shift the
        // rows still to be removed; for a selection of rows 1 and 3, row 3 goes first, then row 1.
        for (int i = selectedIndices.length - 1; i >= 0; i--) {
            breakpointsTableModel.removeEntry(selectedIndices[i]);
        }
    }

    /**
     * Keeps the spinner and model fields enabled only while purging is ticked; the event is not
     * read, so initializeCustomizer calls this with null to sync the widgets after loading.
     */
    private void enablePurgeCBActionPerformed(ActionEvent evt) {
        purgePercentSpinner.setEnabled(enablePurgeCB.isSelected());
        modelLabel.setEnabled(enablePurgeCB.isSelected());
        modelCB.setEnabled(enablePurgeCB.isSelected());
    }

    /**
     * Does nothing without a selection; moveDown itself ignores the last row.
     */
    private void moveClusterDownButtonActionPerformed(ActionEvent evt) {
        int rowIndex = minMaxClusterJTable.getSelectedRow();
        if (rowIndex < 0) return;
        clusterInfoTableModel.moveDown(rowIndex);
    }

    /**
     * An index of -1 makes addOrInsertCluster append the new cluster at the end.
     */
    private void addClusterButtonActionPerformed(ActionEvent evt) {
        addOrInsertCluster(-1);
    }

    /**
     * Opens the cluster dialog on a new, empty ClusterInfo and adds that same object to the table
     * only when the dialog result is 1; a negative index appends, any other index inserts before
     * that row.
     */
    private void addOrInsertCluster(int index) {
        // The dialog needs the input file's columns, so without a readable input file nothing is
        // opened.
        if (inputFileColumns == null) {
            JOptionPane.showMessageDialog(this, "Select a valid input file before configuring clusters",
                    "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The cast assumes this panel sits inside a Dialog window; any other window type would
        // throw ClassCastException here.
        Dialog parent = (Dialog) SwingUtilities.getWindowAncestor(this);
        // Passing null leaves no name out, so all current cluster names go to the dialog.
        String[] curNames = clusterInfoTableModel.existingClusterNames(null);
        ClusterInfo info = new ClusterInfo("", "", null, null, null, null, null);
        ClusterInfoEditDialog dialog = new ClusterInfoEditDialog(parent, inputFileColumns, curNames, info);
        dialog.setVisible(true);
        // Any result other than 1 discards the new ClusterInfo.
        if (dialog.getDialogResult() == 1) {
            if (index < 0) {
                clusterInfoTableModel.addCluster(info);
            } else {
                clusterInfoTableModel.insertCluster(info, index);
            }
        }
    }
    /**
     * With no selection rowIndex is -1 and the cluster is appended instead of inserted.
     */
    private void insertClusterButtonActionPerformed(ActionEvent evt) {
        int rowIndex = minMaxClusterJTable.getSelectedRow();
        addOrInsertCluster(rowIndex);
    }

    /**
     * Opens the dialog on the ClusterInfo object held by the table model itself rather than on a
     * new one, and the dialog result is not checked afterwards.
     */
    private void editClusterButtonActionPerformed(ActionEvent evt) {
        if (inputFileColumns == null) {
            JOptionPane.showMessageDialog(this, "Select a valid input file before configuring clusters",
                    "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        int rowIndex = minMaxClusterJTable.getSelectedRow();
        if (rowIndex < 0) return;
        // Takes the first selected row when several are selected.
        ClusterInfo info = clusterInfoTableModel.getClusterInfo(rowIndex);
        Dialog parent = (Dialog) SwingUtilities.getWindowAncestor(this);
        // The cluster's own name is left out of the list passed to the dialog, so keeping the
        // current name does not count as a clash with itself.
        String[] curNames = clusterInfoTableModel.existingClusterNames(info.getName());
        ClusterInfoEditDialog dialog = new ClusterInfoEditDialog(parent, inputFileColumns, curNames, info);
        dialog.setVisible(true);
    }

    /**
     * Removes all selected clusters in one call; the model sorts the indices and deletes from the
     * highest down.
     */
    private void removeClusterButtonActionPerformed(ActionEvent evt) {
        int[] rowIndices = minMaxClusterJTable.getSelectedRows();
        if (rowIndices == null || rowIndices.length < 1) return;
        clusterInfoTableModel.removeCluster(rowIndices);
    }

    /**
     * Does nothing without a selection; moveUp itself ignores row 0.
     */
    private void moveClusterUpButtonActionPerformed(ActionEvent evt) {
        int rowIndex = minMaxClusterJTable.getSelectedRow();
        if (rowIndex < 0) return;
        clusterInfoTableModel.moveUp(rowIndex);
    }

    /**
     * Fires on both deselection and selection of an item, and updateCardPanel just shows the card
     * for whatever is selected at that moment.
     */
    private void clusterTypeCBItemStateChanged(ItemEvent evt) {
        updateCardPanel();
    }
    
    /**
     * Writes the definition for the mode currently chosen in clusterTypeCB, as a
     * VariableBreakpoints[] or a ClusterInfo[], with Java serialization; the other definition is
     * not saved. The tables are not validated first.
     */
    private void exportButtonActionPerformed(ActionEvent evt) {
        ExtFileChooser chooser = new ExtFileChooser("cinf", "Cluster Info");
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        Object towrite = null;
        // Breakpoint rows with no breakpoint values are left out by getBreakpoints, so they are
        // not exported.
        if (clusterTypeCB.getSelectedItem().equals("Breakpoints")) {
            towrite = breakpointsTableModel.getBreakpoints();
        }
        else {
            towrite = clusterInfoTableModel.getClusters();
        }
        try {
            // Any failure, including a chosen file that cannot be opened, is reported in a dialog
            // and printed to standard error; the close in the finally block runs even when
            // writeObject throws.
            ObjectOutputStream outStrm = new ObjectOutputStream(new FileOutputStream(chooser.getSelectedFile()));
            try {
                outStrm.writeObject(towrite);
            }
            finally {
                outStrm.close();
            }
        }
        catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Error exporting cluster definition. " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace(System.err);
        }
    }
    
    /**
     * Reads one serialized object and decides by its runtime array type which table it replaces,
     * then switches clusterTypeCB to that mode, which also changes the shown card through the item
     * listener. An object of any other type is read and then ignored without a message.
     */
    private void importButtonActionPerformed(ActionEvent evt) {
        ExtFileChooser chooser = new ExtFileChooser("cinf", "Cluster Info");
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        Object readObj = null;
        try {
            // Opening the stream already reads the serialization header, so a file that is not a
            // serialized stream fails here and is reported by the catch below.
            ObjectInputStream inStrm = new ObjectInputStream(new FileInputStream(chooser.getSelectedFile()));
            try {
                // The filter admits classes under com.norsavia and its subpackages plus
                // top-level java.lang and java.util classes, and rejects everything else. A
                // rejected class makes readObject throw, which lands in the catch below and is
                // reported. The filter has to be set before the first readObject, because
                // ObjectInputStream refuses a new filter once reading has started.
                inStrm.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                        "com.norsavia.**;java.lang.*;java.util.*;!*"));
                readObj = inStrm.readObject();
                // A new table model replaces the old one, so the previous min/max clusters are
                // dropped.
                if (readObj instanceof ClusterInfo []) {
                    ClusterInfo [] clInfos = (ClusterInfo[]) readObj;
                    clusterInfoTableModel = new ClusterInfoTableModel(clInfos);
                    minMaxClusterJTable.setModel(clusterInfoTableModel);
                    clusterTypeCB.setSelectedItem("Min Max");
                }
                else if (readObj instanceof VariableBreakpoints []) {
                    // The breakpoints table model is replaced in the same way, dropping the
                    // previous rows.
                    VariableBreakpoints [] brks = (VariableBreakpoints []) readObj;
                    breakpointsTableModel = new BreakpointsTableModel(brks);
                    breakpointsJTable.setModel(breakpointsTableModel);
                    // JTable.setModel rebuilds the columns from the new model by default, which
                    // drops the custom editor, so it has to be attached again after each setModel.
                    breakpointsJTable.getColumnModel().getColumn(0).setCellEditor(varNamesCellEditor);
                    clusterTypeCB.setSelectedItem("Breakpoints");
                }
            }
            finally {
                inStrm.close();
            }
        }
        catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Error importing cluster definition. " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace(System.err);
        }
    }
    
    /**
     * Loads the bean into the form and creates the models and editor used by the handlers. The
     * order matters: the combo model must exist before updateVarPicker, and the editor must exist
     * before it is put on column 0.
     */
    protected void initializeCustomizer() {
        DataSieve dsv = (DataSieve) getBean();
        inputFileTF.setText(dsv.getInputFileName());
        outputFileTF.setText(dsv.getOutputFileName());
        maxAgeTF.setText("" + dsv.getMaxAgeOfDataInDays());
        maxPatternsPerClusterTF.setText("" + dsv.getMaxNumOfPatternsPerCluster());
        minPatternsPerClusterTF.setText("" + dsv.getMinNumberOfPatternsPerClusterToBeSignificant());
        // With this JTable client property a cell edit in progress is stopped when the table loses
        // focus, so a value still being typed is not lost when the user clicks elsewhere.
        breakpointsJTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        breakpointsExcelAdapter = new ExcelAdapter(breakpointsJTable);
        // Shared model for the editor combo, filled later by updateVarPicker.
        varNamesComboModel = new DefaultComboBoxModel<>();
        JComboBox cb = new JComboBox<>(varNamesComboModel);
        // Editable, so a variable name that is not among the file's columns can still be typed.
        cb.setEditable(true);
        varNamesCellEditor = new DefaultCellEditor(cb);
        // The constructor accepts a null array and then starts with no rows.
        breakpointsTableModel = new BreakpointsTableModel(dsv.getBreakpoints());
        breakpointsJTable.setModel(breakpointsTableModel);
        // Attached after setModel because setModel rebuilds the column model.
        breakpointsJTable.getColumnModel().getColumn(0).setCellEditor(varNamesCellEditor);
        purgePercentSpinner.setValue(new Integer(dsv.getPurgeThresholdPercent()));
        enablePurgeCB.setSelected(dsv.isEnableDataPurging());
        // The bean's stored context model is passed through
        // TextUtils.AddStringToArrayCheckIgnoreCase along with the platform's model names before
        // the combo model is built, and is then selected when it is not null.
        String [] modelNames = PlatformSettings.GetModelNames();
        modelNames = TextUtils.AddStringToArrayCheckIgnoreCase(modelNames, dsv.getContextModel());
        modelCB.setModel(new DefaultComboBoxModel<>(modelNames));
        if (dsv.getContextModel() != null)
            modelCB.setSelectedItem(dsv.getContextModel());
        // Syncs the enabled state of the purge spinner and model fields with the checkbox just
        // loaded from the bean.
        enablePurgeCBActionPerformed(null);
        // Reads the column names of the input file just loaded, so the breakpoint editor offers
        // them right away.
        updateVarPicker();
        minMaxClusterJTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        clustersExcelAdapter = new ExcelAdapter(minMaxClusterJTable);
        // A null cluster array from the bean gives an empty table.
        clusterInfoTableModel = new ClusterInfoTableModel(dsv.getClusters());
        minMaxClusterJTable.setModel(clusterInfoTableModel);
        // Setting a selected item fires the item listener only when the selection changes, so the
        // explicit updateCardPanel below is still needed when "Breakpoints", the default first
        // item, stays selected.
        if (dsv.isUseManualClusterDefinition())
            clusterTypeCB.setSelectedItem("Min Max");
        else
            clusterTypeCB.setSelectedItem("Breakpoints");
        updateCardPanel();
    }

    /**
     * Shows the card whose name equals the text of the selected clusterTypeCB item.
     */
    private void updateCardPanel() {
        CardLayout cardLayout = (CardLayout) clusterCardPanel.getLayout();
        cardLayout.show(clusterCardPanel, clusterTypeCB.getSelectedItem().toString());
    }

    /**
     * Header names of the CSV read last, kept together with lastInputFileName so the file is not
     * parsed again while its path stays the same.
     */
    String [] cachedVarNames = null;
    // Variables declaration
    private JButton addBreakButton;
    private JButton addClusterButton;
    private JTable breakpointsJTable;
    private JPanel breakpointsPanel;
    private JPanel clusterCardPanel;
    private JComboBox clusterTypeCB;
    private JButton editClusterButton;
    private JCheckBox enablePurgeCB;
    private JButton exportButton;
    private JButton importButton;
    private JButton inputBrowseButton;
    private JTextField inputFileTF;
    private JButton insertBreakButton;
    private JButton insertClusterButton;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JTextField maxAgeTF;
    private JTextField maxPatternsPerClusterTF;
    private JTable minMaxClusterJTable;
    private JPanel minMaxPanel;
    private JTextField minPatternsPerClusterTF;
    private JComboBox modelCB;
    private JLabel modelLabel;
    private JButton moveClusterDownButton;
    private JButton moveClusterUpButton;
    private JButton outputBrowseButton;
    private JTextField outputFileTF;
    private JSpinner purgePercentSpinner;
    private JButton removeBreakButton;
    private JButton removeClusterButton;
    // End of variables declaration

    String lastInputFileName;
    /**
     * Returns the CSV header names for the path in inputFileTF, reading the file only when the
     * trimmed path differs from lastInputFileName or nothing is cached. If the path names no
     * existing file, whatever was cached before is returned unchanged, which may be the names of
     * an earlier file.
     */
    private String[] getInputFileColumnNames() {
// <editor-fold defaultstate="collapsed" desc="Get Columns From Input File">
        if (cachedVarNames != null && inputFileTF.getText().trim().equals(lastInputFileName))
            return cachedVarNames;
        // Every exception is swallowed, so callers only ever see a null or non-null array.
        try {
            // If not a valid input file do not change the cachedVarNames
            if (new File(inputFileTF.getText().trim()).exists()) {
                // Cleared before reading so that a file that exists but cannot be read returns
                // null instead of the previous file's names.
                cachedVarNames = null;
                // The reader is closed by try-with-resources once the header names are taken.
                try (CsvFileReader tmpReader = new CsvFileReader(inputFileTF.getText().trim(), null)) {
                    cachedVarNames = tmpReader.getColumnNames();
                    // Recorded only after a successful read, so a failed read is tried again on
                    // the next call.
                    lastInputFileName = inputFileTF.getText().trim();
                }
            }
        }
        catch (Exception e) {
        }
        // Null when no readable file has been loaded yet or the last existing file could not be
        // read.
        return cachedVarNames;
// </editor-fold>
    }

    /**
     * Apply changes from GUI to the bean 
     * @return true if data is validated, otherwise false
     */
    public boolean commitChanges() {
        // Checks run in a fixed order, numbers, then purge model, then input file, then cluster
        // definition, and the first failure shows its own dialog and returns false before anything
        // is written to the bean.
        DataSieve dsv = (DataSieve) getBean();
// <editor-fold defaultstate="collapsed" desc="Validation of fields">
        if (!checkInteger(maxAgeTF.getText().trim(), "Max. Age for Data"))
            return false;
        // Each number must parse as an int; its range is not checked, so negative values pass.
        if (!checkInteger(maxPatternsPerClusterTF.getText().trim(), "Max. number of Patterns per Cluster"))
            return false;
        if (!checkInteger(minPatternsPerClusterTF.getText().trim(), "Min. number of Patterns per Cluster"))
            return false;
        // The model is checked only when purging is on; with purging off the model selection is
        // ignored and stored as an empty string.
        if (enablePurgeCB.isSelected()) {
            if (modelCB.getSelectedItem() == null || modelCB.getSelectedItem().toString().equals("")) {
                JOptionPane.showMessageDialog(this, "Select a model for input list",
                        "Select a Model", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // GetModelFileFromName turns the selected name into a File, and the check fails when
            // that file does not exist on disk.
            if (modelCB.getSelectedItem() == null || !PlatformSettings.GetModelFileFromName(modelCB.getSelectedItem().toString()).exists()) {
                JOptionPane.showMessageDialog(this, "A model is required to specify the columns used for the purge feature.\nPlease select a valid model.",
                        "Model is required", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        // Checked before reading column names, because getInputFileColumnNames would return a
        // stale cache for a missing path.
        if (!new File(inputFileTF.getText().trim()).exists()) {
            JOptionPane.showMessageDialog(this, "Invalid input file.", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
// </editor-fold>
// <editor-fold defaultstate="collapsed" desc="Validation of Clusters Configurations and check that files contains columns">
        String [] varNames = getInputFileColumnNames();
        // Null here means the file exists but its header could not be read.
        if (varNames == null) {
            JOptionPane.showMessageDialog(this, "Invalid input file.", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // Only the definition for the selected mode is checked; the other table's contents are
        // still written to the bean below without checks.
        if (clusterTypeCB.getSelectedItem().toString().equals("Min Max")) {
            ClusterInfo [] clusterInfos = clusterInfoTableModel.getClusters();
            // An empty cluster list is allowed only when purging is on.
            if (clusterInfos.length == 0 && !enablePurgeCB.isSelected()) {
                JOptionPane.showMessageDialog(this, "Define one or more clusters.", "Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // Every variable of every cluster must be a column of the input file, compared
            // ignoring case; for example a cluster variable "temp" matches a column "Temp".
            for (ClusterInfo info: clusterInfos) {
                for (String clusterVarName: info.getVariableNames()) {
                    boolean matchFound = false;
                    for (String varName: varNames) {
                        // Lower-cases both names to compare without regard to case, the same test
                        // the breakpoints branch does with equalsIgnoreCase.
                        if (varName.toLowerCase().equals(clusterVarName.toLowerCase())) {
                            matchFound = true;
                            break;
                        }
                    }
                    if (!matchFound) {
                        JOptionPane.showMessageDialog(this, "Variable Name " + clusterVarName + " not found in input file "
                                + inputFileTF.getText(), "Error", JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                }
            }
        }
        else {
            // Finds duplicate names and named rows without any breakpoint; the exception message
            // becomes the dialog text.
            try {
                breakpointsTableModel.validate();
            }
            catch (Exception ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage(), "Invalid Breakpoints", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // Rows without breakpoint values are already left out here, so a row that has only a
            // blank name is not counted.
            VariableBreakpoints [] breakpoints = breakpointsTableModel.getBreakpoints();
            // As with clusters, an empty breakpoint list is allowed only when purging is on.
            if (breakpoints.length == 0 && !enablePurgeCB.isSelected()) {
                JOptionPane.showMessageDialog(this, "Define one or more breakpoints.", "Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // Each breakpoint variable name must match a column of the input file, ignoring case.
            for (VariableBreakpoints breakpoint: breakpoints) {
                boolean matchFound = false;
                for (String varName: varNames) {
                    // A row with breakpoint values but a blank name passes validate, and here its
                    // empty name must then match a column name, otherwise it is reported as not
                    // found.
                    if (varName.equalsIgnoreCase(breakpoint.getVariableName())) {
                        matchFound = true;
                        break;
                    }
                }
                if (!matchFound) {
                    JOptionPane.showMessageDialog(this, "Variable Name " + breakpoint.getVariableName() + " not found in input file "
                            + inputFileTF.getText(), "Error", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
        }
// </editor-fold>
        dsv.setInputFileName(inputFileTF.getText().trim());
        dsv.setOutputFileName(outputFileTF.getText().trim());
        dsv.setMaxAgeOfDataInDays(Integer.parseInt(maxAgeTF.getText().trim()));
        dsv.setMaxNumOfPatternsPerCluster(Integer.parseInt(maxPatternsPerClusterTF.getText().trim()));
        dsv.setMinNumberOfPatternsPerClusterToBeSignificant(Integer.parseInt(minPatternsPerClusterTF.getText().trim()));
        // Both the breakpoints and the min/max clusters are stored whatever the mode; the flag set
        // below tells the bean which one is in use.
        dsv.setBreakpoints(breakpointsTableModel.getBreakpoints());
        dsv.setEnableDataPurging(enablePurgeCB.isSelected());
        dsv.setPurgeThresholdPercent((Integer)purgePercentSpinner.getValue());
        // True selects the min/max clusters, false the breakpoints.
        dsv.setUseManualClusterDefinition(clusterTypeCB.getSelectedItem().toString().equals("Min Max"));
        dsv.setClusters(clusterInfoTableModel.getClusters());
        // An empty string, not null, is stored when purging is off.
        dsv.setContextModel(enablePurgeCB.isSelected() ? modelCB.getSelectedItem().toString() : "");
        return true;
    }

    /**
     * Returns true when the text parses as an int and otherwise shows an error naming the field;
     * for example "12" and "-3" pass, while "", "1.5" and "3000000000" fail.
     */
    private boolean checkInteger(String val, String description) {
        try {
            // The parsed value is discarded; commitChanges parses the text again when writing to
            // the bean.
            Integer.parseInt(val);
            return true;
        }
        catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Invalid " + description, "Invalid value", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    // <editor-fold defaultstate="collapsed" desc="BreakpointTable">
    class BreakpointsTableModel extends AbstractTableModel {
        /**
         * One entry per table row, in display order.
         */
        ArrayList<BreakpointTableEntry> entries = new ArrayList<>();

        /**
         * Copies each VariableBreakpoints into an editable text entry; a null array gives an empty
         * table.
         */
        public BreakpointsTableModel(VariableBreakpoints [] breakpoints) {
            if (breakpoints != null) {
                for (VariableBreakpoints vb: breakpoints) {
                    entries.add(new BreakpointTableEntry(vb));
                }
            }
        }

        @Override
        public int getRowCount() {
            return entries.size();
        }

        @Override
        public int getColumnCount() {
            // Column 0 is the variable name and columns 1 to 4 are the four breakpoint slots of
            // each entry.
            return 5;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                return entries.get(rowIndex).getVariableName();
            }
            // Breakpoint columns are shifted down by one to index the slots; for example column 3
            // reads slot 2.
            return entries.get(rowIndex).getBreakPoints(columnIndex - 1);
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }

        @Override
        public String getColumnName(int column) {
            if (column == 0)
                return "Variable Name";
            // Header numbers match the column index, so column 1 is "Breakpoint 1" and uses slot
            // 0.
            return "Breakpoint " + column;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                entries.get(rowIndex).setVariableName(aValue.toString());
            }
            else {
                // Same shift as in getValueAt; invalid numbers are dropped inside setBreakPoints,
                // and the cell keeps its old text.
                int idx = columnIndex - 1;
                entries.get(rowIndex).setBreakPoints(aValue.toString(), idx);
            }
        }
        /**
         * Throws at the first problem: two rows whose trimmed names are equal (case-sensitive
         * here), or a named row with no breakpoint values. Rows with a blank name are not checked
         * at all.
         */
        public void validate() throws Exception {
            for (int i = 0; i < entries.size(); i++) {
                BreakpointTableEntry entry = entries.get(i);
                // Blank-named rows are skipped, so duplicate blank rows or blank rows without
                // values never fail here.
                if (!entry.getVariableName().trim().equals("")) {
                    //see if variable is duplicated
                    for (int j = 0; j < entries.size(); j++) {
                        // The row numbers in the message are zero-based list indices, and for a
                        // duplicate pair the earlier row is found first.
                        if (i != j && entry.getVariableName().trim().equals(entries.get(j).getVariableName().trim())) {
                            throw new Exception("Duplicate Variable " + entry.getVariableName() + " at row " + i + " and row " + j);
                        }
                    }
                    //check number of breakpoints is >= 1
                    if (entry.getNumBreakpoints() == 0) {
                        throw new Exception("No breakpoints defined for variable " + entry.getVariableName());
                    }
                }
            }
        }

        /**
         * Converts each row into a VariableBreakpoints, leaving out rows that have no breakpoint
         * values, so the result may be shorter than the table.
         */
        public VariableBreakpoints[] getBreakpoints() {
            ArrayList<VariableBreakpoints> list = new ArrayList<>();
            for (BreakpointTableEntry entry: entries) {
                VariableBreakpoints vb = entry.getVariableBreakpoints();
                // getVariableBreakpoints returns null exactly when a row has no values.
                if (vb != null)
                    list.add(vb);
            }
            return list.toArray(new VariableBreakpoints[list.size()]);
        }

        /**
         * Fires the insert event after adding so the JTable shows the new last row.
         */
        public void addEntry() {
            entries.add(new BreakpointTableEntry());
            fireTableRowsInserted(entries.size()-1, entries.size()-1);
        }

        /**
         * An index outside 0 to size-1 falls back to appending, so -1 from an empty selection is
         * also accepted.
         */
        public void insertEntry(int index) {
            if (index < 0 || index >= entries.size())
                addEntry();
            else {
                entries.add(index, new BreakpointTableEntry());
                fireTableRowsInserted(index, index);
            }
        }

        /**
         * Out-of-range indices are ignored without error.
         */
        public void removeEntry(int index) {
            if (index >= 0 && index < entries.size()) {
                entries.remove(index);
                fireTableRowsDeleted(index, index);
            }
        }
    }

    /**
     * Holds one row as text: a variable name and four breakpoint strings, each either null or text
     * that Double.parseDouble accepted.
     */
    class BreakpointTableEntry {
        String variableName = "";
        /**
         * Fixed at four slots to match the four breakpoint columns; null marks an empty slot.
         */
        String [] breakPoints = new String[4];
        public BreakpointTableEntry() {
        }
        /**
         * Fills the first slots from the given doubles in order; for example breakpoints {10.0,
         * 20.5} give slots "10.0", "20.5", null, null.
         */
        public BreakpointTableEntry(VariableBreakpoints vb) {
            variableName = vb.getVariableName();
            double [] bps = vb.getBreakpoints();
            // String concatenation renders each double with Double.toString, so a value of 2 shows
            // as "2.0".
            for (int i = 0; i < bps.length; i++)
                breakPoints[i] = "" + bps[i];
        }

        /**
         * Slot idx runs from 0 to 3, one less than the table column.
         */
        public String getBreakPoints(int idx) {
            // An empty slot is shown as an empty cell rather than null.
            if (breakPoints[idx] == null) return "";
            return breakPoints[idx];
        }

        /**
         * Blank text clears the cell. Other text that Double.parseDouble rejects is dropped
         * without notice, and the cell keeps its previous value.
         */
        public void setBreakPoints(String breakPoints, int idx) {
            try {
                if (breakPoints.trim().equals("")) {
                    this.breakPoints[idx] = null;
                    return;
                }
                Double.parseDouble(breakPoints);
                this.breakPoints[idx] = breakPoints;
            }
            catch (Exception e) {}
        }

        public String getVariableName() {
            return variableName;
        }

        public void setVariableName(String variableName) {
            this.variableName = variableName;
        }

        /**
         * Counts slots that hold non-blank text, in any position; for example slots "1", null, "",
         * "4" give 2.
         */
        public int getNumBreakpoints() {
            int numBreakpoints = 0;
            for (int i = 0; i < breakPoints.length; i++) {
                // Blank strings count as empty here even though setBreakPoints stores null for
                // blank input; both cases are handled.
                if (breakPoints[i] != null && !breakPoints[i].trim().equals("")) {
                    numBreakpoints++;
                }
            }
            return numBreakpoints;
        }

        /**
         * Packs the non-empty slots, in slot order, into a double array; for example slots "1.5",
         * null, "3", "" give {1.5, 3.0}.
         */
        public VariableBreakpoints getVariableBreakpoints() {
            int numBreakpoints = getNumBreakpoints();
            // No values means no VariableBreakpoints, and getBreakpoints then drops the row.
            if (numBreakpoints == 0) return null;
            double [] vals = new double[numBreakpoints];
            int idx = 0;
            // Every stored slot text already passed Double.parseDouble in setBreakPoints or came
            // from a double, so parsing it here again succeeds.
            for (int i = 0; i < breakPoints.length; i++) {
                if (breakPoints[i] != null && !breakPoints[i].trim().equals("")) {
                    vals[idx] = Double.parseDouble(breakPoints[i]);
                    idx++;
                }
            }
            // The name is passed as stored, untrimmed and possibly empty.
            return new VariableBreakpoints(variableName, vals);
        }
    }
// </editor-fold>

    class ClusterInfoTableModel extends AbstractTableModel {
        /**
         * Rows in display order; the table holds the same ClusterInfo objects it was given or that
         * the dialog filled in, not copies made here.
         */
        ArrayList<ClusterInfo> clusters = new ArrayList<>();

        /**
         * A null array gives an empty list; the array elements themselves are added, not copies.
         */
        public ClusterInfoTableModel(ClusterInfo [] c) {
            if (c != null)
                for (int i = 0; i < c.length; i++)
                    clusters.add(c[i]);
        }

        @Override
        public int getRowCount() {
            return clusters.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                return clusters.get(rowIndex).getName();
            }
            // The second column shows the text returned by getClusterInfo(true) of each cluster.
            return clusters.get(rowIndex).getClusterInfo(true);
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }

        @Override
        public String getColumnName(int column) {
            if (column == 0)
                return "Name";
            return "Input Ranges";
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // No cell is editable in the table; clusters change only through the dialog and the
            // buttons.
            return false;
        }

        /**
         * Appends and fires an insert event for the new last row.
         */
        public void addCluster(ClusterInfo clusterInfo) {
            clusters.add(clusterInfo);
            fireTableRowsInserted(clusters.size()-1, clusters.size()-1);
        }

        /**
         * Index must lie in 0 to size, or ArrayList.add throws; the insert button only passes a
         * selected row or -1, and -1 goes through addCluster instead.
         */
        public void insertCluster(ClusterInfo clusterInfo, int index) {
            clusters.add(index, clusterInfo);
            fireTableRowsInserted(index, index);
        }

        /**
         * Sorts the caller's array in place, then deletes from the highest index down so earlier
         * deletions do not shift later ones; for indices {2, 0}, row 2 is removed, then row 0.
         */
        public void removeCluster(int [] indices) {
            Arrays.sort(indices);
            // One delete event is fired per removed row, each with the index that row had at that
            // moment.
            for (int i = indices.length - 1; i >= 0; i--) {
                clusters.remove(indices[i]);
                fireTableRowsDeleted(indices[i], indices[i]);
            }
        }

        /**
         * Returns the stored object itself, so changes to it show in the table.
         */
        public ClusterInfo getClusterInfo(int index) {
            return clusters.get(index);
        }

        /**
         * A new array each call, holding the same ClusterInfo objects as the list.
         */
        public ClusterInfo[] getClusters() {
            return clusters.toArray(new ClusterInfo[clusters.size()]);
        }

        /**
         * Swaps the row with the one above by removing and reinserting it; for [A, B, C],
         * moveUp(2) gives [A, C, B]. Row 0 is left alone.
         */
        public void moveUp(int index) {
            if (index <= 0) return;
            // After removal the list is one shorter, so index - 1 is the slot of the former upper
            // neighbour.
            ClusterInfo info = clusters.remove(index);
            clusters.add(index - 1, info);
            fireTableDataChanged();
        }

        /**
         * Swaps the row with the one below; for [A, B, C], moveDown(0) gives [B, A, C]. The last
         * row is left alone.
         */
        public void moveDown(int index) {
            // For an empty list the bound is -1, so any index returns here.
            if (index >= clusters.size() - 1) return;
            ClusterInfo info = clusters.remove(index);
            clusters.add(index + 1, info);
            fireTableDataChanged();
        }

        /**
         * Lists current cluster names, leaving out any whose trimmed name equals the trimmed
         * exclude text ignoring case; with null nothing is left out.
         */
        public String[] existingClusterNames(String exclude) {
            ArrayList<String> retList = new ArrayList<>();
            for (int i = 0; i < clusters.size(); i++) {
                // Names are added untrimmed even though the comparison trims them.
                if (exclude == null || !clusters.get(i).getName().trim().equalsIgnoreCase(exclude.trim()))
                    retList.add(clusters.get(i).getName());
            }
            return retList.toArray(new String[retList.size()]);
        }
    }
}
