/*
 * One named column of the matrix: an array of FifoData buffers, one per row. It offers helpers to
 * resize the rows or the buffers, to collect each row's last value or average, and to push one new
 * value into each row.
 */
package com.norsavia.components.fifomatrix;

import com.norsavia.common.Data;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;

public class FifoMatrixColumn implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;
    protected FifoData[] fifos;
    
    public FifoMatrixColumn() {}
    /**
     * Builds rowSize fresh buffers, each with capacity fifoSize.
     */
    public FifoMatrixColumn(String name, int rowSize, int fifoSize) {
        this.name = name;
        fifos = new FifoData[rowSize];
        for (int i = 0; i < fifos.length; i++)
        {
            fifos[i] = new FifoData(fifoSize);
        }
    }
        
    /**
     * Copies each row through FifoData's copy constructor. A null fifos array stays null.
     */
    public FifoMatrixColumn(FifoMatrixColumn from)
    {
        this.name = from.name;
        if (from.fifos != null)
        {
            fifos = new FifoData[from.fifos.length];
            for (int i = 0; i < fifos.length; i++)
            {
                fifos[i] = new FifoData(from.fifos[i]);
            }
        }
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FifoData[] getFifos() {
        return fifos;
    }

    public void setFifos(FifoData[] fifos) {
        this.fifos = fifos;
    }
    
    /**
     * Reports the largest buffer size among the rows. It returns 10 when fifos is null and 0 for
     * an empty array.
     */
    public int getFifoSize()
    {
        if (fifos != null)
        {
            int fifoSize = 0;
            for (int i = 0; i < fifos.length; i++)
            {
                if (fifoSize < fifos[i].getSize())
                    fifoSize = fifos[i].getSize();
            }
            return fifoSize;
        }
        return 10;
    }
    
    /**
     * Gives every row the same size; it does nothing when fifos is null.
     */
    public void setFifoSize(int size)
    {
        if (fifos != null)
        {
            for (int i = 0; i < fifos.length; i++)
            {
                fifos[i].setSize(size);
            }
        }
    }    
    
    public Data[] getAverages() {
        if (fifos == null || fifos.length == 0)
            return new Data[0];
        
        Data[] retval = new Data[fifos.length];
        for (int i = 0; i < fifos.length; i++)
            retval[i] = fifos[i].getAverage();
        return retval;
    }

    public Data[] getLastValues() {
        if (fifos == null || fifos.length == 0)
            return new Data[0];
        
        Data[] retval = new Data[fifos.length];
        for (int i = 0; i < fifos.length; i++)
            retval[i] = fifos[i].getLastValue();
        return retval;
    }

    /**
     * The row index is not range-checked, so an index at or past the row count throws.
     */
    public Data[] getFifoValues(int row) {
        if (fifos == null || fifos.length == 0)
            return new Data[0];
                
        return fifos[row].getFifo();
    }
    
    /**
     * Keeps the existing buffers for rows that survive, creates new ones for added rows, and drops
     * the extras. For example, going from 3 rows to 5 keeps the first 3 and adds 2 buffers of size
     * fifoSize, while going from 5 to 2 keeps the first 2. fifoSize affects only the new rows.
     */
    public void setNumRows(int rowSize, int fifoSize)
    {
        FifoData[] newData = new FifoData[rowSize];
        for (int i = 0; i < rowSize; i++)
        {
            if (fifos != null && i < fifos.length)
                newData[i] = fifos[i];
            else
                newData[i] = new FifoData(fifoSize);
        }
        setFifos(newData);
    }

    /**
     * Pairs values[i] with row i and stops at the shorter of the two arrays, so extra values are
     * ignored. fifos must be non-null.
     */
    public void pushData(Data[] values) {
        for (int i = 0; i < values.length && i < fifos.length; i++)
        {
            fifos[i].push(values[i]);
        }
    }
    
    /**
     * Two columns are equal when their names match and their row counts match. Buffer sizes and
     * contents are not compared.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof FifoMatrixColumn))
            return false;
        
        FifoMatrixColumn oth = (FifoMatrixColumn)obj;
        if (!TextUtils.equals(this.name, oth.name))
            return false;
        
        if (this.fifos == null && oth.fifos == null)
            return true;
        else if (this.fifos == null || oth.fifos == null)
            return false;
        
        if (this.fifos.length != oth.fifos.length)
            return false;
        
        return true;
    }
}
