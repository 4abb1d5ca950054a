/*
 * Shows a mixed matrix of realtime values as a Swing table in which each cell is tied to a
 * variable named matrix.column.row, and refreshes it whenever the runtime data source fires a
 * "RealtimeData" property change. The inner TableModel owns all cell state: display text, numbers,
 * pending-edit flags and design-time defaults. Every renderer, the editor, the tooltip table and
 * the button handlers read or change that one model through the enclosing panel. Edits stay
 * pending until Update sends them to the running app through its remote interface, or until Update
 * App writes the non-default ones into the app after a confirmation dialog. Comments, saved column
 * widths and CSV import/export work beside this path, using the shared columns and rowNames
 * arrays, which must be filled before the model is built.
 */
package com.norsavia.components.mixedmatrix;

import com.norsavia.common.Data;
import com.norsavia.common.PlatformSettings;
import com.norsavia.components.tableview.CommentsDialog;
import com.norsavia.components.tableview.ConfirmAppUpdateDialog;
import com.norsavia.components.tableview.NumberColorMapper;
import com.norsavia.components.tableview.StringColorMapper;
import com.norsavia.components.tableview.TableComments;
import com.norsavia.design.Design;
import com.norsavia.design.runtime.IAppRemoteInterface;
import com.norsavia.design.runtime.RuntimeApp;
import com.norsavia.design.runtime.data.IAppRuntimeData;
import com.norsavia.design.runtime.ui.ILinkListener;
import com.norsavia.design.runtime.ui.RuntimeViewPanel;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.text.Html2Text;
import com.norsavia.utils.text.TextUtils;
import com.norsavia.utils.ui.ExtFileChooser;
import com.norsavia.utils.ui.GuiUtilities;
import com.norsavia.utils.ui.JTableRowHeader;
import com.norsavia.utils.ui.MultiLineToolTip;
import com.norsavia.utils.ui.MultilineTableHeaderRenderer;
import com.norsavia.utils.ui.WrapLayout;

import java.awt.Color;
import java.awt.Component;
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
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.prefs.Preferences;

import javax.swing.DefaultCellEditor;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.apache.commons.configuration2.ex.ConfigurationException;

/**
 * This panel shows a mixed matrix as a table fed by realtime data: number, date time and string
 * mapped cells from the number variables "matrix.column.row", string cells from the string
 * variables of the same form. It lets editable cells be changed, then sent to the running app
 * (Update) or written to the app (Update App). It also supports per-cell comments, CSV import and
 * export, and saved column widths.
 */
public class MixedMatrixRuntimeUIPanel extends RuntimeViewPanel implements PropertyChangeListener {
    
    /**
     * Design-time definition of the matrix. Its name prefixes every cell variable and names both
     * the comments store and the widths file.
     */
    MixedMatrix matrix;
    /**
     * Live value source. It is read by updateData and listened to from the constructor until
     * close() is called.
     */
    transient IAppRuntimeData realtimeData;
    /**
     * Comment store, looked up by cell variable name. Each renderer, the tooltip table and the
     * comment menu action use it.
     */
    TableComments comments;
    JTable jTable;
    TableModel model;
    /**
     * The design's save file. It gives the application name for the comments and widths files, the
     * Preferences key prefix, the remote interface lookup in sendUpdates and the target of
     * Design's update calls in updateApp.
     */
    File appPath;
    transient Preferences preferences;
    /**
     * Viewable columns only. Index i here is the model column index, and because reordering is off
     * it is also the view column index.
     */
    MixedMatrixColumn[] columns;
    /**
     * Row names in display order. Row i of the model and the row header both use entry i.
     */
    String[] rowNames;
    transient ILinkListener linkListener;
    
    /** Creates new form MixedMatrixRuntimeUIPanel */
    public MixedMatrixRuntimeUIPanel(Design design, MixedMatrix matrix, IAppRuntimeData realtimeData, ILinkListener linkListener) {
        // Kept for the whole panel lifetime, because the widths file, the comments and both update
        // paths are all located from it.
        this.appPath = design.getSaveFile();
        this.linkListener = linkListener;
        
        // Preferences are only read, to bring over widths saved there before properties files were
        // used.
        preferences = Preferences.userNodeForPackage(MixedMatrix.class);
           
        // Comments are stored per application name and matrix name.
        comments = TableComments.Load(PlatformSettings.GetApplicationNameFromFile(appPath), matrix.getName());
        
        this.matrix = matrix;
        this.realtimeData = realtimeData;
        this.columns = matrix.getViewableColumns();
        this.rowNames = matrix.getRowNames();
        // The model must be built after columns and rowNames are set, because its constructor
        // sizes every array from them.
        model = new TableModel();
        initComponents();
        titleLabel.setText(matrix.getDisplayTitle());
        // The table is created after initComponents, because tableScrollPane only exists once that
        // method has run.
        jTable = new ToolTipTable();        
        // With auto-resize off, each column keeps its own width and the scroll pane scrolls
        // horizontally. Restored widths are therefore not spread across the viewport.
        jTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        jTable.setAutoscrolls(false);
        jTable.setCellSelectionEnabled(true);
        // Only the release event is forwarded. jTableMouseReleased then filters for the right
        // button and the popup trigger.
        jTable.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent evt) {
                jTableMouseReleased(evt);
            }
        });
        
        jTable.getTableHeader().addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent mouseEvent) {
                // columnAtPoint gives -1 outside any column, and that case is ignored. A blank or
                // all-space link is ignored too.
                int index = jTable.convertColumnIndexToModel(jTable.columnAtPoint(mouseEvent.getPoint()));
                if (index >= 0) {
                    // The model index selects the column definition. A column without a header
                    // link yields null or blank and produces no notification.
                    String link = MixedMatrixRuntimeUIPanel.this.columns[index].getHeaderHyperLink();
                    if (link != null && ! link.trim().equals("")) {
                        notifyLinkListeners(link);
                    }
                }
            }
        }); 
        // The table sits in the centre scroll pane, which also receives the corner cell and row
        // header below.
        tableScrollPane.setViewportView(jTable);
        // Setting the model makes JTable create one TableColumn per model column. The renderer,
        // editor and width loops below need those columns to exist.
        jTable.setModel(model);
        // Reordering stays off because the code treats view column indexes as model indexes. The
        // comment action command, the tooltip lookup and the "columnN.width" keys all depend on
        // that.
        jTable.getTableHeader().setReorderingAllowed(false);
        // This first fill shows any values already in realtimeData before the first "RealtimeData"
        // event arrives.
        model.updateData();
        // Editing ends when the table loses focus. A button click therefore does not leave a
        // half-typed value in the editor.
        jTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        
        // now add the row header
        String rowNamesTitle = matrix.getRowNameTitle();
		// A null title shows as an empty corner.
		if(rowNamesTitle == null) {
			rowNamesTitle = "";
		}
		
		// A plain cell renderer is used here as a static corner label. It is styled like the table
		// header so the corner matches the column headers.
		DefaultTableCellRenderer rowHeaderTitleComponent = new DefaultTableCellRenderer();
        rowHeaderTitleComponent.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        JTableHeader header = jTable.getTableHeader();
        rowHeaderTitleComponent.setForeground(header.getForeground());
        rowHeaderTitleComponent.setBackground(header.getBackground());
        rowHeaderTitleComponent.setFont(header.getFont());
        rowHeaderTitleComponent.setHorizontalAlignment(SwingConstants.CENTER);
        rowHeaderTitleComponent.setText(rowNamesTitle);
        tableScrollPane.setCorner(JScrollPane.UPPER_LEFT_CORNER, rowHeaderTitleComponent);
        
        // The row header receives the same row names the model uses, so its row i lines up with
        // model row i.
        JTableRowHeader rowHeader = new JTableRowHeader(jTable, matrix.getRowNames(), matrix.getRowNameTitle());
        rowHeader.setTextHorizontalAlign(matrix.getRowHeaderTextHorizontalAlign());
		tableScrollPane.setRowHeaderView(rowHeader);
        
        // One multi-line header renderer instance is shared by every column header.
        MultilineTableHeaderRenderer renderer = new MultilineTableHeaderRenderer();
        Enumeration<TableColumn> e = jTable.getColumnModel().getColumns();
        while(e.hasMoreElements()) {
        	e.nextElement().setHeaderRenderer(renderer);
        }
        
        // The Update button is disabled when no column is user editable.
        boolean noEditables = true;
        // Each column gets its own renderer instance, because the colours depend on whether that
        // column is user editable.
        for(int i=0;i<columns.length;i++) {  
            ColorCellRenderer cellRenderer; 
            if(columns[i].isUserEditable()) {
                // Editable columns alternate two light greens, and non-editable columns alternate
                // white and light grey. Both highlight non-default values in light yellow.
                cellRenderer = new ColorCellRenderer(new Color(200,255,200), new Color(175,230,175), Color.black, new Color(250,250,120));
                noEditables = false;
            } else {
                cellRenderer = new ColorCellRenderer(new Color(255,255,255), new Color(230,230,230), Color.black, new Color(250,250,120));
            }
            cellRenderer.setHorizontalAlignment(columns[i].getDisplayHorizontalAlign());
            jTable.getColumnModel().getColumn(i).setCellRenderer(cellRenderer);            
            // Every column gets the HTML-stripping editor, but TableModel.isCellEditable still
            // decides whether editing can start.
            jTable.getColumnModel().getColumn(i).setCellEditor(new StringTableCellEditor());
        }
        if(noEditables) {
            updateButton.setEnabled(false);
        }
        // This is the full column list, hidden columns included, because getRowColorColumnIndex
        // indexes into it and not into the viewable columns.
        MixedMatrixColumn[] allColumns = matrix.getColumns();
        
        // Row colouring needs a colour column index inside the full column list.
        boolean rowColoringEnabled = matrix.isSetRowColor() && matrix.getRowColorColumnIndex() >= 0 && allColumns != null && matrix.getRowColorColumnIndex() < allColumns.length;        
        if(rowColoringEnabled) {
            // The range check above guarantees this index is valid.
            MixedMatrixColumn colorColumn = allColumns[matrix.getRowColorColumnIndex()];

            // The colour column may be hidden. Then the index stays -1 and the renderer reads the
            // column's design data instead of a live cell value.
            int colorViewableIdx = -1;
            for(int i=0;i<columns.length;i++) {
                // Identity comparison: the colour column is found among the viewable ones only
                // when getViewableColumns returns the same objects as getColumns.
                if(columns[i] == colorColumn) {
                    colorViewableIdx = i;
                    break;
                }
            }

            // Row colouring replaces the renderer installed above on every column. With it on,
            // editable columns lose their green striping.
            for(int i=0;i < columns.length; i++) {
                // Each column gets its own instance so it can carry that column's alignment. All
                // instances read the same colour column.
                RowColorCellRenderer cellRenderer = new RowColorCellRenderer(colorColumn, colorViewableIdx, new Color(255,255,255), new Color(230,230,230), new Color(250,250,120));
                cellRenderer.setHorizontalAlignment(columns[i].getDisplayHorizontalAlign());
                jTable.getColumnModel().getColumn(i).setCellRenderer(cellRenderer);	  
            }           
            
        } else {
            // Value-based colouring replaces the striped renderer only on the columns that ask for
            // it.
            for(int i=0;i < columns.length; i++) {
                if(columns[i].isValueBasedBackgroundColor()) {  
                    // Each such renderer builds its mapper from this column's own value/colour
                    // pairs.
                    ColorRangeCellRenderer cellRenderer = new ColorRangeCellRenderer(columns[i]);
                    cellRenderer.setHorizontalAlignment(columns[i].getDisplayHorizontalAlign());
                    jTable.getColumnModel().getColumn(i).setCellRenderer(cellRenderer);	                    
                }
            }
        }
        
        // close() removes this listener. Calling it keeps the data source from holding on to a
        // closed panel.
        realtimeData.addPropertyChangeListener(this);   
        // A failure while restoring widths is only logged, so the panel still opens.
        try {
            // restore column widths
            restoreColumnWidths(); 
        } catch(Throwable ex) {
            // The stack trace goes to standard error, and construction continues with default
            // widths.
            ex.printStackTrace(System.err);
        }
        
        // Widths are saved on every header mouse release, which covers the end of a resize drag.
        jTable.getTableHeader().addMouseListener(new MouseAdapter() {
            // Every release on the header rewrites the whole widths file, including plain clicks
            // that changed nothing.
            public void mouseReleased(MouseEvent e) {
                try {
                    saveColumnWidths(null);
                } catch(Exception ex) {
                    ex.printStackTrace(System.err);
                }
            }
        });
        
        // The design-time column data becomes the baseline for the "non-default" highlight and for
        // the old values in the Update App dialog. With no viewable columns, null is passed and no
        // baseline is set.
        double[][] defaultValues = null;
        // The viewable columns are read again here, so the baseline columns line up with the
        // model's columns.
        MixedMatrixColumn[] viewableColumns = matrix.getViewableColumns();
        int numCols = viewableColumns.length;
        if(numCols > 0) {
            // The row count comes from the first viewable column's data. Every other viewable
            // column must have at least that many entries.
            int numRows = viewableColumns[0].getColumnData().length;
            // The baseline is indexed [row][column], like the model. With 3 rows and 2 viewable
            // columns this gives a 3x2 array of zeros.
            defaultValues = new double[numRows][numCols];   
            for(int i=0;i<numCols; i++) {
                // For a string column coldata is still fetched, but only its text is used. Its
                // entries in defaultValues stay 0.0.
                Data[] coldata = viewableColumns[i].getColumnData();
                for(int j=0; j< numRows;j++) {
                    // String cells have no number: their baseline is their text.
                    if(viewableColumns[i].getColumnType() == MixedMatrixColumn.STRING_TYPE)
                        model.defaultStrings[j][i] = viewableColumns[i].getColumnStringData(j);
                    else
                        defaultValues[j][i] = coldata[j].getDoubleValue();
                }
            }
        } 
        // setDefaultValues rejects arrays whose size differs from the model's. For example, 4 row
        // names but 3 data entries in the first column leave defaultValues null, so nothing is
        // highlighted and Update App offers nothing. The defaultStrings filled above are kept
        // either way.
        model.setDefaultValues(defaultValues);
    }
    
    /**
     * Only right-button releases are handled here.
     */
    private void jTableMouseReleased(MouseEvent evt) {
        
        // BUTTON3 is the right mouse button. Left and middle releases never open the menu.
        if (evt.getButton() != MouseEvent.BUTTON3) 
            return;
        // rowAtPoint and columnAtPoint return -1 when the point lies outside every row or column.
        int row = jTable.rowAtPoint(evt.getPoint());
        int col = jTable.columnAtPoint(evt.getPoint());
                    
        // The menu opens only when the right-button release is itself the popup trigger.
        if(evt.isPopupTrigger()) {
            if(evt.getComponent() instanceof JTable) {
                // The cell position is passed to the menu action as "row|col", for example "3|1".
                // It can be -1 outside the cells, and commentMenuActionPerformed checks the
                // bounds.
                commentMenu.setActionCommand(row+"|"+col);
                // The menu opens at the click point, in the coordinates of the table that received
                // the event.
                contextMenu.show(evt.getComponent(), evt.getX(), evt.getY());
            }
        }       
    }
    
    /**
     * Returns true as soon as one element is true. It returns false for an all-false or empty
     * array.
     */
    private boolean isAny(boolean[] cols) {
        for(int i=0;i<cols.length;i++)
            if(cols[i])
                return true;
        return false;
    }
    
    /**
     * Public entry point for replacing the baseline. The same size rule as
     * TableModel.setDefaultValues applies.
     */
    public void setDefaultValues(double[][] defaultValues) {
        this.model.setDefaultValues(defaultValues);       
    }
    
    /**
     * The path is rebuilt on every call, so a matrix named "Rates" always maps to "Rates.props" in
     * the app's runtime data directory.
     */
    private File propertiesFile() {
        String appName = PlatformSettings.GetApplicationNameFromFile(this.appPath);
        // Widths are stored in "<matrix name>.props" under the app's runtime data directory.
        return new File(PlatformSettings.GetApplicationRuntimeDataDirectory(appName), matrix.getName() +".props");
    }
    
    /**
     * With null, the current on-screen widths are saved. Only positive widths are written, as
     * "columnN.width". The builder starts empty, so the saved file holds only these keys.
     */
    private void saveColumnWidths(int[] colWidths) throws ConfigurationException {
        if(colWidths == null) {
            // The view column model is read, which matches model order because reordering is
            // disabled.
            TableColumnModel colModel = jTable.getColumnModel();
            int numColumns = colModel.getColumnCount();
            colWidths = new int[numColumns];
            
            for(int i = 0; i < numColumns; i++) {
                // getWidth gives the current on-screen width, which reflects any drag the user
                // just finished.
                colWidths[i] = colModel.getColumn(i).getWidth();
            }
        }
        Parameters params = new Parameters();
        
        FileBasedConfigurationBuilder<FileBasedConfiguration> builder =
          new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class);
        // A comma list delimiter is configured. The stored values are single integers, so no value
        // is ever split.
        builder.configure(params.properties()
                          .setListDelimiterHandler(new DefaultListDelimiterHandler(','))); 
        // No file is attached yet, so this configuration starts empty, and the old file's contents
        // are not merged in.
        FileBasedConfiguration config = builder.getConfiguration();
        
        for(int i = 0;i < colWidths.length; i++) {
            if(colWidths[i] > 0) {
                String colName = "column"+i+".width";
                // For widths {120, 0, 80} this writes column0.width=120 and column2.width=80.
                // Column 1 gets no key, and restoring later leaves it at its default.
                config.addProperty(colName, colWidths[i]);
            }
        }
        // The file is attached only after the keys are added, so save writes exactly this set.
        builder.getFileHandler().setFile(propertiesFile());
        // A save failure surfaces as ConfigurationException. The header listener and the
        // constructor's try block both log it without stopping the panel.
        builder.save();
    }
    
    private void restoreColumnWidths() throws ConfigurationException {
                
        // With no properties file, the widths saved in Preferences are used. They are copied to a
        // properties file only if at least one is positive.
        if(!propertiesFile().exists()) {
            // now retrieve from Preferences, if any
            int[] colWidths = restoreColumnWidthsFromPreferences();
            if(colWidths != null) {
                boolean hasValue = false;
                for(int i=0;i < colWidths.length; i++) {
                    if(colWidths[i] > 0) {
                        hasValue = true;
                        break;
                    }
                }
                if(hasValue)
                    saveColumnWidths(colWidths);
            }
        } else {
            Configurations configs = new Configurations();
            // The file is parsed fresh each time. A malformed file throws, and the constructor's
            // catch logs it.
            PropertiesConfiguration configuration = configs.properties(propertiesFile());
            TableColumnModel colModel = jTable.getColumnModel();
            int numColumns = colModel.getColumnCount();
            for(int i = 0; i < numColumns; i++) {
                String colName = "column"+i+".width";
                // A missing key reads as 0 and leaves that column's width unchanged.
                int colWidth = configuration.getInt(colName, 0);
                if(colWidth > 0) {
                    // Because auto-resize is off, the preferred width becomes the column's
                    // displayed width.
                    colModel.getColumn(i).setPreferredWidth(colWidth);
                }
            }
        }
    }
    
    private int[] restoreColumnWidthsFromPreferences() {
        if(preferences == null) 
            return null;
        // Keys have the form "F:M:C" for save file name F, matrix name M and column name C. The
        // column name is appended per column below.
        String prefix = this.appPath.getName()+ ":" + matrix.getName() + ":";
        TableColumnModel colModel = jTable.getColumnModel();
        int numColumns = colModel.getColumnCount();
        int[] retval = new int[numColumns];
        for(int i=0;i<numColumns; i++) {            
            // A missing key yields -1, which is never applied and never counts as a saved width.
            retval[i] = preferences.getInt(prefix + columns[i].getName(), -1);
            if(retval[i] > 0)
                colModel.getColumn(i).setPreferredWidth(retval[i]);
        }
        // The array is returned even when every entry is -1. restoreColumnWidths checks for a
        // positive entry before saving.
        return retval;
    }
        
    @Override
    public void close() {
        // Only the realtime listener is removed. Comments and widths have already been saved when
        // they changed.
        realtimeData.removePropertyChangeListener(this);
    }
    
    /**
     * This table model keeps every cell as display text plus a number, and tracks pending user
     * edits and the default baseline.
     */
    @SuppressWarnings("serial")
	class TableModel extends AbstractTableModel {
        
        /**
         * cellValues holds the display text, and currentValues holds the numbers behind it.
         * cellEdited marks pending edits. defaultValues is the baseline for highlighting and app
         * updates.
         */
        String[][] cellVariableNames;
        /**
         * Every array below is sized [rowNames.length][columns.length] and indexed [row][column].
         */
        String[][] cellValues;
        boolean[][] cellEdited;
        double[][] defaultValues;
        double[][] currentValues;
        /**
         * Baseline text for string columns. The panel constructor fills it directly and updateApp
         * updates it. Entries for non-string columns stay null.
         */
        String[][] defaultStrings;
        
        public TableModel() {
            // The variable names are fixed at construction, and every later lookup between a cell
            // and its variable goes through this array.
            cellVariableNames = new String[rowNames.length][columns.length];
            cellValues = new String[rowNames.length][columns.length];
            cellEdited = new boolean[rowNames.length][columns.length];
            currentValues = new double[rowNames.length][columns.length];
            defaultStrings = new String[rowNames.length][columns.length];
            for(int i=0;i<rowNames.length;i++) {
                cellVariableNames[i] = new String[columns.length];
                cellValues[i] = new String[columns.length];
                for(int j=0;j<columns.length;j++) {
                    // Each cell maps to the variable "<matrix>.<column>.<row>".
                    cellVariableNames[i][j] = matrix.getName()+"."+columns[j].getName()+"."+rowNames[i];
                    // "?" is shown until realtimeData first holds a value for the cell.
                    cellValues[i][j] = "?";
                    cellEdited[i][j] = false;
                }
            }
        }
        
        public void setDefaultValues(double[][] defaultValues) {
            // Defaults are accepted only if they are non-empty and match the row and column
            // counts. Otherwise the previous defaults stay. If they were never set, they remain
            // null and no cell counts as non-default.
            if(defaultValues != null && defaultValues.length == currentValues.length && defaultValues.length > 0 && defaultValues[0].length == currentValues[0].length) {
                // A fresh copy is stored, so later changes to the caller's array do not affect
                // highlighting or updateApp.
                this.defaultValues = new double[defaultValues.length][defaultValues[0].length];
                for(int i=0;i<defaultValues.length; i++) {
                    System.arraycopy(defaultValues[i], 0, this.defaultValues[i], 0, defaultValues[i].length);
                }
            }
        }
        
        public int getRowCount() {
            // The row count is the length of rowNames and never changes after construction.
            return rowNames.length;
        }
        
        public int getColumnCount() {
            return columns.length;
        }
        
        /**
         * For string columns this stays 0, because neither updateData nor setValueAt stores a
         * number for them.
         */
        public double getCellDoubleValue(int row, int column) {
            return currentValues[row][column];
        }
        
        public String getCellVariable(int row, int column) {
            return cellVariableNames[row][column];
        }
        /**
         * The raw stored text is returned, including any HTML. The edit marker is added only here,
         * so the stored text never carries it.
         */
        public Object getValueAt(int rowIndex, int columnIndex) {
            String ret = cellValues[rowIndex][columnIndex];
            if(cellEdited[rowIndex][columnIndex]) {
                // An edited cell is shown with a trailing asterisk. For HTML text the asterisk
                // goes before the first closing tag so it stays inside the markup. For example,
                // "<html><b>5</b></html>" becomes "<html><b>5*</b></html>", and "3.5" becomes
                // "3.5*".
                if(ret.toLowerCase().contains("<html>") && ret.contains("</"))
                    ret = ret.replaceFirst("</", "*</"); // put the asterisk in front of the closing </something>
                else
                    ret = ret + "*";
            }
            return ret;
        }
        
        public String getCellValue(int row, int col) {
            // This gives trimmed plain text without the edit asterisk, as used by the export. If
            // HTML parsing fails, the markup is returned as is.
            String retval = cellValues[row][col].trim();
            if(retval.toLowerCase().startsWith("<html>")) {
                Html2Text h2t = new Html2Text();
                try {
                    h2t.parse(retval); 
                    retval = h2t.getText();
                } catch(Exception e) {}
            }
            return retval;
        }
        
        /**
         * Reporting String for every column makes JTable pick its string defaults wherever no
         * column renderer or editor is set.
         */
        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }
        
        public String getColumnName (int column) {
            // Header text comes from the column's display header, not its variable name. Export
            // and import use getName instead.
            return columns[column].getColumnDisplayHeader();
        }
        
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Type 1 cells are shown through formatDate and are never editable, even when the
            // column is user editable.
            return columns[columnIndex].isUserEditable() && columns[columnIndex].getColumnDisplayType() != 1;
        }
        
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // This guard is what lets import call setValueAt on every cell without checking
            // editability itself.
            if(!isCellEditable(rowIndex, columnIndex))
                return;
            // Display type 0 is the plain numeric case. The text is parsed with
            // Double.parseDouble, so any locale-specific formatting from formatNumeric has to be
            // typed back in plain Java form.
            if(columns[columnIndex].getColumnDisplayType() == 0) {
                try {
                    double newValue = Double.parseDouble(aValue.toString());
                    // A cell is marked as edited only if the parsed value actually differs.
                    // Unparseable text is dropped silently. The stored text is Java's double form,
                    // so "1e3" becomes "1000.0".
                    if (DoubleMath.NotEqualTo(newValue, currentValues[rowIndex][columnIndex])) {
                        // The raw double text is stored, not formatNumeric output, so an edited
                        // cell can look different from its neighbours until updateData formats it
                        // again after sending.
                        cellValues[rowIndex][columnIndex] = ""+newValue;
                        cellEdited[rowIndex][columnIndex] = true;
                        currentValues[rowIndex][columnIndex] = newValue;
                    }
                } catch(Exception e) {
                    // ignore
                }                
            } else if (columns[columnIndex].getColumnDisplayType() == 2) {
                // Text not found in the column's string map gives a negative index and is ignored.
                // The stored number is the map index.
                int index = columns[columnIndex].getMappedStringIndex(aValue.toString());
                if (index < 0) {
                    return;
                }
                // The current value is compared as an int, because string-mapped cells hold whole
                // map indexes.
                if ((int)currentValues[rowIndex][columnIndex] != index) {
                    currentValues[rowIndex][columnIndex] = index;
                    // The display text is re-derived from the index, so the cell shows the map's
                    // own spelling of the chosen entry.
                    cellValues[rowIndex][columnIndex] = columns[columnIndex].formatStringMap((double) index);
                    cellEdited[rowIndex][columnIndex] = true;
                }                
            } else if (columns[columnIndex].getColumnDisplayType() == MixedMatrixColumn.STRING_TYPE) {
                String newValue = aValue.toString();
                // String cells compare against the current display text. Typing back the same text
                // sets no flag, while any change, even from "?", marks the cell edited.
                if (!newValue.equals(cellValues[rowIndex][columnIndex])) {
                    cellValues[rowIndex][columnIndex] = newValue;
                    cellEdited[rowIndex][columnIndex] = true;
                }
            }
        }
        
        public void updateData() {
            for(int i=0;i<cellVariableNames.length; i++) {
                for(int j=0;j<cellVariableNames[i].length; j++) {
                    // Cells with pending user edits are skipped, so live updates never overwrite a
                    // value the user has typed but not yet sent. A cell with no realtime value
                    // keeps its previous text, which is "?" until the first value arrives.
                    if(!cellEdited[i][j]) {
                        if(columns[j].getColumnDisplayType() == MixedMatrixColumn.STRING_TYPE) {
                            if(realtimeData.hasStringValue(cellVariableNames[i][j]))
                                cellValues[i][j] = realtimeData.getStringValue(cellVariableNames[i][j]);
                        } else if(realtimeData.hasDoubleValue(cellVariableNames[i][j])) {
                            // The number is stored before formatting, so colour mappers and the
                            // non-default check see the raw value, not the formatted text.
                            double val = realtimeData.getDoubleValue(cellVariableNames[i][j]);
                            currentValues[i][j] = val;   
                            // Only types 0, 1 and 2 are formatted. Any other display type updates
                            // currentValues but keeps its previous text.
                            switch(columns[j].getColumnDisplayType()) {
                                case 0:    
                                    cellValues[i][j] = columns[j].formatNumeric(val);
                                    break;
                                case 1: 
                                    cellValues[i][j] = columns[j].formatDate(val);
                                    break;
                                case 2: 
                                    cellValues[i][j] = columns[j].formatStringMap(val);
                                    break;
                            }
                        }
                    }
                }
            }     
            // One whole-table event per refresh repaints every cell, rather than firing an event
            // per changed cell.
            fireTableDataChanged();
        }
        
        void updateApp() {
            // These lists are parallel: entry k of the names, values and old values describes the
            // same cell.
            ArrayList<String> varNames = new ArrayList<String>();
            ArrayList<Double> varValues = new ArrayList<Double>();
            ArrayList<Double> oldValues = new ArrayList<Double>();
            ArrayList<String> stringNames = new ArrayList<String>();
            ArrayList<String> stringValues = new ArrayList<String>();
            ArrayList<String> stringOldValues = new ArrayList<String>();
            
            for(int i=0;i<cellVariableNames.length; i++) {
                for(int j=0;j<cellVariableNames[i].length; j++) {
                    // Only editable cells whose current value differs from the default are
                    // offered. The old value shown is the stored default.
                    if(isNonDefaultValue(i, j) && columns[j].getColumnDisplayType() == MixedMatrixColumn.STRING_TYPE) {
                        stringNames.add(cellVariableNames[i][j]);
                        stringValues.add(cellValues[i][j]);
                        stringOldValues.add(defaultStrings[i][j]);
                    } else if(isNonDefaultValue(i, j)) {
                        varNames.add(cellVariableNames[i][j]);
                        varValues.add(currentValues[i][j]);
                        oldValues.add(defaultValues[i][j]);
                    }
                }
            }
            
            // The boxed lists are converted to the primitive arrays that the confirmation dialog
            // takes.
            String[] variables = varNames.toArray(new String[varNames.size()]);
            double[] values = new double[varNames.size()];
            double[] old = new double[varNames.size()];
            for(int i=0;i<values.length; i++) {
                values[i] = varValues.get(i);
                old[i] = oldValues.get(i);
            }
            
            Window parent = SwingUtilities.getWindowAncestor(MixedMatrixRuntimeUIPanel.this);
            String[] stringVariables = stringNames.toArray(new String[stringNames.size()]);
            
            // The dialog receives the numeric and string variables separately, each with new
            // values and old baselines.
            ConfirmAppUpdateDialog dialog = new ConfirmAppUpdateDialog(parent, variables, values, old, stringVariables,
                    stringValues.toArray(new String[stringValues.size()]), stringOldValues.toArray(new String[stringOldValues.size()]));
            dialog.setLocationRelativeTo(MixedMatrixRuntimeUIPanel.this);
            dialog.setVisible(true);
            
            // A return status of 0 ends here, and nothing is written.
            if(dialog.getReturnStatus() == 0)
                return;           
            // Values are read back from the dialog and not from the model, so the values written
            // are the ones the dialog returns for the selected rows.
            String[] selectedVariables = dialog.getSelectedVariables();
            values = dialog.getSelectedVariableValues();
            String[] selectedStringVariables = dialog.getSelectedStringVariables();
            String[] selectedStringValues = dialog.getSelectedStringVariableValues();
            try {
                // Numeric variables are written first. If that call throws, the string variables
                // are not written and no default or flag changes.
                Design.UpdateAppConfigurableVariables(appPath, selectedVariables, values);
                Design.UpdateAppConfigurableStringVariables(appPath, selectedStringVariables, selectedStringValues);
                // The values written to the app become the new defaults, and their pending flags
                // clear. Cells the user deselected in the dialog keep their edit marker.
                for(int i=0;i<cellVariableNames.length; i++) {
                    for(int j=0;j<cellVariableNames[i].length; j++) {
                        // Each cell is matched by variable name against every selected entry, so
                        // the work grows with cells times selections.
                        for(int k=0;k<selectedVariables.length;k++) {
                            if(cellVariableNames[i][j].equals(selectedVariables[k])) {
                                // The written value becomes the baseline. For a cell with default
                                // 5 and current value 7, writing 7 makes the default 7 and removes
                                // its highlight.
                                defaultValues[i][j] = values[k];
                                cellEdited[i][j] = false;
                                break;
                            }
                        }
                        for(int k=0;k<selectedStringVariables.length;k++) {
                            if(cellVariableNames[i][j].equals(selectedStringVariables[k])) {
                                defaultStrings[i][j] = selectedStringValues[k];
                                cellEdited[i][j] = false;
                                break;
                            }
                        }
                    }
                }  
                // A repaint is enough here, because only the defaults and flags changed and the
                // cell text stays the same.
                jTable.repaint();
            } catch(Exception ex) {
                JOptionPane.showMessageDialog(MixedMatrixRuntimeUIPanel.this, "Error updating values in application: "+ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }    
        }
        
        
        
        /**
         * The renderers call this for every painted cell, so it stays a plain comparison with no
         * lookups.
         */
        public boolean isNonDefaultValue(int row, int col) {
            // This is true only when defaults are set and the cell is editable. The cell's current
            // value must also differ from its default. updateApp relies on this to read
            // defaultValues safely.
            if(columns[col].getColumnDisplayType() == MixedMatrixColumn.STRING_TYPE)
                return defaultValues != null && isCellEditable(row,col) && !cellValues[row][col].equals(defaultStrings[row][col]);
            return defaultValues != null && isCellEditable(row,col) && DoubleMath.NotEqualTo(defaultValues[row][col], currentValues[row][col]);
        }
        
        public void sendUpdates() throws Exception {
            // Numeric and string edits are gathered in parallel lists, and only cells flagged as
            // edited are included.
            ArrayList<String> varNames = new ArrayList<String>();
            ArrayList<Double> varValues = new ArrayList<Double>();
            ArrayList<String> stringNames = new ArrayList<String>();
            ArrayList<String> stringValues = new ArrayList<String>();
                        
            for(int i=0;i<cellVariableNames.length; i++) {
                for(int j=0;j<cellVariableNames[0].length; j++) {
                    // The edit flag is cleared only after the remote call that sends the value
                    // succeeds.
                    if(cellEdited[i][j] && columns[j].getColumnDisplayType() == MixedMatrixColumn.STRING_TYPE) {
                        stringNames.add(cellVariableNames[i][j]);
                        stringValues.add(cellValues[i][j]);
                    } else if(cellEdited[i][j]) {
                        varNames.add(cellVariableNames[i][j]);
                        varValues.add(currentValues[i][j]);
                    }
                }
            }
            // The remote interface is looked up from the app path on each send, not cached.
            IAppRemoteInterface gappInterface = RuntimeApp.getRemoteInterface(appPath) ;
            if(stringNames.size() > 0) {
                // Strings are sent first and their flags cleared at once. If the numeric call
                // below then throws, the string cells show as sent while the numeric cells stay
                // pending.
                gappInterface.updateApplicationStringVariables(stringNames.toArray(new String[stringNames.size()]), stringValues.toArray(new String[stringValues.size()]));
                clearEdited(stringNames);
            }
            // With nothing edited, no remote call is made.
            if(varNames.size() < 1) {
                jTable.repaint();
                return;
            }
            // The boxed values are unboxed into the primitive array the remote call takes, in the
            // same order as the names.
            String[] names = new String[varValues.size()];
            double[] values = new double[varValues.size()];
            for(int i=0;i<varValues.size();i++) {
                names[i] = varNames.get(i);
                values[i] = varValues.get(i);
            }
            
			// An exception here propagates to updateButtonActionPerformed, which shows it. The
			// numeric flags then stay set, so the user can press Update again.
			gappInterface.updateApplicationVariables(names, values);
            clearEdited(varNames);
            jTable.repaint();
        }
        
        /**
         * Cells are matched by variable name, so only cells whose names were in the sent list lose
         * their edit marker.
         */
        private void clearEdited(ArrayList<String> names) {
            for(int i=0;i<cellVariableNames.length; i++) {
                for(int j=0;j<cellVariableNames[i].length; j++) {
                    if(names.contains(cellVariableNames[i][j]))
                        cellEdited[i][j] = false;
                }
            }
        }
    }

       
    /**
     * This renderer paints striped rows, highlights non-default values and marks cells that have
     * comments.
     */
    @SuppressWarnings("serial")
	class ColorCellRenderer extends DefaultTableCellRenderer {
        
        /**
         * Even-row background. Rows alternate with altBkgndColor.
         */
        Color bkgndColor;
        Color altBkgndColor;
        Color fgndColor;
        /**
         * The background for cells whose value differs from the design default, which overrides
         * the stripe.
         */
        Color nonDefaultCellBkgndColor;
        
        public ColorCellRenderer(Color bkgnd, Color altBkgnd, Color foregnd, Color nonDefaultCellBkg) {
            bkgndColor = bkgnd;
            altBkgndColor = altBkgnd;
            fgndColor = foregnd;
            nonDefaultCellBkgndColor = nonDefaultCellBkg;
        }
        
        /**
         * This per-instance flag is written in getTableCellRendererComponent and read in
         * paintComponent for the same cell.
         */
        boolean hasComments = false;
        
        public Component getTableCellRendererComponent
        (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component cell = super.getTableCellRendererComponent
            (table, value, isSelected, hasFocus, row, column);
            // Selected cells keep the default selection colours. Otherwise the non-default
            // highlight takes priority over the row striping.
            if (!isSelected) {
                // Row parity picks the stripe. For example, rows 0 and 2 get bkgndColor and row 1
                // gets altBkgndColor.
                if(row % 2 == 0)
                    cell.setBackground(bkgndColor);
                else
                    cell.setBackground(altBkgndColor);
                if(model.isNonDefaultValue(row,column))
                    cell.setBackground(nonDefaultCellBkgndColor); 
                // The foreground is reset on every call, because one renderer component is reused
                // for many cells.
                cell.setForeground(fgndColor);
            }
            // One renderer instance paints many cells. The comment flag must therefore be set on
            // every call, before paintComponent runs for that cell.
            hasComments = comments.hasComment(model.getCellVariable(row,column));
            return cell;
        }
        
        /**
         * The default cell painting runs first, then the comment marker is drawn over it.
         */
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if(hasComments) {
                Graphics2D g2d = (Graphics2D)g;
                g2d.setColor(Color.blue);
                // This fills a 4-pixel blue triangle in the top-right corner, with points (w-4,0),
                // (w,4) and (w,0), marking a cell that has a comment.
                g2d.fillPolygon(new int[] { getWidth()-4, getWidth(), getWidth()}, new int[] { 0, 4, 0 }, 3);
            }
        }
    }
    
    /**
     * This renderer colours each cell from its own value through the column's value/colour pairs:
     * its number, or its text in a string column.
     */
    @SuppressWarnings("serial")
	class ColorRangeCellRenderer extends DefaultTableCellRenderer {
        NumberColorMapper mapper;
        StringColorMapper stringMapper;
        
        /**
         * Exactly one mapper is created, chosen by the column type. The render method tests
         * stringMapper to pick which one to use.
         */
        public ColorRangeCellRenderer(MixedMatrixColumn column) {
            if(column.getColumnType() == MixedMatrixColumn.STRING_TYPE)
                stringMapper = new StringColorMapper(column.getStringValueColors());
            else
                mapper = new NumberColorMapper(column.getValueColors());
        }
        
        public Component getTableCellRendererComponent
        (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component cell = super.getTableCellRendererComponent
            (table, value, isSelected, hasFocus, row, column);
            if (!isSelected) {
                // String columns are coloured from plain text, with HTML stripped and no edit
                // marker. Other columns use the stored number, so a pending numeric edit recolours
                // the cell at once.
                Color back = stringMapper != null ? stringMapper.getStringColor(model.getCellValue(row, column)) : mapper.getNumberColor(model.getCellDoubleValue(row, column));
                // The text colour is derived from the chosen background so it stays readable.
                Color fore = GuiUtilities.getTextForeground(back);
                cell.setBackground(back);
                cell.setForeground(fore);
            }
            // Unlike ColorCellRenderer, this renderer does no striping and no non-default
            // highlight. It only sets the value colour and the comment flag.
            hasComments = comments.hasComment(model.getCellVariable(row,column));
            return cell;
        }
        
        boolean hasComments = false;
        
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if(hasComments) {
                Graphics2D g2d = (Graphics2D)g;
                g2d.setColor(Color.blue);
                // The same 4-pixel comment triangle as in ColorCellRenderer.
                g2d.fillPolygon(new int[] { getWidth()-4, getWidth(), getWidth()}, new int[] { 0, 4, 0 }, 3);
            }
        }
    }

    /**
     * A table cell renderer which colors row based on values in a particular column.
     */
    @SuppressWarnings("serial")
	class RowColorCellRenderer extends DefaultTableCellRenderer {
        NumberColorMapper colorMapper;
        StringColorMapper stringColorMapper;
        /**
         * The colour column's viewable index, or -1 when it is hidden. This decides whether live
         * model values or design data drive the colour.
         */
        int colorViewableColumnIndex;
        /**
         * The column whose value decides every cell's colour in that row.
         */
        MixedMatrixColumn colorColumn;
        Color bkgndColor;
        Color altBkgndColor;
        Color nonDefaultCellBkgndColor;
        
        /**
         * Constructs a RowColorCellRenderer
         * @param colorColumn column whose values determine the row color
         * @param colorViewableColumnIndex index of that column among the viewable columns, or -1
         * @param bkgnd color for background (even row indexes)
         * @param altBkgnd color for alternate background (odd row indexes)
         * @param nonDefaultBg color for cells holding non-default values
         */
        public RowColorCellRenderer(MixedMatrixColumn colorColumn, int colorViewableColumnIndex, Color bkgnd, Color altBkgnd, Color nonDefaultBg) {
            this.colorColumn = colorColumn;
            this.colorViewableColumnIndex = colorViewableColumnIndex;
            bkgndColor = bkgnd;
            altBkgndColor = altBkgnd;
            this.nonDefaultCellBkgndColor = nonDefaultBg;
            // A mapper exists only when the colour column uses value-based colours. Without one,
            // every row falls back to striping.
            if(colorColumn != null && colorColumn.isValueBasedBackgroundColor()) {
                if(colorColumn.getColumnType() == MixedMatrixColumn.STRING_TYPE)
                    stringColorMapper = new StringColorMapper(colorColumn.getStringValueColors());
                else
                    colorMapper = new NumberColorMapper(colorColumn.getValueColors());
            } 
            setOpaque(true);
        }
        
        boolean hasComments = false;
        
        @Override
        public Component getTableCellRendererComponent(JTable table,
        Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component cell = super.getTableCellRendererComponent
            (table, value, isSelected, hasFocus, row, column);
            if (!isSelected) {
                Color back = null;
                if(stringColorMapper != null) {
                    // A visible colour column uses its plain live text. A hidden one uses its
                    // design-time string for this row.
                    back = stringColorMapper.getStringColor(colorViewableColumnIndex >= 0 ? model.getCellValue(row, colorViewableColumnIndex) : colorColumn.getColumnStringData(row));
                } else if(colorMapper != null) {
                    double val;
                    if(colorViewableColumnIndex >= 0) {
                        val = model.getCellDoubleValue(row, colorViewableColumnIndex);
                    } else {
                        // This is the fallback for a hidden colour column. A row beyond its data,
                        // or missing data, gives NaN, and NaN means striping.
                        if(colorColumn == null || colorColumn.getColumnData() == null || row >= colorColumn.getColumnData().length)
                            val = Double.NaN;
                        else
                            val = colorColumn.getColumnData()[row].getDoubleValue();
                    }
                    // Only a non-NaN value asks the mapper for a colour. Otherwise back stays null
                    // and striping applies.
                    if(!Double.isNaN(val))
                        back = colorMapper.getNumberColor(val);
                }
                
                // A mapped colour also sets a matching readable text colour. Without one, the row
                // gets its stripe and black text.
                if(back != null) {
                    cell.setBackground(back);
                    cell.setForeground(GuiUtilities.getTextForeground(back));
                } else {
                    if(row % 2 == 0)
                        cell.setBackground(bkgndColor);
                    else
                        cell.setBackground(altBkgndColor);    
                    cell.setForeground(java.awt.Color.black);
                }
                // The non-default highlight overrides the value-based row colour too.
                if(model.isNonDefaultValue(row,column))
                    cell.setBackground(nonDefaultCellBkgndColor);                 
            }
            // The comment flag belongs to this cell's own variable, not to the colour column's.
            hasComments = comments.hasComment(model.getCellVariable(row,column));
            
            return cell;
        }
        
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if(hasComments) {
                Graphics2D g2d = (Graphics2D)g;
                g2d.setColor(Color.blue);
                g2d.fillPolygon(new int[] { getWidth()-4, getWidth(), getWidth()}, new int[] { 0, 4, 0 }, 3);
            }
        }
    }
    
    /**
     * This editor shows HTML cell text as plain text while editing.
     */
    @SuppressWarnings("serial")
	class StringTableCellEditor extends DefaultCellEditor {
        StringTableCellEditor() {
            // The editor wraps a text field. Its edited text is handed to TableModel.setValueAt
            // when editing stops.
            super(new JTextField());
        }
        
        public Component getTableCellEditorComponent(JTable table,
        Object value, boolean isSelected, int row, int column) {
            // The editor opens on plain text, so the user never edits HTML markup. If parsing
            // fails, the original value is kept.
            if(value.toString().trim().toLowerCase().startsWith("<html>")) {
                Html2Text h2t = new Html2Text();
                try {
                    h2t.parse(value.toString()); 
                    value = h2t.getText();
                } catch(Exception e) {}
            }
            // The parent editor then loads the possibly stripped value into the text field.
            return super.getTableCellEditorComponent(table, value, isSelected, row, column);
        }        
    }
    
    /**
     * This table shows a cell's comment, if any, as a multi-line tooltip.
     */
    @SuppressWarnings("serial")
	class ToolTipTable extends JTable {
        public ToolTipTable() {
            super();
        }
        
        @Override
        public JToolTip createToolTip() {
            // The multi-line tooltip lets comments with several lines show as they were entered.
            MultiLineToolTip tip = new MultiLineToolTip();
            tip.setComponent(this);
            return tip;
        }
        
        /**
         * This override queries the shared comment store, so a comment appears as a tooltip as
         * soon as it is saved.
         */
        public String getToolTipText(MouseEvent event) {
            int row = rowAtPoint(event.getPoint());
            int col = columnAtPoint(event.getPoint());
            
            // Outside any cell there is no tooltip.
            if (row < 0 || row >= getRowCount() || col < 0 || col >= getColumnCount())
                return null;
            
            // View and model indexes are the same here because reordering is disabled and no
            // sorter is installed.
            String var = model.getCellVariable(row, col);
            if(comments.hasComment(var)) {
                return comments.getComment(var);
            }
            return null;
        }
    }
     
    /**
     * Builds the layout: the title at the top, the table scroll pane in the centre and the button
     * row at the bottom. It also builds the popup menu that holds the single Comment item.
     */
    private void initComponents() {//GEN-BEGIN:initComponents

        contextMenu = new javax.swing.JPopupMenu();
        commentMenu = new javax.swing.JMenuItem();
        jPanel1 = new javax.swing.JPanel();
        titleLabel = new javax.swing.JLabel();
        updatePanel = new javax.swing.JPanel();
        importButton = new javax.swing.JButton();
        exportButton = new javax.swing.JButton();
        updateAppButton = new javax.swing.JButton();
        updateButton = new javax.swing.JButton();
        tableScrollPane = new javax.swing.JScrollPane();

        commentMenu.setText("Comment");
        commentMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                commentMenuActionPerformed(evt);
            }
        });

        // The menu has only the Comment item. Its action command is set before each show in
        // jTableMouseReleased.
        contextMenu.add(commentMenu);

        setLayout(new java.awt.BorderLayout());

        // The title uses a bold 14-point Arial font. The constructor then replaces the placeholder
        // text with the matrix's display title.
        titleLabel.setFont(new java.awt.Font("Arial", 1, 14));
        titleLabel.setText("Title");
        jPanel1.add(titleLabel);

        add(jPanel1, java.awt.BorderLayout.PAGE_START);

        // A wrap layout lets the buttons move to a new line when the panel is narrow instead of
        // being clipped.
        WrapLayout wrapLayout1 = new WrapLayout();
        wrapLayout1.setAlignment(2);
        updatePanel.setLayout(wrapLayout1);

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

        add(updatePanel, java.awt.BorderLayout.PAGE_END);

        add(tableScrollPane, java.awt.BorderLayout.CENTER);

    }//GEN-END:initComponents

    /**
     * Opens the comment dialog for the cell whose position was stored in the action command when
     * the menu was shown.
     */
    private void commentMenuActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_commentMenuActionPerformed
        
        try {
            String cmd = commentMenu.getActionCommand();
            int idx = cmd.indexOf("|");
            // For the command "3|1", row is 3 and column is 1. A malformed command throws and ends
            // in the error dialog below.
            int row = Integer.parseInt(cmd.substring(0, idx));
            int col = Integer.parseInt(cmd.substring(idx+1));
            
            // The row and column come from the click and may be -1 or out of range.
            if(row < 0 || row >= jTable.getRowCount() || col < 0 || col >= jTable.getColumnCount()) 
                return;
            
            // Comments are keyed by cell variable name, so a comment follows its variable rather
            // than its grid position.
            String var = model.getCellVariable(row, col);
            String comment = comments.getComment(var); 
            Window parent = SwingUtilities.getWindowAncestor(this);
            // The dialog opens with the cell's current comment.
            CommentsDialog dialog = new CommentsDialog(parent, comment);
            dialog.setVisible(true);
            
            if(dialog.getReturnStatus() == 0)
                return;
            
            // The dialog's text replaces the previous comment for this variable.
            comments.setComment(var, dialog.getComments());
            // Comments are saved at once, so a cancelled dialog above leaves the stored comments
            // unchanged.
            comments.save();  
            
        } catch(Exception ex) {
            // Any failure, from parsing the command through saving, is shown to the user and
            // logged.
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Error saving comments", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace(System.err);
        }
    }//GEN-LAST:event_commentMenuActionPerformed
    
    private void updateAppButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_updateAppButtonActionPerformed
        // All confirmation, writing and error reporting happen inside the model.
        model.updateApp();
    }//GEN-LAST:event_updateAppButtonActionPerformed
    
    private void updateButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_updateButtonActionPerformed
        try {
            // Errors from sendUpdates, including remote failures, are caught here and shown in a
            // dialog.
            model.sendUpdates();
        } catch(Exception ex) {
            JOptionPane.showMessageDialog(MixedMatrixRuntimeUIPanel.this, "Error updating values in application: "+ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace(System.err);
        }        
    }//GEN-LAST:event_updateButtonActionPerformed
    
    private void exportButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_exportButtonActionPerformed
        // Export uses a CSV file chooser. The chooser result is compared before any file is
        // opened.
        ExtFileChooser fileChooser = new ExtFileChooser("csv", "CSV");
        // A chooser result of 1 ends here, and nothing is written.
        if(fileChooser.showSaveDialog(this) == 1)
            return;
        try {            
            // FileWriter replaces any existing content of the chosen file.
            File csvFile = fileChooser.getSelectedFile();
            int numCols = columns.length;
            int numRows = rowNames.length;
            
            // Try-with-resources closes the writer even when a write fails partway.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(csvFile))) {
                // write column headers first
                for (int i = 0; i < numCols; i++) {
                    // Each header starts with ", ", so the first field stays empty above the row
                    // names. For columns A and B the header line reads ", A, B".
                    writer.write(", ");
                    // Column names are cleaned the same way import cleans them, so an exported
                    // file passes import's header check.
                    writer.write(TextUtils.ToAlphaNumericAndUnderscore(columns[i].getName()));
                }
                writer.newLine();
                // write each row with name and cells
                for (int i = 0; i < numRows; i++) {
                    // Row names are cleaned the same way, so import's row name check matches what
                    // export wrote.
                    writer.write(TextUtils.ToAlphaNumericAndUnderscore(rowNames[i]));
                    for (int j = 0; j < numCols; j++) {
                        writer.write(", ");
                        // Cells are written as plain text. HTML is stripped by getCellValue, and
                        // edit asterisks are never included.
                        writer.write(model.getCellValue(i, j));
                    }
                    writer.newLine();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
            JOptionPane.showMessageDialog(this, "Error exporting to CSV file "+fileChooser.getSelectedFile().toString()+"\n"+ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_exportButtonActionPerformed
    
    /**
     * Reads a CSV file in export's layout and feeds each cell through setValueAt as a pending
     * edit.
     */
    private void importButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_importButtonActionPerformed
        ExtFileChooser fileChooser = new ExtFileChooser("csv", "CSV");
        // A chooser result of 1 ends here, and nothing is read.
        if(fileChooser.showOpenDialog(this) == 1)
            return;
        try {  
            File csvFile = fileChooser.getSelectedFile();
            int numCols = columns.length;
            int numRows = rowNames.length;
            
            try (BufferedReader reader = new BufferedReader(new FileReader(csvFile))) {
                String line = reader.readLine();
                // The first line must be the header. Its first token is the row-name field and is
                // not checked.
                String[] colNames = TextUtils.tokenize(line, ',', true);
                // The import must have one token more than the displayed column count, for the
                // row-name field. Names are compared case-insensitively after the same clean-up
                // used on export.
                if(colNames.length != numCols+1) {
                    // A column count mismatch aborts before any cell changes.
                    throw new IOException("Number of columns in file doesn't match the number of columns in display."); 
                    
                }
                // check column names first
                for(int i=0;i<numCols;i++) {
                    // Token i+1 is compared with display column i, because token 0 is the row-name
                    // field.
                    if(! colNames[i+1].equalsIgnoreCase(TextUtils.ToAlphaNumericAndUnderscore(columns[i].getName()))) {
                        throw new IOException("Column name ("+colNames[i+1]+" in CSV file name doesn't match column name "+columns[i].getName());
                    }                
                }
                
                // now update the model values
                for(int i=0;i<numRows;i++) {
                    line = reader.readLine();
                    // A file with fewer rows than the display stops here. Rows read so far stay
                    // applied, and no refresh follows.
                    if(line == null)
                        return;
                    String[] tokens = TextUtils.tokenize(line, ',', true);
                    // A row with a wrong field count or name aborts the import. Rows already read
                    // keep their pending edits.
                    if (tokens.length != columns.length+1)
                        throw new IOException("Number of columns in file at row " + i + " doesn't match");
                    if (! tokens[0].equalsIgnoreCase(TextUtils.ToAlphaNumericAndUnderscore(rowNames[i])))
                        throw new IOException("Row name (" + tokens[0] + " in CSV file name doesn't match row name " + rowNames[i]);
                    for (int j = 0; j < numCols; j++) {
                        // setValueAt ignores read-only and unparseable cells. Imported values only
                        // become pending edits and are not sent until Update.
                        model.setValueAt(tokens[j+1], i, j);
                    }
                }
                // refresh table
                jTable.revalidate();
                // A repaint shows the new pending values and their edit markers.
                jTable.repaint();
            }
        } catch(IOException ex) {
            ex.printStackTrace(System.err);
            JOptionPane.showMessageDialog(this, "Error importing from CSV file "+fileChooser.getSelectedFile().toString()+"\n"+ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_importButtonActionPerformed
    
    /**
     * Events with any other property name are ignored.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // Only "RealtimeData" events refresh the table.
        if(evt.getPropertyName().equals("RealtimeData")) {
            updateTableData();
        }        
    } 
    
    private void updateTableData() {
        // The refresh preserves pending edits, as updateData skips edited cells.
        model.updateData();
    }    
    
    private void notifyLinkListeners(String link) {
        // Without a link listener, header link clicks do nothing.
        if (linkListener != null) {
            linkListener.linkClicked(link);
        }
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JMenuItem commentMenu;
    /**
     * Right-click menu holding the Comment item, shown by jTableMouseReleased.
     */
    private javax.swing.JPopupMenu contextMenu;
    private javax.swing.JButton exportButton;
    private javax.swing.JButton importButton;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane tableScrollPane;
    private javax.swing.JLabel titleLabel;
    private javax.swing.JButton updateAppButton;
    /**
     * Disabled in the constructor when no column is user editable.
     */
    private javax.swing.JButton updateButton;
    private javax.swing.JPanel updatePanel;
    // End of variables declaration//GEN-END:variables

}
