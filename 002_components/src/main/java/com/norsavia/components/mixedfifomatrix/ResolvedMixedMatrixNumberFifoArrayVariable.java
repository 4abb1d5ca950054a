/*
 * Exposes the whole FIFO contents of one matrix cell as a read-only number array. Column and row
 * are read from two number variables on every call. getNumberArray returns the column's
 * getFifoValues for that row. getArraySize uses only the column index and reports the column's
 * getFifoSize, falling back to 0 on any exception.
 */
package com.norsavia.components.mixedfifomatrix;

import com.norsavia.common.Data;
import com.norsavia.design.variables.IResolvedNumberArrayVariable;
import com.norsavia.design.variables.IResolvedNumberVariable;

public class ResolvedMixedMatrixNumberFifoArrayVariable implements IResolvedNumberArrayVariable 
{
    MixedFifoMatrix fifoMatrix;
    IResolvedNumberVariable columnVar;
    IResolvedNumberVariable rowVar;
    String variableName;

    public ResolvedMixedMatrixNumberFifoArrayVariable(String varName, MixedFifoMatrix fifoMatrix, IResolvedNumberVariable col, IResolvedNumberVariable row) {
        variableName = varName;
        this.fifoMatrix = fifoMatrix;
        columnVar = col;
        rowVar = row;
    }

    @Override
    public Data[] getNumberArray() throws Exception
    {
        int col = columnVar.getNumberValue().getIntValue();
        int row = rowVar.getNumberValue().getIntValue();

        // The index is used directly on the columns array, so an out-of-range column surfaces as
        // ArrayIndexOutOfBoundsException.
        MixedFifoMatrixColumn fifoCol = fifoMatrix.getColumns()[col];
        return fifoCol.getFifoValues(row);
    }

    @Override
    public void setNumberArray(Data[] value) throws Exception
    {
        // Writing a whole FIFO is rejected; values can only reach a fifo through push on the other
        // variable types.
        throw new UnsupportedOperationException("Operation not supported on a FIFO Matrix.");
    }

    @Override
    public String getName()
    {
        return variableName;
    }

    @Override
    public int getArraySize()
    {
        try
        {
            // The row is not needed here because the FIFO size is looked up per column.
            int col = columnVar.getNumberValue().getIntValue();

            MixedFifoMatrixColumn fifoCol = fifoMatrix.getColumns()[col];
            return fifoCol.getFifoSize();
        }
        catch (Exception ex)
        {
            return 0;
        }
    }

    public boolean isValid() {
        return true;
    }
}
