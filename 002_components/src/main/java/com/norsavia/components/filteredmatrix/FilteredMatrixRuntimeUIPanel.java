/*
 * Shows a filtered matrix's runtime values in a read-only table, with an optional leading row-name
 * column, value-based cell colors, clickable header links and CSV export. Model column 0 holds row
 * names when they are shown. Every other model column maps to a source column through
 * sourceColumns, offset by rowNameColumns. The model rebuilds its grids from runtime arrays named
 * after the matrix and each source column, on a "RealtimeData" change or a view reset. close
 * detaches the panel from the runtime data.
 */
package com.norsavia.components.filteredmatrix;

import com.norsavia.components.tableview.NumberColorMapper;
import com.norsavia.components.tableview.StringColorMapper;
import com.norsavia.design.runtime.data.IAppRuntimeData;
import com.norsavia.design.runtime.ui.ILinkListener;
import com.norsavia.design.runtime.ui.RuntimeViewPanel;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.text.TextUtils;
import com.norsavia.utils.ui.ExtFileChooser;
import com.norsavia.utils.ui.GuiUtilities;
import com.norsavia.utils.ui.MultilineTableHeaderRenderer;
import com.norsavia.utils.ui.WrapLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class FilteredMatrixRuntimeUIPanel extends RuntimeViewPanel implements PropertyChangeListener {
    private static final long serialVersionUID = 1L;

    private static final Color ROW_BACKGROUND = Color.white;
    private static final Color ALT_ROW_BACKGROUND = new Color(230, 230, 230);
    
    private final FilteredMatrix filteredMatrix;
    private final transient IAppRuntimeData realtimeData;
    private final transient ILinkListener linkListener;
    
    private final transient MatrixSource source;
    /**
     * Source column index for each displayed data column, in display order, excluding the row-name
     * column.
     */
    private final int sourceColumns[];
    /**
     * 1 when row names are shown and 0 otherwise; every data column index is converted as
     * sourceColumns[column - rowNameColumns].
     */
    private final int rowNameColumns;

    private final JTable table;
    private final FilteredTableModel model;
    private final JLabel titleLabel;

    public FilteredMatrixRuntimeUIPanel(FilteredMatrix filteredMatrix, IAppRuntimeData data, ILinkListener linkListener) {
        this.filteredMatrix = filteredMatrix;
        this.realtimeData = data;
        this.linkListener = linkListener;
        this.source = filteredMatrix.getSource();
        this.rowNameColumns = filteredMatrix.isDisplayRowNames() ? 1 : 0;

        sourceColumns = filteredMatrix.getDisplayColumns();

        model = new FilteredTableModel();
        table = new JTable(model);
        titleLabel = new JLabel(filteredMatrix.getDisplayTitle());

        buildLayout();
        // The first fill happens before the listener is registered; later "RealtimeData" events
        // refresh the table.
        model.updateData();
        realtimeData.addPropertyChangeListener(this);
    }

    private void buildLayout() {
        setLayout(new BorderLayout());

        titleLabel.setFont(new Font("Arial", Font.BOLD, 14));
        JPanel titlePanel = new JPanel();
        titlePanel.add(titleLabel);
        this.add(titlePanel, BorderLayout.PAGE_START);

        // With auto-resize off, columns keep their widths and a wide matrix scrolls horizontally
        // inside the scroll pane.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setAutoscrolls(false);
        table.setCellSelectionEnabled(true);
        // Column reordering is off, so the view index i used below when creating each renderer
        // equals its model index.
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                headerClicked(evt);
            }
        });

        MultilineTableHeaderRenderer headerRenderer = new MultilineTableHeaderRenderer();
        for (Enumeration<TableColumn> columns = table.getColumnModel().getColumns(); columns.hasMoreElements(); )
            columns.nextElement().setHeaderRenderer(headerRenderer);

        // One renderer per column, because each renderer holds the color mapper for its own source
        // column.
        for (int i=0; i<table.getColumnCount(); ++i) {
            ColorCellRenderer renderer = new ColorCellRenderer(i);
            renderer.setHorizontalAlignment(getColumnAlignment(i));
            table.getColumnModel().getColumn(i).setCellRenderer(renderer);
        }

        this.add(new JScrollPane(table), BorderLayout.CENTER);

        WrapLayout buttonLayout = new WrapLayout();
        buttonLayout.setAlignment(FlowLayout.RIGHT);
        JPanel buttonPanel = new JPanel(buttonLayout);

        JButton exportButton = new JButton("Export");
        exportButton.addActionListener((ActionEvent evt) -> {
            exportToCsv();
        });

        buttonPanel.add(exportButton);

        this.add(buttonPanel, BorderLayout.PAGE_END);
    }

    /**
     * The row-name column uses the matrix's row-header alignment; data columns take their source
     * column's alignment, or left when there is no source.
     */
    private int getColumnAlignment(int column) {
        if (isRowNameColumn(column))
            return filteredMatrix.getRowHeaderTextHorizontalAlign();
        else
            return source == null ? SwingConstants.LEFT : source.getColumnHorizontalAlign(sourceColumns[column - rowNameColumns]);
    }

    private boolean isRowNameColumn(int column) {
        return rowNameColumns > 0 && column==0;
    }

    /**
     * Clicks outside any column give -1 and are ignored, as are clicks on the row-name column.
     * Otherwise the source column's header link is passed on if it is not blank.
     */
    private void headerClicked(MouseEvent evt) {
        if (source == null || linkListener == null)
            return;

        int column = table.convertColumnIndexToModel(table.columnAtPoint(evt.getPoint()));
        if (column < 0)
            return;

        if (isRowNameColumn(column))
            return;
        
        String link = source.getHeaderHyperLink(sourceColumns[column - rowNameColumns]);
        if (link != null && !link.trim().isEmpty())
            linkListener.linkClicked(link);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only the "RealtimeData" property triggers a rebuild; other property changes are ignored.
        if (evt.getPropertyName().equals("RealtimeData")) {
            model.updateData();
        }
    }

    @Override
    public void close() {
        // Removes the listener added in the constructor so the runtime data no longer refreshes
        // this panel.
        realtimeData.removePropertyChangeListener(this);
    }

    @Override
    public void resetRuntimeViewData() {
        model.updateData();
    }

    /**
     * Writes a header line of column names reduced to letters, digits and underscores, then one
     * line per row of display values. Fields are joined by ", " without quoting. Only the cancel
     * result stops the export.
     */
    private void exportToCsv() {
        ExtFileChooser fileChooser = new ExtFileChooser("csv", "CSV");
        if (fileChooser.showSaveDialog(this) == JFileChooser.CANCEL_OPTION)
            return;

        File csvFile = fileChooser.getSelectedFile();
        // try-with-resources closes the writer even on failure; an IOException is reported in an
        // error dialog instead of being thrown.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(csvFile))) {
            for (int col=0; col<model.getColumnCount(); ++col) {
                if (col > 0)
                    writer.write(", ");
                writer.write(TextUtils.ToAlphaNumericAndUnderscore(model.getColumnName(col)));
            }
            writer.newLine();

            for (int row=0; row<model.getRowCount(); ++row) {
                for (int col=0; col<model.getColumnCount(); ++col) {
                    if (col > 0)
                        writer.write(", ");
                    writer.write(model.getDisplayValue(row, col));
                }
                writer.newLine();
            }
        }
        catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "Error exporting to CSV file " + csvFile + "\n" + ex.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * updateData builds new arrays and then swaps both references, so the getters never see a
     * half-built grid.
     */
    class FilteredTableModel extends AbstractTableModel {
        private static final long serialVersionUID = 1;
        
        /**
         * Parallel grids indexed [row][column]: display text for every cell, and the raw double
         * for numeric columns.
         */
        private String[][] displayValues = new String[0][];
        private double[][] numericValues = new double[0][];

        @Override
        public int getRowCount() {
            return displayValues.length;
        }

        @Override
        public int getColumnCount() {
            return sourceColumns.length + rowNameColumns;
        }

        @Override
        public String getColumnName(int column) {
            if (isRowNameColumn(column))
                return filteredMatrix.getDisplayRowNameTitle();
            
            return source == null ? "" : source.getColumnDisplayHeader(sourceColumns[column - rowNameColumns]);
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            return getDisplayValue(rowIndex, columnIndex);
        }
        
        /**
         * Any index outside the grid, or a null cell, gives an empty string, so the export and the
         * table never see null.
         */
        String getDisplayValue(int row, int column) {
            if (row < 0 || row >= displayValues.length || column < 0 || column >= displayValues[row].length ||
                displayValues[row][column] == null)
                return "";

            return displayValues[row][column];
        }

        /**
         * Outside the grid this returns -99999.0, the same filler updateData stores for cells with
         * no numeric value.
         */
        double getNumericValue(int row, int column) {
            if (row < 0 || row >= numericValues.length || column < 0 || column >= numericValues[row].length)
                return -99999.0;

            return numericValues[row][column];
        }

        /**
         * Reads the row names and one runtime array per data column, named "<matrix name>.<column
         * name>". String columns are read as text; numeric columns are read as doubles and
         * formatted, with bad values shown as "BAD". The row count is the longest array, and
         * shorter columns are padded. For example, 3 row names and a 5-value numeric column give 5
         * rows, with empty names in rows 3 and 4.
         */
        void updateData() {
            String base = filteredMatrix.getName() + ".";

            // Row count is taken from the longest of the row names and column arrays
            int columnCount = getColumnCount();
            
            // Convert each column into a string array, then build the display grid from them
            String[] rowNames = readStringArray(base + "RowNames");
            String[][] columnText = new String[columnCount][];
            double[][] columnValues = new double[columnCount][];

            // Row names are read and counted even when the row-name column is hidden, so they can
            // still set the row count.
            int rowCount = rowNames == null ? 0 : rowNames.length;
            if (rowNameColumns > 0)
                columnText[0] = rowNames;
            
            for (int i=0; i<sourceColumns.length; ++i) {
                int column = i + rowNameColumns;
                int sourceColumn = sourceColumns[i];

                // Without a source, every data column stays null and shows as empty cells.
                if (source != null && source.isStringColumn(sourceColumn))
                    columnText[column] = readStringArray(base + source.getColumnName(sourceColumn));
                else if (source != null) {
                    double values[] = realtimeData.getDoubleArrayValue(base + source.getColumnName(sourceColumn));
                    columnValues[column] = values;

                    if (values != null) {
                        String text[] = new String[values.length];
                        for (int row=0; row<values.length; ++row)
                            text[row] = DoubleMath.IsBad(values[row]) ? "BAD" : source.formatNumber(sourceColumn, values[row]);

                        columnText[column] = text;
                    }
                }

                if (columnText[column] != null)
                    rowCount = Math.max(rowCount, columnText[column].length);
            }

            String[][] newDisplayValues = new String[rowCount][columnCount];
            double[][] newNumericValues = new double[rowCount][columnCount];
            for (int row=0; row<rowCount; ++row) {
                for (int column=0; column<columnCount; ++column) {
                    // Cells past the end of a shorter column get "" as text and -99999.0 as their
                    // number.
                    newDisplayValues[row][column] = columnText[column] ==  null || row >= columnText[column].length ? "" : columnText[column][row];
                    newNumericValues[row][column] = columnValues[column] == null || row >= columnValues[column].length ? -99999.0 : columnValues[column][row];
                }
            }

            displayValues = newDisplayValues;
            numericValues = newNumericValues;

            // Fired after both references are swapped, so the table repaints from the new grids.
            fireTableDataChanged();
        }

        /**
         * Any exception from the lookup is swallowed and gives null, which updateData treats as an
         * absent column.
         */
        private String[] readStringArray(String variable) {
            try {
                return realtimeData.getStringArrayValue(variable);
            }
            catch (Exception ex) {
            }
            
            return null;
        }
    }
    
    /**
     * Sets each cell's background from its column's string or number color mapper; if no color
     * results, rows alternate white and light gray.
     */
    class ColorCellRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;

        private final int sourceColumn;
        private final NumberColorMapper numberMapper;
        private final StringColorMapper stringMapper;

        ColorCellRenderer(int column) {
            // Value coloring needs a data column, a source, and the coloring flag set on that
            // source column.
            boolean valueColored = !isRowNameColumn(column) && source != null && source.isValueBasedBackgroundColor(sourceColumns[column - rowNameColumns]);

            // -1 marks the row-name column, which has no source column.
            sourceColumn = isRowNameColumn(column) ? -1 : sourceColumns[column - rowNameColumns];

            if (!valueColored) {
                numberMapper = null;
                stringMapper = null;
            }
            else if (source.isStringColumn(sourceColumn)) {
                numberMapper = null;
                stringMapper = filteredMatrix.getStringColorMapper(sourceColumn);
            }
            else {
                numberMapper = filteredMatrix.getNumberColorMapper(sourceColumn);
                stringMapper = null;
            }
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component retval = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            
            // Selected cells keep the default selection colors and skip value coloring.
            if (isSelected)
                return retval;

            Color color = null;
            if (stringMapper != null)
                color = stringMapper.getStringColor(value == null ? null : value.toString());
            else if (numberMapper != null) {
                // Number mappers use the stored double rather than the formatted text, converting
                // the view column to a model column first; bad values fall back to the stripes.
                double v = model.getNumericValue(row, table.convertColumnIndexToModel(column));
                if (!DoubleMath.IsBad(v))
                    color = numberMapper.getNumberColor(v);
            }

            if (color == null)
                color = (row % 2) == 1 ? ALT_ROW_BACKGROUND : ROW_BACKGROUND;

            retval.setBackground(color);
            // The text color is picked from the final background so the text stays readable.
            retval.setForeground(GuiUtilities.getTextForeground(color));

            return retval;
        }
    }
}
