package com.norsavia.components.mixedmatrix;

import com.norsavia.common.Data;
import com.norsavia.design.variables.IResolvedNumberMatrixVariable;
import com.norsavia.design.variables.IResolvedStringMatrixVariable;

/**
 * Implements both the {@code @link
 * com.norsavia.design.variables.IResolvedNumberMatrixVariable} and
 * {@code @link
 * com.norsavia.design.variables.IResolvedStringMatrixVariable}
 * interfaces for internal mixed matrix columns.
 */
public class ResolvedMixedMatrixVariable implements IResolvedNumberMatrixVariable, IResolvedStringMatrixVariable {

    /**
     * Storage for the name.
     */
    String name;
    MixedMatrix matrix;

    /**
     * Creates a new {@code ResolvedMixedMatrixVariable} for a mixed matrix
     * variable.
     *
     * @param variable name
     * @param matrix matrix
     */
    public ResolvedMixedMatrixVariable(String variable, MixedMatrix matrix) {
        this.name = variable;
        this.matrix = matrix;
    }

    /**
     * Returns the name given to the constructor, unchanged.
     */
    @Override
    public String getName() {
        return name;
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
        // This is always true, so callers never re-resolve this variable, even though every data
        // access below throws.
        return true;
    }

    /**
     * Not Supported.
     *
     * @return never returns
     * @throws UnsupportedOperationException
     */
    @Override
    public Data[][] getNumberMatrix() throws Exception {
        // Both number and string matrix access throw UnsupportedOperationException. Only getName
        // and isValid can be used on this instance.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Not Supported.
     *
     * @param value value
     * @throws UnsupportedOperationException
     */
    @Override
    public void setNumberMatrix(Data[][] value) throws Exception {
        // Writes throw before anything is stored, so the matrix is never marked modified through
        // this class.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Not Supported.
     *
     * @return never returns
     * @throws UnsupportedOperationException
     */
    @Override
    public Data[][] getStringMatrix() throws Exception {
        // The string form returns Data[][], like the number form, and throws the same way.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Not Supported.
     *
     * @param value value
     * @throws UnsupportedOperationException
     */
    @Override
    public void setStringMatrix(Data[][] value) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
