/*
 * Exposes one column of a FIFO matrix as a read-only number array, giving either the column's
 * averages or its last values, as chosen by the type fixed at construction.
 */
package com.norsavia.components.fifomatrix;

import com.norsavia.common.Data;
import com.norsavia.design.variables.IResolvedNumberArrayVariable;

public class ResolvedFifoArrayVariable implements IResolvedNumberArrayVariable {

    public final static int RESOLVED_ARRAY_TYPE_AVERAGE = 0;
    public final static int RESOLVED_ARRAY_TYPE_LAST_VALUE = 1;
    String variableName;
    FifoMatrix fifoMatrix;
    int type;
    FifoMatrixColumn fifoColumn;

    public ResolvedFifoArrayVariable(FifoMatrix fifoMatrix, String variable, int type, FifoMatrixColumn fifo) {
        this.fifoMatrix = fifoMatrix;
        this.variableName = variable;
        this.type = type;
        this.fifoColumn = fifo;
    }

    public Data[] getNumberArray() throws Exception {
        // Any type other than 0 falls through to last values, so both 1 and 5 return
        // getLastValues().
        if (type == RESOLVED_ARRAY_TYPE_AVERAGE) {
            return fifoColumn.getAverages();
        }
        return fifoColumn.getLastValues();
    }

    public void setNumberArray(Data[] value) throws Exception {
        throw new UnsupportedOperationException("Operation not supported on a FIFO Matrix.");
    }

    public String getName() {
        return variableName;
    }

    public int getArraySize() {
        // Size is read from the matrix's row names on each call, not from the column's returned
        // arrays.
        return fifoMatrix.getRowNames().length;
    }

    public boolean isValid() {
        return true;
    }
}
