/*
 * Exposes the FIFO contents of one matrix cell as a read-only string array, with column and row
 * taken from two number variables on each call. getStringArray fetches the column's getFifoValues
 * for the row and converts each value with toString, so numeric entries come back as their text
 * form. getArraySize and getStatus depend only on the column index and that column's getFifoSize.
 * Any exception while resolving them gives size 0 or status 2, and writes or status changes throw.
 */
package com.norsavia.components.mixedfifomatrix;

import com.norsavia.common.Data;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.design.variables.IResolvedStringArrayVariable;

public class ResolvedMixedMatrixStringFifoArrayVariable implements IResolvedStringArrayVariable {

    MixedFifoMatrix fifoMatrix;
    IResolvedNumberVariable columnVar;
    IResolvedNumberVariable rowVar;
    String variableName;

    public ResolvedMixedMatrixStringFifoArrayVariable(String varName, MixedFifoMatrix fifoMatrix, IResolvedNumberVariable col, IResolvedNumberVariable row) {
        variableName = varName;
        this.fifoMatrix = fifoMatrix;
        columnVar = col;
        rowVar = row;
    }

    @Override
    public String[] getStringArray() throws Exception {
        int col = columnVar.getNumberValue().getIntValue();
        int row = rowVar.getNumberValue().getIntValue();

        // Column and row are used without range checks, so bad indices surface as exceptions from
        // the array access or getFifoValues.
        MixedFifoMatrixColumn fifoCol = fifoMatrix.getColumns()[col];
        Data[] data = fifoCol.getFifoValues(row);

        String[] retval = new String[data.length];
        for (int i = 0; i < data.length; i++) {
            // A null value stays null rather than becoming the text "null".
            retval[i] = data[i].getValue() == null ? null : data[i].getValue().toString();
        }
        return retval;
    }

    @Override
    public void setStringArray(String[] value) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int getStatus(int index) {
        try {
            int col = columnVar.getNumberValue().getIntValue();

            MixedFifoMatrixColumn fifoCol = fifoMatrix.getColumns()[col];
            // With a column FIFO size of 4, index 3 gives 0 and index 4 gives 2.
            return index < fifoCol.getFifoSize() ? 0 : 2;
        } catch (Exception ex) {
            // A failure to resolve the column reports status 2 for every index.
            return 2;
        }
    }

    public void setStatus(int index, int status) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getName() {
        return variableName;
    }

    @Override
    public int getArraySize() {
        try {
            // Only the column is resolved, since the FIFO size is a per-column value.
            int col = columnVar.getNumberValue().getIntValue();

            MixedFifoMatrixColumn fifoCol = fifoMatrix.getColumns()[col];
            return fifoCol.getFifoSize();
        } catch (Exception ex) {
            return 0;
        }
    }

    public boolean isValid() {
        return true;
    }
}
