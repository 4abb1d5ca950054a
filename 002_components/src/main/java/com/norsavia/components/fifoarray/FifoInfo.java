/*
 * Describes one FIFO by its name and the name of the design variable it samples; only these two
 * fields are serialized. The resolved variable and the FifoData buffer are transient and created
 * on first use, so after loading they start as null. pushVariableValueIntoFifo appends the
 * variable's current value. The getters read from the buffer and throw when it is missing or
 * empty.
 */
package com.norsavia.components.fifoarray;

import com.norsavia.common.Data;
import com.norsavia.design.Design;
import com.norsavia.design.variables.IResolvedNumberVariable;

import java.io.Serializable;

public class FifoInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public FifoInfo() {
    }

    public FifoInfo(String name, String variable) {
        this.name = name;
        this.variable = variable;
    }

    private String name = "";
    private String variable;
    /**
     * Resolved on the first push and reused for every later push; setVariable does not reset it.
     */
    private transient IResolvedNumberVariable resolvedVariable;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }


    public void pushVariableValueIntoFifo(Design design, int maxFifoSize) throws Exception {

        if (fifo == null)
            fifo = new FifoData();

        if (resolvedVariable == null)
            resolvedVariable = design.resolveNumberVariable(variable);

        // maxFifoSize is passed on each push, so a value smaller than before trims the oldest
        // samples during this push.
        fifo.addToQueue(resolvedVariable.getNumberValue(), maxFifoSize);
    }


    private transient FifoData fifo = null;
    
    public void copyDataFrom(FifoInfo from, int maxFifoSize) {
        // The buffer is always replaced by a new one; a null source, or a source with no buffer
        // yet, leaves it empty.
        fifo = new FifoData();
        if (from != null)
            fifo.copyData(from.fifo, maxFifoSize);
    }
    
    public int getCurrentFifoSize() {
        return fifo == null ? 0 : fifo.getCurrentFifoSize();
    }

    public Data getData (int index) throws Exception {
        // A missing buffer, or an index at or past the current fill, raises an Exception that
        // names the FIFO.
        if (fifo == null || index >= fifo.getCurrentFifoSize())
            throw new Exception("Fifo " + name + " is empty or index " + index + " is beyond the fifo size");
        return fifo.getDataAt(index);

    }

    public Data getLastData () throws Exception {
        if (fifo == null || fifo.getCurrentFifoSize() <= 0)
            throw new Exception("Fifo " + name + " is empty");
        return fifo.getLastValue();
    }

    public Data getMinData () throws Exception {
        if (fifo == null || fifo.getCurrentFifoSize() <= 0)
            throw new Exception("Fifo " + name + " is empty");
        return fifo.getMin();
    }

    public Data getMaxData () throws Exception {
        if (fifo == null || fifo.getCurrentFifoSize() <= 0)
            throw new Exception("Fifo " + name + " is empty");
        return fifo.getMax();
    }

    public Data getAverageData () throws Exception {
        if (fifo == null || fifo.getCurrentFifoSize() <= 0)
            throw new Exception("Fifo " + name + " is empty");
        return fifo.getAverage();
    }

    public Data getSlopeData () throws Exception {
        if (fifo == null || fifo.getCurrentFifoSize() <= 0)
            throw new Exception("Fifo " + name + " is empty");
        return fifo.getSlope();
    }
    
}
