/*
 * Exposes a grid of FIFO buffers, one per column and row, to a design's variable system under
 * dotted names such as 'Col.Row.Value' and subscripted names such as 'Values[c][r]'. Each column
 * has a type that the name lookups check: 0 for number columns and 2 for string columns. The
 * resolve methods turn a name into a resolver object that holds the column, row and fifo
 * positions, either as fixed constants or as other design variables. The get, set and isValid
 * methods all go through those resolvers, and the isValid methods turn a resolution exception into
 * false. Until setColumnAndRowName supplies the columns and row names, name lookups return -1 and
 * the list methods return empty arrays.
 */
package com.norsavia.components.mixedfifomatrix;

import com.norsavia.common.Data;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.GAppBean;
import com.norsavia.design.variables.IResolvedNumberArrayVariable;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.design.variables.IResolvedStringArrayVariable;
import com.norsavia.design.variables.IResolvedStringVariable;
import com.norsavia.design.variables.ResolvedConstant;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Core class that implements MixedFifoMatrix bean
 */
public class MixedFifoMatrix extends AbstractGAppBean implements GAppBean, Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    /**
     * Scalar name that needs no column prefix and resolves to the current row count.
     */
    static final String NUM_ROWS_VARIABLE_NAME = "NumberOfRows";
    /**
     * Second token of 'Col.Values', which names a whole column as an array with one element per
     * row. It is also the base name of the two-subscript form 'Values[c][r]'. It is compared
     * case-insensitively.
     */
    static final String VALUES_ARRAY_VARIABLE_NAME = "Values";
    /**
     * Third token of 'Col.Row.Value', which names the scalar held in a single cell.
     */
    static final String VALUE_VARIABLE_NAME = "Value";

    /**
     * Third token of 'Col.Row.Fifo' (the whole fifo of one cell) and of 'Col.Row.Fifo[i]'. It is
     * also the base name of the three-subscript form 'Fifo[c][r][i]'.
     */
    static final String FIFO_VARIABLE_NAME = "Fifo";
    /**
     * Base name of 'Fifos[c][r]', where both subscripts are resolved as design number variables
     * rather than matched as names.
     */
    static final String FIFOS_VARIABLE_NAME = "Fifos";

    /**
     * One entry per column, and each column's fifos are indexed by row position in the same order
     * as rowNames. The field is null until setColumnAndRowName is called.
     */
    protected MixedFifoMatrixColumn[] columns;
    /**
     * Row names in position order, matched case-insensitively. The length of this array is the
     * size reported for every column array variable.
     */
    protected String[] rowNames;

    /**
     * @return list of columns
     */
    public MixedFifoMatrixColumn[] getColumns()
    {
        // Returns the field itself, so a caller that changes the array changes this bean.
        return columns;
    }

    /**
     * @return an array with names of rows
     */
    public String[] getRowNames()
    {
        return rowNames;
    }

    /**
     * Sets a configuration for a matrix
     * @param columns list of columns
     * @param rowNames an array with names of rows
     */
    public void setColumnAndRowName(MixedFifoMatrixColumn[] columns, String[] rowNames)
    {
        // Both arrays are stored as given, with no check that each column has one fifo per row.
        // The value readers later index fifos by row position, so the two must match in length.
        this.columns = columns;
        this.rowNames = rowNames;
    }

    /**
     * @return true if component is configured
     */
    public boolean isConfigured()
    {
        // Only the first column's fifos are inspected. For example, two columns where only
        // columns[0] has fifos still count as configured.
        return columns != null && columns.length > 0 && columns[0].fifos != null && columns[0].fifos.length > 0;
    }

    public boolean hasNumberDesignVariables()
    {
        return true;
    }

    public boolean hasStringDesignVariables()
    {
        return true;
    }
    
    /**
     * Returns a list of number array variable names for a given variable name.
     * If 'variable' is null, returns the list of number array variable that can be accessed
     * without a column name in front. For this bean, it is always empty.
     */
    public String[] getNumberArrayVariableNames(String variable)
    {
    	// A null name makes getColumnIndex return -1, because equalsIgnoreCase(null) is false. The
    	// null case therefore falls to the empty array, as the documentation above promises.
    	int colIndex = getColumnIndex(variable);
    	// column type 0 holds numbers
    	if (variable != null && colIndex >= 0 && columns[colIndex].getType() == 0)
    	{
    		return new String[] {VALUES_ARRAY_VARIABLE_NAME};
    	}
    	else
    		return new String[0];
    }

    /**
     * Returns a list of string array variable names for a given variable name.
     * If 'variable' is null, returns the list of string array variable that can be accessed
     * without a column name in front. For this bean, it is always empty.
     */
    public String[] getStringArrayVariableNames(String variable)
    {
    	// Same rule as the number lookup, but only a column of type 2 offers 'Values' as a string
    	// array.
    	int colIndex = getColumnIndex(variable);
    	// column type 2 holds strings
    	if (variable != null && colIndex >= 0 && columns[colIndex].getType() == 2)
    	{
    		return new String[] {VALUES_ARRAY_VARIABLE_NAME};
    	}
    	else
    		return new String[0];
    }
    
    /**
     * Return number of elements in a number array variable
     */
    public int getNumberArrayVariableSize(String variable) throws Exception
    {
        // The name is not examined: every array variable has the row count as its size, and the
        // size is 0 until both arrays have been set.
        if (columns == null || rowNames == null)
            return 0;

        return rowNames.length;
    }

    /**
     * Return number of elements in a string array variable
     */
    public int getStringArrayVariableSize(String variable) throws Exception
    {
        if (columns == null || rowNames == null)
            return 0;

        return rowNames.length;
    }

    /**
     * Returns a list of values for a number array variable
     */
    public Data[] getNumberArrayVariableValue(String variable) throws Exception
    {
    	// Only the two-token form is read here. For example, 'Temp.Values' tokenizes to {Temp,
    	// Values}.
    	String[] tokens = TextUtils.tokenize(variable, '.');
        if (tokens.length == 2 && columns != null)
        {
        	int colIndex = getColumnIndex(tokens[0].trim());
        	if (colIndex >= 0)
        	{
        		if (tokens[1].equalsIgnoreCase(MixedFifoMatrix.VALUES_ARRAY_VARIABLE_NAME))
        		{
                    // The element count comes from rowNames, so it relies on each column having at
                    // least that many fifos.
                    int numRows = this.getRowNames().length;
                    Data[] retval = new Data[numRows];
            		// Element i is the first entry returned by getFifoValues(i) for that column.
            		// The column's type is not checked on this path.
            		for (int i = 0; i < retval.length; i++)
            			retval[i] = columns[colIndex].getFifoValues(i)[0];
            		return retval;
        		}
        	}
        }
    	
    	// Reached for an unknown column, a second token other than Values, or any other token
    	// count. Fifo forms are not handled here.
    	throw new Exception("Invalid variable " + this.getName() + "." + variable);
    }

    /**
     * Returns a list of values for a string array variable
     */
    public String[] getStringArrayVariableValue(String variable) throws Exception
    {
    	// Mirrors the number reader, but each element is converted to text.
    	String[] tokens = TextUtils.tokenize(variable, '.');
        if (tokens.length == 2 && columns != null)
        {
        	int colIndex = getColumnIndex(tokens[0].trim());
        	if (colIndex >= 0)
        	{
        		if (tokens[1].equalsIgnoreCase(MixedFifoMatrix.VALUES_ARRAY_VARIABLE_NAME))
        		{
                    int numRows = this.getRowNames().length;
                    String[] retval = new String[numRows];
            		// valueString() is applied to the first fifo entry of row i, so a number
            		// column can also be read this way as text.
            		for (int i = 0; i < retval.length; i++)
            			retval[i] = columns[colIndex].getFifoValues(i)[0].valueString();
            		return retval;
        		}
        	}
        }
    	
    	// The fifo forms, or an exception for a name that does not resolve
    	return resolveStringArrayVariable(variable).getStringArray();
    }
    
    /**
     * Helper function that returns an array of variable names for array and scalar variables.
     * Used by getNumberVariableBranchNames and getStringVariableBranchNames functions
     * @param variable Array variable for which to calculate variable names
     * @param parentVariableType Type of a parent variable (number or string)
     */
    private String[] getVariableBranchNames(String variable, int parentVariableType)
    {
        // At top level the branches are the columns of the requested type. Under a column name the
        // branches are the row names, and any other name has no branches.
        if (variable == null)
        {
            if (columns == null)
                return new String[0];
            ArrayList<String> retval = new ArrayList<String>();
            // For example, columns with types {0, 2, 0} and a parentVariableType of 0 give the
            // names of the first and third columns, in column order.
            for (MixedFifoMatrixColumn column : columns)
            if (column.getType() == parentVariableType)
                retval.add(column.getName());
            return retval.toArray(new String[retval.size()] );
        }
        else if (getColumnIndex(variable) >= 0)
            return rowNames;
        else
            return new String[0];
    }

    /**
     * Returns a list of branch names for a number array or scalar variable
     */
    public String[] getNumberVariableBranchNames(String variable)
    {
        // Type 0 selects the number columns as top-level branches.
        return getVariableBranchNames(variable, 0);
    }

    /**
     * Returns a list of branch names for a string array or scalar variable
     */
    public String[] getStringVariableBranchNames(String variable)
    {
        // Type 2 selects the string columns as top-level branches.
        return getVariableBranchNames(variable, 2);
    }

    /**
     * Returns a list of names for number scalar variables
     */
    public String[] getNumberVariableNames(String variable)
    {
        // At top level only NumberOfRows is offered. Below the top level the list is the same as
        // for strings, so 'Col.Row' offers 'Value' for a column of either type.
        if (variable == null)
            return new String[] { MixedFifoMatrix.NUM_ROWS_VARIABLE_NAME };
        else
            return getStringVariableNames(variable);
    }

    /**
     * Returns a list of names for string scalar variables
     */
    public String[] getStringVariableNames(String variable)
    {
        if (variable == null)
            return new String[] {};

        // A bare column name has no scalar children; its children are the rows, which come from
        // the branch-name methods.
        if (getColumnIndex(variable) >= 0)
            return new String[] {};
        
        String[] tokens = TextUtils.tokenize(variable, '.');
        // Both the column and the row must match, case-insensitively. For example, 'Temp.r1'
        // offers 'Value' when a column Temp and a row r1 both exist.
        if (tokens.length == 2 && getColumnIndex(tokens[0]) >= 0 && getRowIndex(tokens[1]) >= 0)
                return new String[] { MixedFifoMatrix.VALUE_VARIABLE_NAME };
        
        return new String[] {};
    }

    /**
     * Returns scalar variable connection status
     */
    public int getNumberVariableStatus(String variableName) throws Exception
    {
        // NumberOfRows reports status 0. Every other name takes its status from the resolved
        // cell's Data.
        if (variableName.equalsIgnoreCase(MixedFifoMatrix.NUM_ROWS_VARIABLE_NAME))
            return 0;

        IResolvedNumberVariable var = resolveNumberVariable(variableName);
        // The resolver reads the cell, so resolution errors surface here as exceptions.
        return var.getNumberValue().getStatus();
    }

    /**
     * Returns scalar variable value
     */
    public Data getNumberVariableValue(String variableName) throws Exception
    {
        // A new Data is built on each call, stamped with the current time in milliseconds and
        // holding the row count.
        if (variableName.equalsIgnoreCase(MixedFifoMatrix.NUM_ROWS_VARIABLE_NAME))
            return new Data((new Date()).getTime(), rowNames.length, 0);

        IResolvedNumberVariable var = resolveNumberVariable(variableName);
        return var.getNumberValue();
    }
    
    /**
     * Resolves a number array variable and returns IResolvedNumberArrayVariable
     */
    public IResolvedNumberArrayVariable resolveNumberArrayVariable(String variableName) throws Exception
    {
        // The tokens are computed before the switch, but they are used only when the name has no
        // brackets.
        String[] tokens = TextUtils.tokenize(variableName, '.');

        // Any '[' sends the name to the default branch, so dots inside subscripts do not change
        // the case chosen. For example, 'Temp.Values' gives 2, 'Temp.r1.Fifo' gives 3, and
        // 'Fifos[a][b]' takes the default branch.
        switch (variableName.contains("[") ? 0 : tokens.length)
        {
            case 2:
            {
                int colIdx = getColumnIndex(tokens[0]);
                // Number arrays are offered only for columns of type 0, and both dotted forms
                // reject any other type.
                if (colIdx < 0 || columns[colIdx].getType() != 0)
                    throw new Exception("Invalid number array variable " + this.getName() + "." + variableName);

                // The resolver receives the column object itself and a name qualified with this
                // bean's name.
                if (tokens[1].equalsIgnoreCase(MixedFifoMatrix.VALUES_ARRAY_VARIABLE_NAME))
                    return new ResolvedMixedMatrixNumberColumnArrayVariable(this.name + "." + variableName, columns[colIdx]);
                else
                    throw new Exception("Invalid number array variable " + this.getName() + "." + variableName);
            }
            case 3:
            {
                int colIdx = getColumnIndex(tokens[0]);
                if (colIdx < 0 || columns[colIdx].getType() != 0)
                    throw new Exception("Invalid number array variable " + this.getName() + "." + variableName);
                // The row must be a declared row name; a numeric row index is not accepted in this
                // dotted form.
                int rowIdx = getRowIndex(tokens[1]);
                if (rowIdx < 0)
                    throw new Exception("Invalid number array variable " + this.getName() + "." + variableName);
               
                if (tokens[2].equalsIgnoreCase(MixedFifoMatrix.FIFO_VARIABLE_NAME))
                {
                    // The column and row are already known by name here, so they are fixed as
                    // constants.
                    return new ResolvedMixedMatrixNumberFifoArrayVariable(this.name + "." + variableName, this, new ResolvedConstant(colIdx), new ResolvedConstant(rowIdx));
                }
                else
                    throw new Exception("Invalid number array variable " + this.getName() + "." + variableName);
            }
            default:
            {
                // Exactly two subscripts are required, such as 'Fifos[x][y]'. Any other count
                // falls through to the exception.
                String[] arraySubscripts = TextUtils.GetArraySubscripts(variableName);
                if (arraySubscripts.length == 2)
                {
                    String colIndex = arraySubscripts[0], rowIndex = arraySubscripts[1];
                    // The base name is the text before the first '[', trimmed, so 'Fifos [x][y]'
                    // matches as well.
                    String varName = variableName.substring(0, variableName.indexOf("[")).trim();
                    if (varName.equalsIgnoreCase(MixedFifoMatrix.FIFOS_VARIABLE_NAME))
                    {
                        // Both positions are resolved through the design, so they may be other
                        // beans' number variables rather than literal numbers. The column type is
                        // not checked on this path.
                        IResolvedNumberVariable col = getDesign().resolveNumberVariable(colIndex), row = getDesign().resolveNumberVariable(rowIndex);
                        return new ResolvedMixedMatrixNumberFifoArrayVariable(variableName, this, col, row);
                    }
                }
                throw new Exception("Invalid number array variable " + this.getName() + "." + variableName);
            }
        }
    }

    /**
     * Resolves a string array variable and returns IResolvedStringArrayVariable
     */
    public IResolvedStringArrayVariable resolveStringArrayVariable(String variableName) throws Exception
    {
        String[] tokens = TextUtils.tokenize(variableName, '.');
        // Same dispatch as the number array resolver, including the '[' rule.
        switch (variableName.contains("[") ? 0 : tokens.length)
        {
            case 2:
            {
                // Unlike the number form, the column type is not checked, so any column can be
                // resolved as a string array.
                int colIdx = getColumnIndex(tokens[0]);
                if (colIdx < 0)
                    throw new Exception("Invalid string array variable " + this.getName() + "." + variableName);
                if (tokens[1].equalsIgnoreCase(MixedFifoMatrix.VALUES_ARRAY_VARIABLE_NAME))
                    return new ResolvedMixedMatrixStringColumnArrayVariable(this.name + "." + variableName, columns[colIdx]);
                else
                    throw new Exception("Invalid string array variable " + this.getName() + "." + variableName);
            }
            case 3:
            {
                int colIdx = getColumnIndex(tokens[0]);
                if (colIdx < 0)
                    throw new Exception("Invalid string array variable " + this.getName() + "." + variableName);
                int rowIdx = getRowIndex(tokens[1]);
                if (rowIdx < 0)
                    throw new Exception("Invalid string array variable " + this.getName() + "." + variableName);
                
                if (tokens[2].equalsIgnoreCase(MixedFifoMatrix.FIFO_VARIABLE_NAME))
                {
                    // Fixed constants are used for the column and row, as in the number fifo case.
                    return new ResolvedMixedMatrixStringFifoArrayVariable(this.name + "." + variableName, this, new ResolvedConstant(colIdx), new ResolvedConstant(rowIdx));
                }
                else
                    throw new Exception("Invalid string array variable " + this.getName() + "." + variableName);
            }
            default:
            {
                // The subscripted 'Fifos[c][r]' form takes two design-resolved indexes and returns
                // a string fifo resolver.
                String[] arraySubscripts = TextUtils.GetArraySubscripts(variableName);
                if (arraySubscripts.length == 2)
                {
                    String colIndex = arraySubscripts[0], rowIndex = arraySubscripts[1];
                    String varName = variableName.substring(0, variableName.indexOf("[")).trim();
                    if (varName.equalsIgnoreCase(MixedFifoMatrix.FIFOS_VARIABLE_NAME))
                    {
                        IResolvedNumberVariable col = getDesign().resolveNumberVariable(colIndex), row = getDesign().resolveNumberVariable(rowIndex);
                        return new ResolvedMixedMatrixStringFifoArrayVariable(variableName, this, col, row);
                    }
                }
                throw new Exception("Invalid string array variable " + this.getName() + "." + variableName);
            }
        }
    }

    /**
     * Resolves a number variable and returns IResolvedNumberVariable
     */
    public IResolvedNumberVariable resolveNumberVariable(String variable) throws Exception
    {
        // The row count is passed as an int when the name is resolved, so the constant does not
        // follow a later setColumnAndRowName.
        if (variable.equalsIgnoreCase(MixedFifoMatrix.NUM_ROWS_VARIABLE_NAME))
            return new ResolvedConstant(rowNames.length);
    
        // Names without brackets are only the dotted three-token forms, and the column must be of
        // type 0.
        if (!variable.contains("["))
        {
            String[] tokens = TextUtils.tokenize(variable, '.');
            if (tokens.length == 3)
            {
                int colIndex = getColumnIndex(tokens[0]);
                if (colIndex >= 0 && columns[colIndex].getType() == 0)
                {
                    int rowIndex = getRowIndex(tokens[1]);
                    if (rowIndex >= 0)
                    {
                        if (tokens[2].equalsIgnoreCase(MixedFifoMatrix.VALUE_VARIABLE_NAME))
                        {
                            // A Value resolver with a fixed column and row; the fifo index is null
                            // because a Value resolver does not use one.
                            return new ResolvedMixedFifoDataVariable(this, variable, VariableType.Value, new ResolvedConstant(colIndex), new ResolvedConstant(rowIndex), null);
                        }
                        else if (tokens[2].toLowerCase().startsWith(MixedFifoMatrix.FIFO_VARIABLE_NAME.toLowerCase()))
                        {
                            // The fifo position is taken from the single subscript in the third
                            // token and is resolved through the design.
                            String[] arrayIndexString = TextUtils.GetArraySubscripts(tokens[2]);
                            if (arrayIndexString.length == 1)
                            {
                                IResolvedNumberVariable idxResolvedVar = getDesign().resolveNumberVariable(arrayIndexString[0]);
                                return new ResolvedMixedFifoDataVariable(this, variable, VariableType.Fifo, new ResolvedConstant(colIndex), new ResolvedConstant(rowIndex), idxResolvedVar);
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // Names with brackets take four forms: 'Col.Values[r]', 'Col.Row.Fifo[i]',
            // 'Values[c][r]' and 'Fifo[c][r][i]'. The form is chosen by the subscript count and
            // the number of dotted tokens before the first '['.
            String[] arraySubscripts = TextUtils.GetArraySubscripts(variable);
            // Everything before the first '[' is used as the array name, so the subscripts never
            // affect the tokenizing below.
            String arrayName = variable.substring(0, variable.indexOf("[")).trim();
            if (arraySubscripts.length == 1)
            {
                String[] tokens = TextUtils.tokenize(arrayName, '.');
                if (tokens.length == 2)
                {
                    int colIdx = getColumnIndex(tokens[0]);
                    if (colIdx < 0 || columns[colIdx].getType() != 0)
                        throw new Exception("Invalid number variable " + this.getName() + "." + variable);
                    // The column is fixed by name, while the row position comes from another
                    // design variable. For example, 'Temp.Values[k]' reads row k of column Temp.
                    IResolvedNumberVariable rowIdxVar = getDesign().resolveNumberVariable(arraySubscripts[0]);
                    if (tokens[1].equalsIgnoreCase(MixedFifoMatrix.VALUES_ARRAY_VARIABLE_NAME))
                    {
                        return new ResolvedMixedFifoDataVariable(this, variable, VariableType.Value, new ResolvedConstant(colIdx), rowIdxVar, null);
                    }
                }
                else if (tokens.length == 3)
                {
                    // In 'Col.Row.Fifo[i]' the cell is fixed by name and only the position within
                    // the fifo comes from the subscript.
                    if (tokens[2].equalsIgnoreCase(MixedFifoMatrix.FIFO_VARIABLE_NAME))
                    {
                        int colIdx = getColumnIndex(tokens[0]);
                        if (colIdx < 0 || columns[colIdx].getType() != 0)
                            throw new Exception("Invalid number variable " + this.getName() + "." + variable);
                        int rowIdx = getRowIndex(tokens[1]);
                        if (rowIdx < 0)
                            throw new Exception("Invalid number variable " + this.getName() + "." + variable);
                        IResolvedNumberVariable fifoIdxVar = getDesign().resolveNumberVariable(arraySubscripts[0]);
                        return new ResolvedMixedFifoDataVariable(this, variable, VariableType.Fifo, new ResolvedConstant(colIdx), new ResolvedConstant(rowIdx), fifoIdxVar);
                    }
                }
            }
            else
            {
                // In 'Values[c][r]' both positions come from design variables, and the column type
                // is not checked at resolution time.
                if (arraySubscripts.length == 2 && arrayName.equalsIgnoreCase(MixedFifoMatrix.VALUES_ARRAY_VARIABLE_NAME))
                {
                    IResolvedNumberVariable colIdxVar = getDesign().resolveNumberVariable(arraySubscripts[0]);
                    IResolvedNumberVariable rowIdxVar = getDesign().resolveNumberVariable(arraySubscripts[1]);
                    return new ResolvedMixedFifoDataVariable(this, variable, VariableType.Value, colIdxVar, rowIdxVar, null);
                }
                else if (arraySubscripts.length == 3 && arrayName.equalsIgnoreCase(MixedFifoMatrix.FIFO_VARIABLE_NAME))
                {
                    // 'Fifo[c][r][i]' makes the column, the row and the fifo position all
                    // variable.
                    IResolvedNumberVariable colIdxVar = getDesign().resolveNumberVariable(arraySubscripts[0]);
                    IResolvedNumberVariable rowIdxVar = getDesign().resolveNumberVariable(arraySubscripts[1]);
                    IResolvedNumberVariable fifoIdxVar = getDesign().resolveNumberVariable(arraySubscripts[2]);
                    return new ResolvedMixedFifoDataVariable(this, variable, VariableType.Fifo, colIdxVar, rowIdxVar, fifoIdxVar);
                }
            }
        }

        // Reached by any name that matched none of the forms above, including a bracketed name
        // whose second token is not Values.
        throw new Exception("Invalid variable " + this.getName() + "." + variable);
    }

    /**
     * Resolves a string variable and returns IResolvedStringVariable
     */
    public IResolvedStringVariable resolveStringVariable(String variable) throws Exception
    {
        // Without brackets only 'Col.Row.Value' is accepted for strings, and the column may be of
        // any type.
        if (!variable.contains("["))
        {
            String[] tokens = TextUtils.tokenize(variable, '.');
            if (tokens.length == 3)
            {
                int colIndex = getColumnIndex(tokens[0]);
                if (colIndex >= 0)
                {
                    int rowIndex = getRowIndex(tokens[1]);
                    if (rowIndex >= 0 && tokens[2].equalsIgnoreCase(MixedFifoMatrix.VALUE_VARIABLE_NAME))
                    {
                        return new ResolvedMixedFifoDataVariable(this, variable, VariableType.Value, new ResolvedConstant(colIndex), new ResolvedConstant(rowIndex), null);
                    }
                }
            }
        }
        else
        {
            // The bracket forms mirror the number resolver's forms, but without the column type
            // checks.
            String[] arraySubscripts = TextUtils.GetArraySubscripts(variable);
            String arrayName = variable.substring(0, variable.indexOf("[")).trim();
            if (arraySubscripts.length == 1)
            {
                String[] tokens = TextUtils.tokenize(arrayName, '.');
                if (tokens.length == 2)
                {
                    // Columns of any type are accepted here, so a number cell can also be read as
                    // a string.
                    int columnIndex = getColumnIndex(tokens[0]);
                    if (columnIndex < 0)
                        throw new Exception("Invalid variable " + this.getName() + "." + variable);
                    IResolvedNumberVariable rowIdxVar = getDesign().resolveNumberVariable(arraySubscripts[0]);
                    if (tokens[1].equalsIgnoreCase(MixedFifoMatrix.VALUES_ARRAY_VARIABLE_NAME))
                    {
                        return new ResolvedMixedFifoDataVariable(this, variable, VariableType.Value, new ResolvedConstant(columnIndex), rowIdxVar, null);
                    }
                }
                else if (tokens.length == 3)
                {
                    if (tokens[2].equalsIgnoreCase(MixedFifoMatrix.FIFO_VARIABLE_NAME))
                    {
                        int columnIdx = getColumnIndex(tokens[0]);
                        if (columnIdx < 0)
                            throw new Exception("Invalid variable " + this.getName() + "." + variable);
                        int rowIdx = getRowIndex(tokens[1]);
                        if (rowIdx < 0)
                            throw new Exception("Invalid variable " + this.getName() + "." + variable);
                        IResolvedNumberVariable fifoIdxVar = getDesign().resolveNumberVariable(arraySubscripts[0]);
                        return new ResolvedMixedFifoDataVariable(this, variable, VariableType.Fifo, new ResolvedConstant(columnIdx), new ResolvedConstant(rowIdx), fifoIdxVar);
                    }
                }
            }
            else
            {
                if (arraySubscripts.length == 2 && arrayName.equalsIgnoreCase(MixedFifoMatrix.VALUES_ARRAY_VARIABLE_NAME))
                {
                    IResolvedNumberVariable colIdxVar = getDesign().resolveNumberVariable(arraySubscripts[0]);
                    IResolvedNumberVariable rowIdxVar = getDesign().resolveNumberVariable(arraySubscripts[1]);
                    return new ResolvedMixedFifoDataVariable(this, variable, VariableType.Value, colIdxVar, rowIdxVar, null);
                }
                else if (arraySubscripts.length == 3 && arrayName.equalsIgnoreCase(MixedFifoMatrix.FIFO_VARIABLE_NAME))
                {
                    IResolvedNumberVariable colIdxVar = getDesign().resolveNumberVariable(arraySubscripts[0]);
                    IResolvedNumberVariable rowIdxVar = getDesign().resolveNumberVariable(arraySubscripts[1]);
                    IResolvedNumberVariable fifoIdxVar = getDesign().resolveNumberVariable(arraySubscripts[2]);
                    return new ResolvedMixedFifoDataVariable(this, variable, VariableType.Fifo, colIdxVar, rowIdxVar, fifoIdxVar);
                }
            }
        }
        // Every name that did not match ends here with the same message format as the number
        // resolver.
        throw new Exception("Invalid variable " + this.getName() + "." + variable);
    }

    /**
     * Returns true if number array variable is valid
     */
    public boolean isValidNumberArrayVariable(String variable)
    {
        // The resolver is built and discarded. Any exception, including one from resolving a
        // subscript through the design, makes the result false.
        try
        {
            resolveNumberArrayVariable(variable);
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Returns true if string array variable is valid
     */
    public boolean isValidStringArrayVariable(String variable)
    {
        // Same pattern as the other validators: the name is valid only when resolution throws
        // nothing.
        try
        {
            resolveStringArrayVariable(variable);
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     *
     * @param variable name of the variable to check
     * @return true - if variable is valid, false - otherwise
     */
    @Override
    public boolean isValidNumberVariable(String variable)
    {
        // Uses resolveNumberVariable, so NumberOfRows and every form it accepts count as valid.
        try
        {
            resolveNumberVariable(variable);
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     *
     * @param variable name of the variable to check
     * @return true - if variable is valid, false - otherwise
     */
    @Override
    public boolean isValidStringVariable(String variable)
    {
        // Uses resolveStringVariable, so NumberOfRows is not a valid string variable here.
        try
        {
            resolveStringVariable(variable);
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Sets number array variable value
     */
    public void setNumberArrayVariableValue(String variableName, Data[] value) throws Exception
    {
        // The resolver decides which fifo or column receives the array, so every form accepted by
        // resolveNumberArrayVariable can be written.
        IResolvedNumberArrayVariable var = resolveNumberArrayVariable(variableName);
        var.setNumberArray(value);
    }

    /**
     * Sets number variable status
     */
    public void setNumberVariableStatus(String variableName, int status) throws Exception
    {
    	// Always throws, so a status cannot be set by name on this bean.
    	throw new Exception("Not supported yet");
    }
    
    /**
     * Sets number variable value
     */
    @Override
    public void setNumberVariableValue(String variableName, Data value) throws Exception
    {
        // Writes through the cell resolver, so every scalar form accepted by resolveNumberVariable
        // can be written, including subscripted ones.
        IResolvedNumberVariable var = resolveNumberVariable(variableName);
        var.setNumberValue(value);
    }

    /**
     * Sets string array variable value
     */
    public void setStringArrayVariableValue(String variableName, String[] value) throws Exception
    {
        // Writes through the string array resolver, which accepts columns of any type.
        IResolvedStringArrayVariable var = resolveStringArrayVariable(variableName);
        var.setStringArray(value);
    }

    /**
     * Returns string variable value
     */
    public String getStringVariableValue(String variable) throws Exception
    {
        // The checks run in order: string scalar, string array, number array, then number scalar.
        // Because the string array check ignores the column type, 'Temp.Values' on a number column
        // is answered by the string array branch.
        if (this.isValidStringVariable(variable))
        {
            IResolvedStringVariable var = this.resolveStringVariable(variable);
            return var.getStringValue();
        }
        else if (this.isValidStringArrayVariable(variable))
        {
            // The elements are joined with ", ". For example, {"a", "b"} becomes "a, b".
            String vals[] = this.getStringArrayVariableValue(variable);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < vals.length; i ++)
            {
                if (i > 0)
                    builder.append(", ");
                builder.append(vals[i]);
            }
            return builder.toString();
        }
        else if (this.isValidNumberArrayVariable(variable))
        {
            // Each element is formatted with FormatDouble, and a separator is appended after every
            // element except the last.
            Data vals[] = this.getNumberArrayVariableValue(variable);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < vals.length; i ++)
            {
                builder.append(TextUtils.FormatDouble(Double.valueOf(vals[i].getDoubleValue())));
                if (i < vals.length - 1)
                    builder.append(", ");
            }
            return builder.toString();
        }
        else
        {
            // The last branch covers NumberOfRows; a name that resolves nowhere throws from
            // resolveNumberVariable.
            return TextUtils.FormatDouble(this.getNumberVariableValue(variable).getDoubleValue());
        }
    }

    /**
     * Returns an array of strings used to make the component searchable
     */
    @Override
    public String[] getSearchKeywords()
    {
        // The base keywords come first, then column names, then row names. Duplicates are kept.
        ArrayList<String> retList = new ArrayList<String>();
        Collections.addAll(retList, super.getSearchKeywords());
        if (columns != null)
            for (int i = 0; i < columns.length; i ++)
                retList.add(columns[i].getName());
        if (rowNames != null)
            for (int i = 0; i < rowNames.length; i ++)
                retList.add(rowNames[i]);
        return retList.toArray(new String[retList.size()]);
    }

    /**
     * Copies transient properties from one component to another
     */
    @Override
    public void copyTransientProperties(GAppBean bean) throws Exception
    {
        // The cast assumes the other bean is also a MixedFifoMatrix; any other type throws
        // ClassCastException.
        MixedFifoMatrix from = (MixedFifoMatrix)bean;
        // Nothing is copied when this bean has no columns or no rows.
        if ((columns == null || columns.length < 1) || (rowNames == null || rowNames.length < 1))
            return;

        for (MixedFifoMatrixColumn column : columns)
        {
            // Columns and rows are matched by name, case-insensitively, not by position. Data
            // therefore reaches reordered columns and rows, while unmatched cells keep their
            // current fifos.
            int fromColIndex = from.getColumnIndex(column.getName());
            if (fromColIndex >= 0)
            {
                for (int j = 0; j < rowNames.length; j ++)
                {
                    // For example, if this bean has rows {a, b} and the source has rows {b, a},
                    // then row j = 0 ('a') copies the source's fifo at index 1.
                    int fromRowIndex = from.getRowIndex(rowNames[j]);
                    if (fromRowIndex >= 0)
                        column.getFifos()[j].copyData(from.getColumns()[fromColIndex].getFifos()[fromRowIndex]);
                }
            }
        }
    }

    /**
     * Returns column index by its name
     */
    private int getColumnIndex(String variable)
    {
        // Matching is case-insensitive and the first match wins, so a duplicate name later in the
        // array is never found. The result is -1 when no columns are set or no name matches.
        if (columns != null)
            for (int i = 0; i < columns.length; i ++)
                if (columns[i].getName().equalsIgnoreCase(variable))
                    return i;
        return -1;
    }

    /**
     * Returns row index by its name
     */
    private int getRowIndex(String rowName)
    {
        // Same lookup as for columns: case-insensitive, first match wins, and -1 when there are no
        // rows or no match.
        if (rowNames != null)
            for (int i = 0; i < rowNames.length; i ++)
                if (rowNames[i].equalsIgnoreCase(rowName))
                    return i;
        return -1;
    }

    /**
     * Returns true if input object has the same configuration (doesn't contain any data/variables)
     */
    @Override
    public boolean hasSameConfiguration(GAppBean other)
    {
        // Columns and row names are compared element by element before the base class check runs.
        // The cast assumes the other bean has the same class.
        MixedFifoMatrix oth = (MixedFifoMatrix)other;
        if (!TextUtils.deepEquals(columns, oth.columns))
            return false;
        if (!TextUtils.deepEquals(rowNames, oth.rowNames))
            return false;
        return super.hasSameConfiguration(other);
    }
    
    /**
     * Helper type that is used to distinguish between resolvers that deal with variable values
     * and fifos
     */
    public enum VariableType
    {
        /**
         * Value selects the resolvers that read a single cell and are built with a null fifo
         * index. Fifo selects the resolvers that read a position inside a cell's fifo.
         */
        Value, Fifo
    }
}
