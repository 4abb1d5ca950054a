/*
 * Lets a user edit a MixedMatrix bean in a table whose first column holds row names and whose
 * other columns each hold one MixedMatrixColumn, and saves those edits back to the bean.
 * initializeCustomizer copies the bean into the table model, the spinners and the option controls.
 * Buttons, spinners and header clicks then change only that model and the pending row-header
 * fields. commitChanges checks the names and writes everything back to the bean. Export and import
 * do their work directly on the bean through a line-based CSV layout, and after an import the
 * whole form is rebuilt from the bean.
 */
package com.norsavia.components.mixedmatrix;

import com.norsavia.common.Data;
import com.norsavia.components.matrix.RearrangeColumnsDialog;
import com.norsavia.components.matrix.RowColDialog;
import com.norsavia.components.tableview.ValueColorPair;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.design.gui.TableColumnAdjuster;
import com.norsavia.design.gui.VariableTableCellEditor;
import com.norsavia.utils.text.TextUtils;
import com.norsavia.utils.ui.ExcelAdapter;
import com.norsavia.utils.ui.ExtFileChooser;
import com.norsavia.utils.ui.GuiUtilities;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Customizer panel for MixedMatrix beans. It keeps the edited state in tableModel, rowNamesHeader
 * and rowHeaderTextAlign until commitChanges copies that state to the bean, which getBean()
 * returns cast to MixedMatrix.
 */
public class MixedMatrixCustomizer extends GAppBeanCustomizer {

    /**
     * Built around dataJTable in the constructor and kept here for the life of the panel.
     */
    ExcelAdapter dataTableAdapter;
    VariableTableCellEditor varCellEditor;
    /**
     * Columns being built during one import run. The field is reset to null at the start of each
     * import and is filled lazily by getImportedMatrixColumns when the file's first
     * column-attribute row is read.
     */
    private MixedMatrixColumn[] importedMatrixColumns;
    /**
     * Per-column lists of Data cells gathered from the data section of an import, in the same
     * order as importedMatrixColumns. After parsing they are turned into each column's data array.
     */
    private ArrayList<ArrayList<Data>> importedMatrixColumnData;
    /**
     * Pending title of the row-name column. It is shown as header 0 by getColumnName and is
     * written to the bean only in commitChanges.
     */
    private String rowNamesHeader;
    /**
     * Pending horizontal alignment of the row-name header, held as one of the
     * MixedMatrixColumn.TEXT_HORIZONTAL_ALIGN values. It is written to the bean only in
     * commitChanges.
     */
    private int rowHeaderTextAlign;
    /**
     * Model currently installed on dataJTable. It stays null until initializeCustomizer runs, and
     * the rearrange action replaces it. The spinner handlers and the header-click editors use it
     * without a null check, so they assume initialization has already happened.
     */
    MixedMatrixTableModel tableModel;

    /**
     * Creates new form MixedMatrixCustomizer
     */
    public MixedMatrixCustomizer() {
        initComponents();
        dataTableAdapter = new ExcelAdapter(dataJTable);
        // Swing client property that makes the table stop an active cell edit when focus leaves
        // it, so a typed value reaches setValueAt before a button such as OK reads the model.
        dataJTable.putClientProperty("terminateEditOnFocusLost", true);
        // A header click opens an editor for the clicked column. The listener is attached to the
        // header component, so it keeps working after setModel swaps in a new model.
        dataJTable.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // columnAtPoint gives -1 when the click is past the last column.
                // convertColumnIndexToModel passes negative values through, so such a click
                // matches neither branch below and does nothing.
                int index = dataJTable.convertColumnIndexToModel(dataJTable.columnAtPoint(e.getPoint()));
                // Model column 0 is the row-name column. A model index c above 0 maps to matrix
                // column c - 1, so a click on model index 3 edits the third matrix column (index
                // 2).
                if (index == 0) {
                    editRowNamesColumnHeader();
                } else if (index > 0) {
                    editColumnHeader((index - 1));
                }
            }
        });
    }

    /**
     * This method is called from within the constructor to initialize the
     * form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        displayTitleL = new javax.swing.JLabel();
        titleTF = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        numColSpinner = new javax.swing.JSpinner();
        jLabel3 = new javax.swing.JLabel();
        numRowSpinner = new javax.swing.JSpinner();
        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        dataJTable = new javax.swing.JTable();
        displayCB = new javax.swing.JCheckBox();
        persistCB = new javax.swing.JCheckBox();
        rearrangeColsButton = new javax.swing.JButton();
        addCols = new javax.swing.JButton();
        addRows = new javax.swing.JButton();
        exportB = new javax.swing.JButton();
        importB = new javax.swing.JButton();
        setRowColorCB = new javax.swing.JCheckBox();
        rowColorColumnCB = new javax.swing.JComboBox<>();

        displayTitleL.setText("Display Title :");

        jLabel2.setText("Num. Columns :");

        // Initial value 0, minimum 0, no maximum, step 1. The user can set any non-negative column
        // count, and each change reaches numColSpinnerStateChanged.
        numColSpinner.setModel(new javax.swing.SpinnerNumberModel(0, 0, null, 1));
        numColSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                numColSpinnerStateChanged(evt);
            }
        });

        jLabel3.setText("Num. Rows :");

        // Same unbounded, non-negative model as the column spinner. Each change is forwarded to
        // MixedMatrixTableModel.setNumRows.
        numRowSpinner.setModel(new javax.swing.SpinnerNumberModel(0, 0, null, 1));
        numRowSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                numRowSpinnerStateChanged(evt);
            }
        });

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("Table Data"));
        jPanel1.setLayout(new java.awt.BorderLayout());

        // Empty placeholder model. initializeCustomizer replaces it with a MixedMatrixTableModel
        // before the user can edit anything.
        dataJTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {

            }
        ));
        // With auto-resize off, each column keeps the width set by TableColumnAdjuster, and the
        // scroll pane scrolls sideways when the columns are wider than the view.
        dataJTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        // Column dragging is turned off so that header positions stay the same as model positions,
        // which the header-click mapping and the rearrange dialog both depend on.
        dataJTable.getTableHeader().setReorderingAllowed(false);
        jScrollPane1.setViewportView(dataJTable);

        jPanel1.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        displayCB.setText("Use for Display");
        displayCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                displayCBActionPerformed(evt);
            }
        });

        persistCB.setText("Persist values across restarts");

        rearrangeColsButton.setText("Rearrange Columns");
        rearrangeColsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                rearrangeColsButtonActionPerformed(evt);
            }
        });

        addCols.setText("Add Columns");
        addCols.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addColsActionPerformed(evt);
            }
        });

        addRows.setText("Add Rows");
        addRows.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addRowsActionPerformed(evt);
            }
        });

        exportB.setText("Export");
        exportB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exportBActionPerformed(evt);
            }
        });

        importB.setText("Import");
        importB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                importBActionPerformed(evt);
            }
        });

        setRowColorCB.setText("Set Row Color based on Column");
        setRowColorCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                setRowColorCBActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Horizontal layout: the data panel spans the full width. Above it, the count spinners and
        // the add, rearrange, import and export buttons share a row band, followed by the display
        // row and the row-color row. The gaps marked Short.MAX_VALUE push import, export and
        // persistCB to the right edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, 831, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(displayCB)
                        .addGap(23, 23, 23)
                        .addComponent(displayTitleL)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(titleTF))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabel2)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(numColSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, 39, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addComponent(addCols, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabel3)
                                .addGap(18, 18, 18)
                                .addComponent(numRowSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, 39, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(importB)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(exportB))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(rearrangeColsButton)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(addRows, javax.swing.GroupLayout.PREFERRED_SIZE, 124, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(persistCB))))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(setRowColorCB)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(rowColorColumnCB, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Vertical order from the top: the spinner and button rows, the display checkbox with its
        // title, the row-color checkbox with its combo, and last the data panel. The data panel
        // takes any extra height because its maximum is Short.MAX_VALUE.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel2)
                            .addComponent(numColSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(addCols)
                            .addComponent(addRows)
                            .addComponent(rearrangeColsButton)))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel3)
                            .addComponent(numRowSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(exportB)
                            .addComponent(importB))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(persistCB)))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(displayCB)
                    .addComponent(titleTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(displayTitleL))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(setRowColorCB)
                    .addComponent(rowColorColumnCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, 348, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    private void numRowSpinnerStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_numRowSpinnerStateChanged
        // Resizes the row list and every column to the spinner value. This also runs when code
        // calls numRowSpinner.setValue, for example after Add Rows or during initializeCustomizer.
        tableModel.setNumRows((int) numRowSpinner.getModel().getValue());
    }//GEN-LAST:event_numRowSpinnerStateChanged

    private void numColSpinnerStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_numColSpinnerStateChanged
        // The spinner counts only matrix columns, which is getColumnCount() - 1. Setting it to the
        // current count adds or removes nothing but still fires a structure change.
        tableModel.setNumColumns((int) numColSpinner.getModel().getValue());
        // Adding or removing columns changes the choices for the row-color column, so the combo is
        // rebuilt. The rebuild keeps the previous choice when a column of that name still exists.
        updateRowColorColumnCB();
    }//GEN-LAST:event_numColSpinnerStateChanged

    private void displayCBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_displayCBActionPerformed
        // The title label and text field are enabled only while "Use for Display" is ticked.
        updateDisplayEditors();
    }//GEN-LAST:event_displayCBActionPerformed

    private void rearrangeColsButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_rearrangeColsButtonActionPerformed
        Window parent = SwingUtilities.getWindowAncestor(this);
        // The dialog receives the array returned by getMatrixColumns and works on that array.
        RearrangeColumnsDialog<MixedMatrixColumn> dialog = new RearrangeColumnsDialog<>(parent, tableModel.getMatrixColumns());
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        // A return status of 0 is handled as a cancel, and the current model is left as it is.
        if (dialog.getReturnStatus() == 0) {
            return;
        }
        // A new model is built from the current row names and the reordered columns rather than
        // reordering the old model in place. Row order and the pending row header stay the same.
        tableModel = new MixedMatrixTableModel(tableModel.getRowNames(), dialog.getRearrangedColumns());
        dataJTable.setModel(tableModel);
        // The combo's index order must follow the new column order. The selection is found again
        // by column name, so a chosen column keeps its selection after it moves from position 0 to
        // position 2.
        updateRowColorColumnCB();
    }//GEN-LAST:event_rearrangeColsButtonActionPerformed

    private void addColsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_addColsActionPerformed
        // The cast requires this panel to sit inside a java.awt.Dialog. Any other window ancestor
        // makes the cast throw a ClassCastException before the dialog opens.
        Dialog parent = (Dialog) SwingUtilities.getWindowAncestor(this);
        RowColDialog colDialog = new RowColDialog(parent, "cols");
        GuiUtilities.placeItAtTheCenterOfTheWindow(colDialog);
        colDialog.setVisible(true);
        // A return status of 0 means nothing is added.
        if (colDialog.getReturnStatus() == 0) {
            return;
        }
        // Each entry becomes one new column sized to the current row count. Entries are not
        // checked here, and blank or duplicate names are rejected later in commitChanges.
        String[] cols = colDialog.getEntries();
        for (String col : cols) {
            tableModel.addColumn(col);
        }
        // The spinner moves to the new count, for example from 3 to 5 after two entries. Its
        // listener then calls setNumColumns(5), which finds no difference and only refreshes the
        // table and the row-color combo.
        numColSpinner.setValue(tableModel.getNumCols());
        updateRowColorColumnCB();
    }//GEN-LAST:event_addColsActionPerformed

    private void addRowsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_addRowsActionPerformed
        Dialog parent = (Dialog) SwingUtilities.getWindowAncestor(this);
        RowColDialog rowDialog = new RowColDialog(parent, "rows");
        GuiUtilities.placeItAtTheCenterOfTheWindow(rowDialog);
        rowDialog.setVisible(true);
        if (rowDialog.getReturnStatus() == 0) {
            return;
        }
        String[] rows = rowDialog.getEntries();
        for (String row : rows) {
            tableModel.addRow(row);
        }
        // Keeps the spinner in step with the model. The resulting setNumRows call sees the same
        // count and resizes each column to the row count again.
        numRowSpinner.setValue(tableModel.getRowCount());
    }//GEN-LAST:event_addRowsActionPerformed

    private String escapeForCsv(String val) {
        // StringEscapeUtils.escapeCsv returns the value unchanged unless it contains a comma, a
        // double quote or a line break. In that case it wraps the value in quotes and doubles any
        // inner quotes, and a null input gives null.
        return StringEscapeUtils.escapeCsv(val);
    }

    private String unescapeForCsv(String val) {
        // Reverses escapeCsv only when the value both starts and ends with a double quote. Any
        // other value, and null, is returned as it is.
        return StringEscapeUtils.unescapeCsv(val);
    }

    private void exportBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_exportBActionPerformed
        ExtFileChooser fileChooser = new ExtFileChooser("csv", "CSV File");
        // Anything other than approving the save dialog ends the export without writing a file.
        if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // The export reads from the bean, not from the table model, so edits that have not been
        // committed are not written. The layout is four key,value lines, a blank line, one line
        // per column attribute holding one cell per column, a blank line, the marker "data", and
        // then one line per row.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileChooser.getSelectedFile()));) {
            MixedMatrix matrix = (MixedMatrix) getBean();
            // Writer.append writes the text "null" when given null, so a null escaped value
            // appears as null in the file. The importer turns that token back into a Java null.
            writer.append("displayAsTable,").append(Boolean.toString(matrix.isDisplayAsTable())).append("\n");
            writer.append("displayTitle,").append(escapeForCsv(matrix.getDisplayTitle())).append("\n");
            writer.append("persistAcrossRestarts,").append(Boolean.toString(matrix.isPersistAcrossRestarts())).append("\n");
            writer.append("rowNameTitle,").append(escapeForCsv(matrix.getRowNameTitle())).append("\n\n");
            //export column info
            writer.append("columnNames");
            // Every attribute row walks getColumns() in the same order, so the cell at position k
            // + 1 of each row belongs to column k. The importer relies on this when it indexes
            // toks[i + 1].
            for (MixedMatrixColumn col : matrix.getColumns()) {
                writer.append(",").append(escapeForCsv(col.getName()));
            }
            writer.append("\n");
            writer.append("columnDisplayType");
            for (MixedMatrixColumn col : matrix.getColumns()) {
                // The display type is used as an index into COLUMN_TYPE_STRINGS. The importer maps
                // the text back with MixedMatrixColumn.getColumnType.
                writer.append(",").append(MixedMatrixColumn.COLUMN_TYPE_STRINGS[col.getColumnDisplayType()]);
            }
            writer.append("\n");
            writer.append("columnDisplayHeader");
            for (MixedMatrixColumn col : matrix.getColumns()) {
                writer.append(",").append(escapeForCsv(col.getColumnDisplayHeader()));
            }
            writer.append("\n");
            writer.append("displayColumn");
            for (MixedMatrixColumn col : matrix.getColumns()) {
                writer.append(",").append(Boolean.toString(col.isDisplayColumn()));
            }
            writer.append("\n");
            writer.append("displayDateFormat");
            for (MixedMatrixColumn col : matrix.getColumns()) {
                writer.append(",").append(escapeForCsv(col.getDisplayDateFormat()));
            }
            writer.append("\n");
            writer.append("displayHorizontalAlign");
            for (MixedMatrixColumn col : matrix.getColumns()) {
                // Alignment is written as text through getHorizontalAlignString and read back with
                // getHorizontalAlignType.
                writer.append(",").append(MixedMatrixColumn.getHorizontalAlignString(col.getDisplayHorizontalAlign()));
            }
            writer.append("\n");
            writer.append("displayStringMap");
            // Each column's string map becomes one cell whose entries are escaped one by one and
            // joined with "|". For example, the entries on and off become on|off. The importer
            // splits the cell on "|" and unescapes each piece.
            for (MixedMatrixColumn col : matrix.getColumns()) {
                writer.append(",");
                if (col.getDisplayStringMap() != null) {
                    boolean first = true;
                    for (String str : col.getDisplayStringMap()) {
                        if (first) {
                            first = false;
                        } else {
                            writer.append("|");
                        }
                        writer.append(escapeForCsv(str));
                    }
                } else {
                    // A literal null marks a missing list so the importer can tell it apart from a
                    // present list. The importer skips that column and keeps the column's default
                    // map.
                    writer.append("null");
                }
            }
            writer.append("\n");
            writer.append("headerHyperLink");
            for (MixedMatrixColumn col : matrix.getColumns()) {
                writer.append(",").append(escapeForCsv(col.getHeaderHyperLink()));
            }
            writer.append("\n");
            writer.append("userEditable");
            for (MixedMatrixColumn col : matrix.getColumns()) {
                writer.append(",").append(Boolean.toString(col.isUserEditable()));
            }
            writer.append("\n");
            writer.append("valueBasedBackgroundColor");
            for (MixedMatrixColumn col : matrix.getColumns()) {
                writer.append(",").append(Boolean.toString(col.isValueBasedBackgroundColor()));
            }
            writer.append("\n");
            writer.append("valueColors");
            for (MixedMatrixColumn col : matrix.getColumns()) {
                writer.append(",");
                if (col.getValueColors() != null) {
                    boolean first = true;
                    for (ValueColorPair colPair : col.getValueColors()) {
                        if (first) {
                            first = false;
                        } else {
                            writer.append("|");
                        }
                        // Each pair is written in its own toString form and rebuilt with
                        // ValueColorPair.fromString. The pairs for one column are joined with "|"
                        // in the same way as the string map.
                        writer.append(colPair.toString());
                    }
                } else {
                    writer.append("null");
                }
            }
            writer.append("\n");
            writer.append("stringValueColors");
            for (MixedMatrixColumn col : matrix.getColumns()) {
                writer.append(",");
                if (col.getStringValueColors() != null) {
                    boolean first = true;
                    for (ValueColorPair colPair : col.getStringValueColors()) {
                        if (first) {
                            first = false;
                        } else {
                            writer.append("|");
                        }
                        writer.append(colPair.toString());
                    }
                } else {
                    writer.append("null");
                }
            }
            //data
            writer.append("\n");
            // The importer reads the "data" line as the switch from attribute rows to data rows,
            // so nothing may follow it except row lines.
            writer.append("\ndata\n");
            String[] rowNames = matrix.getRowNames();
            // Each data line starts with the row name, followed by one cell per column in the
            // order of getColumns(). Cell i of a column is reached by index into its data array,
            // so every column is expected to hold at least as many entries as there are row names.
            for (int i = 0; i < rowNames.length; i++) {
                writer.append(escapeForCsv(rowNames[i]));
                for (MixedMatrixColumn col : matrix.getColumns()) {
                    // Cells are written through Data.toString. On import, columns that are not of
                    // type 3 read the text back with Double.parseDouble.
                    writer.append(",").append(escapeForCsv(col.getColumnData()[i].toString()));
                }
                writer.append("\n");
            }
        } catch (Exception ex) {
            // Any failure, including one partway through writing, is logged and shown to the user.
            // Lines written before the failure stay in the file.
            ex.printStackTrace(System.err);
            JOptionPane.showMessageDialog(this, "Error exporting Mixed Matrix configuration: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_exportBActionPerformed

    /**
     * Creates the columns and their data lists the first time it is called in an import, using
     * that call's size. Later calls return the same array and ignore their size, so a later
     * attribute row with fewer cells than the first one makes the loop over cols.length read past
     * toks and ends the import with the error dialog.
     */
    private MixedMatrixColumn[] getImportedMatrixColumns(int size) {
        // The column count is fixed by whichever column-attribute row comes first in the file,
        // usually columnNames.
        if (importedMatrixColumns == null) {
            importedMatrixColumns = new MixedMatrixColumn[size];
            importedMatrixColumnData = new ArrayList<>();
            for (int i = 0; i < importedMatrixColumns.length; i++) {
                importedMatrixColumns[i] = new MixedMatrixColumn();
                importedMatrixColumnData.add(new ArrayList<>());
            }
        }
        return importedMatrixColumns;
    }

    private void importBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_importBActionPerformed
        ExtFileChooser fileChooser = new ExtFileChooser("csv", "CSV File");
        if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // Clears the previous import's columns so the first attribute row of this file allocates a
        // fresh set of the right size.
        importedMatrixColumns = null;
        try {
            // The reader is closed when parsing ends. initializeCustomizer then runs outside this
            // block, after the bean has been updated.
            try (FileReader reader = new FileReader(fileChooser.getSelectedFile());) {
                MixedMatrix matrix = (MixedMatrix) getBean();
                boolean inDataSection = false;
                ArrayList<String> rowNames = new ArrayList<>();
                // CSVFormat.DEFAULT handles quoted fields, so commas and quotes that escapeCsv
                // protected come back as single tokens with the outer quotes removed.
                Iterable<CSVRecord> records = CSVFormat.DEFAULT.parse(reader);
                for (CSVRecord rec : records) {
                    // Records with no fields are skipped.
                    if (rec.size() < 1) {
                        continue;
                    }
                    String[] toks = new String[rec.size()];
                    for (int i = 0; i < toks.length; i++) {
                        toks[i] = rec.get(i);
                        // The token null stands for a Java null. Later code checks for null to
                        // skip a column, Boolean.parseBoolean turns null into false, and
                        // Double.parseDouble throws on null.
                        if (toks[i].equals("null")) {
                            toks[i] = null;
                        }
                    }
                    // Once the "data" marker has been seen, every later record is a row. Such a
                    // record is never checked against the attribute keys, so a row named like a
                    // key is still read as data.
                    if (inDataSection) {
                        // Row names are collected in file order and set on the bean together with
                        // the columns after parsing.
                        rowNames.add(toks[0]);
                        for (int i = 1; i < toks.length; i++) {
                            try {
                                // The choice between text and number uses getColumnType, while the
                                // columnDisplayType row only sets the display type through
                                // setColumnDisplayType.
                                if (importedMatrixColumns[i - 1].getColumnType() == 3) {
                                    // Text columns keep the token as it is, wrapped in a Data
                                    // built with the current time and the literal flags shown.
                                    importedMatrixColumnData.get(i - 1).add(new Data(System.currentTimeMillis(), (byte) 2, toks[i], 0));
                                } else {
                                    // A numeric cell such as 3.5 becomes new Data(3.5). Text such
                                    // as abc, or a null token, throws, and the catch below stores
                                    // a default new Data() instead, so the column keeps one cell
                                    // per row.
                                    double val = Double.parseDouble(toks[i]);
                                    importedMatrixColumnData.get(i - 1).add(new Data(val));
                                }
                            } catch (Exception ex) {
                                // Each cell failure is handled on its own here, so a bad value
                                // does not stop the import.
                                importedMatrixColumnData.get(i - 1).add(new Data());
                            }
                        }
                        // Data rows never reach the attribute switch.
                        continue;
                    }
                    // Header keys update the bean as soon as they are read. If the file fails
                    // later, those values are already set on the bean even though the error dialog
                    // appears. Unknown keys fall through the switch and are ignored.
                    switch (toks[0]) {
                        case "displayAsTable":
                            matrix.setDisplayAsTable(Boolean.parseBoolean(toks[1]));
                            break;
                        case "displayTitle":
                            // A null title stays null. Otherwise the title is trimmed and then
                            // unescaped.
                            matrix.setDisplayTitle(toks[1] == null ? null : unescapeForCsv(toks[1].trim()));
                            break;
                        case "persistAcrossRestarts":
                            matrix.setPersistAcrossRestarts(Boolean.parseBoolean(toks[1]));
                            break;
                        case "rowNameTitle":
                            matrix.setRowNameTitle(unescapeForCsv(toks[1]));
                            break;
                        case "columnNames": {
                            // toks.length - 1 is the number of column cells, because cell 0 holds
                            // the key.
                            MixedMatrixColumn[] cols = getImportedMatrixColumns((toks.length - 1));
                            for (int i = 0; i < cols.length; i++) {
                                cols[i].setName(unescapeForCsv(toks[i + 1]));
                            }
                            break;
                        }
                        case "columnDisplayType": {
                            MixedMatrixColumn[] cols = getImportedMatrixColumns((toks.length - 1));
                            for (int i = 0; i < cols.length; i++) {
                                // Converts the exported type text back into a display-type value,
                                // the reverse of the COLUMN_TYPE_STRINGS lookup used on export.
                                cols[i].setColumnDisplayType(MixedMatrixColumn.getColumnType(toks[i + 1]));
                            }
                            break;
                        }
                        case "columnDisplayHeader": {
                            MixedMatrixColumn[] cols = getImportedMatrixColumns((toks.length - 1));
                            for (int i = 0; i < cols.length; i++) {
                                if (toks[i + 1] == null) {
                                    continue;
                                }
                                cols[i].setColumnDisplayHeader(unescapeForCsv(toks[i + 1]));
                            }
                            break;
                        }
                        case "displayColumn": {
                            MixedMatrixColumn[] cols = getImportedMatrixColumns((toks.length - 1));
                            for (int i = 0; i < cols.length; i++) {
                                cols[i].setDisplayColumn(Boolean.parseBoolean(toks[i + 1]));
                            }
                            break;
                        }
                        case "displayDateFormat": {
                            MixedMatrixColumn[] cols = getImportedMatrixColumns((toks.length - 1));
                            for (int i = 0; i < cols.length; i++) {
                                if (toks[i + 1] == null) {
                                    continue;
                                }
                                cols[i].setDisplayDateFormat(unescapeForCsv(toks[i + 1]));
                            }
                            break;
                        }
                        case "displayHorizontalAlign": {
                            MixedMatrixColumn[] cols = getImportedMatrixColumns((toks.length - 1));
                            for (int i = 0; i < cols.length; i++) {
                                if (toks[i + 1] == null) {
                                    continue;
                                }
                                cols[i].setDisplayHorizontalAlign(MixedMatrixColumn.getHorizontalAlignType(toks[i + 1]));
                            }
                            break;
                        }
                        case "displayStringMap": {
                            MixedMatrixColumn[] cols = getImportedMatrixColumns((toks.length - 1));
                            for (int i = 0; i < cols.length; i++) {
                                if (toks[i + 1] == null) {
                                    continue;
                                }
                                // The pipe has to be escaped in the regex. Each piece is unescaped
                                // separately because export escaped each entry before joining
                                // them.
                                String[] strs = toks[i + 1].split("\\|");
                                for (int j = 0; j < strs.length; j++) {
                                    strs[j] = unescapeForCsv(strs[j]);
                                }
                                cols[i].setDisplayStringMap(strs);
                            }
                            break;
                        }
                        case "headerHyperLink": {
                            MixedMatrixColumn[] cols = getImportedMatrixColumns((toks.length - 1));
                            for (int i = 0; i < cols.length; i++) {
                                if (toks[i + 1] == null) {
                                    continue;
                                }
                                cols[i].setHeaderHyperLink(unescapeForCsv(toks[i + 1]));
                            }
                            break;
                        }
                        case "userEditable": {
                            MixedMatrixColumn[] cols = getImportedMatrixColumns((toks.length - 1));
                            for (int i = 0; i < cols.length; i++) {
                                cols[i].setUserEditable(Boolean.parseBoolean(toks[i + 1]));
                            }
                            break;
                        }
                        case "valueBasedBackgroundColor": {
                            MixedMatrixColumn[] cols = getImportedMatrixColumns((toks.length - 1));
                            for (int i = 0; i < cols.length; i++) {
                                cols[i].setValueBasedBackgroundColor(Boolean.parseBoolean(toks[i + 1]));
                            }
                            break;
                        }
                        case "valueColors": {
                            MixedMatrixColumn[] cols = getImportedMatrixColumns((toks.length - 1));
                            for (int i = 0; i < cols.length; i++) {
                                // A present cell is split on "|". Blank pieces are dropped, and
                                // each remaining piece is parsed with ValueColorPair.fromString.
                                if (toks[i + 1] != null) {
                                    String[] colStrs = toks[i + 1].split("\\|");
                                    ArrayList<ValueColorPair> colors = new ArrayList<>();
                                    for (String col : colStrs) {
                                        if (col.trim().isEmpty()) {
                                            continue;
                                        }
                                        colors.add(ValueColorPair.fromString(col));
                                    }
                                    cols[i].setValueColors(colors);
                                } else {
                                    // A column exported as null gets an empty list here, not null,
                                    // so after a round trip the list is always non-null.
                                    cols[i].setValueColors(new ArrayList<>());
                                }
                            }
                            break;
                        }
                        case "stringValueColors": {
                            MixedMatrixColumn[] cols = getImportedMatrixColumns((toks.length - 1));
                            for (int i = 0; i < cols.length; i++) {
                                if (toks[i + 1] != null) {
                                    String[] colStrs = toks[i + 1].split("\\|");
                                    ArrayList<ValueColorPair> colors = new ArrayList<>();
                                    for (String col : colStrs) {
                                        if (col.trim().isEmpty()) {
                                            continue;
                                        }
                                        colors.add(ValueColorPair.fromString(col));
                                    }
                                    cols[i].setStringValueColors(colors);
                                } else {
                                    cols[i].setStringValueColors(new ArrayList<>());
                                }
                            }
                            break;
                        }
                        // Turns on data mode for all remaining records.
                        case "data":
                            inDataSection = true;
                            break;
                    }
                }
                // Each column's collected cells become its data array. If a data row held fewer
                // cells than there are columns, the short columns end up with fewer entries than
                // there are rows.
                for (int i = 0; i < importedMatrixColumns.length; i++) {
                    importedMatrixColumns[i].setColumnData(importedMatrixColumnData.get(i).toArray(new Data[0]));
                }
                // Columns and row names go to the bean in one call, which replaces the bean's
                // previous columns.
                matrix.setColumnAndRowName(importedMatrixColumns, rowNames.toArray(new String[0]));
            }
            // Rebuilds the model and every control from the updated bean, so the table shows the
            // imported state. Nothing has gone through commitChanges yet.
            initializeCustomizer();
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            JOptionPane.showMessageDialog(this, "Error importing Mixed Matrix configuration: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_importBActionPerformed

    private void updateDisplayEditors() {
        // The title controls follow the checkbox. They are disabled but keep their text, which
        // commitChanges still writes.
        displayTitleL.setEnabled(displayCB.isSelected());
        titleTF.setEnabled(displayCB.isSelected());
    }

    private void editRowNamesColumnHeader() {
        MixedMatrix matrix = (MixedMatrix) getBean();
        JPanel panel = new JPanel();
        // Zero rows in GridLayout means any number of rows in two columns, which gives label and
        // field pairs.
        panel.setLayout(new GridLayout(0, 2));
        panel.add(new JLabel("Title :"));
        JTextField titleField = new JTextField(10);
        titleField.setText(rowNamesHeader);
        panel.add(titleField);
        panel.add(new JLabel("Text Alignment :"));
        JComboBox alignCB = new JComboBox(MixedMatrixColumn.TEXT_HORIZONTAL_ALIGN_STRINGS);
        panel.add(alignCB);
        // Preselects the combo entry whose TEXT_HORIZONTAL_ALIGN value equals the current
        // alignment. If none matches, the combo stays on its default first entry.
        for (int i = 0; i < MixedMatrixColumn.TEXT_HORIZONTAL_ALIGN.length; i++) {
            if (rowHeaderTextAlign == MixedMatrixColumn.TEXT_HORIZONTAL_ALIGN[i]) {
                alignCB.setSelectedIndex(i);
            }
        }
        // The title and alignment change only on OK. Cancel or closing the dialog leaves both as
        // they were.
        if (JOptionPane.showConfirmDialog(this, panel, "Row Header Title", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            rowNamesHeader = titleField.getText();
            rowHeaderTextAlign = MixedMatrixColumn.TEXT_HORIZONTAL_ALIGN[alignCB.getSelectedIndex()];
            // A structure change makes the header ask getColumnName(0) again, so the new title
            // appears at once. The bean still waits for commitChanges.
            tableModel.fireTableStructureChanged();
        }
    }

    @Override
    protected void initializeCustomizer() {
        MixedMatrix matrix = (MixedMatrix) getBean();
        // The model must exist before the spinners are set below, because their change listeners
        // call it.
        tableModel = new MixedMatrixTableModel(matrix.getRowNames(), matrix.getColumns());
        dataJTable.setModel(tableModel);
        // Sizes each column to its content once. Later structure changes may reset these widths.
        TableColumnAdjuster tca = new TableColumnAdjuster(dataJTable);
        tca.adjustColumns();
        rowNamesHeader = matrix.getRowNameTitle();
        rowHeaderTextAlign = matrix.getRowHeaderTextHorizontalAlign();
        // Subtracts the row-name column. Setting the value fires the listener, which calls
        // setNumColumns with the same count, so no columns are added or removed.
        numColSpinner.setValue(tableModel.getColumnCount() - 1);
        // Fires setNumRows with the current count, which resizes each column to that row count.
        numRowSpinner.setValue(tableModel.getRowCount());
        displayCB.setSelected(matrix.isDisplayAsTable());
        titleTF.setText(matrix.getDisplayTitle());
        persistCB.setSelected(matrix.isPersistAcrossRestarts());
        setRowColorCB.setSelected(matrix.isSetRowColor());
        // The combo must be filled before the stored index is applied. Otherwise setSelectedIndex
        // would fail on an empty combo.
        updateRowColorColumnCB();
        int rowColorIdx = matrix.getRowColorColumnIndex();
        // The stored index is applied only when it is in range. A stale index, such as 5 with
        // three columns, leaves the selection chosen by updateRowColorColumnCB.
        if (rowColorIdx >= 0 && rowColorIdx < rowColorColumnCB.getItemCount()) {
            rowColorColumnCB.setSelectedIndex(rowColorIdx);
        }
        // Runs after the checkbox and combo are set, so the enabled state matches both.
        updateRowColorFields();
        updateDisplayEditors();
    }

    @Override
    public boolean commitChanges() {
        MixedMatrix matrix = (MixedMatrix) getBean();
        // getColumnCount includes the row-name column, so fewer than 2 means no matrix columns.
        if (tableModel.getRowCount() < 1 || tableModel.getColumnCount() < 2) {
            JOptionPane.showMessageDialog(this, "Matrix needs to have at least 1 row and 1 column.", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        MixedMatrixColumn[] columns = tableModel.getMatrixColumns();
        String[] rowNames = tableModel.getRowNames();
        // Validation finishes before anything is written, so a false return leaves the bean
        // unchanged and the dialog can stay open for fixes.
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getName().trim().equals("")) {
                JOptionPane.showMessageDialog(this, "Column " + i + " name cannot be empty", "Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            for (int j = i + 1; j < columns.length; j++) {
                // Names are compared after trimming and lower-casing. For example, "Temp " and
                // "temp" collide. The check compares every pair, so its cost grows with the square
                // of the column count.
                if (columns[i].getName().trim().toLowerCase().equals(columns[j].getName().trim().toLowerCase())) {
                    JOptionPane.showMessageDialog(this, "Matrix column/array name " + columns[i].getName() + " is not unique.\nRepeated at column " + (j + 1) + ".", "Error", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
        }
        // Row names follow the same rule as columns: not blank and unique ignoring case and
        // surrounding spaces.
        for (int i = 0; i < rowNames.length; i++) {
            if (rowNames[i].trim().equals("")) {
                JOptionPane.showMessageDialog(this, "Row " + i + " name cannot be empty", "Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            for (int j = i + 1; j < rowNames.length; j++) {
                if (rowNames[i].trim().toLowerCase().equals(rowNames[j].trim().toLowerCase())) {
                    JOptionPane.showMessageDialog(this, "Matrix row name " + rowNames[i] + " is not unique.\nRepeated at row " + (j + 1) + ".", "Error", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
        }
        // Pending header edits and control states go to the bean only after all checks pass.
        matrix.setRowNameTitle(rowNamesHeader);
        matrix.setRowHeaderTextHorizontalAlign(rowHeaderTextAlign);
        matrix.setDisplayAsTable(displayCB.isSelected());
        matrix.setDisplayTitle(titleTF.getText());
        matrix.setColumnAndRowName(columns, rowNames);
        matrix.setPersistAcrossRestarts(persistCB.isSelected());
        matrix.setSetRowColor(setRowColorCB.isSelected());
        // Stores the combo position, which is -1 when the combo is empty. initializeCustomizer
        // applies a stored index only when it is in range.
        matrix.setRowColorColumnIndex(rowColorColumnCB.getSelectedIndex());
        return true;
    }

    void editColumnHeader(int colIndex) {
        MixedMatrix matrix = (MixedMatrix) getBean();
        // Accepts matrix-column indices 0 to getColumnCount() - 2. Anything else, including the
        // row-name column, is ignored.
        if (colIndex < 0 || colIndex >= (tableModel.getColumnCount() - 1)) {
            return;
        }
        // The dialog receives the column object held by the model, so its edits change the model's
        // column directly.
        MixedMatrixColumn matrixColumn = tableModel.getMatrixColumn(colIndex);
        MixedMatrixColumnEditorDialog dialog = new MixedMatrixColumnEditorDialog(SwingUtilities.getWindowAncestor(this), matrixColumn, matrix.getDesign(), matrix);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        // Runs once setVisible returns. The header name may have changed, so the table structure
        // is refreshed.
        tableModel.fireTableStructureChanged();
        // Combo labels come from the display header or name, which the dialog may have changed.
        updateRowColorColumnCB();
    }

    private void setRowColorCBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_setRowColorCBActionPerformed
        updateRowColorFields();
    }//GEN-LAST:event_setRowColorCBActionPerformed

    private void updateRowColorFields() {
        // The combo is enabled only when row coloring is ticked and there is at least one column
        // to choose from.
        rowColorColumnCB.setEnabled(setRowColorCB.isSelected() && rowColorColumnCB.getItemCount() > 0);
    }

    /**
     * Column names matching the combo entries by index. Entry i shows a display label, and this
     * list keeps the underlying name so a selection can be found again by name after the combo is
     * rebuilt.
     */
    private final java.util.ArrayList<String> rowColorColumnNames = new java.util.ArrayList<>();

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton addCols;
    private javax.swing.JButton addRows;
    private javax.swing.JTable dataJTable;
    private javax.swing.JCheckBox displayCB;
    private javax.swing.JLabel displayTitleL;
    private javax.swing.JButton exportB;
    private javax.swing.JButton importB;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JSpinner numColSpinner;
    private javax.swing.JSpinner numRowSpinner;
    private javax.swing.JCheckBox persistCB;
    private javax.swing.JButton rearrangeColsButton;
    private javax.swing.JComboBox<String> rowColorColumnCB;
    private javax.swing.JCheckBox setRowColorCB;
    private javax.swing.JTextField titleTF;
    // End of variables declaration//GEN-END:variables

    private void updateRowColorColumnCB() {
        // Treats a missing model as zero columns, so this method is usable before
        // initializeCustomizer.
        MixedMatrixColumn[] cols = tableModel != null ? tableModel.getMatrixColumns() : new MixedMatrixColumn[0];
        int prevIdx = rowColorColumnCB.getSelectedIndex();
        // The previous choice is read before the name list is cleared. It is kept as a name
        // because indices shift when columns are added, removed or reordered.
        String prevName = (prevIdx >= 0 && prevIdx < rowColorColumnNames.size()) ? rowColorColumnNames.get(prevIdx) : null;
        javax.swing.DefaultComboBoxModel<String> model = new javax.swing.DefaultComboBoxModel<>();
        rowColorColumnNames.clear();
        int restoredIdx = -1;
        for (int i = 0; i < cols.length; i++) {
            String name = cols[i].getName();
            String label = cols[i].getColumnDisplayHeader();
            // The label falls back from the display header to the name, and then to a 1-based
            // position. For example, the third column with both blank shows "Column 3".
            if (label == null || label.trim().isEmpty()) {
                label = name;
            }
            if (label == null || label.trim().isEmpty()) {
                label = "Column " + (i + 1);
            }
            model.addElement(label);
            rowColorColumnNames.add(name);
            // When several columns share the old name, the last one wins because later matches
            // overwrite restoredIdx.
            if (prevName != null && prevName.equals(name)) {
                restoredIdx = i;
            }
        }
        // Installing a fresh model resets the selection, so the code below chooses it again.
        rowColorColumnCB.setModel(model);
        // Keeps the column found by name if there is one. Otherwise it selects the first column
        // when any exist.
        if (restoredIdx >= 0) {
            rowColorColumnCB.setSelectedIndex(restoredIdx);
        } else if (model.getSize() > 0) {
            rowColorColumnCB.setSelectedIndex(0);
        }
        updateRowColorFields();
    }

    /**
     * Table model whose column 0 is the row names and whose column c, for c above 0, is the matrix
     * column at c - 1. As an inner class it reads the outer rowNamesHeader for header 0 and calls
     * the outer tableModel to signal data changes.
     */
    class MixedMatrixTableModel extends AbstractTableModel {

        /**
         * One name per table row. Its size is the row count that each column is resized to.
         */
        ArrayList<String> rowNames = new ArrayList<>();
        /**
         * Matrix columns in display order, without the row-name column.
         */
        ArrayList<MixedMatrixColumn> columns;

        /**
         * Null arrays give an empty model. Each given column is passed through the
         * MixedMatrixColumn(col) constructor, and the model keeps the results rather than the
         * given instances.
         */
        public MixedMatrixTableModel(String[] rows, MixedMatrixColumn[] cols) {
            if (rows != null) {
                rowNames.addAll(Arrays.asList(rows));
            }
            columns = new ArrayList<>();
            if (cols != null) {
                for (MixedMatrixColumn col : cols) {
                    columns.add(new MixedMatrixColumn(col));
                }
            }
        }

        /**
         * Returns a new array on each call, so callers can keep it after the model changes.
         */
        public String[] getRowNames() {
            return rowNames.toArray(new String[rowNames.size()]);
        }

        /**
         * Grows or shrinks the row list to nr and then resizes every column to the same count, so
         * each column keeps one cell per row.
         */
        public void setNumRows(int nr) {
            int existingRows = rowNames.size();
            // New rows are named from their index. For example, going from 2 rows to 4 adds "row2"
            // and "row3".
            if (existingRows < nr) {
                int numToAdd = nr - existingRows;
                for (int i = 0; i < numToAdd; i++) {
                    rowNames.add("row" + (existingRows + i));
                }
            } else if (existingRows > nr) {
                int numToDelete = existingRows - nr;
                for (int i = 0; i < numToDelete; i++) {
                    rowNames.remove(nr);
                }
            }
            // Columns are resized even when the count has not changed.
            columns.forEach((col) -> {
                col.setNumRows(nr);
            });
            fireTableStructureChanged();
        }

        /**
         * Appends one row and grows every column by one cell. The name is stored as given, without
         * the character filtering that setValueAt applies to edited row names.
         */
        public void addRow(String name) {
            int rowCount = rowNames.size();
            rowNames.add(name);
            columns.forEach((col) -> {
                // rowCount was taken before the add, so rowCount + 1 is the new row count.
                col.setNumRows(rowCount + 1);
            });
            fireTableStructureChanged();
        }

        /**
         * The new column is created with the current row count so it lines up with the existing
         * rows.
         */
        public void addColumn(String name) {
            columns.add(new MixedMatrixColumn(name, rowNames.size()));
            fireTableStructureChanged();
        }

        /**
         * Grows or shrinks the matrix columns to nc without changing the row count.
         */
        public void setNumColumns(int nc) {
            int numCurCols = columns.size();
            if (numCurCols < nc) {
                int toAdd = (nc - numCurCols);
                // New columns are named from their index. For example, going from 3 to 5 adds
                // "column3" and "column4".
                for (int i = 0; i < toAdd; i++) {
                    columns.add(new MixedMatrixColumn("column" + (numCurCols + i), rowNames.size()));
                }
            } else if (numCurCols > nc) {
                int toDelete = (numCurCols - nc);
                // Shrinking always removes the last columns, together with their data.
                for (int i = 0; i < toDelete; i++) {
                    columns.remove(columns.size() - 1);
                }
            }
            fireTableStructureChanged();
        }

        @Override
        public String getColumnName(int column) {
            // Header 0 shows the pending row-name title, so editRowNamesColumnHeader only has to
            // fire a structure change to update it.
            if (column == 0) {
                return rowNamesHeader;
            }
            return columns.get(column - 1).getName();
        }

        public MixedMatrixColumn[] getMatrixColumns() {
            return columns.toArray(new MixedMatrixColumn[columns.size()]);
        }

        public MixedMatrixColumn getMatrixColumn(int index) {
            return columns.get(index);
        }

        @Override
        public int getRowCount() {
            return rowNames.size();
        }

        public int getNumCols() {
            return columns.size();
        }

        @Override
        public int getColumnCount() {
            // The extra column is the row-name column. The spinner and the commit check both
            // account for it.
            return columns.size() + 1;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                return rowNames.get(rowIndex);
            }
            MixedMatrixColumn col = columns.get(columnIndex - 1);
            // Columns whose type is not 3 are shown as Double values from the Data cells. Type 3
            // columns are shown from the column's string data.
            if (col.getColumnType() != 3) {
                //Double value
                return col.getColumnData()[rowIndex].getDoubleValue();
            } else {
                //String type
                return col.getColumnStringData(rowIndex);
            }
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            if (columnIndex == 0) {
                return String.class;
            }
            MixedMatrixColumn col = columns.get(columnIndex - 1);
            // Declaring Double.class makes JTable use its number renderer and editor for these
            // columns, which is why setValueAt can cast edited values to Double.
            if (col.getColumnType() != 3) {
                return Double.class;
            }
            return String.class;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Every cell can be edited, including row names.
            return true;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                // Edited row names pass through TextUtils.ToAlphaNumericAndUnderscore before they
                // are stored.
                rowNames.set(rowIndex, TextUtils.ToAlphaNumericAndUnderscore(aValue.toString()));
            } else {
                MixedMatrixColumn col = columns.get(columnIndex - 1);
                if (col.getColumnType() != 3) {
                    // The value arrives as a Double from the number editor and is written into the
                    // existing Data cell.
                    col.getColumnData()[rowIndex].setDoubleValue((Double) aValue);
                } else {
                    // Text edits are stored through the column's own string setter, with the
                    // literal 0 shown.
                    col.setColumnStringValue(rowIndex, (String) aValue, 0);
                }
            }
            // The change is signalled through the outer tableModel field, which refers to this
            // model while it is installed on dataJTable.
            tableModel.fireTableDataChanged();
        }
    }

}
