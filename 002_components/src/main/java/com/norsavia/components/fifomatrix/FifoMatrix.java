/*
 * Holds a grid of FifoData buffers, one per column and row, and exposes them to the design's
 * variable system by parsing dotted and subscripted names. Each name lookup goes through
 * getColumnIndex and getRowIndex, which ignore case. resolveNumberVariable and
 * resolveNumberArrayVariable turn a name into a resolved-variable object that carries the column,
 * the row and an optional FIFO position, each either as a constant or as another design variable.
 * The get, set and isValid methods delegate to these two resolvers. When persistAcrossRestarts is
 * on and the grid is non-empty, applicationStarting reloads buffer contents from a ".ser" file in
 * the design's runtime folder. threadCycleCompleted, on the main thread, writes them back if the
 * modified flag was set since the last save.
 */
package com.norsavia.components.fifomatrix;

import com.norsavia.common.Data;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.GAppBean;
import com.norsavia.design.IGAppThreadCycleListener;
import com.norsavia.design.runtime.RuntimeApp;
import com.norsavia.design.variables.IResolvedNumberArrayVariable;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.design.variables.ResolvedConstant;
import com.norsavia.utils.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/**
 * Implements IGAppThreadCycleListener so that threadCycleCompleted can save buffer contents;
 * getListeningThreadNames supplies the thread names for this listener.
 */
public class FifoMatrix extends AbstractGAppBean implements GAppBean, Serializable, Cloneable, IGAppThreadCycleListener {
    private static final long serialVersionUID = 1L;
    
    /**
     * These are the variable names the resolvers recognise; every comparison against them ignores
     * case, so "average" and "AVERAGE" both match Average.
     */
    static final String NUM_ROWS_VARIABLE_NAME = "NumberOfRows";
    static final String VALUES_ARRAY_VARIABLE_NAME = "Values";
    static final String AVERAGES_ARRAY_VARIABLE_NAME = "Averages";
    static final String VALUE_VARIABLE_NAME = "Value";
    static final String AVERAGE_VARIABLE_NAME = "Average";
    static final String MIN_VARIABLE_NAME = "Min";
    static final String MAX_VARIABLE_NAME = "Max";
    static final String FIFO_VARIABLE_NAME = "Fifo";
    static final String FIFOS_VARIABLE_NAME = "Fifos";
    static final String SLOPE_VARIABLE_NAME = "Slope";
    
    /**
     * Transient, so it is excluded from Java serialization of the bean. It is read and cleared
     * only by checkAndPersistValues, which saves to file only while the flag is true.
     */
    private transient boolean valueModified = false;
    /**
     * Tells a ResolvedFifoDataVariable which quantity of a cell it stands for; Fifo is the only
     * kind that also carries a position index.
     */
    public enum VariableType { Average, Value, Fifo, Min, Max, Slope }
    /**
     * Each column holds one FifoData per row, and fifos[j] belongs to rowNames[j]. Lookups,
     * copying and persistence all rely on that position pairing.
     */
    protected FifoMatrixColumn[] columns;
    protected String[] rowNames;

    public FifoMatrixColumn[] getColumns()
    {
        return columns;
    }

    public String[] getRowNames()
    {
        return rowNames;
    }

    /**
     * Replaces both arrays together without checking that each column's fifos length equals
     * rowNames.length; code that indexes fifos by row position assumes the two agree.
     */
    public void setColumnAndRowName(FifoMatrixColumn[] columns, String[] rowNames)
    {
        this.columns = columns;
        this.rowNames = rowNames;
    }
    /**
     * Turns on loading from file at startup and saving after main-thread cycles, and changes what
     * getListeningThreadNames returns.
     */
    protected boolean persistAcrossRestarts = false;

    public boolean isPersistAcrossRestarts()
    {
        return persistAcrossRestarts;
    }

    public void setPersistAcrossRestarts(boolean persistAcrossRestarts)
    {
        this.persistAcrossRestarts = persistAcrossRestarts;
    }
    
    /**
     * Only the first column is inspected. For example, a matrix whose first column has three
     * buffers counts as configured even if a later column has a null fifos array.
     */
    public boolean isConfigured() {
        return (columns != null && columns.length > 0 && columns[0].fifos != null && columns[0].fifos.length > 0);
    }

    public boolean hasNumberDesignVariables() {
        return true;
    }

    /**
     * Array variables exist only directly under a column. A path such as "Temp", where Temp is a
     * column name, yields Values and Averages. Any other path, including null, yields none.
     */
    public String[] getNumberArrayVariableNames(String path) {
        if (path != null)
        {
            if (getColumnIndex(path) >= 0)
                return new String[] { VALUES_ARRAY_VARIABLE_NAME, AVERAGES_ARRAY_VARIABLE_NAME };
        }
        return new String[0];
    }

    /**
     * The variable name is ignored: every array reports rowNames.length, or 0 while either array
     * is null.
     */
    public int getNumberArrayVariableSize(String variable) throws Exception {
        if (columns != null && rowNames != null)
            return rowNames.length;
        else 
            return 0;
    }

    /**
     * Expects exactly "column.Values" or "column.Averages". The column match trims both sides and
     * ignores case. For example, "Temp.averages" returns one Data per row from getAverages. Any
     * other form, including a known column with an unknown suffix, ends in the exception.
     */
    public Data[] getNumberArrayVariableValue(String variable) throws Exception {
        String[] tokens = TextUtils.tokenize(variable, '.');
        if (tokens.length == 2) {
            if (columns != null)
            {
                for (int i = 0; i < columns.length; i++)
                {
                    if (columns[i].getName().trim().equalsIgnoreCase(tokens[0].trim()))
                    {
                        if (tokens[1].equalsIgnoreCase(AVERAGES_ARRAY_VARIABLE_NAME))
                            return columns[i].getAverages();
                        else if (tokens[1].equalsIgnoreCase(VALUES_ARRAY_VARIABLE_NAME))
                            return columns[i].getLastValues();
                    }
                }
            }
        }
        throw new Exception("Invalid variable " + getName() + "." + variable);
    }

    /**
     * Drives tree browsing. A null path lists the column names, and a column-name path returns the
     * rowNames array itself. Any other path returns an empty array.
     */
    public String[] getNumberVariableBranchNames(String path) {
        if (path == null) 
        {
            if (columns == null)
                return new String[0];
            
            String[] retval = new String[columns.length];
            for (int i = 0; i < retval.length; i++)
                retval[i] = columns[i].getName();
            return retval;
        }
        else 
        {
            if (getColumnIndex(path) >= 0)
                return rowNames;
        }
        return new String[0];
    }
    
    /**
     * Only NumberOfRows sits at the top level, and a bare column has no leaf variables. A
     * "column.row" path lists the five scalar fields. Fifo is not listed because it needs an
     * index.
     */
    public String[] getNumberVariableNames(String path) {
        if (path == null) 
            return new String[] { NUM_ROWS_VARIABLE_NAME };
        else 
        {
            if (getColumnIndex(path) >= 0)
                return new String[0];
            
            String[] tokens = TextUtils.tokenize(path, '.');
            if (tokens.length == 2) 
            {
                if (getColumnIndex(tokens[0]) >= 0)
                {
                    if (getRowIndex(tokens[1]) >= 0)
                    {
                        return new String[] {VALUE_VARIABLE_NAME, AVERAGE_VARIABLE_NAME, MIN_VARIABLE_NAME, MAX_VARIABLE_NAME, SLOPE_VARIABLE_NAME };
                    }
                }
            }
        }
        return new String[0];
    }

    /**
     * NumberOfRows always reports status 0. Any other name is resolved first, so an unknown name
     * throws instead of returning a status.
     */
    public int getNumberVariableStatus(String variable) throws Exception {
        if (variable.equalsIgnoreCase(NUM_ROWS_VARIABLE_NAME))
            return 0;
        
        IResolvedNumberVariable var = resolveNumberVariable(variable);
        return var.getNumberValue().getStatus();
    }

    /**
     * NumberOfRows is built fresh on each call with the current time, the row count and status 0;
     * rowNames must be non-null here.
     */
    public Data getNumberVariableValue(String variable) throws Exception {
        if (variable.equalsIgnoreCase(NUM_ROWS_VARIABLE_NAME))
            return new Data(new Date().getTime(), rowNames.length, 0);
        
        IResolvedNumberVariable var = resolveNumberVariable(variable);
        return var.getNumberValue();
    }

    /**
     * Accepts two forms. "column.Averages" and "column.Values", without brackets, give a
     * ResolvedFifoArrayVariable with mode 0 for averages and 1 for values, named with the matrix
     * name as prefix. "Fifos[c][r]" gives one cell's whole FIFO. The else branch is taken whenever
     * the first test fails, including when columns is null.
     */
    public IResolvedNumberArrayVariable resolveNumberArrayVariable(String variable) throws Exception {
        String[] tokens = TextUtils.tokenize(variable, '.');
        if (tokens.length == 2 && columns != null && variable.indexOf("[") < 0) 
        {
            for (FifoMatrixColumn column : columns)
            {
                if (column.getName().trim().equalsIgnoreCase(tokens[0].trim()))
                {
                    if (tokens[1].equalsIgnoreCase(AVERAGES_ARRAY_VARIABLE_NAME))
                        return new ResolvedFifoArrayVariable(this, this.name + "." + variable, 0, column);
                    else if (tokens[1].equalsIgnoreCase(VALUES_ARRAY_VARIABLE_NAME))
                        return new ResolvedFifoArrayVariable(this, this.name + "." + variable, 1, column);
                }
            }
        }  
        else
        {
            String[] arraySubscripts = TextUtils.GetArraySubscripts(variable);
            if (arraySubscripts.length == 2) 
            {
                String colIndex = arraySubscripts[0];
                String rowIndex = arraySubscripts[1];

                // The array name is the text before the first bracket, for example "Fifos" for
                // "Fifos[i][j]".
                String varName = variable.substring(0, variable.indexOf("[")).trim();
                if (varName.equalsIgnoreCase(FIFOS_VARIABLE_NAME))
                {
                    // Both subscripts are resolved through the design, so each may name another
                    // variable as well as a constant.
                    IResolvedNumberVariable col = this.getDesign().resolveNumberVariable(colIndex);
                    IResolvedNumberVariable row = this.getDesign().resolveNumberVariable(rowIndex);

                    return new ResolvedMatrixCellFifoArrayVariable(variable, this, col, row);
                }
            }
        }
        throw new Exception("Invalid array variable " + getName() + "." + variable);
    }
    
    /**
     * NumberOfRows resolves to a constant. The other accepted forms are "col.row.Value",
     * "col.row.Average", "col.row.Min", "col.row.Max" and "col.row.Slope", then "col.row.Fifo[k]".
     * Whole-column arrays take the form "col.Averages[r]", and the same works with Values, Min,
     * Max or Slope in place of Averages. Whole-matrix arrays take the form "Averages[c][r]", with
     * the same choice of names, and "Fifo[c][r][k]" gives one FIFO element. Anything else throws.
     */
    public IResolvedNumberVariable resolveNumberVariable(String variable) throws Exception {
        if (variable.equalsIgnoreCase(NUM_ROWS_VARIABLE_NAME))
            return new ResolvedConstant(rowNames.length);
        
        //No array index: column.row.variable form
        if (variable.indexOf("[") < 0)
        {
            String[] tokens = TextUtils.tokenize(variable, '.');
            // Three tokens means column, row and field. For example, "Temp.Inlet.Average" finds
            // the index of column Temp and of row Inlet, and wraps both as ResolvedConstant. This
            // column match ignores case but does not trim.
            if (tokens.length == 3) 
            {
                for (int i = 0; i < columns.length; i++)
                {
                    if (columns[i].getName().equalsIgnoreCase(tokens[0]))
                    {
                        int rowIndex = getRowIndex(tokens[1]);
                        // An unknown row ends the column search, and control falls through to the
                        // final exception.
                        if (rowIndex < 0) break;

                        if (tokens[2].equalsIgnoreCase(VALUE_VARIABLE_NAME))
                            return new ResolvedFifoDataVariable(
                                    this, variable, VariableType.Value, new ResolvedConstant(i), new ResolvedConstant(rowIndex), null);

                        else if (tokens[2].equalsIgnoreCase(AVERAGE_VARIABLE_NAME))
                            return new ResolvedFifoDataVariable(
                                    this, variable, VariableType.Average, new ResolvedConstant(i), new ResolvedConstant(rowIndex), null);
                        
                        else if (tokens[2].equalsIgnoreCase(MIN_VARIABLE_NAME))
                            return new ResolvedFifoDataVariable(
                                    this, variable, VariableType.Min, new ResolvedConstant(i), new ResolvedConstant(rowIndex), null);
                        
                        else if (tokens[2].equalsIgnoreCase(MAX_VARIABLE_NAME))
                            return new ResolvedFifoDataVariable(
                                    this, variable, VariableType.Max, new ResolvedConstant(i), new ResolvedConstant(rowIndex), null);
                        
                        else if (tokens[2].equalsIgnoreCase(SLOPE_VARIABLE_NAME))
                            return new ResolvedFifoDataVariable(
                                    this, variable, VariableType.Slope, new ResolvedConstant(i), new ResolvedConstant(rowIndex), null);

                        else if (tokens[2].toLowerCase().startsWith(FIFO_VARIABLE_NAME.toLowerCase()))
                        {
                            // The text inside the Fifo brackets is resolved through the design as
                            // the position index.
                            String[] arrayIndexString = TextUtils.GetArraySubscripts(tokens[2]);
                            if (arrayIndexString.length == 1) 
                            {
                                IResolvedNumberVariable idxResolvedVar = this.getDesign().resolveNumberVariable(arrayIndexString[0]);
                                return new ResolvedFifoDataVariable(
                                    this, variable, VariableType.Fifo, new ResolvedConstant(i), new ResolvedConstant(rowIndex), idxResolvedVar);
                            }
                        }
                        // The column matched but the field did not, so searching further columns
                        // is pointless.
                        break;
                    }
                }
            }
        }
        else
        {
            //Check for possible array variables
            String[] arraySubscripts = TextUtils.GetArraySubscripts(variable);
            // arrayName is everything before the first bracket, for example "Temp.Averages" for
            // "Temp.Averages[r]" or "Fifo" for "Fifo[c][r][k]".
            String arrayName = variable.substring(0, variable.indexOf("[")).trim();
            // One subscript means the column, and possibly the row, are named in the text while
            // the remaining index comes from the subscript.
            if (arraySubscripts.length == 1) 
            {
                String[] tokens = TextUtils.tokenize(arrayName, '.');
                if (tokens.length == 2)
                {
                    // An unknown column throws right here instead of falling through to the final
                    // exception.
                    int columnIndex = getColumnIndex(tokens[0]);
                    if (columnIndex < 0)
                        throw new Exception("Invalid variable " + getName() + "." + variable);

                    // The row index comes from an expression, so it is not checked against
                    // rowNames here.
                    IResolvedNumberVariable rowIdxVar = this.getDesign().resolveNumberVariable(arraySubscripts[0]);

                    if (tokens[1].equalsIgnoreCase(AVERAGES_ARRAY_VARIABLE_NAME))
                        return new ResolvedFifoDataVariable(
                            this, variable, VariableType.Average, new ResolvedConstant(columnIndex), rowIdxVar, null);

                    else if (tokens[1].equalsIgnoreCase(VALUES_ARRAY_VARIABLE_NAME))
                        return new ResolvedFifoDataVariable(
                            this, variable, VariableType.Value, new ResolvedConstant(columnIndex), rowIdxVar, null);
                        
                    else if (tokens[1].equalsIgnoreCase(MIN_VARIABLE_NAME))
                        return new ResolvedFifoDataVariable(
                            this, variable, VariableType.Min, new ResolvedConstant(columnIndex), rowIdxVar, null);

                    else if (tokens[1].equalsIgnoreCase(MAX_VARIABLE_NAME))
                        return new ResolvedFifoDataVariable(
                            this, variable, VariableType.Max, new ResolvedConstant(columnIndex), rowIdxVar, null);
                    
                    else if (tokens[1].equalsIgnoreCase(SLOPE_VARIABLE_NAME))
                        return new ResolvedFifoDataVariable(
                            this, variable, VariableType.Slope, new ResolvedConstant(columnIndex), rowIdxVar, null);
                }
                else if (tokens.length == 3)
                {
                    // Fifo[] should be the array variable
                    if (tokens[2].equalsIgnoreCase(FIFO_VARIABLE_NAME))
                    {
                        // In "col.row.Fifo[k]", the column and row are fixed when the name is
                        // resolved, and only the position k comes from an expression.
                        int columnIdx = getColumnIndex(tokens[0]);
                        if (columnIdx < 0)
                            throw new Exception("Invalid variable " + getName() + "." + variable);
                        int rowIdx = getRowIndex(tokens[1]);
                        if (rowIdx < 0)
                            throw new Exception("Invalid variable " + getName() + "." + variable);
                        
                        IResolvedNumberVariable fifoIdxVar = this.getDesign().resolveNumberVariable(arraySubscripts[0]);
                        return new ResolvedFifoDataVariable(
                                this, variable, VariableType.Fifo, new ResolvedConstant(columnIdx), new ResolvedConstant(rowIdx), fifoIdxVar);
                    }
                }
            }
            else if (arraySubscripts.length == 2) 
            {
                // Two subscripts address the whole matrix, for example "Averages[c][r]", with both
                // indexes taken from expressions. An array name outside the listed five falls
                // through to the exception.
                IResolvedNumberVariable colIdxVar = this.getDesign().resolveNumberVariable(arraySubscripts[0]);
                IResolvedNumberVariable rowIdxVar = this.getDesign().resolveNumberVariable(arraySubscripts[1]);

                if (arrayName.equalsIgnoreCase(AVERAGES_ARRAY_VARIABLE_NAME))
                    return new ResolvedFifoDataVariable(
                        this, variable, VariableType.Average, colIdxVar, rowIdxVar, null);
                
                else if (arrayName.equalsIgnoreCase(VALUES_ARRAY_VARIABLE_NAME))
                    return new ResolvedFifoDataVariable(
                        this, variable, VariableType.Value, colIdxVar, rowIdxVar, null);
                
                else if (arrayName.equalsIgnoreCase(MIN_VARIABLE_NAME))
                    return new ResolvedFifoDataVariable(
                        this, variable, VariableType.Min, colIdxVar, rowIdxVar, null);
                
                else if (arrayName.equalsIgnoreCase(MAX_VARIABLE_NAME))
                    return new ResolvedFifoDataVariable(
                        this, variable, VariableType.Max, colIdxVar, rowIdxVar, null);
                
                else if (arrayName.equalsIgnoreCase(SLOPE_VARIABLE_NAME))
                    return new ResolvedFifoDataVariable(
                        this, variable, VariableType.Slope, colIdxVar, rowIdxVar, null);
            }
            else if (arraySubscripts.length == 3) 
            {
                // Three subscripts are accepted only for "Fifo[c][r][k]": column, row and position
                // within that cell's buffer.
                if (arrayName.equalsIgnoreCase(FIFO_VARIABLE_NAME))
                {
                    IResolvedNumberVariable colIdxVar = this.getDesign().resolveNumberVariable(arraySubscripts[0]);
                    IResolvedNumberVariable rowIdxVar = this.getDesign().resolveNumberVariable(arraySubscripts[1]);
                    IResolvedNumberVariable fifoIdxVar = this.getDesign().resolveNumberVariable(arraySubscripts[2]);
                                    
                    return new ResolvedFifoDataVariable(
                            this, variable, VariableType.Fifo, colIdxVar, rowIdxVar, fifoIdxVar);
                }
            }
        }
        throw new Exception("Invalid variable " + getName() + "." + variable);
    }

    /**
     * Validity means the name resolves. Any exception from resolution, including errors from
     * resolving subscripts, counts as invalid.
     */
    public boolean isValidNumberArrayVariable(String variable) {
        try {
            resolveNumberArrayVariable(variable);
            return true;
        }
        catch (Exception ex) {}
        return false;
    }

    /**
     * Uses the same test as the array check, but against the scalar resolver, so each check builds
     * a resolved object and then discards it.
     */
    @Override
    public boolean isValidNumberVariable(String variable) {
        try {
            resolveNumberVariable(variable);
            return true;
        }
        catch (Exception ex) {}
        return false;
    }

    /**
     * Writes go through the resolved array variable, so only the forms that
     * resolveNumberArrayVariable accepts can be set.
     */
    public void setNumberArrayVariableValue(String variable, Data[] value) throws Exception {
        IResolvedNumberArrayVariable var = resolveNumberArrayVariable(variable);
        var.setNumberArray(value);
    }

    public void setNumberVariableStatus(String variable, int status) throws Exception {
        throw new Exception("Not supported yet");
    }

    /**
     * The value is written through the resolved variable for the matched cell and field.
     */
    @Override
    public void setNumberVariableValue(String variable, Data value) throws Exception {
        IResolvedNumberVariable var = resolveNumberVariable(variable);
        var.setNumberValue(value);
    }
    
    /**
     * Callers set this after changing buffer contents so that the next main-thread cycle saves
     * them; checkAndPersistValues clears it.
     */
    public void setValueModified(boolean val) { this.valueModified = val; }

    /**
     * Adds every column name and row name to the inherited keywords, so a search for a row or
     * column name finds this matrix.
     */
    @Override
    public String[] getSearchKeywords() {
        ArrayList<String> retList = new ArrayList<>();
        Collections.addAll(retList, super.getSearchKeywords());
        if (columns != null)
        {
            for (int i = 0; i < columns.length; i++)
            {
                retList.add(columns[i].getName());
            }
        }
        if (rowNames != null)
        {
            for (int i = 0; i < rowNames.length; i++)
            {
                retList.add(rowNames[i]);
            }
        }
        return retList.toArray(new String[retList.size()]);
    }

    /**
     * Array names are rendered as a list of formatted values: three rows give "a, b, c", with no
     * separator after the last value. Any other name is rendered as one formatted number.
     */
    public String getStringVariableValue(String variable) throws Exception {
        if (isValidNumberArrayVariable(variable))
        {
            Data[] vals = getNumberArrayVariableValue(variable);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < vals.length; i++)
            {
                builder.append(TextUtils.FormatDouble(Double.valueOf(vals[i].getDoubleValue())));
                
                //Add a comma after all except the last one
                if (i < vals.length - 1)
                    builder.append(", ");
            }
            return builder.toString();
        }
        return TextUtils.FormatDouble(getNumberVariableValue(variable).getDoubleValue());
    }

    /**
     * Carries buffer contents over from another matrix by matching column and row names, ignoring
     * case, so cells keep their data after reordering. Columns or rows missing from the source are
     * skipped. Nothing happens while this matrix has no columns or no rows. The cast requires the
     * other bean to be a FifoMatrix.
     */
    @Override
    public void copyTransientProperties(GAppBean bean) throws Exception {
        FifoMatrix from = (FifoMatrix)bean;
        if (columns == null || columns.length < 1 || rowNames == null || rowNames.length < 1)
        {
            return;
        }
        for (FifoMatrixColumn column : columns)
        {
            int fromColIndex = from.getColumnIndex(column.getName());
            if (fromColIndex < 0) continue;
            
            for (int j = 0; j < rowNames.length; j++)
            {
                int fromRowIndex = from.getRowIndex(rowNames[j]);
                if (fromRowIndex < 0) continue;

                // The index j is the row position in this matrix, while fromRowIndex is the row
                // position in the source; the two differ when the rows were reordered.
                column.getFifos()[j].copyData(from.getColumns()[fromColIndex].getFifos()[fromRowIndex]);
            }
        }
    }
    
    /**
     * Loads from file only when persistence is on and the grid is non-empty. If the file is
     * missing or unreadable, the buffers keep their current contents.
     */
    @Override
    public void applicationStarting() {
        if (!persistAcrossRestarts || getColumns() == null || getRowNames() == null ||
            getColumns().length < 1 || getRowNames().length < 1)
        {
            return;
        }

        File serFile = getPersistFile();
        if (serFile.canRead())
        {
            loadValuesFromFile(serFile);
        }
    }    

    /**
     * The file holds a map from lower-case "column.row" keys to FifoData objects. Entries are
     * matched to the current layout, so keys for removed cells are ignored and cells new since the
     * save keep their state. A read or class error is logged, not thrown.
     */
    private void loadValuesFromFile(File serFile) {
        try (ObjectInputStream stream = new ObjectInputStream(new FileInputStream(serFile))) 
        {
            HashMap<String, FifoData> map = (HashMap)stream.readObject();
            for (FifoMatrixColumn column : columns)
            {
                for (int j = 0; j < rowNames.length; j++)
                {
                    // The key format must match the one used in checkAndPersistValues, or saved
                    // cells will not be found.
                    String key = (column.getName() + "." + rowNames[j]).toLowerCase();
                    if (map.containsKey(key))
                    {
                        FifoData from = map.get(key);
                        column.getFifos()[j].copyData(from);
                    }
                }
            }
        }
        catch (IOException | ClassNotFoundException ex) {
            RuntimeApp.getRunningApp().getLogger().error("Error loading matrix ({}) values from file {}", name, serFile.getAbsolutePath(), ex);
        }
    }

    /**
     * The file sits in the design's runtime folder and is named after the matrix, for example
     * "Matrix1.ser", so renaming the matrix points to a different file.
     */
    private File getPersistFile()
    {
        return new File(this.getDesign().getRuntimeFolder(), this.getName() + ".ser");
    }    

    /**
     * Returns an empty array when persistence is on and the grid is non-empty; otherwise it
     * returns one empty thread name. This is the same condition, inverted, that guards
     * threadCycleCompleted.
     */
    public String[] getListeningThreadNames() {
        if (persistAcrossRestarts && getColumns() != null && getRowNames() != null &&
                getColumns().length >= 1 && getRowNames().length >= 1)
        {
            return new String[0];
        }
        return new String[] { "" };
    }

    /**
     * Saves only when the cycle belongs to the running application's main thread. Other threads, a
     * null name and the absence of a running application are all ignored.
     */
    public void threadCycleCompleted(String threadName) throws Exception 
    {
        if (!persistAcrossRestarts || getColumns() == null || getRowNames() == null ||
                getColumns().length < 1 || getRowNames().length < 1)
        {
            return;
        }
        
        if (RuntimeApp.getRunningApp() != null && threadName != null && threadName.equals(RuntimeApp.getRunningApp().getMainThreadName()))
        {
            File serFile = getPersistFile();
            checkAndPersistValues(serFile);
        }
    }    
    
    /**
     * Builds a map from lower-case "column.row" to the live FifoData objects and writes it in one
     * piece. The flag is cleared after the attempt whether or not the write succeeded.
     */
    private void checkAndPersistValues(File serFile) {
        if (valueModified)
        {
            HashMap map = new HashMap();
            for (FifoMatrixColumn column : columns)
            {
                for (int j = 0; j < rowNames.length; j++)
                {
                    // Two cells whose names differ only in case get the same key, and the later
                    // one replaces the earlier in the map.
                    map.put((column.getName() + "." + rowNames[j]).toLowerCase(), column.getFifos()[j]);
                }
            }
            
            try (ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(serFile))) 
            {
                stream.writeObject(map);
            }
            catch (IOException ex) {
                RuntimeApp.getRunningApp().getLogger().error("Error saving FIFO Matrix ({}) to file {}", name, serFile.getAbsolutePath(), ex);
            }
            valueModified = false;
        }
    }    
    
    /**
     * Linear search that ignores case but does not trim. It returns the first match, or -1 when
     * there is no match or columns is null.
     */
    private int getColumnIndex(String variable)
    {
        if (columns != null)
        {
            for (int i = 0; i < columns.length; i++)
                if (columns[i].getName().equalsIgnoreCase(variable))
                    return i;
        }
        return -1;
    }

    /**
     * Same rules as getColumnIndex, applied to rowNames: ignores case, returns the first match,
     * and returns -1 when absent or when the array is null.
     */
    private int getRowIndex(String rowName)
    {
        if (rowNames != null)
        {
            for (int i = 0; i < rowNames.length; i++)
                if (rowNames[i].equalsIgnoreCase(rowName))
                    return i;
        }
        return -1;
    }    
    
    /**
     * Compares the columns, the persistence flag and the row names before deferring to the
     * inherited check. FifoMatrixColumn.equals looks only at a column's name and row count, not at
     * buffer contents.
     */
    @Override
    public boolean hasSameConfiguration(GAppBean other) {
        FifoMatrix oth = (FifoMatrix)other;
        if (TextUtils.deepEquals(this.columns, oth.columns) && this.persistAcrossRestarts == oth.persistAcrossRestarts &&
            TextUtils.deepEquals(this.rowNames, oth.rowNames))
        {
            return super.hasSameConfiguration(other);
        }
        return false;
    }
}
