/*
 * Holds a grid of Data cells stored column by column, where each MatrixColumn keeps one cell per
 * row name, and exposes that grid to the design's variable system, to a live table view, to report
 * tables and to CSV import. Name lookups go through resolveNumberVariable, getColumnIndex and
 * getRowIndex, which all ignore case, so a cell can be addressed as "Column.Row", "Column[r]" or
 * "Values[c][r]". The variable setters raise the transient valueModified flag. When
 * persistAcrossRestarts is on, threadCycleCompleted on the main thread writes the grid to a CSV in
 * the design's runtime folder and clears the flag, and applicationStarting reads that file back.
 * Columns hold a link to their matrix, which readResolve and setColumnAndRowName set up.
 */
package com.norsavia.components.matrix;

import com.norsavia.common.Data;
import com.norsavia.components.filein.ICsvDataMatrix;
import com.norsavia.components.report.IReportTableData;
import com.norsavia.components.tableview.NumberColorMapper;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.GAppBean;
import com.norsavia.design.IGAppThreadCycleListener;
import com.norsavia.design.runtime.RuntimeApp;
import com.norsavia.design.runtime.data.IAppLiveData;
import com.norsavia.design.runtime.data.IAppRuntimeData;
import com.norsavia.design.runtime.data.IHaveVariableAliases;
import com.norsavia.design.runtime.ui.ILinkListener;
import com.norsavia.design.runtime.ui.IRuntimeView;
import com.norsavia.design.runtime.ui.RuntimeViewPanel;
import com.norsavia.design.variables.IResolvedNumberArrayVariable;
import com.norsavia.design.variables.IResolvedNumberMatrixVariable;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.design.variables.ResolvedConstant;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.text.TextUtils;
import com.norsavia.utils.ui.GuiUtilities;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import javax.swing.SwingConstants;

/**
 * A matrix of values arranged by rows and columns.
 */
public class Matrix extends AbstractGAppBean
        implements
        GAppBean,
        Serializable,
        Cloneable,
        IRuntimeView,
        IReportTableData,
        IHaveVariableAliases,
        IGAppThreadCycleListener,
        ICsvDataMatrix {

    private static final long serialVersionUID = 1L;

    /**
     * Reserved names: NumberOfRows and NumberOfColumns resolve to constants whose writes are
     * ignored, and Values names the whole grid as a matrix variable or, with two subscripts, one
     * cell chosen by column then row.
     */
    private static final String NUM_ROWS_VARIABLE_NAME = "NumberOfRows";
    private static final String NUM_COLS_VARIABLE_NAME = "NumberOfColumns";
    private static final String VALUES_VARIABLE_NAME = "Values";

    /*
     * Array of all columns in the matrix. Each column refers to the same row names (held in the Matrix object.) Each
     * column may have numeric or string mapped data. Each column is identified by a unique name.
     */
    protected MatrixColumn[] columns;

    /**
     * Raised by each variable write and cleared only after a CSV save completes, so the file is
     * rewritten only after a change. Being transient, it is false on a deserialized instance.
     */
    private transient boolean valueModified = false;

    public Matrix() {
        super();
        // With this true, setRowNames resizes every column to the new row count.
        dynamicNumberOfRows = true;
    }

    /**
     * Runs after deserialization and points each column back at this instance, the same link that
     * setColumnAndRowName sets up.
     */
    private Object readResolve() {
        if (columns != null) {
            for (MatrixColumn col : columns) {
                col.setMatrix(this);
            }
        }
        return this;
    }

    @Override
    public MatrixColumn[] getColumns() {
        // Returns the live array, so changes made to its elements change the matrix itself.
        return columns;
    }

    /**
     * Keeps the original order and returns an empty array rather than null when no columns exist;
     * isRuntimeViewEnabled relies on this to decide whether there is anything to show.
     */
    public MatrixColumn[] getViewableColumns() {
        if (columns == null) {
            return new MatrixColumn[0];
        }
        ArrayList<MatrixColumn> retList = new ArrayList<>();
        for (MatrixColumn column : columns) {
            if (column.isDisplayColumn()) {
                retList.add(column);
            }
        }
        return retList.toArray(new MatrixColumn[retList.size()]);
    }

    /*
     * The title to be displayed over the series of row names, in live view. If blank, the header will be blank.
     */
    protected String rowNameTitle = "";

    public String getRowNameTitle() {
        return rowNameTitle;
    }

    public void setRowNameTitle(String rowNameTitle) {
        this.rowNameTitle = rowNameTitle;
    }

    /*
     * Alignment of the text in the row dimension header cell List of possible options is in
     * javax.swing.SwingConstants. Defaults to LEFT (2).
     */
    protected int rowHeaderTextHorizontalAlign = SwingConstants.LEFT;

    protected boolean dynamicNumberOfRows;
    /**
     * Shared by every column: index i of each column's data belongs to rowNames[i].
     */
    protected String[] rowNames;

    public int getRowHeaderTextHorizontalAlign() {
        return rowHeaderTextHorizontalAlign;
    }

    public void setRowHeaderTextHorizontalAlign(int rowHeaderTextHorizontalAlign) {
        this.rowHeaderTextHorizontalAlign = rowHeaderTextHorizontalAlign;
    }

    public String[] getRowNames() {
        return rowNames;
    }

    /**
     * Replaces both dimensions at once, links each column to this matrix and calls
     * captureInitialData on it. Any saved CSV is then deleted, because that file is matched by
     * names and would otherwise restore values into the new layout. The array of columns must not
     * be null.
     */
    public void setColumnAndRowName(MatrixColumn[] columns, String[] rowNames) {
        this.columns = columns;
        for (MatrixColumn col : columns) {
            col.setMatrix(this);
            col.captureInitialData();
        }
        this.rowNames = rowNames;

        deletePersistedData();
    }

    /**
     * Column data is resized only when dynamicNumberOfRows is set; otherwise the columns keep
     * their current length. The loop needs columns to be non-null.
     */
    @Override
    public void setRowNames(String[] rowNames) {
        this.rowNames = rowNames;
        if (dynamicNumberOfRows) {
            for (MatrixColumn col : columns) {
                col.setNumRows(this.rowNames.length);
            }
        }
    }

    /*
     * If true, the matrix will be displayed as a table of values within the runtime display. Defaults to false.
     */
    protected boolean displayAsTable = false;

    public boolean isDisplayAsTable() {
        return displayAsTable;
    }

    public void setDisplayAsTable(boolean displayAsTable) {
        this.displayAsTable = displayAsTable;
    }

    protected String displayTitle = "";

    public String getDisplayTitle() {
        return displayTitle;
    }

    public void setDisplayTitle(String displayTitle) {
        this.displayTitle = displayTitle;
    }

    /*
     * If true, matrix values will be saved to a CSV file and restored when the application is restarted.
     */
    protected boolean persistAcrossRestarts = false;

    public boolean isPersistAcrossRestarts() {
        return persistAcrossRestarts;
    }

    public void setPersistAcrossRestarts(boolean persistAcrossRestarts) {
        this.persistAcrossRestarts = persistAcrossRestarts;
    }

    protected boolean setRowColor = false;

    public boolean isSetRowColor() {
        return setRowColor;
    }

    public void setSetRowColor(boolean setRowColor) {
        this.setRowColor = setRowColor;
    }

    /**
     * -1 means no column is chosen; getCellStyle checks the range before using it.
     */
    protected int rowColorColumnIndex = -1;

    public int getRowColorColumnIndex() {
        return rowColorColumnIndex;
    }

    public void setRowColorColumnIndex(int rowColorColumnIndex) {
        this.rowColorColumnIndex = rowColorColumnIndex;
    }

    /**
     * Lazily built by getNumberColorMapper and keyed by zero-based matrix column index; being
     * transient, it is rebuilt after deserialization.
     */
    transient HashMap<Integer, NumberColorMapper> numberColorMappers;

    /**
     * Needs at least one column, and the first column must hold at least one cell; the other
     * columns are not checked.
     */
    @Override
    public boolean isConfigured() {
        return columns != null && columns.length > 0 && columns[0].columnData != null
                && columns[0].columnData.length > 0;
    }

    @Override
    public boolean hasNumberDesignVariables() {
        return true;
    }

    /**
     * Only the top level, meaning a null or blank path, lists arrays, one per column name; any
     * other path lists none.
     */
    @Override
    public String[] getNumberArrayVariableNames(String path) {
        if (path == null || path.trim().equals("")) {
            if (columns == null) {
                return new String[0];
            }
            String[] retval = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                retval[i] = columns[i].getName();
            }
            return retval;
        }
        return new String[0];
    }

    @Override
    public int getNumberArrayVariableSize(String variable) throws Exception {
        if (columns == null || rowNames == null) {
            return 0;
        }
        if (variable.equalsIgnoreCase(VALUES_VARIABLE_NAME)) {
            return columns.length;
        }
        if (getColumnIndex(variable) >= 0) {
            return rowNames.length;
        }
        return 0;
    }

    @Override
    public IResolvedNumberArrayVariable resolveNumberArrayVariable(String variable) throws Exception {
        if (columns != null) {
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].getName().trim().equalsIgnoreCase(variable.trim())) {
                    return new ResolvedMatrixColumnVariable(name + "." + variable, this, columns[i]);
                }
            }
        }
        throw new Exception("Invalid variable " + getName() + "." + variable);
    }

    @Override
    public Data[] getNumberArrayVariableValue(String variable) throws Exception {
        if (columns != null) {
            for (MatrixColumn column : columns) {
                if (column.getName().trim().equalsIgnoreCase(variable.trim())) {
                    return column.columnData;
                }
            }
        }
        throw new Exception("Invalid variable " + getName() + "." + variable);
    }

    @Override
    public String[] getNumberVariableBranchNames(String path) {
        if (path == null) {
            if (columns == null) {
                return new String[0];
            }
            String[] retval = new String[columns.length];
            for (int i = 0; i < retval.length; i++) {
                retval[i] = columns[i].getName();
            }
            return retval;
        }
        return new String[0];
    }

    @Override
    public String[] getNumberVariableNames(String path) {
        if (path == null) {
            return new String[] {
                NUM_COLS_VARIABLE_NAME,
                NUM_ROWS_VARIABLE_NAME
            };
        }
        if (getColumnIndex(path) >= 0) {
            String[] retval = new String[rowNames.length];
            System.arraycopy(rowNames, 0, retval, 0, rowNames.length);
            return retval;
        }
        return new String[0];
    }

    @Override
    public int getNumberVariableStatus(String variable) throws Exception {
        return resolveNumberVariable(variable).getNumberValue().getStatus();
    }

    @Override
    public Data getNumberVariableValue(String variable) throws Exception {
        return resolveNumberVariable(variable).getNumberValue();
    }

    @Override
    public boolean isValidNumberArrayVariable(String variable) {
        return getColumnIndex(variable) >= 0;
    }

    @Override
    public boolean isValidNumberVariable(String variable) {
        try {
            resolveNumberVariable(variable);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public void setNumberArrayVariableValue(String variable, Data[] value) throws Exception {
        int index = getColumnIndex(variable);
        if (index < 0) {
            throw new Exception("Invalid variable " + getName() + "." + variable);
        }
        MatrixColumn col = columns[index];
        for (int i = 0; i < value.length && i < col.columnData.length; i++) {
            col.columnData[i].setData(value[i]);
        }
        valueModified = true;
    }

    @Override
    public void setNumberVariableStatus(String variable, int status) throws Exception {
        if (variable.equalsIgnoreCase(NUM_ROWS_VARIABLE_NAME) || variable.equalsIgnoreCase(NUM_COLS_VARIABLE_NAME)) {
            return;
        }
        ((ResolvedMatrixCellVariable) resolveNumberVariable(variable)).setStatus(status);
        valueModified = true;
    }

    @Override
    public void setNumberVariableValue(String variable, Data value) throws Exception {
        if (variable.equalsIgnoreCase(NUM_ROWS_VARIABLE_NAME) || variable.equalsIgnoreCase(NUM_COLS_VARIABLE_NAME)) {
            return;
        }
        resolveNumberVariable(variable).setNumberValue(value);
        valueModified = true;
    }

    @Override
    public IResolvedNumberMatrixVariable resolveNumberMatrixVariable(String variable) throws Exception {
        if (variable.equalsIgnoreCase(VALUES_VARIABLE_NAME)) {
            return new ResolvedMatrixVariable(name + "." + variable, this);
        }
        throw new Exception("Invalid variable " + name + "." + variable);
    }

    @Override
    public boolean isValidNumberMatrixVariable(String variable) {
        return variable.equalsIgnoreCase(VALUES_VARIABLE_NAME);
    }

    @Override
    public String[] getNumberMatrixVariableNames(String path) {
        if (path != null && !path.trim().isEmpty()) {
            return new String[0];
        }
        return new String[] { VALUES_VARIABLE_NAME };
    }

    /**
     * Lets callers mark the grid as changed, for example after writing through arrays from
     * getNumberArrayVariableValue or getMatrixColumnRowData, which leave the flag alone.
     */
    public void setValueModified(boolean val) {
        valueModified = val;
    }

    @Override
    public double[][] getMatrixRowColumnValue() {
        double[][] retval = new double[rowNames.length][columns.length];
        for (int i = 0; i < retval.length; i++) {
            for (int j = 0; j < retval[i].length; j++) {
                retval[i][j] = columns[j].getColumnData()[i].getDoubleValue();
            }
        }
        return retval;
    }

    @Override
    public Data[][] getMatrixColumnRowData() {
        Data[][] data = new Data[columns.length][];
        for (int i = 0; i < columns.length; i++) {
            data[i] = columns[i].getColumnData();
        }
        return data;
    }

    @Override
    public void setMatrixColumnRowData(Data[][] newData) {
        for (int i = 0; i < columns.length && i < newData.length; i++) {
            Data[] colData = columns[i].getColumnData();
            for (int j = 0; j < colData.length && j < newData[i].length; j++) {
                colData[j].setData(newData[i][j]);
            }
        }
    }

    @Override
    public void setMatrixValue(int row, int col, double value) {
        columns[col].getColumnData()[row].setDoubleValue(value);
    }

    @Override
    public boolean isVariableValueConfigurable(String variable) {
        return isValidNumberVariable(variable);
    }

    @Override
    public void setVariableConfigurableValue(String variable, double value) throws Exception {
        setNumberVariableValue(variable, new Data(System.currentTimeMillis(), value, 0));
        // The saved app keeps a column's initial data, so the new value must become part of it.
        for (MatrixColumn col : columns) {
            col.captureInitialData();
        }
    }

    @Override
    public String[] getSearchKeywords() {
        ArrayList<String> words = new ArrayList<>();
        Collections.addAll(words, super.getSearchKeywords());
        if (columns != null) {
            for (MatrixColumn col : columns) {
                words.add(col.getName());
                words.add(col.getColumnDisplayHeader());
            }
        }
        if (rowNames != null) {
            words.addAll(Arrays.asList(rowNames));
        }
        words.add(displayTitle);
        return words.toArray(new String[words.size()]);
    }

    @Override
    public String getStringVariableValue(String variable) throws Exception {
        if (isValidNumberArrayVariable(variable)) {
            Data[] vals = getNumberArrayVariableValue(variable);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < vals.length; i++) {
                builder.append(TextUtils.FormatDouble(Double.valueOf(vals[i].getDoubleValue())));
                if (i < vals.length - 1) {
                    builder.append(", ");
                }
            }
            return builder.toString();
        } else if (isValidNumberVariable(variable)) {
            return TextUtils.FormatDouble(getNumberVariableValue(variable).getDoubleValue());
        }
        throw new Exception("Invalid variable " + getName() + "." + variable);

    }

    @Override
    public void copyTransientProperties(GAppBean bean) throws Exception {
        Matrix from = (Matrix) bean;
        if (columns == null || columns.length < 1 || rowNames == null || rowNames.length < 1) {
            return;
        }
        for (int i = 0; i < columns.length; i++) {
            int fromColIndex = from.getColumnIndex(columns[i].getName());
            if (fromColIndex < 0) {
                continue;
            }
            for (int j = 0; j < rowNames.length; j++) {
                int fromRowIndex = from.getRowIndex(rowNames[j]);
                if (fromRowIndex < 0) {
                    continue;
                }
                columns[i].getColumnData()[j].setData(from.getColumns()[fromColIndex].getColumnData()[fromRowIndex]);
            }
        }
    }

    @Override
    public void applicationStarting() {
        if (!persistAcrossRestarts
                || getColumns() == null
                || getRowNames() == null
                || getColumns().length < 1
                || getRowNames().length < 1) {
            return;
        }
        loadPersistedValues();
    }

    private void loadPersistedValues() {
        // Null means no file or an empty file, and the current values then stay. The grid is
        // indexed [row][column]. Cells that DoubleMath.IsBad rejects are skipped, so only accepted
        // numbers replace data, each with status 0.
        double[][] persistedValues = getPersistedValues();
        if (persistedValues == null) {
            return;
        }
        for (int i = 0; i < columns.length; i++) {
            for (int j = 0; j < rowNames.length; j++) {
                if (!DoubleMath.IsBad(persistedValues[j][i])) {
                    columns[i].setColumnDataValue(j, persistedValues[j][i], 0);
                }
            }
        }
    }

    private File getPersistFile() {
        // The path uses the matrix name, so renaming the matrix points to a different file;
        // hasPersistedData and deletePersistedData use the same path.
        return new File(getDesign().getRuntimeFolder(), getName() + ".csv");
    }

    @Override
    public String[] getListeningThreadNames() {
        if (persistAcrossRestarts
                && getColumns() != null
                && getRowNames() != null
                && getColumns().length >= 1
                && getRowNames().length >= 1) {
            return new String[0];
        }
        return new String[] { "" };
    }

    @Override
    public void threadCycleCompleted(String threadName) {
        if (!persistAcrossRestarts
                || getColumns() == null
                || getRowNames() == null
                || getColumns().length < 1
                || getRowNames().length < 1) {
            return;
        }
        if (RuntimeApp.getRunningApp() != null
                && threadName != null
                && threadName.equals(RuntimeApp.getRunningApp().getMainThreadName())) {
            checkAndPersistValues(getPersistFile());
        }
    }

    private void checkAndPersistValues(File csvFile) {
        // Writes a header "RowNames, A, B" and then one line per row, such as "r1, 1.0, 2.0".
        // Names are written without quotes, and cells with status 2 are written as -99999.0. If an
        // IOException occurs the flag stays set, so the save is tried again after the next main
        // cycle.
        if (valueModified) {
            // Write the values to a CSV file
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(csvFile))) {
                writer.write("RowNames");
                for (MatrixColumn col : getColumns()) {
                    writer.write(", ");
                    writer.write(col.getName());
                }
                writer.newLine();

                for (int i = 0; i < rowNames.length; i++) {
                    writer.write(rowNames[i]);
                    for (MatrixColumn column : columns) {
                        writer.write(", ");
                        Data val = column.getColumnData()[i];
                        writer.write(
                                ""
                                        + (val.getStatus() == 2 ? -99999.0 : val.getDoubleValue()));
                    }
                    writer.newLine();
                }
                valueModified = false;
            } catch (IOException ex) {
                RuntimeApp.getRunningApp()
                        .getLogger()
                        .error("Error saving matrix ({}) to file {}", name, csvFile.getAbsolutePath(), ex);
            }
        }
    }

    private double[][] getPersistedValues() {
        // Every cell starts as -99999.0, so cells the file does not supply keep that value, which
        // loadPersistedValues passes to DoubleMath.IsBad.
        double[][] retval = new double[rowNames.length][columns.length];
        for (double[] retval1 : retval) {
            for (int j = 0; j < retval1.length; j++) {
                retval1[j] = -99999.0;
            }
        }
        File csvFile = getPersistFile();
        if (!csvFile.exists()) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(csvFile))) {
            String line = reader.readLine();
            if (line == null) {
                return null;
            }
            // Token 0 is the row-name label, which is why column matching starts at token 1.
            String[] tokens = TextUtils.tokenize(line, ',');
            HashMap<Integer, Integer> colIndices = new HashMap<>();
            // The header chooses which columns are read, matched by name ignoring case. Each
            // value is then taken from the position of that column's name in the header. Header
            // names with no matching column are skipped.
            for (int i = 1; i < tokens.length; i++) {
                String colname = TextUtils.StripDoubleQuotes(tokens[i]);
                for (int j = 0; j < columns.length; j++) {
                    if (columns[j].getName().equalsIgnoreCase(colname)) {
                        // Maps matrix column index to header token position. If the tokens after
                        // the first are B then A and the columns are A and B, the map is {0→2,
                        // 1→1}.
                        colIndices.put(j, i);
                        break;
                    }
                }
            }

            while ((line = reader.readLine()) != null) {
                // Blank lines are skipped. Each data line goes to the first row whose name equals
                // its first token, ignoring case, and lines naming no row are ignored.
                if (line.trim().equals("")) {
                    continue;
                }
                tokens = TextUtils.tokenize(line, ',');
                for (int i1 = 0; i1 < rowNames.length; i1++) {
                    if (rowNames[i1].equalsIgnoreCase(TextUtils.StripDoubleQuotes(tokens[0]))) {
                        for (Integer integer : colIndices.keySet()) {
                            int colIndex = integer;
                            try {
                                // The token is trimmed so the ", " spacing the writer uses parses.
                                // An unparsable token, or a line shorter than the header, leaves
                                // the fill value through the empty catch.
                                retval[i1][colIndex] = Double.parseDouble(tokens[colIndices.get(integer)].trim());
                            } catch (Exception ex) {
                            }
                        }
                        break;
                    }
                }
            }
        } catch (IOException ex) {
            // Read errors are logged, and any rows read before the error are still returned.
            RuntimeApp.getRunningApp()
                    .getLogger()
                    .error("Error loading matrix (" + getName() + ") values from file " + csvFile.getAbsolutePath(),
                            ex);
        }
        return retval;
    }

    /**
     * Any failure, including a file that does not exist, is ignored.
     */
    public void deletePersistedData() {
        try {
            File persistedFile = getPersistFile();
            persistedFile.delete();
        } catch (Exception ex) {
            // DO NOTHING
        }
    }

    @Override
    public IResolvedNumberVariable resolveNumberVariable(String variable) throws Exception {
        if (variable.equalsIgnoreCase(NUM_COLS_VARIABLE_NAME)) {
            return new ResolvedConstant(columns.length);
        }
        if (variable.equalsIgnoreCase(NUM_ROWS_VARIABLE_NAME)) {
            return new ResolvedConstant(rowNames.length);
        }
        ResolvedMatrixCellVariable retval = new ResolvedMatrixCellVariable(name + "." + variable, this, columns);

        String[] arraySubscripts = TextUtils.GetArraySubscripts(variable);
        if (arraySubscripts.length > 0) {
            String arrayName = variable.substring(0, variable.indexOf("[")).trim();
            if (arrayName.equalsIgnoreCase(VALUES_VARIABLE_NAME) && arraySubscripts.length > 1) {
                // The first subscript picks the column and the second picks the row. A Values
                // reference with only one subscript falls through to a column lookup of the name
                // "Values".
                IResolvedNumberVariable columnIndex = getDesign().resolveNumberVariable(arraySubscripts[0]);
                IResolvedNumberVariable rowIndex = getDesign().resolveNumberVariable(arraySubscripts[1]);
                retval.setColumnIndexVariable(columnIndex);
                retval.setRowIndexVariable(rowIndex);
                return retval;
            }

            int colIndex = getColumnIndex(arrayName);
            if (colIndex < 0) {
                throw new Exception("Invalid variable " + getName() + "." + variable);
            }
            IResolvedNumberVariable rowIndex = getDesign().resolveNumberVariable(arraySubscripts[0]);
            retval.setColumnIndex(colIndex);
            retval.setRowIndexVariable(rowIndex);
            return retval;
        }

        // A dotted name needs exactly two parts, so "A.B.C" is rejected.
        String[] tokens = TextUtils.tokenize(variable, '.');
        if (tokens.length == 2) {
            int colIndex = getColumnIndex(tokens[0]);
            if (colIndex >= 0) {
                int rowIndex = getRowIndex(tokens[1]);
                if (rowIndex >= 0) {
                    retval.setColumnIndex(colIndex);
                    retval.setRowIndex(rowIndex);
                    return retval;
                }

                throw new Exception("Invalid variable " + getName() + "." + variable);
            }

            throw new Exception("Invalid variable " + getName() + "." + variable);
        }

        throw new Exception("Invalid variable " + getName() + "." + variable);
    }

    /**
     * The first match wins, so among names equal ignoring case, only the earliest can be reached.
     * getRowIndex behaves the same way.
     */
    private int getColumnIndex(String columnName) {
        if (columns == null) {
            return -1;
        }

        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getName().equalsIgnoreCase(columnName)) {
                return i;
            }
        }
        return -1;
    }

    private int getRowIndex(String rowName) {
        if (rowNames == null) {
            return -1;
        }

        for (int i = 0; i < rowNames.length; i++) {
            if (rowNames[i].equalsIgnoreCase(rowName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks only that the file exists and is readable, not what it contains.
     */
    public boolean hasPersistedData() {
        File serFile = getPersistFile();
        return serFile.canRead();
    }

    /*
     * Runtime view methods
     */
    @Override
    public RuntimeViewPanel getRuntimeViewPanel(IAppRuntimeData data, ILinkListener listener) {
        return new MatrixRuntimeUIPanel(getDesign(), this, data, listener);
    }

    @Override
    public boolean hasSameConfiguration(GAppBean other) {

        // Compares the columns, table flag, titles, alignment, persistence flag and row names
        // before the inherited checks.
        Matrix oth = (Matrix) other;

        if (!TextUtils.deepEquals(columns, oth.columns)) {
            return false;
        }
        if (displayAsTable != oth.displayAsTable) {
            return false;
        }
        if (!TextUtils.equals(displayTitle, oth.displayTitle)) {
            return false;
        }
        if (persistAcrossRestarts != oth.persistAcrossRestarts) {
            return false;
        }
        if (rowHeaderTextHorizontalAlign != oth.rowHeaderTextHorizontalAlign) {
            return false;
        }
        if (!TextUtils.equals(rowNameTitle, oth.rowNameTitle)) {
            return false;
        }
        if (!TextUtils.deepEquals(rowNames, oth.rowNames)) {
            return false;
        }

        return super.hasSameConfiguration(other);
    }

    @Override
    public boolean isRuntimeViewEnabled() {
        if (getColumns() == null
                || getRowNames() == null
                || getRowNames().length < 1
                || getColumns().length < 1) {
            return false;
        }
        if (getRowNames().length < 1 || getColumns().length < 1) {
            return false;
        }
        if (getViewableColumns() == null || getViewableColumns().length < 1) {
            return false;
        }
        return displayAsTable;
    }

    /*
     * Methods for displaying values of the matrix in a table format.
     */
    @Override
    public int getNumberOfColumns() {
        // Table column 0 shows the row names, so table column k maps to columns[k-1].
        return columns.length + 1; // +1 for the row header column
    }

    @Override
    public int getNumberOfRows() {
        return rowNames.length;
    }

    @Override
    public String getColumnName(int col) {
        if (col == 0) {
            return rowNameTitle;
        }
        return columns[col - 1].getColumnDisplayHeader();
    }

    @Override
    public String getCellValue(int row, int col) {
        if (col == 0) {
            return rowNames[row].replace('_', ' ');
        }

        Data cellData = columns[col - 1].getColumnData()[row];
        if (cellData.isBad()) {
            return "BAD";
        }

        // 0 = numeric, 1 = date, anything else = string map
        switch (columns[col - 1].getColumnDisplayType()) {
            case 0: {
                return columns[col - 1].formatNumeric(cellData.getDoubleValue());
            }
            case 1: {
                return columns[col - 1].formatDate(cellData.getDoubleValue());
            }
            default: {
                return columns[col - 1].formatStringMap(cellData.getDoubleValue());
            }
        }
    }

    /**
     * Keyed by matrix column index, not table column. Each mapper is built from the column's value
     * colors on first use and reused after that.
     */
    private NumberColorMapper getNumberColorMapper(int col) {
        if (numberColorMappers == null) {
            numberColorMappers = new HashMap<>();
        }

        NumberColorMapper mapper = numberColorMappers.get(col);
        if (mapper == null) {
            mapper = new NumberColorMapper(columns[col].getValueColors());
            numberColorMappers.put(col, mapper);
        }
        return mapper;
    }

    @Override
    public String getCellStyle(int row, int col, String cellValue) {
        Color bkgColor = null;

        if (col == 0) {
            return null;
        }
        int colIdx = col - 1;

        if (setRowColor && rowColorColumnIndex >= 0 && columns != null && rowColorColumnIndex < columns.length
                && columns[rowColorColumnIndex] != null
                && columns[rowColorColumnIndex].isValueBasedBackgroundColor()) {
            // Adding 1 turns the matrix index into the table column that getCellValue expects.
            String colorCellValue = getCellValue(row, rowColorColumnIndex + 1);
            double dblValue = Double.NaN;
            try {
                dblValue = Double.parseDouble(colorCellValue);
            } catch (NumberFormatException ex) {
            }
            if (!Double.isNaN(dblValue)) {
                bkgColor = getNumberColorMapper(rowColorColumnIndex).getNumberColor(dblValue);
            }
        } else if (cellValue != null && columns[colIdx] != null && columns[colIdx].isValueBasedBackgroundColor()) {
            double dblValue = Double.NaN;
            try {
                dblValue = Double.parseDouble(cellValue);
            } catch (NumberFormatException ex) {
            }
            if (!Double.isNaN(dblValue)) {
                bkgColor = getNumberColorMapper(colIdx).getNumberColor(dblValue);
            }
        }

        // Use alternating colors for the rows
        if (bkgColor == null) {
            if (row % 2 == 1) {
                bkgColor = new Color(230, 230, 230);
            } else {
                bkgColor = Color.white;
            }
        }

        Color fgColor = GuiUtilities.getTextForeground(bkgColor);

        return "background: " + GuiUtilities.toHTMLColorCode(bkgColor) + "; color: "
                + GuiUtilities.toHTMLColorCode(fgColor);
    }

    @Override
    public String resolveVariableAlias(IAppLiveData liveData, String varName) {
        if (!varName.contains("[")) {
            return null;
        }

        String arrayName = varName.substring(0, varName.indexOf("[")).trim();
        String[] arraySubscripts = TextUtils.GetArraySubscripts(varName);
        if (arrayName.equalsIgnoreCase(VALUES_VARIABLE_NAME) && arraySubscripts.length == 2) {
            Double arrayIndex = liveData.getDoubleValue(arraySubscripts[0]);
            if (arrayIndex == null) {
                return null;
            }
            if (arrayIndex.intValue() >= 0 && arrayIndex.intValue() < columns.length) {
                return columns[arrayIndex.intValue()].getName() + "[" + arraySubscripts[1] + "]";
            }
        }
        return null;
    }
}
