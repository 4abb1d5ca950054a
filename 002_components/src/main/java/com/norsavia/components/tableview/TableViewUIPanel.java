/*
 * Shows a grid of application variables, where each cell is bound to a variable name and keeps its
 * own display text, current value, default value and edited flag in TableModel. The panel listens
 * to the runtime data source and refreshes every unedited cell when a "RealtimeData" event
 * arrives, while edits made in the table stay flagged until they are sent. Update pushes the
 * edited values to the running application, Update App writes changed defaults into the
 * application file, and Restore puts the defaults back into the cells. Cells can also be exported
 * to or imported from CSV, given per-variable comments shown as tooltips and corner markers, and
 * colored by value, by row or by whether they differ from their default. Column widths are saved
 * to a per-user properties file whenever the header is released, and restored when the panel is
 * built.
 */
package com.norsavia.components.tableview;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.Design;
import com.norsavia.design.runtime.IAppRemoteInterface;
import com.norsavia.design.runtime.RuntimeApp;
import com.norsavia.design.runtime.data.IAppRuntimeData;
import com.norsavia.design.runtime.ui.ILinkListener;
import com.norsavia.design.runtime.ui.RuntimeViewPanel;
import com.norsavia.design.utils.IMessageWithVariables;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.text.Html2Text;
import com.norsavia.utils.text.TextUtils;
import com.norsavia.utils.ui.ExtFileChooser;
import com.norsavia.utils.ui.GuiUtilities;
import com.norsavia.utils.ui.MultiLineToolTip;
import com.norsavia.utils.ui.MultilineTableHeaderRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.prefs.Preferences;

import javax.swing.DefaultCellEditor;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class TableViewUIPanel extends RuntimeViewPanel implements PropertyChangeListener {
    /**
     * Shared highlight for an editable cell whose current value differs from its default;
     * ColorCellRenderer, RowColorCellRenderer and ColoredStringCellRenderer (when no mapped color
     * applies) paint it over their other colors.
     */
    private static final Color NON_DEFAULT_CELL_BACKGROUND = new Color(250, 250, 120);

    TableView view;
    /**
     * Source of live values; both this panel and the model's hyperTextUpdater register with it,
     * and close() removes both.
     */
    transient IAppRuntimeData realtimeData;
    TableModel model;
    /**
     * Comments are keyed by variable name, so every cell bound to the same variable shares one
     * comment and one tooltip.
     */
    TableComments comments;
    JTable jTable;
    /**
     * Stays null until near the end of the constructor; it is used only to carry older column
     * widths over into the properties file.
     */
    transient Preferences preferences = null;
    /**
     * Save file of the design; it supplies the application name, the preference key prefix, the
     * remote interface lookup in sendUpdates and the target of the Design update calls in
     * updateApp.
     */
    File appPath;
    transient ILinkListener linkListener;
    transient IMessageWithVariables titleMessage;

    /**
     * Creates new form TableViewUIPanel
     */
    public TableViewUIPanel(TableView view, IAppRuntimeData data, ILinkListener linkListener)
    {
        super();
        this.view = view;
        this.realtimeData = data;
        this.linkListener = linkListener;
        this.appPath = view.getDesign().getSaveFile();
        // Comments must exist before any cell is rendered, because every renderer and the tooltip
        // query them.
        this.comments = TableComments.Load(PlatformSettings.GetApplicationNameFromFile(appPath), view.getName());
        // The model must be built before initComponents and the renderer setup, which read its row
        // and column counts through the table.
        model = new TableModel(data);

        initComponents();
        titleMessage = IMessageWithVariables.create(view.getTitle());
        // The title is resolved once here against the design's variables; nothing in this class
        // sets the label text again afterwards.
        titleMessage.resolve(view.getDesign());
        titleLabel.setText(titleMessage.getResolvedMessage());

        Font titleFont = titleLabel.getFont();
        // The default title is the label's own font made bold at size 18; a non-blank override
        // string replaces it completely through Font.decode, for example "Dialog-PLAIN-14".
        titleFont = titleFont.deriveFont(Font.BOLD, 18);
        if (view.isOverrideTitleFont() && view.getTitleFontString() != null && !view.getTitleFontString().trim().equals(""))
            titleFont = Font.decode(view.getTitleFontString());

        titleLabel.setFont(titleFont);
        // ToolTipTable supplies the comment text as a multi-line tooltip for the cell under the
        // mouse.
        jTable = new ToolTipTable();

        if (view.isOverrideTableFont() && view.getTableFontString() != null && !view.getTableFontString().trim().equals("")) {
            Font tableFont = Font.decode(view.getTableFontString());
            jTable.setFont(tableFont);
            // Row height follows the override font, so a 14-point table font gives 18-pixel rows.
            jTable.setRowHeight(tableFont.getSize() + 4);
        }
        // With auto-resize off, column widths keep their saved or dragged values and the scroll
        // pane scrolls sideways when the columns are wider than the view.
        jTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        jTable.setAutoscrolls(false);
        jTable.setCellSelectionEnabled(true);

        // Handles both the right-click comment menu and left clicks on link cells; see
        // jTableMouseReleased.
        jTable.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent evt) {
                jTableMouseReleased(evt);
            }
        });

        jScrollPane.setViewportView(jTable);
        // Setting the model creates the table's columns, so every getColumn(i) call below must
        // come after this line.
        jTable.setModel(model);
        // With reordering off, a view column index always equals its model index; the renderer
        // loops, the mouse handlers and the saved width keys all rely on that.
        jTable.getTableHeader().setReorderingAllowed(false);
        // updateData loads current values for the table.
        model.updateData();
        // Ends an edit in progress when the table loses focus, so a value typed into a cell is
        // stored before a click on one of the buttons is handled.
        jTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        // A single header renderer instance is shared by all columns.
        MultilineTableHeaderRenderer renderer = new MultilineTableHeaderRenderer();
        Enumeration e = jTable.getColumnModel().getColumns();
        while (e.hasMoreElements()) {
            ((TableColumn) e.nextElement()).setHeaderRenderer(renderer);
        }

        // Update stays disabled when the view flags no column as editable, including when the flag
        // array is null.
        if (!isAnyTrue(view.getEditableColumns()))
            updateButton.setEnabled(false);

        // Set up Cell Renderers
        boolean noEditables = true;
        // When the editable flags are null this block is skipped, noEditables stays true, and the
        // columns keep the table's default renderers unless the value-based setup below assigns
        // one.
        if (view.getEditableColumns() != null) {
            boolean[] editableColumns = view.getEditableColumns();
            for (int i = 0; i < editableColumns.length; i++) {
                if (editableColumns[i]) {
                    // Editable columns get their own stripe colors and StringTableCellEditor,
                    // which opens HTML cell text as plain text.
                    jTable.getColumnModel().getColumn(i).setCellRenderer(new ColorCellRenderer(new Color(200, 255, 200), new Color(175, 230, 175), Color.black, NON_DEFAULT_CELL_BACKGROUND));
                    jTable.getColumnModel().getColumn(i).setCellEditor(new StringTableCellEditor());
                    noEditables = false;
                } else {
                    jTable.getColumnModel().getColumn(i).setCellRenderer(new ColorCellRenderer(new Color(255, 255, 255), new Color(230, 230, 230), Color.black, NON_DEFAULT_CELL_BACKGROUND));
                }

            }
        }

        if (noEditables)
            updateButton.setEnabled(false);

        // Set up for value-based row coloring
        ITableColumnInfo[] columnInfos = view.getColumnInfos();
        // Row coloring needs a color column index inside the column range; for example, index 5 in
        // a four-column view disables it and the per-cell setup below runs instead.
        boolean rowColoringEnabled = view.isColorRow() && (view.getRowColorColumnIndex() >= 0) && (view.getRowColorColumnIndex()< columnInfos.length);
        if (rowColoringEnabled) {
            int colorCol = view.getRowColorColumnIndex();
            ITableColumnInfo colorColumn = columnInfos[colorCol];
            // Every column gets a renderer that colors the whole row from the color column,
            // replacing the renderers set above, so in this mode editable columns no longer have
            // their own stripe colors.
            for (int i = 0; i < columnInfos.length; i++) {
                // Column type 3 is a component link
                boolean isLink = columnInfos[i].getColumnType() == 3;
                jTable.getColumnModel().getColumn(i).setCellRenderer(new RowColorCellRenderer(colorCol, colorColumn, new Color(255, 255, 255), new Color(230, 230, 230), NON_DEFAULT_CELL_BACKGROUND, isLink));
            }
        }
        else {
            // Set up for value based cell coloring
            for (int i = 0; i < columnInfos.length; i++) {
                // Only value-colored and link columns get a new renderer here; every other column
                // keeps the striped renderer assigned above.
                if (columnInfos[i].isValueBasedBackgroundColor()) {
                    // Column type 4 is a string column
                    if (columnInfos[i].getColumnType() == 4)
                        jTable.getColumnModel().getColumn(i).setCellRenderer(new ColoredStringCellRenderer(columnInfos[i].getStringValueColors()));
                    else
                        jTable.getColumnModel().getColumn(i).setCellRenderer(new ColorRangeCellRenderer(columnInfos[i].getValueColors()));
                }
                else if (columnInfos[i].getColumnType() == 3) {
                    jTable.getColumnModel().getColumn(i).setCellRenderer(new ComponentLinkRenderer(new Color(255, 255, 255), new Color(230, 230, 230)));
                }
            }
        }

        // Only "RealtimeData" events refresh the table; see propertyChange.
        realtimeData.addPropertyChangeListener(this);

         // Allow the column widths to be saved to the properties file when changed
        jTable.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                try { saveColumnWidths(null); }
                catch (ConfigurationException ex) {
                    System.err.println("Error restoring column widths: " + ex.getLocalizedMessage());
                    ex.printStackTrace(System.err);
                }
            }
        });

        // Set default values for all cells.  Skipped if the view has not yet
        // been configured with row variables.
        double[][] defaultValues = null;
        String[][] defaultStringValues = null;
        if (view.isConfigured()) {
            int numCols = view.getColumnInfos().length;
            int numRows = 0;
            if (numCols > 0) {
                // With no columns the arrays stay null and no defaults are set, so no cell can be
                // shown as non-default.
                numRows = view.getRows().length;
                defaultValues = new double[numRows][numCols];
                defaultStringValues = new String[numRows][numCols];
                for (int i = 0; i < numCols; i++) {
                    // A header first column and link columns get no default, leaving 0.0 or null
                    // in their slots.
                    if (i == 0 && view.isFirstColumnHeader())
                        continue;
                    if (view.getColumnInfos()[i].getColumnType() == 3)
                        continue;
                    for (int j = 0; j < numRows; j++) {
                        try {
                            if (view.getColumnInfos()[i].getColumnType() == 4)
                                defaultStringValues[j][i] = view.getDesign().getStringVariableValue(view.getRows(j).getVariables(i));
                            else
                                defaultValues[j][i] = view.getDesign().getNumberVariableValue(view.getRows(j).getVariables(i)).getDoubleValue();
                        }
                        catch (Exception ex) { } // Ignore
                    }
                }
            }
        }

        // The setters copy the arrays and ignore any whose shape doesn't match the table.
        if (defaultValues != null)
            model.setDefaultValues(defaultValues);
        if (defaultStringValues != null)
            model.setDefaultStringValues(defaultStringValues);

        // Must be set before restoreColumnWidths, because the preference fallback returns null
        // while this field is null.
        preferences = Preferences.userNodeForPackage(TableView.class);
        // Catching Throwable keeps a width problem from stopping the panel from being built; the
        // columns then keep their current widths.
        try { restoreColumnWidths(); }
        catch (Throwable ex) {
            System.err.println("Error restoring column width for " + view.getName() + ": " + ex.getLocalizedMessage());
            ex.printStackTrace(System.err);
        }

    }

    /**
     * With no listener set, clicks on link cells have no effect.
     */
    private void notifyLinkListeners(String link) {
        if (linkListener != null)
            linkListener.linkClicked(link);
    }

    /**
     * A null array counts as having no true entries.
     */
    private boolean isAnyTrue(boolean[] values) {
        if (values == null)
            return false;
        for (int i = 0; i < values.length; i++) {
            if (values[i])
                return true;
        }
        return false;
    }

    /**
     * One file per view, named after the view, in the user's data directory for the application; a
     * view named "Pumps" uses "Pumps.props".
     */
    private File propertiesFile() {
        String appName = PlatformSettings.GetApplicationNameFromFile(this.appPath);
        return new File(PlatformSettings.GetUserSpecificDataDirectory(appName), view.getName() + ".props");
    }

    /**
     * Passing null saves the table's current column widths; the migration path passes widths it
     * has already read from preferences.
     */
    private void saveColumnWidths(int[] colWidths) throws ConfigurationException {
        if (colWidths == null) {
            TableColumnModel colModel = jTable.getColumnModel();
            int numColumns = colModel.getColumnCount();
            colWidths = new int[numColumns];
            for (int i = 0; i < numColumns; i++)
                colWidths[i] = colModel.getColumn(i).getWidth();
        }

        Parameters params = new Parameters();
        FileBasedConfigurationBuilder<FileBasedConfiguration> builder =
            new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class)
            .configure(params.properties().setListDelimiterHandler(new DefaultListDelimiterHandler(',')));

        // No file is set on the builder yet, so the configuration starts empty and the save below
        // writes out only the keys added here.
        FileBasedConfiguration config = builder.getConfiguration();

        for (int i = 0; i < colWidths.length; i++) {
            // Widths of zero or less are not written; widths {120, 0, 80} store column0.width=120
            // and column2.width=80, and column 1 then keeps its current width on restore.
            if (colWidths[i] > 0) {
                String colName = "column" + i + ".width";
                config.addProperty(colName, colWidths[i]);
            }
        }

        // The target file is set only after the values are filled in, and the save then writes it.
        builder.getFileHandler().setFile(propertiesFile());
        builder.save();
    }

    private void restoreColumnWidths() throws ConfigurationException {
        // Restore will first try reading a properties file for the app.  If it
        // doesn't find a properties file, it will try to read from the preferences.
        // Once it reads from the preferences, it will save to a props file.
        if (!propertiesFile().exists()) {
            // restoreColumnWidthsFromPreferences already applies any positive widths it finds, so
            // this branch only decides whether to write them to a properties file.
            int[] colWidths = restoreColumnWidthsFromPreferences();
            if (colWidths != null) {

                // Don't create a props file if none of the columns has a positive width.
                boolean hasValue = false;
                for (int i = 0; i < colWidths.length; i++) {
                    if (colWidths[i] > 0) {
                        hasValue = true;
                        break;
                    }
                }

                if (hasValue)
                    saveColumnWidths(colWidths);
                // Returning here skips reading the properties file, since the widths were applied
                // straight from the preferences.
                return;
            }
        }
        else {
            Configurations configs = new Configurations();
            // Loads the existing properties file written by saveColumnWidths.
            PropertiesConfiguration configuration = configs.properties(propertiesFile());

            TableColumnModel colModel = jTable.getColumnModel();
            int numColumns = colModel.getColumnCount();
            for (int i = 0; i < numColumns; i++) {
                String colName = "column" + i + ".width";
                // A missing key reads as 0, and that column keeps its current width.
                int colWidth = configuration.getInt(colName, 0);
                if (colWidth > 0)
                    colModel.getColumn(i).setPreferredWidth(colWidth);
            }
        }
    }

    /**
     * Returns one entry per column, -1 where the preferences hold no value, and applies each
     * positive width to its column as it reads; the result is null only when no preferences node
     * is set.
     */
    private int[] restoreColumnWidthsFromPreferences() {
        if (preferences == null)
            return null;
        // Keys combine the application file name, the view name and the column index, for example
        // "demo.app:Pumps:Column2" for column 2.
        String prefix = appPath.getName() + ":" + view.getName() + ":";
        TableColumnModel colModel = jTable.getColumnModel();
        int numColumns = colModel.getColumnCount();
        int[] retval = new int[numColumns];
        for (int i = 0; i < numColumns; i++) {
            retval[i] = preferences.getInt(prefix + "Column" + i, -1);
            if (retval[i] > 0)
                colModel.getColumn(i).setPreferredWidth(retval[i]);
        }
        return retval;
    }

    @Override
    public void close() {
        // Both listeners must be removed; otherwise the data source keeps calling into this panel
        // and its model after the panel is closed.
        realtimeData.removePropertyChangeListener(this);
        realtimeData.removePropertyChangeListener(model.hyperTextUpdater);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // The table itself is placed into jScrollPane later by the constructor; this method only
        // builds the frame around it.
        contextMenu = new javax.swing.JPopupMenu();
        commentMenu = new javax.swing.JMenuItem();
        jPanel1 = new javax.swing.JPanel();
        titleLabel = new javax.swing.JLabel();

        updatePanel = new javax.swing.JPanel();
        restoreB = new javax.swing.JButton();
        importButton = new javax.swing.JButton();
        exportButton = new javax.swing.JButton();
        updateAppButton = new javax.swing.JButton();
        updateButton = new javax.swing.JButton();
        jScrollPane = new javax.swing.JScrollPane();

        commentMenu.setText("Comment");
        // The single context menu item; its action command is set to the clicked cell each time
        // the menu is opened.
        commentMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                commentMenuActionPerformed(evt);
            }
        });
        contextMenu.add(commentMenu);

        setLayout(new java.awt.BorderLayout());

        titleLabel.setText("Title");
        jPanel1.add(titleLabel);

        add(jPanel1, java.awt.BorderLayout.NORTH);

        // WrapLayout lets the button row wrap onto further lines when the panel is too narrow for
        // all five buttons.
        com.norsavia.utils.ui.WrapLayout wrapLayout1 = new com.norsavia.utils.ui.WrapLayout();
        wrapLayout1.setAlignment(2);
        updatePanel.setLayout(wrapLayout1);

        restoreB.setText("Restore application defaults");
        restoreB.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                restoreBActionPerformed(evt);
            }
        });
        updatePanel.add(restoreB);

        importButton.setText("Import");
        importButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                importButtonActionPerformed(evt);
            }
        });
        updatePanel.add(importButton);

        exportButton.setText("Export");
        exportButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exportButtonActionPerformed(evt);
            }
        });
        updatePanel.add(exportButton);

        updateAppButton.setText("Update App");
        updateAppButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                updateAppButtonActionPerformed(evt);
            }
        });
        updatePanel.add(updateAppButton);

        updateButton.setText("Update");
        updateButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                updateButtonActionPerformed(evt);
            }
        });
        updatePanel.add(updateButton);

        add(updatePanel, java.awt.BorderLayout.SOUTH);

        add(jScrollPane, java.awt.BorderLayout.CENTER);

    }

    private void updateAppButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // updateApp shows its own confirmation and error dialogs, so nothing is caught here.
        model.updateApp();
    }

    private void updateButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        // If either remote call throws, sendUpdates leaves the edited flags set, because it clears
        // them only after both sends, so a later Update tries the same cells again.
        try { model.sendUpdates(); }
        catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Error updating values in application: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace(System.err);
        }
    }

    private void commentMenuActionPerformed(java.awt.event.ActionEvent evt) {
        try
        {
            // The command has the form "row|col" as set in jTableMouseReleased; "4|2" gives idx 1,
            // row 4 and column 2.
            String cmd = commentMenu.getActionCommand();
            int idx = cmd.indexOf("|");
            int row = Integer.parseInt(cmd.substring(0, idx));
            int col = Integer.parseInt(cmd.substring(idx + 1));
            // The bounds check drops a command that no longer names a cell of the table.
            if (row < 0 || row >= jTable.getRowCount() || col < 0 || col >= jTable.getColumnCount())
                return;

            // The comment is looked up by the cell's variable name, so it is shared with every
            // other cell bound to the same variable.
            String var = model.getCellVariable(row, col);
            String comment = comments.getComment(var);
            Window parent = SwingUtilities.getWindowAncestor(this);
            CommentsDialog dialog = new CommentsDialog(parent, comment);
            dialog.setVisible(true);
            // Return status 0 means the dialog was cancelled
            if (dialog.getReturnStatus() == 0)
                return;
            // The new text is stored and written right away; any failure is reported in the catch
            // below.
            comments.setComment(var, dialog.getComments());
            comments.save();
        }
        catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Error saving comments", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Reads a header line followed by one line per table row, in the same layout Export writes;
     * the header must have exactly one name per column.
     */
    private void importButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        ExtFileChooser fileChooser = new ExtFileChooser("csv", "CSV");
        if (fileChooser.showOpenDialog(this) == JFileChooser.CANCEL_OPTION)
            return;

        try
        {
            File csvFile = fileChooser.getSelectedFile();
            int numCols = model.getColumnCount();
            int numRows = model.getRowCount();

            try (BufferedReader reader = new BufferedReader(new FileReader(csvFile))) {
                String line = reader.readLine();
                String[] colNames = TextUtils.tokenize(line, ',', true);
                if (colNames.length != numCols)
                    throw new IOException("Number of columns in file doesn't match the number of columns in display.");
                for (int i = 0; i < numCols; i++) {
                    // Each header name must equal the column name after the same conversion Export
                    // applies, ignoring case, so a file exported from this view imports back
                    // unchanged.
                    if (!colNames[i].equalsIgnoreCase(TextUtils.ToAlphaNumericAndUnderscore(model.getColumnName(i))))
                        throw new IOException("Column name (" + colNames[i] + " in CSV file name doesn't match column name " + model.getColumnName(i));
                }

                // Lines are matched to rows by position; any lines beyond the table's row count
                // are never read.
                for (int i = 0; i < numRows; i++)
                {
                    line = reader.readLine();
                    // A file with fewer data lines than the table ends the import early; the rows
                    // read so far keep their new values.
                    if (line == null)
                        return;
                    // Fields may be quoted, as Export writes them. An empty line parses to no
                    // record and stays one empty field, so the column check below reports it.
                    List<CSVRecord> records = CSVParser.parse(line, CSVFormat.DEFAULT.builder().setIgnoreSurroundingSpaces(true).build()).getRecords();
                    String[] tokens = records.isEmpty() ? new String[] { "" } : records.get(0).values();
                    // A line whose field count differs from the column count stops the import with
                    // an error; rows before it keep their new values.
                    if (tokens.length != numCols)
                        throw new IOException("Number of columns in file at row " + i + " doesn't match");
                    for (int j = 0; j < numCols; j++)
                        model.setValueAt(tokens[j], i, j);
                }
                // setValueAt fires no model event, so the table is repainted here to show the
                // imported values.
                jTable.revalidate();
                jTable.repaint();
            }

        }
        catch (IOException | UncheckedIOException ex) {
            // Both checked I/O errors and the unchecked one are shown in the same dialog, together
            // with the selected file name.
            ex.printStackTrace(System.err);
            JOptionPane.showMessageDialog(this, "Error importing from CSV file " + fileChooser.getSelectedFile().toString() + "\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void exportButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        // Writes a header of converted column names, then every row, with fields joined by a comma
        // and a space; the import side ignores the spaces around fields.
        ExtFileChooser fileChooser = new ExtFileChooser("csv", "CSV");
        if (fileChooser.showSaveDialog(this) == JFileChooser.CANCEL_OPTION)
            return;

        try
        {
            File csvFile = fileChooser.getSelectedFile();
            int numCols = model.getColumnCount();
            int numRows = model.getRowCount();

            try (BufferedWriter writer = new BufferedWriter(new FileWriter(csvFile))) {
                for (int i = 0; i < numCols; i++) {
                    if (i > 0)
                        writer.write(", ");
                    // Column names pass through the same conversion the importer compares against.
                    writer.write(TextUtils.ToAlphaNumericAndUnderscore(model.getColumnName(i)));
                }
                writer.newLine();
                for (int i = 0; i < numRows; i++)
                {
                    for (int j = 0; j < numCols; j++) {
                        if (j > 0)
                            writer.write(", ");
                        // getCellValue strips HTML, so exported cells hold plain text. A cell is quoted
                        // only where needed, for example when it holds a comma or a quote.
                        writer.write(CSVFormat.DEFAULT.format(model.getCellValue(i, j)));
                    }
                    writer.newLine();
                }
            }
        }
        catch (IOException ex) {
            ex.printStackTrace(System.err);
            // Any lines already written stay in the file when an error occurs.
            JOptionPane.showMessageDialog(this, "Error exporting to CSV file " + fileChooser.getSelectedFile().toString() + "\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }

    }

    private void restoreBActionPerformed(java.awt.event.ActionEvent evt) {
        // Restore only changes the cells; the restored values reach the running application after
        // Update, because the cells are flagged as edited.
        model.restoreDefaultValues();
    }

    private void jTableMouseReleased(java.awt.event.MouseEvent evt)
    {
        int row = jTable.rowAtPoint(evt.getPoint());
        int col = jTable.columnAtPoint(evt.getPoint());

        // rowAtPoint and columnAtPoint return -1 for a point outside any cell, for example below
        // the last row.
        if (col == -1 || row == -1)
            return;

        if (evt.getButton() == MouseEvent.BUTTON3 && evt.isPopupTrigger() && (evt.getComponent() instanceof JTable))
        {
            // Records the clicked cell for commentMenuActionPerformed, for example "3|1".
            commentMenu.setActionCommand(row + "|" + col);
            contextMenu.show(evt.getComponent(), evt.getX(), evt.getY());
        }
        else if (evt.getButton() == MouseEvent.BUTTON1 && view.getColumnInfos()[col].getColumnType() == 3) {
            // The cast holds because getValueAt returns the cell's HyperText for link columns, and
            // the model creates one for every cell in those columns.
            HyperText link = (HyperText)model.getValueAt(row, col);
            // Cells whose HyperText has no component link do nothing when clicked.
            if (link.getComponentLink() != null)
                notifyLinkListeners(link.getComponentLink());
        }

    }

    public void propertyChange(PropertyChangeEvent evt) {
        // Events with other names are ignored here; the model's hyperTextUpdater refreshes links
        // on any event.
        if (evt.getPropertyName().equals("RealtimeData"))
            updateTableData();
    }

    private void updateTableData()
    {
        model.updateData();
    }


    // Variables declaration
    private javax.swing.JPopupMenu contextMenu;
    private javax.swing.JButton exportButton;
    private javax.swing.JButton importButton;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane;
    private javax.swing.JMenuItem commentMenu;
    private javax.swing.JButton restoreB;
    private javax.swing.JLabel titleLabel;
    private javax.swing.JButton updateButton;
    private javax.swing.JButton updateAppButton;
    private javax.swing.JPanel updatePanel;
    // End of variables declaration

    class TableModel extends AbstractTableModel
    {
        /**
         * All per-cell arrays are indexed [row][column] and sized from the view's rows and column
         * infos when the model is built.
         */
        int numRows;
        int numColumns;
        ITableRowInfo[] rowInfos;
        /**
         * Variable name bound to each cell; it keys the live data lookups, the comments and the
         * names sent in updates.
         */
        String[][] cells;

        /**
         * Text shown in each cell; it starts as the variable name and is replaced by formatted
         * values from updateData or by edits.
         */
        String[][] displayValues;
        HyperText[][] hyperTextValues;
        /**
         * True from the moment a cell's value is changed in the table until it is sent or adopted
         * as a default; while true, updateData leaves the cell alone.
         */
        boolean[][] cellEdited;

        ITableColumnInfo[] columnInfos;
        /**
         * Null until setDefaultValues succeeds; a null array means no numeric cell is ever shown
         * as non-default.
         */
        double[][] defaultValues;
        String[][] defaultStringValues;
        double[][] currentValues;
        String[][] currentStringValues;
        /**
         * Kept in a field so close() can remove this exact listener from the data source.
         */
        PropertyChangeListener hyperTextUpdater;

        public TableModel(IAppRuntimeData data) {
            rowInfos = view.getRows();
            columnInfos = view.getColumnInfos();
            numRows = rowInfos.length;
            numColumns = columnInfos.length;
            // The per-row arrays are allocated here together; the loop below fills each cell's
            // starting values.
            cells = new String[numRows][numColumns];
            displayValues = new String[numRows][numColumns];
            hyperTextValues = new HyperText[numRows][numColumns];
            cellEdited = new boolean[numRows][numColumns];
            currentValues = new double[numRows][numColumns];
            currentStringValues = new String[numRows][numColumns];
            for (int i = 0; i < numRows; i++) {
                cells[i] = new String[numColumns];
                displayValues[i] = new String[numColumns];
                hyperTextValues[i] = new HyperText[numColumns];
                for (int j = 0; j < numColumns; j++) {
                    cells[i][j] = rowInfos[i].getVariables(j);
                    displayValues[i][j] = rowInfos[i].getVariables(j);
                    // HyperText objects exist only in link columns; every other entry stays null,
                    // which hyperTextUpdater checks for.
                    if (columnInfos[j].getColumnType() == 3) {
                        hyperTextValues[i][j] = new HyperText(rowInfos[i].getVariables(j), data);
                    }
                    cellEdited[i][j] = false;
                }
            }

            // Any property change from the data source, not only "RealtimeData", makes every link
            // cell re-read its variables.
            hyperTextUpdater = evt -> {
                for (int i=0; i<numRows; i++) {
                    for (int j=0; j<numColumns; j++) {
                        if (hyperTextValues[i][j] != null) {
                            hyperTextValues[i][j].variablesUpdated();
                        }
                    }
                }
            };
            data.addPropertyChangeListener(hyperTextUpdater);
        }

        // Used by the cell renderers and the tooltips to see if this cell
        // contains a variable that has a comment.
        public String getCellVariable(int row, int col) {
            // For a header first column this returns whatever the row info holds for column 0, and
            // it is used in the same way for comments and tooltips.
            return cells[row][col];
        }

        public void setDefaultValues(double[][] values) {
            // Only a non-empty array whose row count and first-row length match the table is
            // accepted; a table with zero rows never gets defaults.
            if ((values != null) && (values.length == currentValues.length) && (values.length > 0) && (values[0].length == currentValues[0].length)) {
                // Values are copied row by row into a new array, so later changes to the caller's
                // array don't affect the defaults.
                defaultValues = new double[values.length][values[0].length];
                for (int i = 0; i < values.length; i++)
                    System.arraycopy(values[i], 0, defaultValues[i], 0, values[i].length);
            }
        }

        public void setDefaultStringValues(String[][] values) {
            // Same shape rule and row-by-row copy as setDefaultValues.
            if ((values != null) && (values.length == currentStringValues.length) && (values.length > 0) && (values[0].length == currentStringValues[0].length)) {
                defaultStringValues = new String[values.length][values[0].length];
                for (int i = 0; i < values.length; i++)
                    System.arraycopy(values[i], 0, defaultStringValues[i], 0, values[i].length);
            }
        }

        @Override
        public int getRowCount() {
            return numRows;
        }

        @Override
        public int getColumnCount() {
            return numColumns;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Link columns return the HyperText object itself; the renderers and the click handler
            // turn it into text or a link.
            if (columnInfos[columnIndex].getColumnType() == 3) {
                return (hyperTextValues[rowIndex][columnIndex]);
            }
            else if ((displayValues[rowIndex][columnIndex] != null) && !displayValues[rowIndex][columnIndex].trim().equals("")) {
                // A leading apostrophe is removed and no edit marker is added, so "'42" shows as
                // "42".
                if (displayValues[rowIndex][columnIndex].substring(0, 1).equals("'"))
                    return displayValues[rowIndex][columnIndex].substring(1, displayValues[rowIndex][columnIndex].length());
                else {
                    String ret = displayValues[rowIndex][columnIndex];
                    // An edited cell shows an asterisk: "5.0" shows as "5.0*", and
                    // "<html><b>5</b></html>" shows as "<html><b>5*</b></html>" because the
                    // asterisk goes in front of the first closing tag.
                    if (cellEdited[rowIndex][columnIndex])
                        if (ret.toLowerCase().contains("<html>") && ret.contains("</"))
                            ret = ret.replaceFirst("</", "*</");
                        else
                            ret += "*";
                    return ret;
                }
            }
            else
                return "";
        }

        /**
         * Latest numeric value for the cell, whether live or edited; a cell never filled reads
         * 0.0, which the value color mappers then color.
         */
        public double getCellDoubleValue(int row, int column) {
            return currentValues[row][column];
        }

        public String getCellStringValue(int row, int column) {
            return currentStringValues[row][column];
        }

        @Override
        public Class<?> getColumnClass(int columnIndex)
        {
            // Link columns report HyperText so JTable knows their values are not plain strings;
            // every other column reports String.
            if (columnInfos[columnIndex].getColumnType() == 3)
                return HyperText.class;
            return String.class;
        }

        @Override
        public String getColumnName(int column) {
            return columnInfos[column].getColumnHeader();
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            // Date columns (type 1) are never editable
            if (columnInfos != null)
                return columnInfos[columnIndex].isEditable() && (columnInfos[columnIndex].getColumnType() != 1);
            return false;
        }

        /**
         * Export uses this value: the display text trimmed, with HTML reduced to plain text; if
         * the HTML can't be parsed, the trimmed markup is returned as it is.
         */
        public String getCellValue(int row, int col) {
            String retval = displayValues[row][col].trim();
            if (retval.toLowerCase().startsWith("<html>")) {
                Html2Text h2t = new Html2Text();
                try {
                    h2t.parse(retval);
                    retval = h2t.getText();
                }
                catch (Exception ex) { }
            }
            return retval;
        }

        /**
         * Called by the editor and by Import; a change is recorded only when the new value differs
         * from the current one, so re-entering the same value leaves the cell unflagged.
         */
        public void setValueAt(Object aValue, int rowIndex, int columnIndex)
        {
            if (!isCellEditable(rowIndex, columnIndex))
                return;

            int index;
            switch (columnInfos[columnIndex].getColumnType()) {
                case 0: // number
                    try {
                        // Typing "12" stores 12.0, displays "12.0", and getValueAt then shows
                        // "12.0*".
                        double newValue = Double.parseDouble(aValue.toString());
                        if (DoubleMath.NotEqualTo(newValue, currentValues[rowIndex][columnIndex])) {
                            displayValues[rowIndex][columnIndex] = "" + newValue;
                            cellEdited[rowIndex][columnIndex] = true;
                            currentValues[rowIndex][columnIndex] = newValue;
                        }
                    }
                    catch (Exception ex) { }// Ignore if cannot parse as a double
                    break;
                case 1: // date
                    // None should get here because of the check in isCellEditable above
                    break;
                case 2: // mapped number
                        // The typed text is looked up in the column's string map; a negative index
                        // means it is not in the map and the edit is dropped.
                        index = columnInfos[columnIndex].getMappedStringIndex(aValue.toString());
                        if (index < 0)
                            return;
                        // The current value is compared as an int; if it is 2.0 and the chosen
                        // text maps to index 2, nothing changes.
                        if (index != (int) currentValues[rowIndex][columnIndex]) {
                        currentValues[rowIndex][columnIndex] = index;
                        displayValues[rowIndex][columnIndex] = columnInfos[columnIndex].formatStringMap((double) index);
                        cellEdited[rowIndex][columnIndex] = true;
                    }
                    break;
                case 4: // string
                    try {
                        // Only a different string is recorded; a value that is not a String fails
                        // the cast and is dropped by the catch.
                        if (!aValue.equals(currentStringValues[rowIndex][columnIndex])) {
                            displayValues[rowIndex][columnIndex] = (String)aValue;
                            cellEdited[rowIndex][columnIndex] = true;
                            currentStringValues[rowIndex][columnIndex] = (String)aValue;
                        }
                    }
                    catch (Exception ex) { }// Ignore
                    break;
                default:
                    break;
            }
    }


        /**
         * A header first column is never non-default; any other cell must be editable and have a
         * default to compare against.
         */
        public boolean isNonDefaultValue(int row, int col) {
            if ((col == 0) && TableViewUIPanel.this.view.isFirstColumnHeader())
                return false;
            if (columnInfos[col].getColumnType() == 4)
                return (defaultStringValues != null) && isCellEditable(row, col) && (defaultStringValues[row][col] != null) && !defaultStringValues[row][col].equals(currentStringValues[row][col]);
            else
                return (defaultValues != null) && isCellEditable(row, col) && DoubleMath.NotEqualTo(defaultValues[row][col], currentValues[row][col]);
        }

        /**
         * Only editable columns are reset, string columns first and then the others; each cell
         * that changes is flagged as edited, so updateData won't overwrite it and the next Update
         * sends it.
         */
        public void restoreDefaultValues() {
            if (defaultStringValues != null) {
                for (int i = 0; i < numColumns; i++) {
                    if (columnInfos[i].isEditable() && (columnInfos[i].getColumnType() == 4)) {
                        for (int j = 0; j < numRows; j++) {
                            if (!Objects.equals(currentStringValues[j][i], defaultStringValues[j][i])) {
                                displayValues[j][i] = defaultStringValues[j][i];
                                currentStringValues[j][i] = defaultStringValues[j][i];
                                cellEdited[j][i] = true;
                            }
                        }
                    }
                }
            }
            if (defaultValues != null) {
                for (int i = 0; i < numColumns; i++) {
                    if (columnInfos[i].isEditable() && (columnInfos[i].getColumnType() != 4)) {
                        for (int j = 0; j < numRows; j++) {
                            if (currentValues[j][i] != defaultValues[j][i]) {
                                // Numeric defaults are shown as plain number text, so a default of
                                // 3 shows as "3.0*" until the cell is refreshed or sent.
                                displayValues[j][i] = "" + defaultValues[j][i];
                                currentValues[j][i] = defaultValues[j][i];
                                cellEdited[j][i] = true;
                            }
                        }
                    }
                }
            }
            fireTableDataChanged();
        }

        /**
         * Collects every cell whose value differs from its default, asks the user which to keep,
         * writes the chosen ones into the application file, and then treats those values as the
         * new defaults.
         */
        void updateApp()
        {
            // Keep track of the variables we already have on the list
            HashSet<String> varNameSet = new HashSet<String>();

            ArrayList<String> varNames = new ArrayList();
            ArrayList<Double> varValues = new ArrayList();
            ArrayList<Double> oldValues = new ArrayList();

            ArrayList<String> stringVarNames = new ArrayList();
            ArrayList<String> stringVarValues = new ArrayList();
            ArrayList<String> stringOldValues = new ArrayList();

            for (int i = 0; i < cells.length; i++)
            {
                for (int j = 0; j < cells[i].length; j++) {
                    if ((j == 0) && TableViewUIPanel.this.view.isFirstColumnHeader())
                        continue;
                    // Each variable is listed once, from its first differing cell in row order; a
                    // variable shown in two cells with different edits contributes only the first
                    // cell's value.
                    if (!varNameSet.contains(cells[i][j])) {
                        if (isNonDefaultValue(i, j)) {
                            varNameSet.add(cells[i][j]);
                            if (columnInfos[j].getColumnType() == 4) {
                                stringVarNames.add(cells[i][j]);
                                stringVarValues.add(currentStringValues[i][j]);
                                stringOldValues.add(defaultStringValues[i][j]);
                            } else {
                                varNames.add(cells[i][j]);
                                varValues.add(currentValues[i][j]);
                                oldValues.add(defaultValues[i][j]);
                            }
                        }
                    }

                }
            }
            // Boxed values are copied into arrays at the same indexes as the variable names, which
            // the dialog expects.
            String[] variables = varNames.toArray(new String[varNames.size()]);
            double[] values = new double[varNames.size()];
            double[] old = new double[varNames.size()];
            for (int i = 0; i < values.length; i++)
            {
                values[i] = varValues.get(i);
                old[i] = oldValues.get(i);
            }

            Window parent = SwingUtilities.getWindowAncestor(TableViewUIPanel.this);
            ConfirmAppUpdateDialog dialog = new ConfirmAppUpdateDialog(parent, variables, values, old,
                    stringVarNames.toArray(new String[stringVarNames.size()]),
                    stringVarValues.toArray(new String[stringVarValues.size()]),
                    stringOldValues.toArray(new String[stringOldValues.size()]));
            dialog.setLocationRelativeTo(TableViewUIPanel.this);
            dialog.setVisible(true);
            // Return status 0 means the dialog was cancelled
            if (dialog.getReturnStatus() == 0)
                return;

            String[] selectedVariables = dialog.getSelectedVariables();
            // values now holds the selected values at the same indexes as selectedVariables, not
            // the full list shown in the dialog.
            values = dialog.getSelectedVariableValues();
            String[] selectedStringVariables = dialog.getSelectedStringVariables();
            String[] selectedStringValues = dialog.getSelectedStringVariableValues();

            try
            {
                // Each kind is written only if at least one variable of that kind was selected.
                if (selectedVariables.length > 0)
                    Design.UpdateAppConfigurableVariables(appPath, selectedVariables, values);


                if (selectedStringVariables.length > 0)
                    Design.UpdateAppConfigurableStringVariables( appPath, selectedStringVariables, selectedStringValues);

                // Set the selected default values as the new default values so
                // we can figure out which ones are changed again when reset or update is
                // clicked
                for (int i = 0; i < cells.length; i++)
                {
                    for (int j = 0; j < cells[i].length; j++) {
                        if ((j == 0) && TableViewUIPanel.this.view.isFirstColumnHeader())
                            continue;
                        for (int k = 0; k < selectedVariables.length; k++) {
                            if (cells[i][j].equals(selectedVariables[k])) {
                                defaultValues[i][j] = values[k];
                                cellEdited[i][j] = false;
                                break;
                            }
                        }
                        for (int k = 0; k < selectedStringVariables.length; k++) {
                            if (cells[i][j].equals(selectedStringVariables[k])) {
                                defaultStringValues[i][j] = selectedStringValues[k];
                                cellEdited[i][j] = false;
                                break;
                            }
                        }
                    }
                }
                // Only a repaint is needed, because the highlight is computed from the defaults at
                // paint time.
                TableViewUIPanel.this.jTable.repaint();
            }
            catch (Exception ex)
            {
                // If the file update fails, neither the defaults nor the edited flags change.
                JOptionPane.showMessageDialog(TableViewUIPanel.this, "Error updating values in application: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }


        /**
         * Refreshes every cell that is not edited and not in a header first column from the live
         * data, then repaints the whole table.
         */
        public void updateData()
        {
            for (int i = 0; i < cells.length; i++)
            {
                for (int j = 0; j < cells[i].length; j++) {
                    if ((j == 0) && TableViewUIPanel.this.view.isFirstColumnHeader())
                        continue;
                    if (!cellEdited[i][j])
                    {
                        // Non-string columns with a numeric value store it and format it by column
                        // type: number, date or mapped string; for a link column the value is
                        // stored but the display text is left as it is.
                        if ((columnInfos[j].getColumnType() != 4) && TableViewUIPanel.this.realtimeData.hasDoubleValue(cells[i][j]))
                        {
                            Double val = TableViewUIPanel.this.realtimeData.getDoubleValue(cells[i][j]);
                            if (val != null) {
                                currentValues[i][j] = val;
                                switch (columnInfos[j].getColumnType()) {
                                    case 0:
                                        displayValues[i][j] = columnInfos[j].formatNumeric(val);
                                        break;
                                    case 1:
                                        displayValues[i][j] = columnInfos[j].formatDate(val);
                                        break;
                                    case 2:
                                        displayValues[i][j] = columnInfos[j].formatStringMap(val);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        else if (TableViewUIPanel.this.realtimeData.hasStringValue(cells[i][j])) {
                            try {
                                String val = TableViewUIPanel.this.realtimeData.getStringValue(cells[i][j]);
                                if (val != null) {
                                    currentStringValues[i][j] = val;
                                    displayValues[i][j] = val;
                                }
                            }
                            catch (Exception ex) {/* Ignore if cannot read as a String */}
                        }
                    }
                }
            }
            // One event for the whole table, fired on every refresh even when no value changed.
            fireTableDataChanged();
        }

        /**
         * Sends every edited cell to the running application, numbers and strings in separate
         * calls, then clears all edited flags.
         */
        public void sendUpdates() throws Exception
        {
            ArrayList<String> varNames = new ArrayList<String>();
            ArrayList<Double> varValues = new ArrayList<Double>();

            ArrayList<String> stringVarNames = new ArrayList<String>();
            ArrayList<String> stringVarValues = new ArrayList<String>();

            for (int i = 0; i < cells.length; i++)
            {
                for (int j = 0; j < cells[0].length; j++) {
                    if (cellEdited[i][j]) {
                        // Flags are cleared once the values have been sent, so each edited cell is
                        // sent once and updateData may refresh it afterwards.
                        if (columnInfos[j].getColumnType() != 4) {
                            varNames.add(cells[i][j]);
                            varValues.add(currentValues[i][j]);
                        }
                        else {
                            stringVarNames.add(cells[i][j]);
                            stringVarValues.add(currentStringValues[i][j]);
                        }
                    }
                }
            }
            // Each remote call is made only if there is something of that kind to send.
            if (varNames.size() > 0) {
                String[] names = new String[varValues.size()];
                double[] values = new double[varValues.size()];
                for (int i = 0; i < varValues.size(); i++) {
                    names[i] = varNames.get(i);
                    values[i] = varValues.get(i);
                }
                // The remote interface is looked up from the application file path on every send.
                IAppRemoteInterface gappInterface = RuntimeApp.getRemoteInterface(TableViewUIPanel.this.appPath);
                gappInterface.updateApplicationVariables(names, values);
            }
            if (stringVarNames.size() > 0) {
                String[] names = new String[stringVarValues.size()];
                String[] values = new String[stringVarValues.size()];
                for (int i = 0; i < stringVarValues.size(); i++) {
                    names[i] = stringVarNames.get(i);
                    values[i] = stringVarValues.get(i);
                }

                IAppRemoteInterface gappInterface = RuntimeApp.getRemoteInterface(TableViewUIPanel.this.appPath);
                gappInterface.updateApplicationStringVariables(names, values);
            }
            for (int i = 0; i < cellEdited.length; i++)
                Arrays.fill(cellEdited[i], false);
            // The repaint removes the edit markers, whose display depends on the cleared flags.
            TableViewUIPanel.this.jTable.repaint();
        }

    }


    /**
     * Striped background with a highlight for non-default cells, plus a small blue corner marker
     * on cells whose variable has a comment.
     */
    class ColorCellRenderer extends DefaultTableCellRenderer {
        Color bkgndColor;
        Color altBkgndColor;
        Color fgndColor;
        Color nonDefaultCellBkgndColor;

        public ColorCellRenderer(Color bkgnd, Color altBkgnd, Color foregnd, Color nonDefaultCellBkg) {
            super();
            bkgndColor = bkgnd;
            altBkgndColor = altBkgnd;
            fgndColor = foregnd;
            nonDefaultCellBkgndColor = nonDefaultCellBkg;
        }

        /**
         * JTable configures and paints the shared renderer one cell at a time, so this flag, set
         * while configuring a cell, is read by paintComponent for that same cell.
         */
        boolean hasComments = false;

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (!isSelected) {
                // Even rows use the main color and odd rows the alternate, so row 0 uses
                // bkgndColor and row 1 altBkgndColor; selected cells keep the table's selection
                // colors.
                if (row % 2 == 0)
                    cell.setBackground(bkgndColor);
                else
                    cell.setBackground(altBkgndColor);
                // The non-default highlight is applied after the stripe, so it always wins.
                if (model.isNonDefaultValue(row, column))
                    cell.setBackground(nonDefaultCellBkgndColor);
                cell.setForeground(fgndColor);
            }
            // Checked even for selected cells, so the marker also shows on a selection.
            hasComments = comments.hasComment(model.getCellVariable(row, column));
            return cell;
        }

        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (hasComments) {
                Graphics2D g2d = (Graphics2D)g;
                g2d.setColor(Color.blue);
                // The triangle has corners at (w-4, 0), (w, 4) and (w, 0), filling a 4-pixel
                // corner at the top right of the cell.
                g2d.fillPolygon(new int[] { getWidth() - 4, getWidth(), getWidth() }, new int[] {0, 4, 0}, 3);
            }
        }
    }

    /**
     * Colors a numeric cell from its current value through the column's value-color pairs, with no
     * stripes and no non-default highlight.
     */
    class ColorRangeCellRenderer extends DefaultTableCellRenderer {
        NumberColorMapper colorMapper;

        public ColorRangeCellRenderer(ArrayList<ValueColorPair> pairs) {
            super();
            colorMapper = new NumberColorMapper(pairs);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (!isSelected) {
                // The numeric value is used rather than the display text, so formatting and edit
                // markers don't affect the color.
                double val = model.getCellDoubleValue(row, column);
                Color back = colorMapper.getNumberColor(val);
                // The text color is derived from the chosen background.
                Color fore = GuiUtilities.getTextForeground(back);
                cell.setBackground(back);
                cell.setForeground(fore);
            }
            hasComments = comments.hasComment(model.getCellVariable(row, column));
            return cell;
        }

        boolean hasComments = false;

        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (hasComments) {
                Graphics2D g2d = (Graphics2D)g;
                g2d.setColor(Color.blue);
                g2d.fillPolygon(new int[] { getWidth() - 4, getWidth(), getWidth() }, new int[] {0, 4, 0}, 3);
            }
        }
    }

    /**
     * Colors a string cell from its displayed value; unmapped values fall back to the non-default
     * highlight or to the captured default colors.
     */
    class ColoredStringCellRenderer extends DefaultTableCellRenderer {
        StringColorMapper colorMapper;
        Color defaultFg;
        Color defaultBg;

        public ColoredStringCellRenderer(ArrayList<ValueColorPair> pairs) {
            super();
            colorMapper = new StringColorMapper(pairs);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // DefaultTableCellRenderer keeps colors passed to setBackground and setForeground as
            // its unselected colors, so the original colors are captured on the first call and
            // restored for unmapped cells; otherwise a mapped color would carry over to the next
            // cell.
            if (defaultFg == null) {
                defaultFg = cell.getForeground();
                defaultBg = cell.getBackground();
            }
            if (!isSelected) {
                // value is the text from getValueAt, including any edit marker.
                String val = (value != null) ? value.toString() : null;
                Color mappedColor = colorMapper.getStringColor(val);
                if (mappedColor != null) {
                    cell.setBackground(mappedColor);
                    cell.setForeground(GuiUtilities.getTextForeground(mappedColor));
                }
                else {
                    if (model.isNonDefaultValue(row, column))
                        cell.setBackground(NON_DEFAULT_CELL_BACKGROUND);
                    else
                        cell.setBackground(defaultBg);
                    cell.setForeground(defaultFg);
                }
            }
            hasComments = comments.hasComment(model.getCellVariable(row, column));
            return cell;
        }

        boolean hasComments = false;

        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (hasComments) {
                Graphics2D g2d = (Graphics2D)g;
                g2d.setColor(Color.blue);
                g2d.fillPolygon(new int[] { getWidth() - 4, getWidth(), getWidth() }, new int[] {0, 4, 0}, 3);
            }
        }
    }

    /**
     * Colors each cell by the value in the row's color column, so a whole row shares one color;
     * every column gets its own instance that points at the same color column.
     */
    class RowColorCellRenderer extends DefaultTableCellRenderer {
        int colorColumnIndex;
        Color bkgndColor;
        Color altBkgndColor;
        Color nonDefaultCellBkgndColor;
        boolean useStringMapper;
        NumberColorMapper numberColorMapper;
        StringColorMapper stringColorMapper;
        boolean isLinkColumn;


        public RowColorCellRenderer(int colorColumnIndex, ITableColumnInfo colorColumn, Color bkgnd, Color altBkgnd, Color nonDefaultBg, boolean isLink) {
            this.colorColumnIndex = colorColumnIndex;
            this.bkgndColor = bkgnd;
            this.altBkgndColor = altBkgnd;
            this.nonDefaultCellBkgndColor = nonDefaultBg;
            this.isLinkColumn = isLink;
            // Mappers are built only when the color column has value-based colors; otherwise both
            // stay null and rows fall back to stripes.
            if ((colorColumn != null) && colorColumn.isValueBasedBackgroundColor()) {
                useStringMapper = colorColumn.getColumnType() == 4;
                if (useStringMapper)
                    stringColorMapper = new StringColorMapper(colorColumn.getStringValueColors());
                else
                    numberColorMapper = new NumberColorMapper(colorColumn.getValueColors());
            }
            // The renderer is made opaque so the computed background is painted.
            setOpaque(true);
        }

        boolean hasComments = false;

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Object displayValue = value;
            // Link cells are shown as an HTML anchor when they have a component link, and as plain
            // display text when they don't.
            if (isLinkColumn && (value instanceof HyperText)) {
                HyperText link = (HyperText)value;
                String s = link.getDisplayValue();
                if (link.getComponentLink() != null) {
                    s = "<html><a href=\"bean://bean\">" + s + "</a></html>";
                }
                displayValue = s;
            }
            Component cell = super.getTableCellRendererComponent(table, displayValue, isSelected, hasFocus, row, column);
            if (!isSelected) {
                Color back = null;
                if (useStringMapper && (stringColorMapper != null)) {
                    // The string mapper reads the color column's displayed text, while the number
                    // mapper reads its current numeric value.
                    Object cellValueAtColorCol = model.getValueAt(row, colorColumnIndex);
                    String s = (cellValueAtColorCol != null) ? cellValueAtColorCol.toString() : null;
                    back = stringColorMapper.getStringColor(s);
                }
                else if (numberColorMapper != null) {
                    double val = model.getCellDoubleValue(row, colorColumnIndex);
                    back = numberColorMapper.getNumberColor(val);
                }
                if (back != null) {
                    cell.setBackground(back);
                    cell.setForeground(GuiUtilities.getTextForeground(back));
                }
                else {
                    // No mapped color means standard stripes with black text.
                    if (row % 2 == 0)
                        cell.setBackground(bkgndColor);
                    else
                        cell.setBackground(altBkgndColor);
                    cell.setForeground(Color.black);
                }
                // The non-default highlight is applied last, over both mapped and striped colors.
                if (model.isNonDefaultValue(row, column))
                    cell.setBackground(nonDefaultCellBkgndColor);
            }
            hasComments = comments.hasComment(model.getCellVariable(row, column));
            return cell;
        }

        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (hasComments) {
                Graphics2D g2d = (Graphics2D)g;
                g2d.setColor(Color.blue);
                g2d.fillPolygon(new int[] { getWidth() - 4, getWidth(), getWidth() }, new int[] {0, 4, 0}, 3);
            }
        }
    }


    /**
     * Opens a plain text field; HTML cell text is reduced to plain text first, so the user edits
     * the words and not the markup.
     */
    class StringTableCellEditor extends DefaultCellEditor {
        StringTableCellEditor() {
           super(new JTextField());
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            if (value.toString().trim().toLowerCase().startsWith("<html>")) {
                Html2Text h2t = new Html2Text();
                try {
                    h2t.parse(value.toString());
                    value = h2t.getText();
                }
                catch (Exception ex) { }
            }
            return super.getTableCellEditorComponent(table, value, isSelected, row, column);
    }
    }

    /**
     * Table whose tooltip for each cell is the comment of that cell's variable, shown in a
     * multi-line tooltip.
     */
    class ToolTipTable extends JTable {

        public ToolTipTable() {
            super();
        }

        public JToolTip createToolTip() {
            MultiLineToolTip tip = new MultiLineToolTip();
            tip.setComponent(this);
            return tip;
        }

        public String getToolTipText(MouseEvent event) {
            int row = rowAtPoint(event.getPoint());
            int col = columnAtPoint(event.getPoint());
            // Points outside any cell give no tooltip.
            if ((row < 0) || (row >= getRowCount()) || (col < 0) || (col >= getColumnCount()))
                return null;
            String var = model.getCellVariable(row, col);
            // Returning null means cells without a comment show no tooltip.
            if (comments.hasComment(var))
                return comments.getComment(var);
            return null;
        }
    }

    /**
     * Striped renderer for link columns; the anchor markup only styles the text, and clicks are
     * handled by jTableMouseReleased; no comment marker or non-default highlight is drawn.
     */
    class ComponentLinkRenderer extends DefaultTableCellRenderer implements TableCellRenderer {
        Color bkgColor;
        Color altBkgColor;


        public ComponentLinkRenderer(Color bgColor, Color altBgColor) {
            super();
            this.bkgColor = bgColor;
            this.altBkgColor = altBgColor;
            this.setOpaque(true);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                       int row, int column) {
            // The value is the cell's HyperText, because getValueAt returns it for link columns,
            // which are the only columns given this renderer.
            String displayStr = ((HyperText)value).getDisplayValue();
            String linkStr = ((HyperText)value).getComponentLink();
            if (linkStr != null)
                displayStr = "<html><a href=\"bean://bean\">" + displayStr + "</a></html>";

            Component cell = super.getTableCellRendererComponent(table, displayStr, isSelected, hasFocus, row, column);
            if (!isSelected) {
                if (row % 2 == 0)
                    cell.setBackground(bkgColor);
                else
                    cell.setBackground(altBkgColor);
            }

            return cell;
        }
    }

}
