/*
 * Builds a Swing form that edits a TableView bean: its title, optional title and table fonts, how
 * many rows and columns it has, per-column settings, the cell values, and which column drives row
 * coloring. initializeCustomizer loads the bean into working state, namely the columnInfos list
 * and a ViewTableModel holding the rows, and the spinners, buttons, header clicks and JTable then
 * edit that state. commitChanges checks the number-type columns and only then writes everything
 * back to the bean. Index i of columnInfos always describes model column i, so every step that
 * adds, removes or reorders columns updates both and then rebuilds the row-color combo box from
 * the column headers. Because the constructor only wires components, handlers that touch
 * tableModel work only after initializeCustomizer has run.
 */
package com.norsavia.components.tableview;

import com.norsavia.components.matrix.RearrangeColumnsDialog;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.design.gui.VariableTableCellEditor;
import com.norsavia.utils.ui.ExcelAdapter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.drjekyll.fontchooser.FontDialog;

/**
 * Customizer panel for TableView. It edits working copies of the bean's data and changes the bean
 * only when commitChanges succeeds.
 */
public class TableViewCustomizer extends GAppBeanCustomizer {

    /**
     * Creates new form TableViewCustomizer
     */
    public TableViewCustomizer() {
        // initComponents must run first because it creates tablePanel, which the scroll pane is
        // added to below.
        initComponents();
        tableScrollPane = new JScrollPane();
        dataJTable = new JTable() {

            // With auto-resize off, the table fills the viewport while its preferred width is
            // smaller than the viewport. Once it is wider it keeps its own width and the scroll
            // pane scrolls horizontally.
            public boolean getScrollableTracksViewportWidth() {
                return (getPreferredSize().width
                        < getParent().getWidth());
            }

            // Each time a cell is rendered, its column's preferred width is widened to fit that
            // cell, so columns grow to their widest content seen so far and never shrink here.
            public Component prepareRenderer(
                    TableCellRenderer renderer, int row, int column) {
                Component component = super.prepareRenderer(
                        renderer, row, column);
                int rendererWidth = component.getPreferredSize().width;
                TableColumn tableColumn = getColumnModel().getColumn(column);
                // For example, a cell renders 80 pixels wide, the intercell spacing is 1 and the
                // column currently prefers 75, so the column becomes 81. A later 40-pixel cell
                // leaves it at 81.
                tableColumn.setPreferredWidth(
                        Math.max(rendererWidth + getIntercellSpacing().width,
                        tableColumn.getPreferredWidth()));
                return component;
            }

            // Chooses the editor from the column's type. Types 3 and 4 get the string-variable
            // editor and every other type gets the number-variable editor. The column argument is
            // a view index used directly on columnInfos, which is correct only because header
            // reordering is disabled.
            public TableCellEditor getCellEditor(int row, int column) {
                // Columns beyond the end of columnInfos fall back to the JTable's default editor.
                if (column < columnInfos.size()) {
                    if (columnInfos.get(column).getColumnType() == 3
                            || columnInfos.get(column).getColumnType() == 4) {

                        return stringVarCellEditor;
                    } else {

                        return numberVarCellEditor;

                    }
                }
                return super.getCellEditor(row, column);
            }
        };

        // Auto-resize is off so columns keep the preferred widths set in prepareRenderer instead
        // of being squeezed into the viewport.
        dataJTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Keeps view column order equal to model order, which getCellEditor and the header click
        // handler rely on when they index columnInfos.
        dataJTable.getTableHeader().setReorderingAllowed(false);

        tableScrollPane.setViewportView(dataJTable);
        tablePanel.add(tableScrollPane, BorderLayout.CENTER);

        dataTableAdapter = new ExcelAdapter(dataJTable);
        // Standard Swing client property that stops an open cell edit when the table loses focus.
        // Without it, a value still being typed when the user commits might not have reached the
        // model that commitChanges reads.
        dataJTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        dataJTable.getTableHeader().addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // The clicked header position is turned into a model column index.
                    // columnAtPoint returns -1 outside any column, and the check below ignores
                    // that case.
                    int index = dataJTable.convertColumnIndexToModel
                            (dataJTable.columnAtPoint(e.getPoint()));
                    if (index >= 0) {
                        editColumnHeader(index);
                    }
                }

            });
    }

    /** Creates and lays out the form components. */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        jLabel1 = new javax.swing.JLabel();
        titleTF = new javax.swing.JTextField();
        firstColumnHeaderCB = new javax.swing.JCheckBox();
        jLabel2 = new javax.swing.JLabel();
        numColSpinner = new javax.swing.JSpinner();
        jLabel3 = new javax.swing.JLabel();
        numRowSpinner = new javax.swing.JSpinner();
        tablePanel = new javax.swing.JPanel();
        disableCB = new javax.swing.JCheckBox();
        rearrangeColumnsButton = new javax.swing.JButton();
        titleFontCB = new javax.swing.JCheckBox();
        tableFontCB = new javax.swing.JCheckBox();
        titleFontTF = new javax.swing.JTextField();
        titleFontButton = new javax.swing.JButton();
        tableFontTF = new javax.swing.JTextField();
        tableFontButton = new javax.swing.JButton();
        insertRowsButton = new javax.swing.JButton();
        deleteRowsButton = new javax.swing.JButton();
        colorRowCB = new javax.swing.JCheckBox();
        rowColorColumnCB = new javax.swing.JComboBox<>();

        jLabel1.setText("Table Title :");

        firstColumnHeaderCB.setText("First Column is Row Header");

        jLabel2.setText("Num. Columns :");

        // Both spinners have a minimum of 1 and no maximum, so the table always keeps at least one
        // row and one column. The model is set before the listener is added, so this initial value
        // fires no handler.
        numColSpinner.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(1), null, Integer.valueOf(1)));
        numColSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                numColSpinnerStateChanged(evt);
            }
        });

        jLabel3.setText("Num. Rows :");

        numRowSpinner.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(1), null, Integer.valueOf(1)));
        numRowSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                numRowSpinnerStateChanged(evt);
            }
        });

        tablePanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Table Data"));
        tablePanel.setLayout(new java.awt.BorderLayout());

        disableCB.setText("Disable View");

        rearrangeColumnsButton.setText("Rearrange Columns");
        rearrangeColumnsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                rearrangeColumnsButtonActionPerformed(evt);
            }
        });

        titleFontCB.setText("Override Title Font");
        titleFontCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                titleFontCBActionPerformed(evt);
            }
        });

        tableFontCB.setText("Override Table Font");
        tableFontCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tableFontCBActionPerformed(evt);
            }
        });

        titleFontTF.setEditable(false);
        titleFontTF.setText("jTextField1");

        titleFontButton.setText("...");
        titleFontButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                titleFontButtonActionPerformed(evt);
            }
        });

        tableFontTF.setEditable(false);
        tableFontTF.setText("jTextField1");

        tableFontButton.setText("...");
        tableFontButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tableFontButtonActionPerformed(evt);
            }
        });

        insertRowsButton.setText("Insert Rows");
        insertRowsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                insertRowsButtonActionPerformed(evt);
            }
        });

        deleteRowsButton.setText("Delete Rows");
        deleteRowsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                deleteRowsButtonActionPerformed(evt);
            }
        });

        colorRowCB.setText("Set Row Color based on Column");
        colorRowCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                colorRowCBActionPerformed(evt);
            }
        });

        // Placeholder items only. updateRowColorColumnCB replaces this model with the real column
        // headers.
        rowColorColumnCB.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(tablePanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(titleTF))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(tableFontCB)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(tableFontTF)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(tableFontButton))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(titleFontCB)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(titleFontTF)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(titleFontButton))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabel2)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(numColSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, 39, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jLabel3)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(numRowSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, 39, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(firstColumnHeaderCB))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(disableCB)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(rearrangeColumnsButton)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(insertRowsButton)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(deleteRowsButton)))
                        .addGap(0, 137, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(colorRowCB)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(rowColorColumnCB, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(titleTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(numColSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel3)
                    .addComponent(numRowSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(firstColumnHeaderCB))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(disableCB)
                    .addComponent(rearrangeColumnsButton)
                    .addComponent(insertRowsButton)
                    .addComponent(deleteRowsButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(titleFontCB)
                    .addComponent(titleFontTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(titleFontButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(tableFontCB)
                    .addComponent(tableFontTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(tableFontButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(colorRowCB)
                    .addComponent(rowColorColumnCB, javax.swing.GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tablePanel, javax.swing.GroupLayout.DEFAULT_SIZE, 259, Short.MAX_VALUE))
        );
    }

    /**
     * Resizes the row list to the spinner value. It relies on tableModel, which is null until
     * initializeCustomizer has run.
     */
    private void numRowSpinnerStateChanged(javax.swing.event.ChangeEvent evt) {
        int numRows = (Integer) numRowSpinner.getModel().getValue();
        tableModel.setNumRows(numRows);
    }

    /**
     * Changes the column count in three steps: columnInfos first, then the model, then the combo
     * box.
     */
    private void numColSpinnerStateChanged(javax.swing.event.ChangeEvent evt) {
        int numCols = (Integer) numColSpinner.getModel().getValue();

        // columnInfos must be resized before the model fires its structure change, because the
        // rebuilt JTable asks getColumnName and getCellEditor for every column, and those index
        // into columnInfos.
        updateColumnInfos(numCols);
        tableModel.setNumColumns(numCols);
        updateRowColorColumnCB();
    }

    /**
     * Lets the user reorder columns in a modal dialog, then applies the same order to columnInfos,
     * to every row's values and to the row-color selection.
     */
    private void rearrangeColumnsButtonActionPerformed(java.awt.event.ActionEvent evt) {
        TableColumnInfo[] cols = columnInfos.toArray(new TableColumnInfo[columnInfos.size()]);
        Window parent = SwingUtilities.getWindowAncestor(this);
        RearrangeColumnsDialog<TableColumnInfo> dialog = new RearrangeColumnsDialog<>(parent, cols);
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        // A return status of 0 leaves everything unchanged.
        if (dialog.getReturnStatus() == 0) {
            return;
        }

        TableColumnInfo[] rearrangedCols = dialog.getRearrangedColumns();

        // oldIndices[i] holds the old index of the column now at position i
        int oldIndices[] = new int[rearrangedCols.length];

        // Matches by reference (==), so this relies on the dialog returning the same
        // TableColumnInfo objects it was given. For example, cols [A,B,C] rearranged to [C,A,B]
        // gives oldIndices [2,0,1].
        for (int i = 0; i < rearrangedCols.length; i++) {
            for (int j = 0; j < cols.length; j++) {
                if (cols[j] == rearrangedCols[i]) {
                    oldIndices[i] = j;
                    break;
                }
            }
        }

        // Remember the original selection of column to use for row coloring
        int previousRowColorIndex = rowColorColumnCB.getSelectedIndex();
        // We need to find the new index
        int newRowColorIndex = -1;
        // Finds where the row-color column moved to. Using the example above, if column 0 (A) was
        // selected, oldIndices[1] == 0 so the new index is 1. It stays -1 if nothing was selected.
        if (previousRowColorIndex >= 0) {
            for (int i = 0; i < oldIndices.length; i++) {
                if (oldIndices[i] == previousRowColorIndex) {
                    newRowColorIndex = i;
                    break;
                }
            }
        }

        // The list is refilled in place rather than replaced, so the JTable subclass and the model
        // keep reading the same list.
        columnInfos.clear();
        Collections.addAll(columnInfos, rearrangedCols);

        // Every row gets the same old-index mapping so cell values move together with their column
        // settings.
        for (TableRowInfo row : tableModel.getRows()) {
            row.rearrangeColumns(oldIndices);
        }

        // The structure change rebuilds the JTable columns and headers from the reordered
        // columnInfos.
        tableModel.fireTableStructureChanged();
        updateRowColorColumnCB();
        // Restore the original selection of the column but with its new index
        if (newRowColorIndex >= 0 && newRowColorIndex < rowColorColumnCB.getItemCount()) {
            rowColorColumnCB.setSelectedIndex(newRowColorIndex);
        }
        repaint();
    }

    /**
     * Opens the font dialog on the title font. It starts from the text field's font string if
     * there is one, otherwise from the title label's font, and writes the chosen font back as a
     * string only when the dialog is not cancelled.
     */
    private void titleFontButtonActionPerformed(java.awt.event.ActionEvent evt) {

        FontDialog fontChooser = new FontDialog(SwingUtilities.getWindowAncestor(this), "Select Title Font", Dialog.ModalityType.DOCUMENT_MODAL);
        fontChooser.setLocationRelativeTo(this);
        // Font.decode parses the family-STYLE-size strings produced by encodeFontToString.
        if (!titleFontTF.getText().trim().equals("")) {
            fontChooser.setSelectedFont(Font.decode(titleFontTF.getText()));
        } else {
            fontChooser.setSelectedFont(jLabel1.getFont());
        }
        fontChooser.setVisible(true);

        if (!fontChooser.isCancelSelected()) {
            titleFontTF.setText(encodeFontToString(fontChooser.getSelectedFont()));
        } else {
            fontChooser.setSelectedFont(dataJTable.getFont());
        }
    }

    /**
     * Same flow as the title font button. With an empty field the dialog keeps its own default
     * font.
     */
    private void tableFontButtonActionPerformed(java.awt.event.ActionEvent evt) {
        FontDialog fontChooser = new FontDialog(SwingUtilities.getWindowAncestor(this), "Select Table Font", Dialog.ModalityType.DOCUMENT_MODAL);
        fontChooser.setLocationRelativeTo(this);
        if (!tableFontTF.getText().trim().equals("")) {
            fontChooser.setSelectedFont(Font.decode(tableFontTF.getText()));

        }
        fontChooser.setVisible(true);

        if (!fontChooser.isCancelSelected()) {
            tableFontTF.setText(encodeFontToString(fontChooser.getSelectedFont()));
        }
    }

    private void titleFontCBActionPerformed(java.awt.event.ActionEvent evt) {
        updateTitleFontFields();
    }

    private void tableFontCBActionPerformed(java.awt.event.ActionEvent evt) {
        updateTableFontFields();
    }

    /**
     * getSelectedRow returns -1 with no selection. insertRow turns that into an append, and
     * otherwise inserts above the selected row.
     */
    private void insertRowsButtonActionPerformed(java.awt.event.ActionEvent evt) {
        tableModel.insertRow(dataJTable.getSelectedRow());
    }

    /**
     * getSelectedRows returns indices in ascending order, which deleteRows needs for its index
     * shifting.
     */
    private void deleteRowsButtonActionPerformed(java.awt.event.ActionEvent evt) {
        tableModel.deleteRows(dataJTable.getSelectedRows());
    }

    private void colorRowCBActionPerformed(java.awt.event.ActionEvent evt) {
        updateRowColorFields();
    }

    /**
     * The column selector is enabled only when row coloring is checked and there is at least one
     * column to choose.
     */
    private void updateRowColorFields() {
        rowColorColumnCB.setEnabled(colorRowCB.isSelected() && rowColorColumnCB.getItemCount() > 0);
    }

    /**
     * Rebuilds the combo box from the current column headers. It is called after every change to
     * the number, order or headers of the columns.
     */
    private void updateRowColorColumnCB() {
        int currentSel = rowColorColumnCB.getSelectedIndex();
        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
        for (int i = 0; i < columnInfos.size(); i++) {
            String header = columnInfos.get(i).getColumnHeader();
            // Blank or null headers are shown as a 1-based label, so the third column with no
            // header appears as "Column 3".
            if (header == null || header.trim().isEmpty()) {
                header = "Column " + (i + 1);
            }
            model.addElement(header);
        }
        rowColorColumnCB.setModel(model);
        // The previous index is kept if it still exists, otherwise the first column is selected.
        // The index is kept by position, not by column.
        if (currentSel >= 0 && currentSel < model.getSize()) {
            rowColorColumnCB.setSelectedIndex(currentSel);
        } else if (model.getSize() > 0) {
            rowColorColumnCB.setSelectedIndex(0);
        }
        updateRowColorFields();
    }

    /**
     * Produces a family-STYLE-size string that Font.decode can read back, for example a bold
     * 12-point Dialog font gives "Dialog-BOLD-12". A style value matching none of the four cases
     * adds no style part, giving "Dialog-12".
     */
    private String encodeFontToString(Font font) {
        String retval = font.getFamily();

        switch (font.getStyle()) {
            case Font.PLAIN:
                retval += "-PLAIN";
                break;
            case Font.BOLD:
                retval += "-BOLD";
                break;
            case Font.ITALIC:
                retval += "-ITALIC";
                break;
            case (Font.ITALIC | Font.BOLD):
                retval += "-BOLDITALIC";
                break;
        }

        retval += "-" + font.getSize();
        return retval;
    }

    /**
     * The font text field and its button follow the override checkbox. The stored text is kept
     * while they are disabled.
     */
    private void updateTitleFontFields() {
        titleFontTF.setEnabled(titleFontCB.isSelected());
        titleFontButton.setEnabled(titleFontCB.isSelected());
    }

    private void updateTableFontFields() {
        tableFontTF.setEnabled(tableFontCB.isSelected());
        tableFontButton.setEnabled(tableFontCB.isSelected());
    }
    /**
     * Working column settings. Entry i describes model column i, and the list is written to the
     * bean only by commitChanges.
     */
    ArrayList<TableColumnInfo> columnInfos = new ArrayList<TableColumnInfo>();
    /**
     * Working copy of the rows. It is null until initializeCustomizer creates it.
     */
    ViewTableModel tableModel;
    private JCheckBox colorRowCB;
    private JButton deleteRowsButton;
    private JCheckBox disableCB;
    private JCheckBox firstColumnHeaderCB;
    private JButton insertRowsButton;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JSpinner numColSpinner;
    private JSpinner numRowSpinner;
    private JButton rearrangeColumnsButton;
    private JComboBox<String> rowColorColumnCB;
    private JButton tableFontButton;
    private JCheckBox tableFontCB;
    private JTextField tableFontTF;
    private JPanel tablePanel;
    private JButton titleFontButton;
    private JCheckBox titleFontCB;
    private JTextField titleFontTF;
    private JTextField titleTF;

    /**
     * Grows or shrinks columnInfos to numCols entries, copying new entries
     * from the bean's existing columns where available.
     */
    private void updateColumnInfos(int numCols) {
        // New entries are copied from the bean's column at the same index when the bean has one,
        // so shrinking and then growing again brings back the saved settings rather than blanks.
        TableView view = (TableView) getBean();
        TableColumnInfo[] existingColumns = view.getColumnInfos();

        // For example, with 2 entries, numCols 4 and a bean holding 3 columns, index 2 is built
        // from the bean's third column and index 3 starts with defaults.
        if (columnInfos.size() < numCols) {
            for (int i = columnInfos.size(); i < numCols; i++) {
                TableColumnInfo colInfo;
                if (existingColumns != null && existingColumns.length > i) {
                    colInfo = new TableColumnInfo(existingColumns[i]);
                } else {
                    colInfo = new TableColumnInfo();
                }
                columnInfos.add(colInfo);
            }
        } else if (columnInfos.size() > numCols) {
            // Removes from the end downward, so only the trailing columns are dropped and lower
            // indices never shift during the loop.
            for (int i = columnInfos.size() - 1; i >= numCols; i--) {
                columnInfos.remove(i);
            }
        }
    }
    JTable dataJTable;
    JScrollPane tableScrollPane;
    /**
     * Cell editors are created in initializeCustomizer because they need the bean's design. Until
     * then getCellEditor may return null for configured columns.
     */
    VariableTableCellEditor numberVarCellEditor;
    VariableTableCellEditor stringVarCellEditor;

    /**
     * Loads the bean into the form. The order matters: editors and columnInfos are set up before
     * the model is attached, and tableModel exists before the spinners are set, because the
     * spinner handlers use it.
     */
    @Override
    protected void initializeCustomizer() {
        TableView view = (TableView) getBean();

        numberVarCellEditor = new VariableTableCellEditor(bean.getDesign(), 1, null);
        stringVarCellEditor = new VariableTableCellEditor(bean.getDesign(), 0, null);

        int numCols = 0;
        if (view.getColumnInfos() != null) {
            numCols = view.getColumnInfos().length;
        }

        // A bean with no column settings still gets one column, which matches the spinner minimum
        // of 1.
        if (numCols == 0) {
            numCols = 1;
        }

        updateColumnInfos(numCols);

        // The model's column count comes from the widest stored row (at least 1), so it can differ
        // from the number of stored column settings.
        tableModel = new ViewTableModel(view.getRows());

        numColSpinner.setValue(tableModel.getColumnCount());
        // Repeated with the model's count so columnInfos matches the model even if setting the
        // spinner fired no change event, for example when the value was already 1.
        updateColumnInfos(tableModel.getColumnCount());
        numRowSpinner.setValue(tableModel.getRowCount());

        dataJTable.setModel(tableModel);

        // Plain settings are copied straight from the bean, and a null font string is shown as an
        // empty field.
        firstColumnHeaderCB.setSelected(view.isFirstColumnHeader());
        titleTF.setText(view.getTitle());
        disableCB.setSelected(view.isDisableView());

        tableFontCB.setSelected(view.isOverrideTableFont());
        if (view.getTableFontString() != null) {
            tableFontTF.setText(view.getTableFontString());
        } else {
            tableFontTF.setText("");
        }
        updateTableFontFields();

        titleFontCB.setSelected(view.isOverrideTitleFont());
        if (view.getTitleFontString() != null) {
            titleFontTF.setText(view.getTitleFontString());
        } else {
            titleFontTF.setText("");
        }
        updateTitleFontFields();

        colorRowCB.setSelected(view.isColorRow());
        // The combo box is rebuilt first so the bean's saved index can be checked against the real
        // number of columns. An out-of-range index keeps the default selection from
        // updateRowColorColumnCB.
        updateRowColorColumnCB();
        int rowColorIdx = view.getRowColorColumnIndex();
        if (rowColorIdx >= 0 && rowColorIdx < rowColorColumnCB.getItemCount()) {
            rowColorColumnCB.setSelectedIndex(rowColorIdx);
        }
        updateRowColorFields();
    }

    /**
     * Returns false without changing the bean if any number-type cell is invalid. Otherwise it
     * writes every setting back and returns true.
     */
    @Override
    public boolean commitChanges() {
        TableView view = (TableView) getBean();

        // Check that number columns hold valid number variables before committing
        int startCol = firstColumnHeaderCB.isSelected() ? 1 : 0;
        // All checks run before any setter, so a rejected commit leaves the bean exactly as it
        // was. When the first column is the row header, column 0 is skipped.
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            String[] vars = tableModel.getRows()[row].getVariables();
            // Only columns of type 0 or 2 are checked against the design's number-variable rule.
            // Text of two or more characters that starts with a single quote is accepted without
            // that check.
            for (int col = startCol; col < columnInfos.size(); col++) {
                String var = vars[col];
                if ((columnInfos.get(col).getColumnType() == 0
                        || columnInfos.get(col).getColumnType() == 2)
                        && !view.getDesign().isValidNumberVariable(var)) {

                    // Values starting with a single quote are allowed here
                    if (var.length() <= 1 || !var.substring(0, 1).equals("'")) {
                        // Row and column in the message are 0-based model indices.
                        JOptionPane.showMessageDialog(this, "Invalid variable " + var + " at row " + row + " column " + col, "Error", JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                }
            }
        }

        // Hands the model's current row objects to the bean. The model builds a new array on each
        // getRows call.
        view.setRows(tableModel.getRows());
        view.setFirstColumnHeader(firstColumnHeaderCB.isSelected());
        view.setTitle(titleTF.getText());
        view.setDisableView(disableCB.isSelected());

        // A blank font field forces the override off and leaves the bean's stored font string as
        // it was. A non-blank field stores the string even when the override checkbox is
        // unchecked.
        if (!tableFontTF.getText().trim().equals("")) {
            view.setOverrideTableFont(tableFontCB.isSelected());
            view.setTableFontString(tableFontTF.getText());
        } else {
            view.setOverrideTableFont(false);
        }

        if (!titleFontTF.getText().trim().equals("")) {
            view.setOverrideTitleFont(titleFontCB.isSelected());
            view.setTitleFontString(titleFontTF.getText());
        } else {
            view.setOverrideTitleFont(false);
        }

        view.setColorRow(colorRowCB.isSelected());
        // Stored as -1 when the combo box has no selection.
        view.setRowColorColumnIndex(rowColorColumnCB.getSelectedIndex());

        // The column settings are saved as a new array built from the list.
        view.setColumnInfos(columnInfos.toArray(new TableColumnInfo[columnInfos.size()]));
        return true;
    }

    /**
     * Opens the column settings dialog for one model column. The dialog edits the TableColumnInfo
     * object in place, so nothing needs copying back afterwards.
     */
    void editColumnHeader(int column) {
        if (column >= 0 && column < columnInfos.size()) {
            TableColumnInfoEditorDialog dialog = new TableColumnInfoEditorDialog(SwingUtilities.getWindowAncestor(this), columnInfos.get(column));
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            // Refreshes the header text and editor choice, then the combo box labels, in case the
            // header or type changed.
            tableModel.fireTableStructureChanged();
            updateRowColorColumnCB();
        }
    }

    /**
     * Table model over the working rows. Every row's values array is kept at exactly columnCount
     * entries by adjustNumColumns, which each change to rows or columns calls.
     */
    class ViewTableModel extends AbstractTableModel {

        ArrayList<TableRowInfo> rows;
        /**
         * Starts at 1 so an empty table still has one column. The constructor raises it to the
         * widest stored row.
         */
        int columnCount = 1;

        /**
         * Each stored row is wrapped in a new TableRowInfo. A null array gives a single empty row.
         */
        public ViewTableModel(TableRowInfo[] rowInfos) {
            rows = new ArrayList<TableRowInfo>();
            if (rowInfos != null) {
                for (int i = 0; i < rowInfos.length; i++) {
                    rows.add(new TableRowInfo(rowInfos[i]));
                    if (rowInfos[i].variables != null) {
                        if (rowInfos[i].variables.length > columnCount) {
                            columnCount = rowInfos[i].variables.length;
                        }
                    }
                }
            } else {
                // A null array gives one blank row, matching the row spinner's minimum of 1.
                rows.add(new TableRowInfo());
            }
            adjustNumColumns();

        }

        /**
         * Returns a new array each call, holding the same row objects as the list.
         */
        public TableRowInfo[] getRows() {
            return rows.toArray(new TableRowInfo[rows.size()]);
        }

        public void setNumColumns(int numCols) {
            columnCount = numCols;
            adjustNumColumns();
        }

        /**
         * Adds blank rows at the end or trims the tail. For example, going from 5 rows to 3 calls
         * remove(3) twice, which drops the old rows 3 and 4.
         */
        public void setNumRows(int numRows) {
            int existingRows = rows.size();

            if (existingRows < numRows) {
                int numToAdd = numRows - existingRows;
                for (int i = 0; i < numToAdd; i++) {

                    rows.add(new TableRowInfo());
                }
            } else if (existingRows > numRows) {
                int numToDelete = existingRows - numRows;
                for (int i = 0; i < numToDelete; i++) {
                    rows.remove(numRows);
                }
            }
            adjustNumColumns();

        }

        /**
         * A negative index, the JTable's "no selection" value, appends at the end. Otherwise the
         * new row takes that index and pushes the selected row down.
         */
        public void insertRow(int row) {
            row = row < 0 ? rows.size() : row;
            rows.add(row, new TableRowInfo());
            adjustNumColumns();
        }

        /**
         * Expects ascending indices. For example, selected rows {1,3} remove index 1, then index
         * 3-1=2, which is the row that was originally at 3.
         */
        public void deleteRows(int[] selRows) {
            // Each removal shifts the following rows up by one, so each later
            // index is reduced by the number of rows already removed.

            int sub = 0;
            for (int rowNum : selRows) {
                rows.remove(rowNum - sub++);
            }

            adjustNumColumns();
        }

        /**
         * Rebuilds every row's values to exactly columnCount entries, keeping existing values by
         * position and filling new ones with "". For example, with columnCount 3, the row ["a"]
         * becomes ["a","",""], and shrinking to 1 keeps only ["a"].
         */
        private void adjustNumColumns() {
            int numRows = rows.size();
            for (int i = 0; i < numRows; i++) {
                String[] rowValues = new String[columnCount];
                String[] existingValues = rows.get(i).getVariables();
                for (int j = 0; j < rowValues.length; j++) {
                    if (existingValues != null && existingValues.length > j) {
                        rowValues[j] = existingValues[j];
                    } else {
                        rowValues[j] = "";
                    }
                }
                rows.get(i).setVariables(rowValues);
            }
            // A structure change, not a data change, so the JTable rebuilds its columns and asks
            // for the headers again.
            fireTableStructureChanged();
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return columnCount;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Values come from the row's per-column getter, and adjustNumColumns keeps every index
            // below columnCount in range.
            return rows.get(rowIndex).getVariables(columnIndex);
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Stores the value as a string. The change event is fired through the customizer's
            // tableModel field, which refers to this same model.
            rows.get(rowIndex).setVariables(columnIndex, aValue.toString());
            tableModel.fireTableDataChanged();
        }

        /**
         * Shows the column's header, or "Configure..." when the header is blank or the column has
         * no settings entry.
         */
        @Override
        public String getColumnName(int column) {
            if (column < columnInfos.size()) {
                if (columnInfos.get(column).getColumnHeader().trim().equals("")) {
                    return "Configure...";
                } else {
                    return columnInfos.get(column).getColumnHeader();
                }
            }
            return "Configure...";

        }
    }
    ExcelAdapter dataTableAdapter;
}
