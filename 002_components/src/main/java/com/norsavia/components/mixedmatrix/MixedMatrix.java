/*
 * Holds a grid of named rows and typed columns and exposes it to the application design as
 * variables: whole columns as number or string arrays, single cells as Column.Row or Column[r],
 * the whole grid as Values, plus NumberOfRows and NumberOfColumns. Name lookups go through
 * getColumnIndex and getRowIndex, which match case-insensitively. Every value setter marks
 * valueModified so that, with persistAcrossRestarts on, threadCycleCompleted on the main thread
 * writes the grid to a CSV file in the runtime folder. applicationStarting reads that file back
 * through getPersistedValues and restores the cells whose row and column names still match. The
 * same data feeds the runtime table view and reports through the table operations, which add a
 * leading row-name column and derive cell text and HTML colour styles.
 */
package com.norsavia.components.mixedmatrix;

import com.norsavia.common.Data;
import com.norsavia.components.filein.ICsvDataMatrix;
import com.norsavia.components.report.IReportTableData;
import com.norsavia.components.tableview.NumberColorMapper;
import com.norsavia.components.tableview.StringColorMapper;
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
import com.norsavia.design.variables.IResolvedMultidimensionalDataVariable;
import com.norsavia.design.variables.IResolvedNumberArrayVariable;
import com.norsavia.design.variables.IResolvedNumberMatrixVariable;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.design.variables.IResolvedStringArrayVariable;
import com.norsavia.design.variables.IResolvedStringMatrixVariable;
import com.norsavia.design.variables.IResolvedStringVariable;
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

/**
 * Columns whose getColumnType() is 3 are handled as string columns everywhere in this class; every
 * other type is handled as numeric, and each resolver throws when a name is used with the wrong
 * kind.
 */
@SuppressWarnings("serial")
public class MixedMatrix extends AbstractGAppBean implements GAppBean, Serializable,
                Cloneable, IRuntimeView, IReportTableData, IHaveVariableAliases, IGAppThreadCycleListener, ICsvDataMatrix {

    
    /**
     * Set by every value setter and cleared only after a complete save in checkAndPersistValues,
     * so a failed write is tried again on the next main-thread cycle; being transient, it starts
     * false after deserialization.
     */
    private transient boolean valueModified = false;

    private static final long serialVersionUID = 1L;

    private final static String NUM_ROWS_VARIABLE_NAME = "NumberOfRows";

    private final static String NUM_COLS_VARIABLE_NAME = "NumberOfColumns";

    private final static String VALUES_VARIABLE_NAME = "Values";

    /**
     * Each column holds one Data cell per row, with the cell index matching the index into
     * rowNames; the position in this array is the column index used by Values[c,r], by
     * rowColorColumnIndex and by the colour-mapper caches.
     */
    protected MixedMatrixColumn[] columns;

    {
        // Most of the time for this component should show all data
        dynamicNumberOfRows = true;
    }

    /**
     * Gets the columns in this matrix. Element zero is the first column.
     *
     * @return Returns the columns.
     */
    @Override
    public MixedMatrixColumn[] getColumns() {
        return columns;
    }
    
    /**
     * Builds a fresh array of only the columns flagged for display, in their original order; with
     * no columns it returns an empty array rather than null, so callers can test the length alone.
     */
    public MixedMatrixColumn [] getViewableColumns () {
        if (columns == null) {
            return new MixedMatrixColumn[0];
        }
        
        ArrayList<MixedMatrixColumn> retList = new ArrayList<MixedMatrixColumn> ();
        for (MixedMatrixColumn column : columns) {
            if (column.isDisplayColumn()) {
                retList.add(column);
            }
        }
        return retList.toArray(new MixedMatrixColumn[retList.size()]);        
    }

    protected String rowNameTitle = "";

    public String getRowNameTitle() {
        return rowNameTitle;
    }

    public void setRowNameTitle(String rowNameTitle) {
        this.rowNameTitle = rowNameTitle;
    }

    protected int rowHeaderTextHorizontalAlign = 2;

    /**
     * Has no initializer, so the instance block above leaves it true for new instances; while
     * true, setRowNames resizes every column to the new row count.
     */
    protected boolean dynamicNumberOfRows;

    protected String[] rowNames;

    public int getRowHeaderTextHorizontalAlign() {
        return rowHeaderTextHorizontalAlign;
    }

    public void setRowHeaderTextHorizontalAlign(int rowHeaderTextHorizontalAlign) {
        this.rowHeaderTextHorizontalAlign = rowHeaderTextHorizontalAlign;
    }

    /**
     * @return
     * @uml.property name="rowNames"
     */
    public String[] getRowNames() {
        return rowNames;
    }

    /**
     * Sets the columns and row names.
     *
     * @param columns
     * @param rowNames
     * @uml.property name="columns"
     */
    public void setColumnAndRowName(MixedMatrixColumn[] columns, String[] rowNames) {
        // Order matters here: the current cells become each column's initial data first, then the
        // persisted file is removed, so the next start begins from these design values instead of
        // reloading saved cells from the old layout.
        this.columns = columns;
        // Set the initial data for each column
        for (MixedMatrixColumn col : columns) {
            col.captureInitialData();
        }
        
        this.rowNames = rowNames;
        
        // This may result in partial erasing, which is accepted
        // (not easy to figure out). The blank rows
        // will be null values which are ignored. The blank
        // columns will not be loaded (no columns remain
        // that do not exist)
        deletePersistedData();
    }

    /**
     * Sets the row names
     *
     * @param rowNames
     * @uml.property name="rowNames"
     */
    @Override
    public void setRowNames(String[] rowNames) {
        this.rowNames = rowNames;

        // Columns must already be set; only a dynamic row count resizes them, otherwise they keep
        // their length even when it no longer matches rowNames.
        if (dynamicNumberOfRows) {
            for (MixedMatrixColumn col : columns) {
                col.setNumRows(this.rowNames.length);
            }
        }
    }

    protected boolean displayAsTable = false;

    /**
     * @return
     * @uml.property name="displayAsTable"
     */
    public boolean isDisplayAsTable() {
        return displayAsTable;
    }

    /**
     * @param displayAsTable
     * @uml.property name="displayAsTable"
     */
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

    /**
     * Enables both the CSV save after main-thread cycles and the restore in applicationStarting;
     * when false, neither touches the file.
     */
    protected boolean persistAcrossRestarts = false;

    public boolean isPersistAcrossRestarts() {
        return persistAcrossRestarts;
    }

    public void setPersistAcrossRestarts(boolean persistAcrossRestarts) {
        this.persistAcrossRestarts = persistAcrossRestarts;
    }

    /**
     * When true, rowColorColumnIndex names the column whose cell value colours the whole row in
     * getCellStyle; an index below zero or past the last column leaves per-cell colouring in
     * effect.
     */
    protected boolean setRowColor = false;

    /**
     * @return the setRowColor
     */
    public boolean isSetRowColor() {
        return setRowColor;
    }

    /**
     * @param setRowColor the setRowColor to set
     */
    public void setSetRowColor(boolean setRowColor) {
        this.setRowColor = setRowColor;
    }

    protected int rowColorColumnIndex = -1;

    /**
     * @return the rowColorColumnIndex
     */
    public int getRowColorColumnIndex() {
        return rowColorColumnIndex;
    }

    /**
     * @param rowColorColumnIndex the rowColorColumnIndex to set
     */
    public void setRowColorColumnIndex(int rowColorColumnIndex) {
        this.rowColorColumnIndex = rowColorColumnIndex;
    }
    
    /**
     * Colour mappers built lazily by getStringColorMapper and getNumberColorMapper, keyed by index
     * into columns; being transient, they are rebuilt on demand after deserialization.
     */
    transient HashMap<Integer, StringColorMapper> stringColorMappers;
    
    transient HashMap<Integer, NumberColorMapper> numberColorMappers;
    

    public MixedMatrix() {
    }

    public boolean isConfigured() {
        // Judges configuration from the first column alone: there must be at least one column
        // whose data array has one or more cells.
        return (columns != null) && (columns.length > 0) && (columns[0].columnData != null) && (columns[0].columnData.length > 0);
    }

    public boolean hasNumberDesignVariables() {
        return true;
    }

    public boolean hasStringDesignVariables() {
        return true;
    }

    public String[] getNumberArrayVariableNames(String path) {
        // Column arrays exist only at the root, so any non-blank path has no array children;
        // numeric arrays are all columns not of type 3.
        if ((path != null) && !path.trim().equals("")) {
            return new String[0];
        }

        if (columns == null) {
            return new String[0];
        }

        ArrayList<String> arrList = new ArrayList<String>();
        for (MixedMatrixColumn column : columns) {
            if (column.getColumnType() != 3) {
                arrList.add(column.getName());
            }
        }
        return arrList.toArray(new String[arrList.size()]);
    }

    public String[] getStringArrayVariableNames(String path) {
        if ((path != null) && !path.trim().equals("")) {
            return new String[0];
        }

        if (columns == null) {
            return new String[0];
        }

        ArrayList<String> arrList = new ArrayList<String>();
        for (MixedMatrixColumn column : columns) {
            // Mirror of getNumberArrayVariableNames: only type-3 columns are listed as string
            // arrays.
            if (column.getColumnType() == 3) {
                arrList.add(column.getName());
            }
        }
        return arrList.toArray(new String[arrList.size()]);
    }

    public int getNumberArrayVariableSize(String variable) throws Exception {
        if ((columns != null) && (rowNames != null)) {
            // Values reports the column count while a column name reports the row count; e.g. 4
            // columns and 10 rows give 4 for Values and 10 for any column, and both are 0 until
            // columns and rowNames are set.
            if (variable.equalsIgnoreCase(VALUES_VARIABLE_NAME)) {
                return columns.length;
            } else if (getColumnIndex(variable) >= 0) {
                return rowNames.length;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    public int getStringArrayVariableSize(String variable) throws Exception {
        // String and numeric arrays share one sizing rule because both are keyed by column name.
        return getNumberArrayVariableSize(variable);
    }

    public IResolvedNumberArrayVariable resolveNumberArrayVariable(String variable) throws Exception {
        if (columns != null) {
            for (MixedMatrixColumn column : columns) {
                // Matching trims both names and ignores case, so " temp " finds column Temp; the
                // first match decides, and a type mismatch throws instead of searching further.
                if (column.getName().trim().equalsIgnoreCase(variable.trim())) {
                    if (column.getColumnType() != 3) {
                        // The resolved variable is named "<matrix>.<variable>" and is handed this
                        // matrix and the matched column.
                        return new ResolvedMixedMatrixColumnVariable(name + "." + variable, this, column);
                    } else {
                        throw new Exception("Mixed Matrix column variable " + getName() + "." + variable + " "
                                        + "of string type is used as a number array");
                    }
                }
            }
        }
        throw new Exception("Invalid variable " + getName() + "." + variable);
    }

    public IResolvedStringArrayVariable resolveStringArrayVariable(String variable) throws Exception {
        if (columns != null) {
            for (MixedMatrixColumn column : columns) {
                if (column.getName().trim().equalsIgnoreCase(variable.trim())) {
                    if (column.getColumnType() == 3) {
                        return new ResolvedMixedMatrixColumnStringArray(name + "." + variable, this, column);
                    } else {
                        throw new Exception("Matrix column variable " + getName() + "." + variable + " "
                                        + "of numeric type is used as a string array");
                    }
                }
            }
        }
        throw new Exception("Invalid variable " + getName() + "." + variable);
    }

    public Data[] getNumberArrayVariableValue(String variable) throws Exception {
        if (columns != null) {
            for (MixedMatrixColumn column : columns) {
                if (column.getName().trim().equalsIgnoreCase(variable.trim())) {
                    if (column.getColumnType() != 3) {
                        // Returns the column's own Data array, so changes made to its elements act
                        // on the matrix cells directly.
                        return column.columnData;
                    } else {
                        throw new Exception("Variable " + getName() + "." + variable + " of string type used as a numberic type");
                    }
                }
            }
        }
        throw new Exception("Invalid variable " + getName() + "." + variable);
    }

    public String[] getStringArrayVariableValue(String variable) throws Exception {
        if (columns != null) {
            for (MixedMatrixColumn column : columns) {
                if (column.getName().trim().equalsIgnoreCase(variable.trim())) {
                    if (column.getColumnType() == 3) {
                        return column.getColumnStringData();
                    } else {
                        throw new Exception("Variable " + getName() + "." + variable + " of numeric type used as a string type");
                    }
                }
            }
        }
        throw new Exception("Invalid variable " + getName() + "." + variable);
    }

    public String[] getNumberVariableBranchNames(String path) {
        // Branches are the column names at the root; under each numeric column
        // getNumberVariableNames lists the row names, and together they form the Column.Row cell
        // names.
        if ((path != null) && !path.trim().isEmpty()) {
            return new String[0];
        }

        if (columns == null) {
            return new String[0];
        }

        ArrayList<String> retval = new ArrayList<String>();
        for (MixedMatrixColumn column : columns) {
            if (column.getColumnType() != 3) {
                retval.add(column.getName());
            }
        }
        return retval.toArray(new String[retval.size()]);

    }

    public String[] getStringVariableBranchNames(String path) {
        if ((path != null) && !path.trim().isEmpty()) {
            return new String[0];
        }

        if (columns == null) {
            return new String[0];
        }

        ArrayList<String> retval = new ArrayList<String>();
        for (MixedMatrixColumn column : columns) {
            if (column.getColumnType() == 3) {
                retval.add(column.getName());
            }
        }
        return retval.toArray(new String[retval.size()]);
    }

    public String[] getNumberVariableNames(String path) {
        if (path == null) {
            // A null path means the root, where the two count variables are the only leaves; a
            // numeric column path yields a copy of the row names, so callers cannot reorder
            // rowNames through it.
            return new String[] { NUM_COLS_VARIABLE_NAME, NUM_ROWS_VARIABLE_NAME };
        } else {
            int colIdx = getColumnIndex(path);
            if ((colIdx < 0) || (columns[colIdx].getColumnType() == 3)) {
                return new String[0];
            } else {
                String[] retval = new String[rowNames.length];
                System.arraycopy(rowNames, 0, retval, 0, rowNames.length);
                return retval;
            }
        }
    }

    public String[] getStringVariableNames(String path) {
        if (path == null) {
            // String cells have no root leaves; a type-3 column path yields a copy of the row
            // names.
            return new String[0];
        } else {
            int colIdx = getColumnIndex(path);
            if ((colIdx < 0) || (columns[colIdx].getColumnType() != 3)) {
                return new String[0];
            } else {
                String[] retval = new String[rowNames.length];
                System.arraycopy(rowNames, 0, retval, 0, rowNames.length);
                return retval;
            }
        }
    }

    public boolean hasMultidimensionalDataVariables() {
        return true;
    }

    public String[] getMultidimensionalDataVariableNames(String path) {
        if (path == null) {
            // Values is the only multidimensional variable, and only the null root path lists it.
            return new String[] { VALUES_VARIABLE_NAME };
        } else {
            return new String[0];
        }
    }

    public int getNumberVariableStatus(String variable) throws Exception {
        // Both status and value go through resolveNumberVariable, so any cell form or count name
        // it accepts works here and anything else throws.
        return resolveNumberVariable(variable).getNumberValue().getStatus();
    }

    public Data getNumberVariableValue(String variable) throws Exception {
        return resolveNumberVariable(variable).getNumberValue();
    }

    public boolean isValidNumberArrayVariable(String variable) {
        int colIdx = getColumnIndex(variable);
        // A column name is a valid number array only for a column not of type 3; an unknown name
        // gives -1 and therefore false.
        return (colIdx >= 0) && (this.getColumns()[colIdx].getColumnType() != 3);
    }

    public boolean isValidStringArrayVariable(String variable) {
        int colIdx = getColumnIndex(variable);
        return (colIdx >= 0) && (this.getColumns()[colIdx].getColumnType() == 3);
    }

    @Override
    public boolean isValidNumberVariable(String variable) {
        // Validity is tested by attempting resolution and treating any exception as invalid, so
        // this accepts exactly what resolveNumberVariable accepts, including Values subscripts the
        // design can resolve.
        try {
            resolveNumberVariable(variable);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public boolean isValidStringVariable(String variable) {
        try {
            resolveStringVariable(variable);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public void setNumberArrayVariableValue(String variable, Data[] value) throws Exception {
        int index = getColumnIndex(variable);
        if (index < 0) {
            throw new Exception("Invalid variable " + getName() + "." + variable);
        } else {
            MixedMatrixColumn col = columns[index];
            // Copies up to the shorter of the two lengths through setData on the existing cells;
            // e.g. 3 values into a 5-row column set rows 0 to 2 and leave rows 3 and 4 unchanged.
            for (int i = 0; i < value.length && i < col.columnData.length; i++) {
                col.columnData[i].setData(value[i]);
            }
            valueModified = true;
        }
    }

    public void setStringArrayVariableValue(String variable, String[] value) throws Exception {
        int index = getColumnIndex(variable);
        if (index < 0) {
            throw new Exception("Invalid variable " + getName() + "." + variable);
        } else {
            MixedMatrixColumn col = columns[index];
            col.setColumnStringData(value);
            valueModified = true;
        }
    }

    /**
     * The count names must be filtered out first because resolveNumberVariable returns a
     * ResolvedConstant for them, not a cell variable, and the cast below expects a cell variable.
     */
    public void setNumberVariableStatus(String variable, int status) throws Exception {
        // Ignore column and row number variables
        if (variable.equalsIgnoreCase(NUM_ROWS_VARIABLE_NAME) || variable.equalsIgnoreCase(NUM_COLS_VARIABLE_NAME)) {
            return;
        }
        ((ResolvedMixedMatrixCellVariable) resolveNumberVariable(variable)).setStatus(status);
        valueModified = true;
    }

    @Override
    public void setNumberVariableValue(String variable, Data value) throws Exception {
        // Ignore column and row number variables
        if (variable.equalsIgnoreCase(NUM_ROWS_VARIABLE_NAME) || variable.equalsIgnoreCase(NUM_COLS_VARIABLE_NAME)) {
            return;
        }

        // Resolution happens before the write, so an unknown or string-typed name throws before
        // valueModified is set.
        resolveNumberVariable(variable).setNumberValue(value);
        valueModified = true;
    }

    @Override
    public void setStringVariableValue(String variable, String value) throws Exception {
        resolveStringVariable(variable).setStringValue(value);
        valueModified = true;
    }

    public IResolvedNumberMatrixVariable resolveNumberMatrixVariable(String variable) throws Exception {
        if (variable.equalsIgnoreCase(VALUES_VARIABLE_NAME)) {
            // The same class, ResolvedMixedMatrixVariable, is returned for both number and string
            // matrix requests on Values.
            return new ResolvedMixedMatrixVariable(name + "." + variable, this);
        }
        throw new Exception("Invalid variable " + name + "." + variable);

    }

    public boolean isValidNumberMatrixVariable(String variable) {
        return variable.equalsIgnoreCase(VALUES_VARIABLE_NAME);
    }

    public String[] getNumberMatrixVariableNames(String path) {
        // Values is listed for a null or blank path and for no other path.
        if ((path == null) || path.trim().isEmpty()) {
            return new String[] { VALUES_VARIABLE_NAME };
        } else {
            return new String[0];
        }
    }

    public IResolvedStringMatrixVariable resolveStringMatrixVariable(String variable) throws Exception {
        if (variable.equalsIgnoreCase(VALUES_VARIABLE_NAME)) {
            return new ResolvedMixedMatrixVariable(name + "." + variable, this);
        }
        throw new Exception("Invalid variable " + name + "." + variable);
    }

    public boolean isValidStringMatrixVariable(String variable) {
        return variable.equalsIgnoreCase(VALUES_VARIABLE_NAME);
    }

    public String[] getStringMatrixVariableNames(String path) {
        if ((path == null) || path.trim().isEmpty()) {
            return new String[] { VALUES_VARIABLE_NAME };
        } else {
            return new String[0];
        }
    }

    public boolean isValidMultidimensionalDataVariable(String variable) {
        return variable.equalsIgnoreCase(VALUES_VARIABLE_NAME);
    }

    public IResolvedMultidimensionalDataVariable resolveMultidimensionalDataVariable(String variable) throws Exception {
        if (variable.equalsIgnoreCase(VALUES_VARIABLE_NAME)) {
            return new ResolvedMultidimensionalDataVariable(name + "." + variable, this);
        } else {
            throw new Exception("Invalid multidimensional data variable " + name + "." + variable);
        }
    }

    public void setValueModified(boolean val) {
        valueModified = val;
    }

    public boolean isVariableValueConfigurable(String variable) {
        // Configurable means the name resolves to a single number or string variable; a bare
        // column name is an array variable and is not accepted here.
        return isValidNumberVariable(variable)
                        || isValidStringVariable(variable);
    }

    public void setVariableConfigurableValue(String variable, double value)
                    throws Exception {
        // The value is wrapped in Data stamped with the current time and status 0, then written
        // through setNumberVariableValue, which ignores the two count names.
        setNumberVariableValue(variable, new Data(System.currentTimeMillis(),
                        value,
                        0));
        // The saved app keeps a column's initial data, so the new value must become part of it.
        for (MixedMatrixColumn col : columns) {
            col.captureInitialData();
        }
    }

    public void setStringVariableConfigurableValue(String variable, String value)
                    throws Exception {
        // As with numbers, every column recaptures its initial data after the write, not only the
        // column that was edited.
        setStringVariableValue(variable, value);
        for (MixedMatrixColumn col : columns) {
            col.captureInitialData();
        }
    }

    @Override
    public String[] getSearchKeywords() {
        // Keywords are the inherited ones, then each column's name and display header, every row
        // name and finally the display title; duplicates are kept.
        ArrayList<String> words = new ArrayList<String>();
        // Add super keywords
        Collections.addAll(words, super.getSearchKeywords());

        // Add column names and column header
        if (columns != null) {
            for (MixedMatrixColumn col : columns) {
                words.add(col.getName());
                words.add(col.getColumnDisplayHeader());
            }
        }

        // Add row names and display title
        if (rowNames != null) {
            words.addAll(Arrays.asList(rowNames));
        }
        words.add(displayTitle);
        return words.toArray(new String[words.size()]);
    }

    /**
     * Returns the value of a variable as text. Array values are joined with commas.
     * @param variable
     * @return 
     * @throws java.lang.Exception 
     */
    public String getStringVariableValue(String variable) throws Exception {
        // The checks run array before cell and string before number: a bare column name matches an
        // array check and yields the whole column, while Column.Row or a subscripted name falls
        // through to the single-cell checks; a name matching none throws.
        if (isValidStringArrayVariable(variable)) {
            String[] vals = getStringArrayVariableValue(variable);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < vals.length; i++) {
                builder.append(vals[i]);
                if (i < (vals.length - 1)) {
                    builder.append(", ");
                }
            }
            return builder.toString();
        } else if (isValidStringVariable(variable)) {
            return resolveStringVariable(variable).getStringValue();
        } else if (isValidNumberArrayVariable(variable)) {
            Data[] vals = getNumberArrayVariableValue(variable);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < vals.length; i++) {
                // Numbers are formatted with TextUtils.FormatDouble whatever the column's display
                // type, so date or mapped-string columns appear here as plain numbers rather than
                // their table text.
                builder.append(TextUtils.FormatDouble(Double.valueOf(vals[i].getDoubleValue())));
                if (i < (vals.length - 1)) {
                    builder.append(", ");
                }
            }
            return builder.toString();
        } else if (isValidNumberVariable(variable)) {
            return TextUtils.FormatDouble(getNumberVariableValue(variable).getDoubleValue());
        } else {
            throw new Exception("Invalid variable " + getName() + "." + variable);
        }
    }

    @Override
    public void copyTransientProperties(GAppBean bean) throws Exception {
        MixedMatrix from = (MixedMatrix) bean;

        if ((columns == null) || (columns.length < 1) || (rowNames == null) || (rowNames.length < 1)) {
            return;
        }

        // Cells are copied from the other instance by matching column and row names
        // case-insensitively, so values follow their names even when the layout has been
        // reordered; columns or rows absent from the source keep their own data.
        for (MixedMatrixColumn column : columns) {
            // Find the source column. Ensure it is valid before copying
            int fromColIndex = from.getColumnIndex(column.getName());
            if (fromColIndex >= 0) {
                for (int j = 0; j < rowNames.length; j++) {
                    // Find the source row. Ensure it is valid before copying
                    int fromRowIndex = from.getRowIndex(rowNames[j]);
                    if (fromRowIndex >= 0) {
                        column.getColumnData()[j].setData(from.getColumns()[fromColIndex].getColumnData()[fromRowIndex]);
                    }
                }
            }
        }
    }

    @Override
    public void applicationStarting() {
        // Runs only when persistence is enabled and there is at least one column and one row;
        // threadCycleCompleted applies the same guard before saving.
        if (!persistAcrossRestarts || (getColumns() == null) || (getRowNames() == null)
                        || (getColumns().length < 1) || (getRowNames().length < 1)) {
            return;
        }

        // The returned grid is already shaped to the current rows and columns, with defaults in
        // every cell the file did not supply, so the loops below can index it directly.
        String[][] persistedValues = getPersistedValues();

        // No persisted values, return
        if (persistedValues == null) {
            return;
        }

        for (int i = 0; i < columns.length; i++) {
            for (int j = 0; j < rowNames.length; j++) {
                if (columns[i].getColumnType() != 3) {
                    // A cell that fails to parse keeps this fallback, and a numeric column cell is
                    // written, with status 0, only when DoubleMath.IsBad does not flag the
                    // resulting value; otherwise the column keeps its current data.
                    double val = -99999.0;
                    try {
                        val = Double.parseDouble(persistedValues[j][i]);
                    } catch (NumberFormatException e) { }
                    if (!DoubleMath.IsBad(val)) {
                        columns[i].setColumnDataValue(j, val, 0);
                    }
                } else {
                    // Restore string data from persisted data (replace the tilde back to comma)
                    columns[i].setColumnStringValue(j, persistedValues[j][i].replace('~', ','), 0);
                }
            }
        }
    }

    private File getPersistFile() {
        // The file is named after the component, e.g. a matrix named Limits uses Limits.csv in the
        // design's runtime folder, so saved data is tied to the component's name.
        return new File(getDesign().getRuntimeFolder(), getName() + ".csv");
    }

    public String[] getListeningThreadNames() {
        if (!persistAcrossRestarts || (getColumns() == null) || (getRowNames() == null)
                        || (getColumns().length < 1) || (getRowNames().length < 1)) {
            return new String[] { "" };
        } else {
            return new String[0];
        }
    }

    public void threadCycleCompleted(String threadName) {
        if (!persistAcrossRestarts || (getColumns() == null) || (getRowNames() == null)
                        || (getColumns().length < 1) || (getRowNames().length < 1)) {
            return;
        }
        // Only save on the main thread
        if ((RuntimeApp.getRunningApp() != null) && (threadName != null)
                        && threadName.equals(RuntimeApp.getRunningApp().getMainThreadName())) {
            // Saving is tied to the end of each main-thread cycle, and checkAndPersistValues
            // writes only when valueModified is set, so unchanged cycles cost no file access.
            checkAndPersistValues(getPersistFile());
        }
    }

    /*
    * Saves the values to the file only if they were modified since the last save.
    */
    private void checkAndPersistValues(File csvFile) {
        // FileWriter truncates the file, so each save rewrites it completely for the current rows
        // and columns instead of appending.
        if (valueModified) {
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(csvFile))) {
                // Write the header
                writer.write("RowNames");
                for (MixedMatrixColumn col : getColumns()) {
                    writer.write(", ");
                    writer.write(col.getName());
                }
                writer.newLine();

                // Write the rows and their data
                for (int i = 0; i < rowNames.length; i++) {
                    // Each row is its name followed by ", " and each cell's text; e.g. row R1 with
                    // numeric 2.5 and string "a,b" is written as "R1, 2.5, a~b" under the header
                    // "RowNames, Col1, Col2".
                    writer.write(rowNames[i]);
                    for (MixedMatrixColumn column : columns) {
                        writer.write(", ");
                        Data val = column.getColumnData()[i];
                        if (column.getColumnType() != 3) {
                            // Write result. If bad then store bad data artificial value
                            writer.write(val.getStatus() == 2
                                            ? "-99999.0" : val.getDoubleValue() + "");
                        } else {
                            // String Type: Replace the comma while persisting (so basic
                            // tokenized CSV files can be used, that do not honor quotes)
                            writer.write(column.getColumnStringData(i).replace(',', '~'));
                        }
                    }
                    writer.newLine();
                }

                // Cleared only after every row is written; an IOException skips this line and
                // leaves the flag set so the next main-thread cycle tries again.
                valueModified = false;
            } catch (IOException ex) {
                // Failures are logged with the component name and file path and not rethrown, so
                // the thread cycle carries on.
                RuntimeApp.getRunningApp().getLogger().error("Error saving Mixed matrix ({}) to file {}", name, csvFile.getAbsolutePath(), ex);
            }
        }
    }

    /**
     * Returns row/column organized data that was stored in a previous persisting of the Mixed matrix.
     * The rows return data for current rows; cells without persisted data keep a default value.
     * If no persisted data exists then this will return null
     * @return
     */
    private String[][] getPersistedValues() {
        // Rows and columns follow the current layout, not the file's; file cells are matched to
        // them by name below, so reordered rows and columns still load wherever names agree.
        String[][] retval = new String[rowNames.length][columns.length];

        // Initialize all rows/ columns to the defaults used when nothing was persisted
        for (String[] val : retval) {
            for (int j = 0; j < val.length; j++) {
                if (columns[j].getColumnType() == 3) {
                    val[j] = "";
                } else {
                    val[j] = "-99999";
                }
            }
        }

        File csvFile = getPersistFile();
        // A missing file, or one without even a header line, returns null, which
        // applicationStarting treats as nothing to restore.
        if (!csvFile.exists()) {
            return null;
        }

        try (BufferedReader reader = new BufferedReader(new FileReader(csvFile))) {
            String line = reader.readLine();
            if (line == null) {
                return null;
            }
            // Match up header names to columns
            String[] tokens = TextUtils.tokenize(line, ',');
            HashMap<Integer, Integer> colIndices = new HashMap<Integer, Integer>();
            // Token 0 is the row-name header and is skipped; colIndices maps a matrix column index
            // to the header position of its name, e.g. header "RowNames,B,A" with matrix columns
            // A,B gives {0->2, 1->1}; header names matching no column are dropped, and if two
            // headers name the same column the later one wins.
            for (int i = 1; i < tokens.length; i++) {
                String colname = TextUtils.StripDoubleQuotes(tokens[i]);
                for (int j = 0; j < columns.length; j++) {
                    if (columns[j].getName().equalsIgnoreCase(colname)) {
                        colIndices.put(j, i);
                        break;
                    }
                }
            }

            // Now read each line
            while ((line = reader.readLine()) != null) {
                if (line.trim().equals("")) {
                    continue; // Ignore blank lines
                }

                // Parse the line, the row name is the first value
                tokens = TextUtils.tokenize(line, ',');

                // Compare the name to the current row names. If a match, then
                // set the values for the row. If no match then continue
                for (int row = 0; row < rowNames.length; row++) {
                    // Each file line goes to the first current row whose name matches its first
                    // token, ignoring case and double quotes; lines naming no current row are
                    // skipped, and a later line for the same row overwrites the earlier values.
                    if (rowNames[row].equalsIgnoreCase(TextUtils.StripDoubleQuotes(tokens[0]))) {
                        // Found a match, set values
                        for (Integer colIndexBoxed : colIndices.keySet()) {
                            int colIndex = colIndexBoxed;
                            // First token is the row name, so skip it
                            try {
                                // The value is taken from the token at the column's position in
                                // the file header. A short line raises an index error, which is
                                // ignored so that the cell keeps its default.
                                retval[row][colIndex] = tokens[colIndices.get(colIndexBoxed)].trim();
                            } catch (Exception e) {
                                // Ignore
                            }
                        }
                        break;
                    }
                }
            }
        } catch (IOException ex) {
            // On a read error the partly filled grid is still returned, so rows read before the
            // failure are restored and the rest keep their defaults.
            RuntimeApp.getRunningApp().getLogger().error("Error loading Mixed matrix ({}) values from file {}", name, csvFile.getAbsolutePath(), ex);
        }

        return retval;
    }

    public void deletePersistedData() {
        try {
            File persistedFile = getPersistFile();
            // Any failure is ignored; File.delete simply returns false when there is no file to
            // delete.
            persistedFile.delete();
        } catch (Exception e) { }
    }

    public IResolvedNumberVariable resolveNumberVariable(String variable) throws Exception {
        if (variable.equalsIgnoreCase(NUM_COLS_VARIABLE_NAME)) {
            // The count names are checked first and resolve to constants holding the lengths at
            // resolution time, e.g. NumberOfRows gives 10 for ten row names.
            return new ResolvedConstant(columns.length);
        } else if (variable.equalsIgnoreCase(NUM_ROWS_VARIABLE_NAME)) {
            return new ResolvedConstant(rowNames.length);
        } else {
            // Three cell forms are accepted: Values[c,r] with both subscripts resolved through the
            // design, Column[r] with a fixed column and a resolved row, and Column.Row with both
            // fixed by name; anything else throws.
            ResolvedMixedMatrixCellVariable retval = new ResolvedMixedMatrixCellVariable(name + "." + variable, this, columns);
            String[] arraySubscripts = TextUtils.GetArraySubscripts(variable);
            if (arraySubscripts.length > 0) {
                String arrayName = variable.substring(0, variable.indexOf("[")).trim();
                // Values needs two subscripts; Values with one subscript falls to the column-array
                // branch and resolves only if a numeric column is itself named Values.
                if (arrayName.equalsIgnoreCase(VALUES_VARIABLE_NAME) && arraySubscripts.length > 1) {
                    // Handle variables such as a Values[1,2]<-, referencing a column and datapoint
                    IResolvedNumberVariable columnIndex = getDesign().resolveNumberVariable(arraySubscripts[0]);
                    IResolvedNumberVariable rowIndex = getDesign().resolveNumberVariable(arraySubscripts[1]);
                    retval.setColumnIndexVariable(columnIndex);
                    retval.setRowIndexVariable(rowIndex);
                    return retval;
                } else {
                    // A column array such as Column1[2]
                    int colIndex = getColumnIndex(arrayName);
                    if (colIndex >= 0) {
                        if (columns[colIndex].getColumnType() != 3) {
                            // Found a valid column, get the row.
                            IResolvedNumberVariable rowIndex = getDesign().resolveNumberVariable(arraySubscripts[0]);

                            retval.setColumnIndex(colIndex);
                            retval.setRowIndexVariable(rowIndex);
                            return retval;
                        } else {
                            throw new Exception("Invalid variable " + variable + ", variable is a string variable");
                        }
                    } else {
                        throw new Exception("Invalid variable " + getName() + "." + variable);
                    }
                }
            } else {
                // Might be a basic matrix variable such as MyMatrix.Colum1.Row1
                String[] tokens = TextUtils.tokenize(variable, '.');
                if (tokens.length == 2) {
                    int colIndex = getColumnIndex(tokens[0]);
                    if (colIndex >= 0) {
                        if (columns[colIndex].getColumnType() != 3) {
                            int rowIndex = getRowIndex(tokens[1]);
                            if (rowIndex >= 0) {
                                retval.setColumnIndex(colIndex);
                                retval.setRowIndex(rowIndex);
                                return retval;
                            } else {
                                throw new Exception("Invalid variable " + getName() + "." + variable);
                            }
                        } else {
                            throw new Exception("Invalid numeric variable " + variable + ", variable is a string variable");
                        }
                    } else {
                        throw new Exception("Invalid variable " + getName() + "." + variable);
                    }
                } else {
                    throw new Exception("Invalid variable " + getName() + "." + variable);
                }
            }
        }
    }

    public IResolvedStringVariable resolveStringVariable(String variable) throws Exception {
        // Mirrors resolveNumberVariable for type-3 columns, but has no count names, so
        // NumberOfRows and NumberOfColumns are not string variables.
        ResolvedMixedMatrixCellStringVariable retval = new ResolvedMixedMatrixCellStringVariable(name + "." + variable, this, columns);
        String[] arraySubscripts = TextUtils.GetArraySubscripts(variable);
        if (arraySubscripts.length > 0) {
            String arrayName = variable.substring(0, variable.indexOf("[")).trim();
            if (arrayName.equalsIgnoreCase(VALUES_VARIABLE_NAME) && arraySubscripts.length > 1) {
                // Handle variables such as a Values[1,2]<-, referencing a column and datapoint
                IResolvedNumberVariable columnIndex = getDesign()
                                .resolveNumberVariable(arraySubscripts[0]);
                IResolvedNumberVariable rowIndex = getDesign()
                                .resolveNumberVariable(arraySubscripts[1]);
                retval.setColumnIndexVariable(columnIndex);
                retval.setRowIndexVariable(rowIndex);
                return retval;
            } else {
                // A column array such as Column1[2]
                int colIndex = getColumnIndex(arrayName);
                if (colIndex >= 0) {
                    if (columns[colIndex].getColumnType()
                                    == 3) {
                        // Found a valid column, get the row.
                        IResolvedNumberVariable rowIndex = getDesign()
                                        .resolveNumberVariable(arraySubscripts[0]);

                        retval.setColumnIndex(colIndex);
                        retval.setRowIndexVariable(rowIndex);
                        return retval;
                    } else {
                        throw new Exception("Invalid string variable " + variable + ", variable is a numeric variable");
                    }
                } else {
                    throw new Exception("Invalid variable " + getName() + "." + variable);
                }
            }
        } else {
            // Might be a basic matrix variable such as MyMatrix.Colum1.Row1
            String[] tokens = TextUtils.tokenize(variable, '.');
            if (tokens.length == 2) {
                int colIndex = getColumnIndex(tokens[0]);
                if (colIndex >= 0) {
                    if (columns[colIndex].getColumnType()
                                    == 3) {
                        int rowIndex = getRowIndex(tokens[1]);
                        if (rowIndex >= 0) {
                            retval.setColumnIndex(colIndex);
                            retval.setRowIndex(rowIndex);
                            return retval;
                        } else {
                            throw new Exception("Invalid variable " + getName() + "." + variable);
                        }
                    } else {
                        throw new Exception("Invalid string variable " + variable + ", variable is a numeric variable");
                    }
                } else {
                    throw new Exception("Invalid variable " + getName() + "." + variable);
                }
            } else {
                throw new Exception("Invalid variable " + getName() + "." + variable);
            }
        }
    }

    /**
     * Gets the index of the indicated column in the data
     * @param columnName
     * @return
     */
    private int getColumnIndex(String columnName) {
        // Exact case-insensitive match with no trimming, unlike the trimmed matching in the array
        // resolvers; returns the first match, or -1 when absent or when columns are unset.
        if (columns != null) {
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].getName().equalsIgnoreCase(columnName)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Same rule for rows: case-insensitive, first match, -1 when the name is absent or rowNames is
     * unset.
     */
    private int getRowIndex(String rowName) {
        if (rowNames != null) {
            for (int i = 0; i < rowNames.length; i++) {
                if (rowNames[i].equalsIgnoreCase(rowName)) {
                    return i;
                }
            }
        }
        return -1;

    }

    public boolean hasPersistedData() {
        File serFile = getPersistFile();
        // Reports whether the persist file exists and is readable, whatever the
        // persistAcrossRestarts setting.
        return serFile.canRead();
    }

    public RuntimeViewPanel getRuntimeViewPanel(IAppRuntimeData data, ILinkListener listener) {
        return new MixedMatrixRuntimeUIPanel(getDesign(), this, data, listener);
    }

    @Override
    public boolean hasSameConfiguration(GAppBean other) {
        MixedMatrix oth = (MixedMatrix) other;
        // Columns and row names are compared element by element through TextUtils.deepEquals; only
        // when every listed property matches does the inherited comparison decide.
        if (!TextUtils.deepEquals(columns, oth.columns)
                        || (displayAsTable != oth.displayAsTable)
                        || !TextUtils.equals(displayTitle, oth.displayTitle)
                        || (persistAcrossRestarts != oth.persistAcrossRestarts)
                        || (rowHeaderTextHorizontalAlign != oth.rowHeaderTextHorizontalAlign)
                        || !TextUtils.equals(rowNameTitle, oth.rowNameTitle)
                        || !TextUtils.deepEquals(rowNames, oth.rowNames)) {
            return false;
        } else {
            return super.hasSameConfiguration(other);
        }
    }

    public boolean isRuntimeViewEnabled() {
        // The runtime view needs rows, at least one display column and displayAsTable set; a
        // matrix whose columns are all hidden shows no view.
        if ((getColumns() == null) || (getRowNames() == null) || (getRowNames().length < 1)
                        || (getColumns().length < 1) || (getRowNames().length < 1)
                        || (getViewableColumns() == null)
                        || (getViewableColumns().length < 1)) {
            return false;
        } else {
            return displayAsTable;
        }
    }

    // ///////////////////////////
    // Table operations
    // ///////////////////////////
    @Override
    public int getNumberOfColumns() {
        // One more than the column count because table column 0 carries the row names;
        // getColumnName, getCellValue and getCellStyle shift by one to reach columns.
        return columns.length + 1;
    }

    @Override
    public int getNumberOfRows() {
        return rowNames.length;
    }

    @Override
    public String getColumnName(int col) {
        if (col == 0) {
            return rowNameTitle;
        } else {
            return columns[col - 1].getColumnDisplayHeader();
        }
    }

    @Override
    public String getCellValue(int row, int col) {
        if (col == 0) {
            // Underscores in row names display as spaces, e.g. Tank_A shows as "Tank A".
            return rowNames[row].replace('_', ' ');
        } else {
            // Note col is off by 1
            Data cellData = columns[col - 1].getColumnData()[row];
            // A bad cell shows as BAD in every display type, before the type is consulted.
            if (cellData.isBad()) {
                return "BAD";
            }
            // Display types 0 and 1 format the number as numeric or date text, 3 shows the stored
            // string for the row, and any other type maps the number through formatStringMap.
            switch (columns[col - 1].getColumnDisplayType()) {
                case 0:
                    return columns[col - 1].formatNumeric(cellData.getDoubleValue());
                case 1:
                    return columns[col - 1].formatDate(cellData.getDoubleValue());
                case 3:
                    return columns[col - 1].getColumnStringData(row);
                default:
                    return columns[col - 1].formatStringMap(cellData.getDoubleValue());
            }

        }
    }
    
    /**
     * Built once per column index from that column's string-value colours and reused on later
     * calls.
     */
    private StringColorMapper getStringColorMapper (int col) {
        if (stringColorMappers == null) {
            stringColorMappers = new HashMap<>();
        }
        StringColorMapper mapper = stringColorMappers.get(col);
        if (mapper == null) {
            mapper= new StringColorMapper(columns[col].getStringValueColors());
            stringColorMappers.put(col, mapper);
        }        
        return mapper;
    }
    
    private NumberColorMapper getNumberColorMapper (int col) {
        if (numberColorMappers == null) {
            numberColorMappers = new HashMap<>();
        }
        NumberColorMapper mapper = numberColorMappers.get(col);
        if (mapper == null) {
            // Numeric counterpart, built from the column's value colours and cached by column
            // index.
            mapper= new NumberColorMapper(columns[col].getValueColors());
            numberColorMappers.put(col, mapper);
        }        
        return mapper;
    }
                    
    @Override
    public String getCellStyle(int row, int col, String cellValue) {
        // When row colouring applies, every cell in the row takes the colour derived from the
        // chosen column's cell, and the cell's own column colouring is not consulted.
        Color bkgColor = null;
        
        // Column 0 is the row-name column and gets no style, so the table's default applies to it.
        if (col == 0) {
            return null;
        }
        
        // Take care of offset between columns array (col-1)
        int colIdx = col - 1;
         
        // Consider setting color based on value of a column
        if (setRowColor && (rowColorColumnIndex >= 0) && (columns != null) && (rowColorColumnIndex < columns.length) &&
                columns[rowColorColumnIndex] != null && columns[rowColorColumnIndex].isValueBasedBackgroundColor()) {
            // Get value for the row color column
            String colorCellValue = getCellValue(row, rowColorColumnIndex + 1);
            // The row-colour text comes from getCellValue, so a numeric column is coloured from
            // its displayed text; text that does not parse, such as BAD or a formatted date, gives
            // no colour and the row falls back to the stripes.
            if (columns[rowColorColumnIndex].getColumnType() == 3) {
                bkgColor = getStringColorMapper(rowColorColumnIndex).getStringColor(colorCellValue);
            } else {
                // Numeric, get column if valid numeric data
                double dblValue = Double.NaN;
                try {
                    dblValue = Double.parseDouble(colorCellValue);
                } catch (NumberFormatException e) {
                    // Ignore
                }
                if (!Double.isNaN(dblValue)) {
                    bkgColor = getNumberColorMapper(rowColorColumnIndex).getNumberColor(dblValue);
                }
            }
            
        // Value Based Cell Background Coloring
        } else if ((cellValue != null) && (columns[colIdx] != null) && columns[colIdx].isValueBasedBackgroundColor()) {

            // Set color based on cell value
            if (columns[colIdx].getColumnType() == 3) {
                bkgColor = this.getStringColorMapper(colIdx).getStringColor(cellValue);
            } else {
                // Numeric, get column if valid numeric data
                double dblValue = Double.NaN;
                try {
                    // The displayed text is parsed, so a numeric cell formatted with non-numeric
                    // characters gets no value colour.
                    dblValue = Double.parseDouble(cellValue);
                } catch (NumberFormatException e) {
                    // Ignore
                }
                if (!Double.isNaN(dblValue)) {
                    bkgColor = this.getNumberColorMapper(colIdx).getNumberColor(dblValue);
                }
            }
        }
        
        // Set default colors
        if (bkgColor == null) {
            // Without a value colour rows alternate: odd rows light grey (230,230,230) and even
            // rows white, e.g. row 3 is grey and row 4 white.
            if (row % 2 == 1) {
                bkgColor = new Color(230, 230, 230);
            } else {
                bkgColor = Color.white;
            }
        }
        // The text colour is derived from the background, and both are returned as a style string
        // of the form "background: ...; color: ...".
        Color fgColor = GuiUtilities.getTextForeground(bkgColor);
        
        return "background: " + GuiUtilities.toHTMLColorCode(bkgColor) + "; " + 
                "color: " + GuiUtilities.toHTMLColorCode(fgColor);
    }

    public String resolveVariableAlias(IAppLiveData liveData, String varName) {
        // Only subscripted names can be aliased; the result names a column array, or null when no
        // alias applies.
        if (!varName.contains("[")) {
            return null;
        }

        String arrayName = varName.substring(0, varName.indexOf("[")).trim();
        String[] arraySubscripts = TextUtils.GetArraySubscripts(varName);
        if (arrayName.equalsIgnoreCase(VALUES_VARIABLE_NAME) && arraySubscripts.length == 2) {
            // The first subscript is evaluated from live data and used as a 0-based column index
            // truncated by intValue; e.g. Values[k,5] with k = 1 and columns A,B becomes "B[5]",
            // and the row subscript text is carried over unevaluated.
            Double arrayIndex = liveData.getDoubleValue(arraySubscripts[0]);
            if (arrayIndex == null) {
                return null;
            }
            // A missing or out-of-range column index gives null rather than an alias.
            if ((arrayIndex.intValue() < 0) || (arrayIndex.intValue() >= columns.length)) {
                return null;
            }
            return columns[arrayIndex.intValue()].getName() + "[" + arraySubscripts[1] + "]";
        } else {
            return null;
        }

    }

}
