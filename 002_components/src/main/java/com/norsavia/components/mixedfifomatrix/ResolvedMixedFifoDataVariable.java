/*
 * Exposes one cell of a mixed FIFO matrix as both a number and a string variable. On every get or
 * set, the column and row come from two other number variables and are checked against the
 * matrix's columns array and that column's fifos array. The selected MixedFifoData is then read or
 * pushed onto. For reads, type Value uses position 0, and any other type takes the position from a
 * third index variable, which is checked against getSize(). Column type 0 reads the numeric data
 * array, and other column types read string data.
 */
package com.norsavia.components.mixedfifomatrix;

import com.norsavia.common.Data;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.design.variables.IResolvedStringVariable;
import com.norsavia.utils.DoubleMath;

public class ResolvedMixedFifoDataVariable implements IResolvedNumberVariable, IResolvedStringVariable
{

    String variableName;
    MixedFifoMatrix fifoMatrix;
    MixedFifoMatrix.VariableType type;
    /**
     * The three index variables are evaluated on each access, so the cell this object points at
     * can change between calls.
     */
    IResolvedNumberVariable columnIndexVariable;
    IResolvedNumberVariable rowIndexVariable;
    /**
     * Only read when type is not Value.
     */
    IResolvedNumberVariable fifoIndexVariable;

    public ResolvedMixedFifoDataVariable(MixedFifoMatrix fifoMatrix, String variable, MixedFifoMatrix.VariableType type, IResolvedNumberVariable columnIndexVariable, IResolvedNumberVariable rowIndexVariable, IResolvedNumberVariable fifoIndexVariable)
    {
        this.fifoMatrix = fifoMatrix;
        this.variableName = variable;
        this.type = type;
        this.columnIndexVariable = columnIndexVariable;
        this.rowIndexVariable = rowIndexVariable;
        this.fifoIndexVariable = fifoIndexVariable;
    }

    @Override
    public Data getNumberValue() throws Exception
    {
        int col = columnIndexVariable.getNumberValue().getIntValue();
        int row = rowIndexVariable.getNumberValue().getIntValue();

        // The column is checked first because the row limit depends on which column was picked;
        // with 3 columns, col 3 or -1 throws here.
        if (col < 0 || col >= fifoMatrix.columns.length)
        {
            throw new Exception(this.getName() + " FIFO column index " + col + " out of range for " + fifoMatrix.columns.length + " columns FIFO Matrix");
        }

        // The row limit is taken from this column's own fifos array, so each column is checked
        // against its own length.
        if (row < 0 || row >= fifoMatrix.columns[col].getFifos().length)
        {
            throw new Exception(this.getName() + " FIFO row index " + row + " out of range for " + fifoMatrix.columns[col].getFifos().length + " rows FIFO Matrix");
        }

        MixedFifoData fifo = fifoMatrix.columns[col].getFifos()[row];

        // Value reads position 0 and never evaluates fifoIndexVariable.
        if (type == MixedFifoMatrix.VariableType.Value)
        {
            // Column type 0 holds numbers in the data array; the returned Data is stamped with the
            // current time, not a stored time.
            if (fifoMatrix.columns[col].getType() == 0)
            {
                // Status is 2 when DoubleMath.IsBad flags the value, otherwise 0.
                return new Data(System.currentTimeMillis(), fifo.data[0], DoubleMath.IsBad(fifo.data[0]) ? 2 : 0);
            }
            else
            {
                // Other column types return the string wrapped with the byte 2 tag and status 0.
                return new Data(System.currentTimeMillis(), (byte) 2, fifo.getStringData(0), 0);
            }
        }
        else
        {
            int fifoIndex = fifoIndexVariable.getNumberValue().getIntValue();

            // With getSize() 5, indices 0 to 4 pass and 5 throws.
            if (fifoIndex < 0 || fifoIndex >= fifo.getSize())
            {
                throw new Exception(this.getName() + " FIFO index " + fifoIndex + " out of range for FIFO length " + fifo.getSize());
            }

            if (fifoMatrix.columns[col].getType() == 0)
            {
                return new Data(System.currentTimeMillis(), fifo.data[fifoIndex], DoubleMath.IsBad(fifo.data[fifoIndex]) ? 2 : 0);
            }
            else
            {
                return new Data(System.currentTimeMillis(), (byte) 2, fifo.getStringData(fifoIndex), 0);
            }
        }
    }

    @Override
    public void setNumberValue(Data value) throws Exception
    {
        int col = columnIndexVariable.getNumberValue().getIntValue();
        int row = rowIndexVariable.getNumberValue().getIntValue();

        if (col < 0 || col >= fifoMatrix.columns.length)
        {
            throw new Exception(this.getName() + " FIFO column index " + col + " out of range for " + fifoMatrix.columns.length + " columns FIFO Matrix");
        }

        if (row < 0 || row >= fifoMatrix.columns[col].getFifos().length)
        {
            throw new Exception(this.getName() + " FIFO row index " + row + " out of range for " + fifoMatrix.columns[col].getFifos().length + " rows FIFO Matrix");
        }

        MixedFifoData fifo = fifoMatrix.columns[col].getFifos()[row];

        // The Data is pushed as given, whatever the column type or variable type;
        // fifoIndexVariable is not used for writes.
        fifo.push(value);
    }

    @Override
    public String getStringValue() throws Exception
    {
        int col = columnIndexVariable.getNumberValue().getIntValue();
        int row = rowIndexVariable.getNumberValue().getIntValue();

        if (col < 0 || col >= fifoMatrix.columns.length)
        {
            throw new Exception(this.getName() + " FIFO column index " + col + " out of range for " + fifoMatrix.columns.length + " columns FIFO Matrix");
        }

        if (row < 0 || row >= fifoMatrix.columns[col].getFifos().length)
        {
            throw new Exception(this.getName() + " FIFO row index " + row + " out of range for " + fifoMatrix.columns[col].getFifos().length + " rows FIFO Matrix");
        }

        MixedFifoData fifo = fifoMatrix.columns[col].getFifos()[row];

        // Unlike getNumberValue, this path does not look at the column type and always asks the
        // fifo for string data.
        if (type == MixedFifoMatrix.VariableType.Value)
        {
            return fifo.getStringData(0);
        }
        else
        {
            int fifoIndex = fifoIndexVariable.getNumberValue().getIntValue();

            if (fifoIndex < 0 || fifoIndex >= fifo.getSize())
            {
                throw new Exception(this.getName() + " FIFO index " + fifoIndex + " out of range for FIFO length " + fifo.getSize());
            }

            return fifo.getStringData(fifoIndex);
        }
    }

    @Override
    public void setStringValue(String value) throws Exception
    {
        int col = columnIndexVariable.getNumberValue().getIntValue();
        int row = rowIndexVariable.getNumberValue().getIntValue();

        if (col < 0 || col >= fifoMatrix.columns.length)
        {
            throw new Exception(this.getName() + " FIFO column index " + col + " out of range for " + fifoMatrix.columns.length + " columns FIFO Matrix");
        }

        if (row < 0 || row >= fifoMatrix.columns[col].getFifos().length)
        {
            throw new Exception(this.getName() + " FIFO row index " + row + " out of range for " + fifoMatrix.columns[col].getFifos().length + " rows FIFO Matrix");
        }

        MixedFifoData fifo = fifoMatrix.columns[col].getFifos()[row];

        // The string is wrapped in the same Data form getNumberValue returns for non-numeric
        // columns: current time, byte 2 tag, status 0.
        fifo.push(new Data(System.currentTimeMillis(), (byte) 2, value, 0));
    }

    @Override
    public String getName()
    {
        return variableName;
    }

    @Override
    public int getStatus() throws Exception
    {
        // Status comes from a full number read, so it throws for the same out-of-range indices and
        // is 0 for non-numeric columns.
        return this.getNumberValue().getStatus();
    }

    @Override
    public void setStatus(int status) throws Exception
    {
        // Status is only ever derived from the data, so setting it always throws.
        throw new UnsupportedOperationException("Status cannot be set on a FIFO Matrix variable.");
    }

    public boolean isValid()
    {
        return true;
    }
}
