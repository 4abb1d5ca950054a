/*
 * Provides a Swing editor panel for a Matrix bean. It copies the bean's row names and columns into
 * a working table model, lets the user resize, rename, reorder and edit them, and writes them back
 * to the bean only when commitChanges accepts them. initializeCustomizer fills every control from
 * the bean and must run before the spinners or buttons are used, because all of their handlers go
 * through the tableModel field. The inner MatrixTableModel shows row names in view column 0 and
 * the matrix columns after it, so a view index minus one is a matrix column index. CSV export
 * reads the bean itself, while CSV import writes the parsed columns and rows straight into the
 * bean and then reruns initializeCustomizer.
 */
package com.norsavia.components.matrix;

import com.norsavia.common.Data;
import com.norsavia.common.GriffinVariableName;
import com.norsavia.components.tableview.ValueColorPair;
import com.norsavia.design.Design;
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
 * Customizer GUI for Matrix component
 * 
 */
public class MatrixCustomizer extends GAppBeanCustomizer {

    /**
     * Holds the internal column names in the same order as the items of rowColorColumnCB. A
     * selected combo index can then be turned back into a column name when the list is rebuilt,
     * since the combo itself only holds display labels.
     */
    private final ArrayList<String> rowColorColumnNames = new ArrayList<>();
    //row title is saved here.
    private String rowNamesHeader;
    /**
     * Stores the row-name column alignment picked in the header dialog. Like rowNamesHeader, it
     * stays local until commitChanges copies it into the bean.
     */
    private int rowHeaderTextAlign;
    /**
     * Working copy that the table edits. initializeCustomizer and the rearrange action replace it,
     * and every spinner and button handler reads it, so it is null until initializeCustomizer has
     * run.
     */
    MatrixTableModel tableModel;
    ExcelAdapter dataTableAdapter;
    VariableTableCellEditor varCellEditor;

    /**
     * Creates new form MatrixCustomizer
     */
    public MatrixCustomizer() {
        // The form must be built first, because the adapter and header listener below need
        // dataJTable to exist.
        initComponents();
        dataTableAdapter = new ExcelAdapter(dataJTable);
        // Makes the table end an open cell edit when focus moves away. A value still being typed
        // then reaches the model before a button handler or commitChanges reads it.
        dataJTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        dataJTable.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // columnAtPoint gives -1 when the click is off every column, and the conversion
                // passes negative values through, so the else-if below ignores them. For example,
                // a click on view column 3 edits matrix column 2.
                int index = dataJTable.convertColumnIndexToModel(dataJTable.columnAtPoint(e.getPoint()));
                //The first column is the row name column. Need to handle this column separately.
                if (index == 0) {
                    editRowNamesColumnHeader();
                } else if (index > 0) {
                    editColumnHeader(index - 1);
                }
            }
        });
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        displayTitleL = new JLabel();
        titleTF = new JTextField();
        jLabel2 = new JLabel();
        numColSpinner = new JSpinner();
        jLabel3 = new JLabel();
        numRowSpinner = new JSpinner();
        jPanel1 = new JPanel();
        jScrollPane1 = new JScrollPane();
        dataJTable = new JTable();
        displayCB = new JCheckBox();
        persistCB = new JCheckBox();
        rearrangeColsButton = new JButton();
        addCols = new JButton();
        addRows = new JButton();
        exportB = new JButton();
        importB = new JButton();
        removeRowsB = new JButton();
        setRowColorCB = new JCheckBox();
        rowColorColumnCB = new JComboBox<>();

        displayTitleL.setText("Display Title :");

        jLabel2.setText("Num. Columns :");

        // Sets the column-count spinner to a lower bound of 0, no upper bound and a step of 1. Its
        // listener resizes the model to whatever value it shows.
        numColSpinner.setModel(new SpinnerNumberModel(Integer.valueOf(0), Integer.valueOf(0), null, Integer.valueOf(1)));
        numColSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                numColSpinnerStateChanged(evt);
            }
        });

        jLabel3.setText("Num. Rows :");

        // Uses the same bounds for the row count. Rows added this way get generated names in
        // MatrixTableModel.setNumRows.
        numRowSpinner.setModel(new SpinnerNumberModel(Integer.valueOf(0), Integer.valueOf(0), null, Integer.valueOf(1)));
        numRowSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                numRowSpinnerStateChanged(evt);
            }
        });

        jPanel1.setBorder(BorderFactory.createTitledBorder("Table Data"));
        jPanel1.setLayout(new BorderLayout());

        dataJTable.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {

            }
        ));
        // 0 is JTable.AUTO_RESIZE_OFF, so columns keep their own widths and the scroll pane
        // scrolls sideways instead of squeezing them.
        dataJTable.setAutoResizeMode(0);
        // Header dragging is turned off so that view order and model order stay the same. Column
        // order changes only through the rearrange dialog, which builds a new model.
        dataJTable.getTableHeader().setReorderingAllowed(false);
        jScrollPane1.setViewportView(dataJTable);

        jPanel1.add(jScrollPane1, BorderLayout.CENTER);

        displayCB.setText("Use for Display");
        displayCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                displayCBActionPerformed(evt);
            }
        });

        persistCB.setText("Persist values across restarts");

        rearrangeColsButton.setText("Rearrange Columns");
        rearrangeColsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                rearrangeColsButtonActionPerformed(evt);
            }
        });

        addCols.setText("Add Columns");
        addCols.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addColsActionPerformed(evt);
            }
        });

        addRows.setText("Add Rows");
        addRows.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addRowsActionPerformed(evt);
            }
        });

        exportB.setText("Export");
        exportB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                exportBActionPerformed(evt);
            }
        });

        importB.setText("Import");
        importB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                importBActionPerformed(evt);
            }
        });

        removeRowsB.setText("Remove Rows");
        removeRowsB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeRowsBActionPerformed(evt);
            }
        });


        setRowColorCB.setText("Set Row Color based on Column");
        setRowColorCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                setRowColorCBActionPerformed(evt);
            }
        });

        // Places the count spinners and the column/row buttons at top left, and import, export and
        // the persist box on the right. Below them come the display row and the row-colour row,
        // and the data table fills the remaining height.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabel2)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(numColSpinner, GroupLayout.PREFERRED_SIZE, 39, GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(jLabel3)
                                .addGap(18, 18, 18)
                                .addComponent(numRowSpinner, GroupLayout.PREFERRED_SIZE, 39, GroupLayout.PREFERRED_SIZE))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(addCols)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(rearrangeColsButton)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(addRows)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(removeRowsB)))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 67, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addComponent(importB)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(exportB))
                            .addComponent(persistCB, GroupLayout.Alignment.TRAILING)))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(setRowColorCB)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(displayCB)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(displayTitleL)))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(titleTF)
                            .addComponent(rowColorColumnCB, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel2)
                            .addComponent(numColSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(addCols)
                            .addComponent(rearrangeColsButton)
                            .addComponent(addRows)
                            .addComponent(removeRowsB)))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel3)
                            .addComponent(numRowSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(exportB)
                            .addComponent(importB))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(persistCB)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(displayCB)
                    .addComponent(titleTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(displayTitleL))
                    .addGap(7, 7, 7)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(setRowColorCB)
                    .addComponent(rowColorColumnCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, 340, Short.MAX_VALUE))
        );
    }

    private void numRowSpinnerStateChanged(ChangeEvent evt) {
        // Also runs when the add and remove row actions push the new count into the spinner. The
        // model already has that many rows then, so setNumRows changes no names and only resizes
        // each column and refreshes the table.
        tableModel.setNumRows((Integer)numRowSpinner.getModel().getValue());
}

    private void numColSpinnerStateChanged(ChangeEvent evt) {
        // When the count was pushed here by the add-columns action, setNumColumns finds the size
        // already reached and changes nothing. The row-colour list is rebuilt afterwards so that
        // added or dropped columns appear in it.
        tableModel.setNumColumns((Integer)numColSpinner.getModel().getValue());
        updateRowColorColumnCB();
}

    private void displayCBActionPerformed(ActionEvent evt) {
        // Only the enabled state of the title controls depends on the checkbox; the value itself
        // is read at commit time.
        updateDisplayEditors();
}

    private void rearrangeColsButtonActionPerformed(ActionEvent evt) {
        // Opens the rearrange dialog over the model's current columns. A return status of 0 is
        // treated as cancel and leaves the model untouched.
        Window parent = SwingUtilities.getWindowAncestor(MatrixCustomizer.this);
        RearrangeColumnsDialog<MatrixColumn> dialog = new RearrangeColumnsDialog<>(parent, tableModel.getMatrixColumns());
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);

        if (dialog.getReturnStatus() == 0) {
            return;
        }
        //refresh the table
        MatrixColumn[] columns = dialog.getRearrangedColumns();
        // Builds a new model from the dialog's order and keeps the row names. The
        // GriffinVariableName editor stays in effect because it is registered on the JTable, not
        // on the model.
        tableModel = new MatrixTableModel(tableModel.getRowNames(), columns);
        dataJTable.setModel(tableModel);
        // Rebuilds the combo so that its indexes follow the new column order. The previous
        // selection is found again by column name.
        updateRowColorColumnCB();
    }

    private void addColsActionPerformed(ActionEvent evt) {
        //change the number of columns
        Dialog parent = (Dialog)SwingUtilities.getWindowAncestor(MatrixCustomizer.this);
        RowColDialog colDialog = new RowColDialog(parent, "cols");
        GuiUtilities.placeItAtTheCenterOfTheWindow(colDialog);
        colDialog.setVisible(true);

        // A return status of 0 is treated as cancel.
        if (colDialog.getReturnStatus() == 0) {
            return;
        }
        String[] cols = colDialog.getEntries();
        // Each entry becomes a new column at the end, with one empty cell per existing row.
        for (String col : cols) {
            tableModel.addColumn(col);
        }
        // Setting the spinner fires its listener with the count the model already has, so no
        // column is added a second time.
        numColSpinner.setValue(tableModel.getNumCols());
        updateRowColorColumnCB();
    }

    private void addRowsActionPerformed(ActionEvent evt) {
        //change the number of rows.
        Dialog parent = (Dialog)SwingUtilities.getWindowAncestor(MatrixCustomizer.this);
        // Uses the same Dialog-ancestor requirement as the add-columns action.
        RowColDialog rowDialog = new RowColDialog(parent, "rows");
        GuiUtilities.placeItAtTheCenterOfTheWindow(rowDialog);
        rowDialog.setVisible(true);

        if (rowDialog.getReturnStatus() == 0) {
            return;
        }
        String[] rows = rowDialog.getEntries();
        // Each entry is appended as a row name, and every column grows by one cell.
        for (String row : rows) {
            tableModel.addRow(row);
        }
        numRowSpinner.setValue(tableModel.getRowCount());
    }

    private String escapeForCsv(String val) {
        // escapeCsv wraps a value that contains a comma, double quote, CR or LF in double quotes
        // and doubles any inner quotes, so a,b becomes "a,b". A null input comes back as null.
        return StringEscapeUtils.escapeCsv(val);
    }

    private String unescapeForCsv(String val) {
        // Undoes escapeForCsv. Import applies it to fields that the CSV parser has already split
        // out.
        return StringEscapeUtils.unescapeCsv(val);
    }

    private void exportBActionPerformed(ActionEvent evt) {
        // The chooser is set up for .csv files, and nothing is written unless the user approves a
        // file.
        ExtFileChooser fileChooser = new ExtFileChooser("csv", "CSV File");
        if (fileChooser.showSaveDialog(MatrixCustomizer.this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // Writes four key,value lines for the matrix settings and a blank line. Then comes one
        // line per column property, starting with its key and holding one cell per column,
        // followed by another blank line and the data marker line. Last comes one line per row:
        // the row name and each column's value. For example, columns A and B give columnNames,A,B.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileChooser.getSelectedFile()))) {
            // Reads the bean, not tableModel, so table edits that have not been committed are not
            // exported.
            Matrix matrix = (Matrix) getBean();
            writer.append("displayAsTable,").append(Boolean.toString(matrix.isDisplayAsTable())).append("\n");
            // Writer.append(null) writes the text null, which the import turns back into a null
            // title.
            writer.append("displayTitle,").append(escapeForCsv(matrix.getDisplayTitle())).append("\n");
            writer.append("persistAcrossRestarts,").append(Boolean.toString(matrix.isPersistAcrossRestarts())).append("\n");
            writer.append("rowNameTitle,").append(escapeForCsv(matrix.getRowNameTitle())).append("\n\n");

            writer.append("columnNames");
            for (MatrixColumn col : matrix.getColumns()) {
                writer.append(",").append(escapeForCsv(col.getName()));
            }
            writer.append("\n");
            writer.append("columnDisplayType");
            for (MatrixColumn col : matrix.getColumns()) {
                // The numeric display type indexes COLUMN_TYPE_STRINGS, and import maps the word
                // back with MatrixColumn.getColumnType.
                writer.append(",").append(MatrixColumn.COLUMN_TYPE_STRINGS[col.getColumnDisplayType()]);
            }
            writer.append("\n");
            writer.append("columnDisplayHeader");
            for (MatrixColumn col : matrix.getColumns()) {
                writer.append(",").append(escapeForCsv(col.getColumnDisplayHeader()));
            }
            writer.append("\n");
            writer.append("displayColumn");
            for (MatrixColumn col : matrix.getColumns()) {
                writer.append(",").append(Boolean.toString(col.isDisplayColumn()));
            }
            writer.append("\n");
            writer.append("displayDateFormat");
            for (MatrixColumn col : matrix.getColumns()) {
                writer.append(",").append(escapeForCsv(col.getDisplayDateFormat()));
            }
            writer.append("\n");
            writer.append("displayHorizontalAlign");
            for (MatrixColumn col : matrix.getColumns()) {
                // Alignment is written as text from getHorizontalAlignString and read back with
                // getHorizontalAlignType.
                writer.append(",").append(MatrixColumn.getHorizontalAlignString(col.getDisplayHorizontalAlign()));
            }
            writer.append("\n");
            writer.append("displayStringMap");
            // Joins the string map items of one column into a single cell with |, escaping each
            // item separately, so on and off give on|off. A column with no map writes the text
            // null.
            for (MatrixColumn col : matrix.getColumns()) {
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
                    writer.append("null");
                }
            }
            writer.append("\n");
            writer.append("headerHyperLink");
            for (MatrixColumn col : matrix.getColumns()) {
                writer.append(",").append(escapeForCsv(col.getHeaderHyperLink()));
            }
            writer.append("\n");
            writer.append("userEditable");
            for (MatrixColumn col : matrix.getColumns()) {
                writer.append(",").append(Boolean.toString(col.isUserEditable()));
            }
            writer.append("\n");
            writer.append("valueBasedBackgroundColor");
            for (MatrixColumn col : matrix.getColumns()) {
                writer.append(",").append(Boolean.toString(col.isValueBasedBackgroundColor()));
            }
            writer.append("\n");
            writer.append("valueColors");
            // Joins each colour pair's toString form with |, and import parses the parts with
            // ValueColorPair.fromString. A column with no list writes null.
            for (MatrixColumn col : matrix.getColumns()) {
                writer.append(",");
                if (col.getValueColors() != null) {
                    boolean first = true;
                    for (ValueColorPair colPair : col.getValueColors()) {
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
            writer.append("\n");

            // Import treats every record after the data marker as a row of values.
            writer.append("\ndata\n");
            String[] rowNames = matrix.getRowNames();
            // Row i takes element i of each column's data array, so every array needs at least as
            // many entries as there are row names.
            for (int i = 0; i < rowNames.length; i++) {
                writer.append(escapeForCsv(rowNames[i]));
                for (MatrixColumn col : matrix.getColumns()) {
                    writer.append(",").append(escapeForCsv(col.getColumnData()[i].toString()));
                }
                writer.append("\n");
            }
        } catch (Exception ex) {
            // Any failure ends here, including one after part of the file is already written. The
            // stack trace goes to stderr and an error dialog is shown. Export never changes the
            // bean.
            ex.printStackTrace(System.err);
            JOptionPane.showMessageDialog(MatrixCustomizer.this, "Error exporting Matrix configuration: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Scratch state for one import: the columns being built and, at the same index, the values
     * collected for each from the data section.
     */
    private MatrixColumn[] importedMatrixColumns;
    private ArrayList<ArrayList<Data>> importedMatrixColumnData;

    /**
     * Creates the columns and their value lists only on the first call, sized by the first
     * column-property row met; a columnNames row with three names creates three columns. Later
     * rows reuse those arrays and read that many cells after the key, so each row must have at
     * least that many.
     */
    private MatrixColumn[] getImportedMatrixColumns(int size) {
        if (importedMatrixColumns == null) {
            importedMatrixColumns = new MatrixColumn[size];
            importedMatrixColumnData = new ArrayList<>();
            for (int i = 0; i < importedMatrixColumns.length; i++) {
                importedMatrixColumns[i] = new MatrixColumn();
                importedMatrixColumnData.add(new ArrayList<>());
            }
        }
        return importedMatrixColumns;
    }

    private void importBActionPerformed(ActionEvent evt) {
        final ExtFileChooser fileChooser = new ExtFileChooser("csv", "CSV File");
        if (fileChooser.showOpenDialog(MatrixCustomizer.this) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        // Cleared so that this import builds new columns instead of adding to the last import's.
        // The value lists are recreated along with them.
        importedMatrixColumns = null;

        try {
            try (FileReader reader = new FileReader(fileChooser.getSelectedFile())) {
                Matrix matrix = (Matrix) getBean();
                boolean inDataSection = false;

                ArrayList<String> rowNames = new ArrayList<>();

                // Records are split with the Apache Commons CSV default format, and any record
                // with no fields is skipped.
                Iterable<CSVRecord> records = CSVFormat.DEFAULT.parse(reader);
                for (CSVRecord rec : records) {
                    if (rec.size() < 1) {
                        continue;
                    }

                    String[] toks = new String[rec.size()];
                    // Every cell whose text is exactly null becomes a Java null, matching how
                    // export writes absent values. Each key's handling below decides what a null
                    // means for it.
                    for (int i = 0; i < toks.length; i++) {
                        toks[i] = rec.get(i);
                        if (toks[i].equals("null")) {
                            toks[i] = null;
                        }
                    }

                    if (inDataSection) {
                        // The first cell is the row name, and cell i (counting from 1) goes to
                        // matrix column i-1. If no column-property row came first, the value lists
                        // are still null and the import ends in the error dialog.
                        rowNames.add(toks[0]);
                        for (int i = 1; i < toks.length; i++) {
                            try {
                                // A null or non-numeric cell makes parseDouble throw, and that
                                // cell gets a default Data() instead. For example, r1,1.5,abc
                                // gives 1.5 in the first column and a default Data in the second.
                                double val = Double.parseDouble(toks[i]);
                                importedMatrixColumnData.get(i - 1).add(new Data(val));
                            } catch (Exception ex) {
                                importedMatrixColumnData.get(i - 1).add(new Data());
                            }
                        }
                    } else {
                        // Switching on a null first cell throws a NullPointerException, which is
                        // reported through the error dialog. Keys that no case names are skipped.
                        switch (toks[0]) {
                            case "displayAsTable":
                                // Boolean.parseBoolean returns true only for the text true in any
                                // case, so null or any other text gives false. The same holds for
                                // the other boolean keys.
                                matrix.setDisplayAsTable(Boolean.parseBoolean(toks[1]));
                                break;
                            case "displayTitle":
                                // A null title stays null; any other title is unescaped and then
                                // trimmed.
                                matrix.setDisplayTitle(toks[1] != null ? unescapeForCsv(toks[1]).trim() : null);
                                break;
                            case "persistAcrossRestarts":
                                matrix.setPersistAcrossRestarts(Boolean.parseBoolean(toks[1]));
                                break;
                            case "rowNameTitle":
                                matrix.setRowNameTitle(unescapeForCsv(toks[1]));
                                break;
                            case "columnNames": {
                                // toks.length - 1 leaves out the key cell, so the column count
                                // equals the number of names on the row.
                                MatrixColumn[] cols = getImportedMatrixColumns(toks.length - 1);
                                for (int i = 0; i < cols.length; i++) {
                                    cols[i].setName(unescapeForCsv(toks[i + 1]));
                                }   break;
                            }
                            case "columnDisplayType": {
                                MatrixColumn[] cols = getImportedMatrixColumns(toks.length - 1);
                                for (int i = 0; i < cols.length; i++) {
                                    cols[i].setColumnDisplayType(MatrixColumn.getColumnType(toks[i + 1]));
                                }   break;
                            }
                            case "columnDisplayHeader": {
                                MatrixColumn[] cols = getImportedMatrixColumns(toks.length - 1);
                                for (int i = 0; i < cols.length; i++) {
                                    // A null header cell leaves the header the new MatrixColumn
                                    // started with.
                                    if (toks[i + 1] != null) {
                                        cols[i].setColumnDisplayHeader(unescapeForCsv(toks[i + 1]));
                                    }
                                }   break;
                            }
                            case "displayColumn": {
                                MatrixColumn[] cols = getImportedMatrixColumns(toks.length - 1);
                                for (int i = 0; i < cols.length; i++) {
                                    cols[i].setDisplayColumn(Boolean.parseBoolean(toks[i + 1]));
                                }   break;
                            }
                            case "displayDateFormat": {
                                MatrixColumn[] cols = getImportedMatrixColumns(toks.length - 1);
                                for (int i = 0; i < cols.length; i++) {
                                    if (toks[i + 1] != null) {
                                        cols[i].setDisplayDateFormat(unescapeForCsv(toks[i + 1]));
                                    }
                                }   break;
                            }
                            case "displayHorizontalAlign": {
                                MatrixColumn[] cols = getImportedMatrixColumns(toks.length - 1);
                                for (int i = 0; i < cols.length; i++) {
                                    if (toks[i + 1] != null) {
                                        cols[i].setDisplayHorizontalAlign(MatrixColumn.getHorizontalAlignType(toks[i + 1]));
                                    }
                                }   break;
                            }
                            case "displayStringMap": {
                                MatrixColumn[] cols = getImportedMatrixColumns(toks.length - 1);
                                for (int i = 0; i < cols.length; i++) {
                                    if (toks[i + 1] != null) {
                                        // Splits on | after CSV parsing and then unescapes each
                                        // part, so on|off becomes {on, off}. A null cell leaves
                                        // the column's map as the new column had it.
                                        String[] strs = toks[i + 1].split("\\|");
                                        for (int j = 0; j < strs.length; j++) strs[j] = unescapeForCsv(strs[j]);
                                        cols[i].setDisplayStringMap(strs);
                                    }
                                }   break;
                            }
                            case "headerHyperLink": {
                                MatrixColumn[] cols = getImportedMatrixColumns(toks.length - 1);
                                for (int i = 0; i < cols.length; i++) {
                                    if (toks[i + 1] != null) {
                                        cols[i].setHeaderHyperLink(unescapeForCsv(toks[i + 1]));
                                    }
                                }   break;
                            }
                            case "userEditable": {
                                MatrixColumn[] cols = getImportedMatrixColumns(toks.length - 1);
                                for (int i = 0; i < cols.length; i++) {
                                    cols[i].setUserEditable(Boolean.parseBoolean(toks[i + 1]));
                                }   break;
                            }
                            case "valueBasedBackgroundColor": {
                                MatrixColumn[] cols = getImportedMatrixColumns(toks.length - 1);
                                for (int i = 0; i < cols.length; i++) {
                                    cols[i].setValueBasedBackgroundColor(Boolean.parseBoolean(toks[i + 1]));
                                }   break;
                            }
                            case "valueColors": {
                                MatrixColumn[] cols = getImportedMatrixColumns(toks.length - 1);
                                for (int i = 0; i < cols.length; i++) {
                                    if (toks[i + 1] != null) {
                                        // Blank parts between separators are skipped. Unlike
                                        // displayStringMap, a null cell here sets an empty list
                                        // instead of leaving the default.
                                        String[] colStrs = toks[i + 1].split("\\|");
                                        ArrayList<ValueColorPair> colors = new ArrayList<>();
                                        for (String col : colStrs) {
                                            if (!col.trim().isEmpty()) {
                                                colors.add(ValueColorPair.fromString(col));
                                            }
                                        }

                                        cols[i].setValueColors(colors);
                                    } else {
                                        cols[i].setValueColors(new ArrayList<>());
                                    }
                                }   break;
                            }
                            case "data":
                                // The data marker switches every following record to the row
                                // branch above.
                                inDataSection = true;
                                break;
                        }
                    }
                }

                // Once the whole file is read, each column gets its collected values as an array.
                // A file with no column rows leaves the array null, and the loop throws into the
                // error dialog.
                for (int i = 0; i < importedMatrixColumns.length; i++) {
                    importedMatrixColumns[i].setColumnData(importedMatrixColumnData.get(i).toArray(new Data[0]));
                }

                // The import writes into the bean right away, before any commitChanges. The call
                // below then rebuilds the panel from it.
                matrix.setColumnAndRowName(importedMatrixColumns, rowNames.toArray(new String[0]));
            }

            // Reloads every control and builds a new table model from the bean, so the panel shows
            // the imported configuration.
            this.initializeCustomizer();
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            JOptionPane.showMessageDialog(MatrixCustomizer.this, "Error importing Matrix configuration: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void removeRowsBActionPerformed(ActionEvent evt) {
        // The selected view rows are passed as model rows, which works because this table is given
        // no sorter. An empty selection returns early in removeRows, and the spinner update then
        // fires its listener with the count the model already has.
        tableModel.removeRows(dataJTable.getSelectedRows());
        numRowSpinner.setValue(tableModel.getRowCount());
    }

    private void setRowColorCBActionPerformed(ActionEvent evt) {
        updateRowColorFields();
    }

    private void updateRowColorFields() {
        // The row-colour column choice is enabled only when the box is ticked and at least one
        // column exists to choose from.
        rowColorColumnCB.setEnabled(setRowColorCB.isSelected() && rowColorColumnCB.getItemCount() > 0);
    }

    private void updateRowColorColumnCB() {
        // Works before any model exists by listing no columns.
        MatrixColumn[] cols = tableModel != null ? tableModel.getMatrixColumns() : new MatrixColumn[0];

        int prevIdx = rowColorColumnCB.getSelectedIndex();
        // The previous selection is read as a column name before rowColorColumnNames is cleared,
        // so it can be found again at its new index after columns move or are relabelled.
        String prevName = (prevIdx >= 0 && prevIdx < rowColorColumnNames.size()) ? rowColorColumnNames.get(prevIdx) : null;

        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
        rowColorColumnNames.clear();
        int restoredIdx = -1;
        for (int i = 0; i < cols.length; i++) {
            String name = cols[i].getName();
            String label = cols[i].getColumnDisplayHeader();
            // The label falls back from display header to name to position. A column with header
            // "" and name temp shows temp, and a third column with both empty shows Column 3.
            if (label == null || label.trim().isEmpty()) {
                label = name;
            }
            if (label == null || label.trim().isEmpty()) {
                label = "Column " + (i + 1);
            }
            model.addElement(label);
            rowColorColumnNames.add(name);
            if (prevName != null && prevName.equals(name)) {
                restoredIdx = i;
            }
        }
        rowColorColumnCB.setModel(model);
        // If the previous name is gone, the first column is selected. With no columns nothing is
        // selected and the index is -1.
        if (restoredIdx >= 0) {
            rowColorColumnCB.setSelectedIndex(restoredIdx);
        } else if (model.getSize() > 0) {
            rowColorColumnCB.setSelectedIndex(0);
        }
        updateRowColorFields();
    }

    private JButton addCols;
    private JButton addRows;
    private JTable dataJTable;
    private JCheckBox displayCB;
    private JLabel displayTitleL;
    private JButton exportB;
    private JButton importB;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JSpinner numColSpinner;
    private JSpinner numRowSpinner;
    private JCheckBox persistCB;
    private JButton rearrangeColsButton;
    private JButton removeRowsB;
    private JComboBox<String> rowColorColumnCB;
    private JCheckBox setRowColorCB;
    private JTextField titleTF;


    private void updateDisplayEditors() {
        // The title label and field are enabled only while the display checkbox is ticked.
        displayTitleL.setEnabled(displayCB.isSelected());
        titleTF.setEnabled(displayCB.isSelected());
    }

    private void editRowNamesColumnHeader() {
        JPanel panel = new JPanel();
        // GridLayout(0, 2) allows any number of rows, each holding a label and its control.
        panel.setLayout(new GridLayout(0, 2));

        //title
        panel.add(new JLabel("Title :"));
        JTextField rowHeaderTF = new JTextField(10);
        rowHeaderTF.setText(rowNamesHeader);
        panel.add(rowHeaderTF);

        //Text alignment
        panel.add(new JLabel("Text Alignment :"));
        // The label strings are shown in the combo, and the numeric values are looked up by the
        // same index when OK is pressed.
        JComboBox alignCB = new JComboBox<>(MatrixColumn.TEXT_HORIZONTAL_ALIGN_STRINGS);
        panel.add(alignCB);
        // Selects the item whose alignment value matches the current one, treating the two
        // MatrixColumn arrays as index-aligned. With no match the combo keeps its first item.
        for (int i = 0; i < MatrixColumn.TEXT_HORIZONTAL_ALIGN.length; i++) {
            if (rowHeaderTextAlign == MatrixColumn.TEXT_HORIZONTAL_ALIGN[i]) {
                alignCB.setSelectedIndex(i);
            }
        }

        // On OK only the local fields change, and the bean receives them in commitChanges. The
        // structure event makes the table call getColumnName again, so the header shows the new
        // title.
        if (JOptionPane.showConfirmDialog(this, panel, "Row Header Title", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            rowNamesHeader = rowHeaderTF.getText();
            rowHeaderTextAlign = MatrixColumn.TEXT_HORIZONTAL_ALIGN[alignCB.getSelectedIndex()];
            tableModel.fireTableStructureChanged();
        }
    }

    @Override
    protected void initializeCustomizer() {
        Matrix matrix = (Matrix)getBean();
        // Cell editor for variable-name cells, built for this matrix's design. It is registered
        // below for GriffinVariableName, the class getColumnClass reports for variable columns.
        varCellEditor = new VariableTableCellEditor(matrix.getDesign(), 1, matrix);

        // The model is set before the spinners get their values, because setting a spinner fires
        // its listener, which uses tableModel.
        tableModel = new MatrixTableModel(matrix.getRowNames(), matrix.getColumns());
        dataJTable.setDefaultEditor(GriffinVariableName.class, varCellEditor);
        dataJTable.setModel(tableModel);

        TableColumnAdjuster tca = new TableColumnAdjuster(dataJTable);
        // Sizes the columns to their content once, for the model just set.
        tca.adjustColumns();

        rowNamesHeader = matrix.getRowNameTitle();
        rowHeaderTextAlign = matrix.getRowHeaderTextHorizontalAlign();

        // Subtracts one for the row-name column, so the spinner shows the number of matrix
        // columns.
        numColSpinner.setValue(tableModel.getColumnCount() - 1);
        numRowSpinner.setValue(tableModel.getRowCount());

        displayCB.setSelected(matrix.isDisplayAsTable());
        titleTF.setText(matrix.getDisplayTitle());
        persistCB.setSelected(matrix.isPersistAcrossRestarts());

        updateDisplayEditors();

        setRowColorCB.setSelected(matrix.isSetRowColor());
        updateRowColorColumnCB();
        // The stored row-colour index is applied after the combo has been rebuilt. An index out of
        // range keeps the selection updateRowColorColumnCB made.
        int rowColorIdx = matrix.getRowColorColumnIndex();
        if (rowColorIdx >= 0 && rowColorIdx < rowColorColumnCB.getItemCount()) {
            rowColorColumnCB.setSelectedIndex(rowColorIdx);
        }
        updateRowColorFields();
    }

    @Override
    public boolean commitChanges() {
        Matrix matrix = (Matrix)getBean();

        // getColumnCount includes the row-name column, so a value below 2 means there is no matrix
        // column.
        if ((tableModel.getRowCount() < 1) || (tableModel.getColumnCount() < 2)) {
            JOptionPane.showMessageDialog(this, "Matrix needs to have at least 1 row and 1 column.", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        //check if row and column names are all non-empty and unique.
        MatrixColumn[] columns = tableModel.getMatrixColumns();
        String[] rowNames = tableModel.getRowNames();

        //check column names
        for (int i = 0; i < columns.length; i++) {
            // Names are compared after trimming and ignoring case, pair by pair, so Temp and "
            // temp " clash. The first empty or repeated name stops the commit with a message.
            if (columns[i].getName().trim().equals("")) {
                JOptionPane.showMessageDialog(this, "Column "+i+" name cannot be empty", "Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            for (int j = i+1; j < columns.length; j++) {
                if (columns[i].getName().trim().toLowerCase().equals(columns[j].getName().trim().toLowerCase())) {
                    JOptionPane.showMessageDialog(this, "Matrix column/array name "+columns[i].getName()+" is not unique.\nRepeated at column "+(j+1)+".", "Error", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
        }

        //check row name
        for (int i = 0; i < rowNames.length; i++) {
            // Row names get the same checks: not blank, and unique once trimmed and ignoring case.
            if (rowNames[i].trim().equals("")) {
                JOptionPane.showMessageDialog(this, "Row "+i+" name cannot be empty", "Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            for (int j = i+1; j < rowNames.length; j++) {
                if (rowNames[i].trim().toLowerCase().equals(rowNames[j].trim().toLowerCase())) {
                    JOptionPane.showMessageDialog(this, "Matrix row name "+rowNames[i]+" is not unique.\nRepeated at row "+(j+1)+".", "Error", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
        }

        //check any variable in use
        for (MatrixColumn column : columns) {
            // Only columns in variable mode are checked. Every cell must hold a name the design
            // accepts as a number variable; blank cells and invalid names are reported together,
            // and the first failing column stops the commit.
            if (column.isUseVariableValues()) {
                Design design = matrix.getDesign();
                String[] vars = column.getColumnDataVariables();

                StringBuilder invalidVars = new StringBuilder();
                boolean undefinedVars = false;
                for (String var : vars) {
                    if (var == null || var.trim().isEmpty()) {
                        undefinedVars = true;
                    } else {
                        if (!design.isValidNumberVariable(var)) {
                            invalidVars.append("\n").append(var);
                        }
                    }
                }
                if (undefinedVars || invalidVars.length() > 0) {
                    StringBuilder errorString = new StringBuilder();
                    if (undefinedVars) {
                        errorString.append("Column ").append(column.getName()).append(" has undefined cells.");
                    }
                    if (undefinedVars && invalidVars.length() > 0) {
                        errorString.append("\n");
                    }
                    if (invalidVars.length() > 0) {
                        errorString.append("Column ").append(column.getName()).append(" has invalid variables:").append(invalidVars.toString());
                    }
                    JOptionPane.showMessageDialog(this, errorString.toString(), "Error", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
        }

        // All checks have passed, so from here the bean is updated and true is returned.
        matrix.setRowNameTitle(rowNamesHeader);
        matrix.setRowHeaderTextHorizontalAlign(rowHeaderTextAlign);
        matrix.setDisplayAsTable(displayCB.isSelected());
        matrix.setDisplayTitle(titleTF.getText());

        //now, do the changes
        matrix.setColumnAndRowName(columns, rowNames);
        matrix.setPersistAcrossRestarts(persistCB.isSelected());

        matrix.setSetRowColor(setRowColorCB.isSelected());
        // Stored as a position in the current column order, or -1 when the combo is empty.
        matrix.setRowColorColumnIndex(rowColorColumnCB.getSelectedIndex());

        return true;
    }

    void editColumnHeader(int colIndex) {
        Matrix matrix = (Matrix) getBean();
        // colIndex is a matrix column index, and getColumnCount() - 1 is the number of matrix
        // columns, so header clicks outside that range do nothing.
        if (colIndex < 0 || colIndex >= tableModel.getColumnCount() - 1) {
            return;
        }
        //column header
        MatrixColumn matrixColumn = tableModel.getMatrixColumn(colIndex);
        // The dialog is given the model's own column object, so its edits land directly in the
        // working copy. After setVisible returns, the header and the row-colour list are
        // refreshed.
        MatrixColumnEditorDialog dialog = new MatrixColumnEditorDialog(SwingUtilities.getWindowAncestor(this), matrixColumn, matrix.getDesign(), matrix);

        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);

        tableModel.fireTableStructureChanged();
        updateRowColorColumnCB();
    }

    /**
     * Presents row names as view column 0 and columns[c-1] as view column c, with row r drawn from
     * rowNames[r] and index r of each column's arrays. Every change to the row count also resizes
     * each column, keeping the two lengths equal.
     */
    class MatrixTableModel extends AbstractTableModel {
        ArrayList<String> rowNames = new ArrayList<>();
        ArrayList<MatrixColumn> columns;

        /**
         * Null arrays give an empty model. Each column passes through the
         * MatrixColumn(MatrixColumn) constructor, so table edits act on those new objects rather
         * than on the ones passed in.
         */
        public MatrixTableModel(String[] rows, MatrixColumn[] cols) {
            if (rows != null) {
                rowNames.addAll(Arrays.asList(rows));
            }
            columns = new ArrayList<>();
            if (cols != null) {
                for (MatrixColumn col : cols) {
                    columns.add(new MatrixColumn(col));
                }
            }
        }

        public void removeRows(int[] rows) {
            if (rows == null || rows.length == 0) {
                return;
            }
            // Sorts the caller's array in place and then removes from the highest index down, so
            // lower indexes stay valid: {3, 1} removes 3, then 1. The int element selects
            // List.remove(int index), not remove(Object). Each column receives the same sorted
            // array.
            Arrays.sort(rows);
            //remove in descending order
            for (int i = rows.length - 1; i >= 0; i--) {
                rowNames.remove(rows[i]);
            }
            for (MatrixColumn col : columns) {
                col.removeRows(rows);
            }

            fireTableStructureChanged();
        }

        public String[] getRowNames() {
            return rowNames.toArray(new String[rowNames.size()]);
        }

        public void setNumRows(int nr) {
            int existingRows = rowNames.size();
            if (existingRows < nr) {
                //add some rows.
                int numToAdd = nr - existingRows;
                for (int i = 0; i < numToAdd; i++) {
                    // New rows are named row plus their index, so growing from 2 rows to 4 adds
                    // row2 and row3. Such a name can match one already present, and commitChanges
                    // rejects the duplicate.
                    rowNames.add("row"+(existingRows + i));
                }
            } else if (existingRows > nr) {
                //remove some rows
                int numToDelete = existingRows - nr;
                for (int i = 0; i < numToDelete; i++) {
                    // Removing at index nr again and again drops rows from the end.
                    rowNames.remove(nr);
                }
            }

            for (MatrixColumn col : columns) {
                // Every column is set to nr even when the row count did not change.
                col.setNumRows(nr);
            }

            fireTableStructureChanged();
        }

        public void addRow(String name) {
            int rowCount = rowNames.size();
            rowNames.add(name);
            for (MatrixColumn col : columns) {
                // Grows every column by one cell for the new row.
                col.setNumRows(rowCount + 1);
            }
            fireTableStructureChanged();
        }

        public void addColumn(String name) {
            // The new column gets one cell per current row.
            columns.add(new MatrixColumn(name, rowNames.size()));
            fireTableStructureChanged();
        }

        public void setNumColumns(int nc) {
            int numCurCols = columns.size();
            if (numCurCols < nc) {
                //add some columns.
                int toAdd = nc - numCurCols;
                for (int i = 0; i < toAdd; i++) {
                    // New columns are named column plus their index, so growing from 2 to 3 adds
                    // column2. Shrinking drops columns from the end.
                    columns.add(new MatrixColumn("column" + (numCurCols + i), rowNames.size()));
                }
            } else if (numCurCols > nc) {
                //remove some columns
                int toDelete = numCurCols - nc;
                for (int i = 0; i < toDelete; i++) {
                    columns.remove(columns.size() - 1);
                }
            }
            fireTableStructureChanged();
        }

        @Override
        public String getColumnName(int column) {
            if (column == 0) {
                // Reads the outer rowNamesHeader field, so a title set in the header dialog
                // appears once the structure event has fired.
                return rowNamesHeader;
            }
            return columns.get(column - 1).getName();
        }

        public MatrixColumn[] getMatrixColumns() {
            return columns.toArray(new MatrixColumn[columns.size()]);
        }

        public MatrixColumn getMatrixColumn(int index) {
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
            // Adds one for the row-name column.
            return columns.size() + 1;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                return rowNames.get(rowIndex);
            }

            // A column in variable mode returns its stored variable name; any other column returns
            // its Data's double value.
            if (columns.get(columnIndex - 1).isUseVariableValues()) {
                return columns.get(columnIndex - 1).getColumnDataVariables()[rowIndex];
            } else {
                return columns.get(columnIndex - 1).getColumnData()[rowIndex].getDoubleValue();
            }
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            if (columnIndex == 0) {
                return String.class;
            }

            // The column class chooses the editor and renderer. GriffinVariableName uses the
            // editor registered in initializeCustomizer, and Double uses JTable's number handling,
            // which is why setValueAt receives a Double for value cells.
            if (columns.get(columnIndex - 1).isUseVariableValues()) {
                return GriffinVariableName.class;
            }

            return Double.class;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Every cell is editable, including the row names in column 0.
            return true;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                // Row names pass through TextUtils.ToAlphaNumericAndUnderscore before they are
                // stored.
                rowNames.set(rowIndex, TextUtils.ToAlphaNumericAndUnderscore(aValue.toString()));
            } else {
                if (columns.get(columnIndex - 1).isUseVariableValues()) {
                    columns.get(columnIndex - 1).getColumnDataVariables()[rowIndex] = aValue.toString();
                } else {
                    // The cast relies on getColumnClass reporting Double for non-variable columns,
                    // so the JTable editor hands back a Double.
                    columns.get(columnIndex - 1).getColumnData()[rowIndex].setDoubleValue((Double)aValue);
                }
            }

            tableModel.fireTableDataChanged();
        }

    }

}
