/*
 * Presents one fixed column of a mixed FIFO matrix as a string array with one element per row.
 * Reading takes each row's string at fifo position 0. Writing pushes each string onto its row as
 * Data stamped with the current time.
 */
package com.norsavia.components.mixedfifomatrix;

import com.norsavia.common.Data;
import com.norsavia.design.variables.IResolvedStringArrayVariable;

public class ResolvedMixedMatrixStringColumnArrayVariable implements IResolvedStringArrayVariable {

    MixedFifoMatrixColumn column;
    String variableName;

    public ResolvedMixedMatrixStringColumnArrayVariable(String varName, MixedFifoMatrixColumn fifoMatrixColumn) {
        variableName = varName;
        column = fifoMatrixColumn;
    }

    @Override
    public String[] getStringArray() throws Exception {
        // The length comes from getNumRows while elements come from getFifos(), so the two must
        // agree in size.
        String[] retval = new String[column.getNumRows()];
        for (int i = 0; i < retval.length; i++) {
            retval[i] = column.getFifos()[i].getStringData(0); // First data item in the FIFO
        }
        return retval;
    }

    @Override
    public void setStringArray(String[] value) throws Exception {
        // Only the first min(rows, values) entries are pushed; extra values are ignored and
        // remaining rows are left as they were.
        for (int i = 0; i < column.getNumRows() && i < value.length; i++) {
            // Same Data form as single string writes: current time, byte 2 tag, status 0.
            column.getFifos()[i].push(new Data(System.currentTimeMillis(), (byte) 2, value[i], 0));
        }
    }

    /**
     * Every index reports status 0; setting status is not supported.
     */
    public int getStatus(int index) {
        return 0;
    }

    public void setStatus(int index, int status) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getName() {
        return variableName;
    }

    @Override
    public int getArraySize() {
        return column.getNumRows();
    }

    public boolean isValid() {
        return true;
    }
}
