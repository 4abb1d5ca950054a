package com.norsavia.components.mixedmatrix;

import com.norsavia.common.Data;
import com.norsavia.design.variables.IResolvedNumberArrayVariable;
import com.norsavia.design.variables.IResolvedNumberVariable;

/**
 * Implements the {@code @link
 * com.norsavia.design.variables.IResolvedNumberArrayVariable}
 * interface for internal mixed matrix columns.
 */
public class ResolvedMixedMatrixColumnVariable implements IResolvedNumberArrayVariable {

    String name;
    MixedMatrix matrix;
    MixedMatrixColumn column;
    int rowIndex = -1;
    int columnIndex = -1;
    IResolvedNumberVariable rowIndexVariable;
    IResolvedNumberVariable columnIndexVariable;

    /**
     * Initializes the new Resolved mixed matrix column number variable
     * instance.
     *
     * @param variable variable
     * @param matrix matrix
     * @param column column
     */
    public ResolvedMixedMatrixColumnVariable(String variable, MixedMatrix matrix, MixedMatrixColumn column) {
        // The matrix and column are held by reference. Every read and write goes through them; no
        // data is kept here.
        this.name = variable;
        this.matrix = matrix;
        this.column = column;
    }

    /**
     * Returns the column data.
     *
     * @return number array value
     * @throws Exception error
     */
    @Override
    public Data[] getNumberArray() throws Exception {
        // This is the same array that getArraySize measures, taken from getColumnData.
        return column.getColumnData();
    }

    /**
     * Sets the column data and marks the matrix as modified.
     *
     * @param value value
     * @throws Exception error
     */
    @Override
    public void setNumberArray(Data[] value) throws Exception {
        // The matrix is flagged modified only after setColumnData returns. An exception from the
        // column leaves the flag untouched.
        column.setColumnData(value);
        matrix.setValueModified(true);

    }

    /**
     * Returns the name of the variable as it was configured in the blueprint.
     *
     * @return name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns the number of elements in the data array. In a variable-length
     * data array this returns the current or most recently set size.
     *
     * @return count of elements
     */
    @Override
    public int getArraySize() {
        // A column with no data yet reports 0 instead of throwing.
        if (column.getColumnData() != null) {
            return column.getColumnData().length;
        } else {
            return 0;
        }
    }

    /**
     * Conditionally performs any checks to see if this resolved instance is
     * still valid (i.e. the variable to which it was resolved still exists and
     * can be resolved to the existing type). Normally, the only invalidations
     * occur at startup if custom code changes a variable they shouldn't or
     * design non-runtime properties are changed such as component names, etc.
     *
     * @return always true
     */
    @Override
    public boolean isValid() {
        // No check is made, so this instance is never reported as invalid.
        return true;
    }
}
