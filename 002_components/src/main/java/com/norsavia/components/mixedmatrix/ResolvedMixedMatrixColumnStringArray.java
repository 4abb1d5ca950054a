package com.norsavia.components.mixedmatrix;

import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.design.variables.IResolvedStringArrayVariable;

/**
 * Implements the {@code @link
 * com.norsavia.design.variables.IResolvedStringArrayVariable}
 * interface for internal mixed matrix columns.
 */
public class ResolvedMixedMatrixColumnStringArray implements IResolvedStringArrayVariable {

    /**
     * The name is stored exactly as passed in and is what getName reports.
     */
    String name;
    MixedMatrix matrix;
    MixedMatrixColumn column;
    IResolvedNumberVariable rowIndexVariable;
    IResolvedNumberVariable columnIndexVariable;

    /**
     * Initializes the new Resolved mixed matrix column string array variable
     * instance.
     *
     * @param variable variable
     * @param matrix matrix
     * @param column column
     */
    public ResolvedMixedMatrixColumnStringArray(String variable, MixedMatrix matrix, MixedMatrixColumn column) {
        this.name = variable;
        this.matrix = matrix;
        this.column = column;
    }

    /**
     * Returns the column data as strings.
     *
     * @return the string array value
     * @throws Exception error
     */
    @Override
    public String[] getStringArray() throws Exception {
        // This is the column's own string form of its data; the conversion to strings is done by
        // MixedMatrixColumn.
        return column.getColumnStringData();
    }

    /**
     * Sets the column data from strings and marks the matrix as modified.
     *
     * @param value value
     * @throws Exception error
     */
    @Override
    public void setStringArray(String[] value) throws Exception {
        // The column is updated before the matrix is flagged. If setColumnStringData throws, the
        // matrix is not marked modified.
        column.setColumnStringData(value);
        matrix.setValueModified(true);

    }

    /**
     * Returns the status value for the given data index
     *
     * @param index index
     * @return status
     */
    public int getStatus(int index) {
        // No range check is done here. An index outside the column data throws
        // ArrayIndexOutOfBoundsException, and null column data throws NullPointerException.
        return column.getColumnData()[index].getStatus();
    }

    /**
     * Sets the status value for the given data index
     *
     * @param index index
     * @param status status
     */
    public void setStatus(int index, int status) {
        // The status is written first. The matrix modified flag is set only if that call returns
        // normally.
        column.setColumnDataStatus(index, status);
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
        // Null column data is reported as size 0 instead of failing, unlike getStatus, which
        // indexes into the data directly.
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
        // No check is made, so this resolved instance is never reported as invalid.
        return true;
    }
}
