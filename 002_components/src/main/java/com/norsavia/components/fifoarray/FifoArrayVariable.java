/*
 * Exposes the buffered samples of one FifoInfo as a read-only number array variable of the design,
 * named after the FIFO with the suffix "_FIFOArray". Every read goes to the FifoInfo at call time,
 * so values and length follow what has been pushed so far. An index past the current fill, or an
 * empty FIFO, makes FifoInfo.getData throw. Every setter throws UnsupportedOperationException.
 */
package com.norsavia.components.fifoarray;

import com.norsavia.common.Data;
import com.norsavia.common.serialization.RebuiltOnLoad;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.INumberArrayVariable;

import java.io.Serializable;

public class FifoArrayVariable extends DesignVariable implements INumberArrayVariable, Serializable {

    private static final long serialVersionUID = 1L;
    
    public FifoArrayVariable(FifoArray bean, FifoInfo fifo ) {
        super(bean,fifo.getName() + "_FIFOArray",fifo.getName() + " FIFO Array");
        this.bean = bean;
        this.fifo = fifo;
        type = 3;
    }
    
    // the bean builds its variables again on load (updateDesignVariables)
    @RebuiltOnLoad
    FifoArray bean;
    /**
     * The FIFO whose buffer is read; it is the object passed to the constructor, so later pushes
     * into it show up here.
     */
    FifoInfo fifo;

    @Override
    public int getIntValue(int index) throws Exception {
        return fifo.getData(index).getIntValue();
    }

    @Override
    public void setIntValue(int val, int index) throws Exception {
        throw new UnsupportedOperationException("Cannot set fifo array value");
    }

    @Override
    public double getDoubleValue(int index) throws Exception {
        return fifo.getData(index).getDoubleValue();
    }

    @Override
    public void setDoubleValue(double val, int index) throws Exception {
        throw new UnsupportedOperationException("Cannot set fifo array value");
    }

    @Override
    public int getArraySize() {
        // The number of samples held now, which is 0 before the first push and never more than the
        // last size given to a push, rather than the configured size itself.
        return fifo.getCurrentFifoSize();
    }

    @Override
    public void setArraySize(int val) {
        throw new UnsupportedOperationException("Cannot change fifo size");
    }

    @Override
    public int[] getStatus() throws Exception {
        // Builds a new array sized to the current fill and reads each status through
        // FifoInfo.getData, with index 0 the oldest sample.
        int[] retval = new int[fifo.getCurrentFifoSize()];
         for (int i=0;i<retval.length;i++)
                retval[i] = fifo.getData(i).getStatus();
         return retval;
    }

    @Override
    public void setStatus(int[] status) throws Exception {
        throw new UnsupportedOperationException("Cannot change fifo data status");
    }

    @Override
    public int getStatus(int index) throws Exception {
        return fifo.getData(index).getStatus();
    }

    @Override
    public void setStatus(int newStatus, int index) throws Exception {
        throw new UnsupportedOperationException("Cannot change fifo data status");
    }

    @Override
    public Data[] getData() throws Exception {
        // Returns a new array on each call, and each element is a new Data built by the buffer, so
        // changing the result does not change the FIFO.
        Data[] retval = new Data[fifo.getCurrentFifoSize()];
         for (int i=0;i<retval.length;i++)
                retval[i] = fifo.getData(i);
         return retval;
    }

    @Override
    public Data getData(int index) throws Exception {
        return fifo.getData(index);
    }

    @Override
    public void setData(Data[] value) throws Exception {
        throw new UnsupportedOperationException("Cannot change fifo data");
    }

}
