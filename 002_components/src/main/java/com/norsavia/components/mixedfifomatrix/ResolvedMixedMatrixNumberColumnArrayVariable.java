/*
 * Presents one fixed column of a mixed FIFO matrix as a number array with one element per row.
 * Reads take the first entry of each row's fifo, and writes push one value onto each row.
 */
package com.norsavia.components.mixedfifomatrix;

import com.norsavia.common.Data;
import com.norsavia.design.variables.IResolvedNumberArrayVariable;

public class ResolvedMixedMatrixNumberColumnArrayVariable implements IResolvedNumberArrayVariable {

    MixedFifoMatrixColumn column;
    String variableName;

    public ResolvedMixedMatrixNumberColumnArrayVariable(String varName, MixedFifoMatrixColumn fifoMatrixColumn) {
        variableName = varName;
        column = fifoMatrixColumn;
    }

    @Override
    public Data[] getNumberArray() throws Exception {
        MixedFifoData[] rows = column.getFifos();

        Data[] retval = new Data[rows.length];

        for (int i = 0; i < retval.length; i++) {
            // Element 0 of each row's fifo array is taken as that row's value.
            retval[i] = rows[i].getFifo()[0];
        }
        return retval;
    }

    @Override
    public void setNumberArray(Data[] value) throws Exception {
        MixedFifoData[] rows = column.getFifos();
        // Stops at the shorter length: 5 values into 3 rows pushes only the first 3, and 2 values
        // leave row 2 onward untouched.
        for (int i = 0; i < value.length && i < rows.length; i++) {
            rows[i].push(value[i]);
        }
    }

    @Override
    public String getName() {
        return variableName;
    }

    @Override
    public int getArraySize() {
        // The size is the number of rows, or 0 if getFifos throws.
        try {
            return column.getFifos().length;
        } catch (Exception ex) {
            return 0;
        }
    }

    public boolean isValid() {
        return true;
    }
}
