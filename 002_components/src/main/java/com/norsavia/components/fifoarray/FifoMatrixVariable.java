/*
 * Exposes every FIFO of a FifoArray bean as one read-only number matrix. The column index selects
 * a FIFO in the bean's getFifos array and the row index selects a sample within it, with row 0 the
 * oldest. Lookups go through the bean on every call, so the matrix follows its current FIFO list
 * and contents. Every setter throws UnsupportedOperationException.
 */
package com.norsavia.components.fifoarray;

import com.norsavia.common.Data;
import com.norsavia.common.serialization.RebuiltOnLoad;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.INumberMatrixVariable;

import java.io.Serializable;

public class FifoMatrixVariable extends DesignVariable implements INumberMatrixVariable, Serializable {

    private static final long serialVersionUID = 1L;

    public FifoMatrixVariable(FifoArray bean) {
        super(bean,"FIFOMatrix","FIFO Matrix");
        this.bean = bean;
        type = 5;
    }

    // the bean builds its variables again on load (updateDesignVariables)
    @RebuiltOnLoad
    FifoArray bean;

    @Override
    public int getIntValue(int colIndex, int rowIndex) throws Exception {
        // A column index outside the FIFO array throws ArrayIndexOutOfBoundsException; a row past
        // that FIFO's fill makes FifoInfo.getData throw.
        return bean.getFifos()[colIndex].getData(rowIndex).getIntValue();
    }

    @Override
    public void setIntValue(int val, int colIndex, int rowIndex) throws Exception {
        throw new UnsupportedOperationException("Cannot set fifo value");
    }

    @Override
    public double getDoubleValue(int colIndex, int rowIndex) throws Exception {
        return bean.getFifos()[colIndex].getData(rowIndex).getDoubleValue();
    }

    @Override
    public void setDoubleValue(double val, int colIndex, int rowIndex) throws Exception {
        throw new UnsupportedOperationException("Cannot set fifo value");
    }

    @Override
    public int[][] getStatus() throws Exception {
        // Rows are jagged, each sized to its FIFO's current fill: with two FIFOs holding 3 and 0
        // samples, the result has rows of length 3 and 0.
        int[][] retval = new int[bean.getFifos().length][];
        FifoInfo[] fifos = bean.getFifos();

         for (int i=0;i<fifos.length;i++) {
             retval[i] = new int[fifos[i].getCurrentFifoSize()];

             for (int j=0;j<retval[i].length;j++)
                retval[i][j] = fifos[i].getData(j).getStatus();
         }
         return retval;
    }

    @Override
    public void setStatus(int[][] status) throws Exception {
        throw new UnsupportedOperationException("Cannot change fifo status");
    }

    @Override
    public int getStatus(int col, int row) throws Exception {
        return bean.getFifos()[col].getData(row).getStatus();
    }

    @Override
    public void setStatus(int newStatus, int col, int row) throws Exception {
        throw new UnsupportedOperationException("Cannot change status of fifo data");
    }

    @Override
    public Data[][] getData() throws Exception {
        // Built the same way as getStatus but with a new Data per cell, so the result is a
        // snapshot and changing it leaves the FIFOs as they were.
        Data[][] retval = new Data[bean.getFifos().length][];
        FifoInfo[] fifos = bean.getFifos();

         for (int i=0;i<fifos.length;i++) {
             retval[i] = new Data[fifos[i].getCurrentFifoSize()];

             for (int j=0;j<retval[i].length;j++)
                retval[i][j] = fifos[i].getData(j);
         }
         return retval;
    }

    @Override
    public Data getData(int column, int row) throws Exception {
        return bean.getFifos()[column].getData(row);
    }

    @Override
    public void setData(Data[][] value) throws Exception {
        throw new UnsupportedOperationException("Cannot change fifo data");
    }


}
