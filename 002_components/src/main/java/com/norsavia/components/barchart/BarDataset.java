/*
 * A JFreeChart CategoryDataset whose rows are all configured bars and whose columns are the
 * current column keys. Only the bars whose indices are given at construction hold values. A value
 * is either a Double, shown in every column, or a double[] with one element per column. Anything
 * else, including unknown bars and columns past the array end, reads as NaN. Callers change data
 * through setValue and setColumnKeys, and listeners learn of it only when notifyListeners is
 * called. Value and key access is synchronized on the dataset.
 */
package com.norsavia.components.barchart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.general.DatasetGroup;

public class BarDataset implements CategoryDataset
{
    /**
     * CopyOnWriteArraySet lets notifyListeners iterate while listeners add or remove themselves.
     */
    Set<DatasetChangeListener>             listeners = new CopyOnWriteArraySet<>();
    BarInfo[]                              bars;
    /**
     * Starts empty, so getColumnCount is 0 until keys are set.
     */
    String[]                               columnKeys = new String[0];
    /**
     * Keyed by bar name and holding only the chosen bars. Two bars with the same name share one
     * entry.
     */
    HashMap<String, Object>                currentValues = new HashMap<>();
    Set<Integer>                           barIndices;
    int                                    axisIndex = 0;

    DatasetGroup                           group;
    
    public BarDataset(BarInfo[] bars, Set<Integer> barIdxs)
    {
        this.bars = bars;
        barIndices = barIdxs;
        for(int idx : barIndices)
        {
            // Each chosen bar starts at NaN. This creates the map entry that setValue later checks
            // for.
            currentValues.put(bars[idx].getName(), Double.NaN);
        }
    }
    
    public BarInfo[] getBars()
    {
        return bars;
    }
    
    /**
     * Names not registered in this dataset are ignored, so values for other datasets' bars are
     * dropped without error. No listener is notified here.
     */
    public synchronized void setValue(String name, Object val)
    {
        // Check for name in series
        if(currentValues.containsKey(name))
        {
            // Set the value
            currentValues.put(name, val);
        }
    }

    public synchronized void setColumnKeys(String[] keys)
    {
        this.columnKeys = keys;
    }
    
    public void setAxisIndex(int idx)
    {
        axisIndex = idx;
    }
    
    public int getAxisIndex()
    {
        return axisIndex;
    }
    
    @Override
    synchronized public Comparable getRowKey(int idx)
    {
        return bars[idx].getName();
    }

    /**
     * Returns the first match by name, or -1 when no bar has that name.
     */
    synchronized public int getRowIndex(Comparable key)
    {
        for(int i=0; i<bars.length; i++)
        {
            if(bars[i].getName().equals(key))
            {
                return i;
            }
        }
        return -1;
    }
    
    synchronized public List getRowKeys()
    {
        ArrayList<String> retval = new ArrayList<>();
        for(BarInfo bc : bars)
        {
            retval.add(bc.getName());
        }
        return retval;
    }

    @Override
    synchronized public Comparable getColumnKey(int idx)
    {
        return columnKeys[idx];
    }
    
    /**
     * Unlike getRowIndex, a key that is not found gives 0 rather than -1. A keyed lookup on an
     * array value then reads element 0.
     */
    synchronized public int getColumnIndex(Comparable cmprbl)
    {
        for(int i=0; i<columnKeys.length; i++)
        {
            if(columnKeys[i].equals(cmprbl))
            {
                return i;
            }
        }
        return 0;
    }
    
    synchronized public List getColumnKeys()
    {
        return Arrays.asList(columnKeys);
    }
    
    /**
     * Get value object
     * 
     * @param row
     * @param col
     * @return 
     */
    synchronized public Number getValue(Comparable row, Comparable col)
    {
        if(!currentValues.containsKey((String)row))
        {
            return Double.NaN;
        }
        
        // Get the value object
        Object val = currentValues.get((String)row);
        if(val instanceof Double)
        {
            return (Double)val;
        }
        if(val instanceof double[])
        {
            double[] arrVal = (double[])val;
            int columnIndex = getColumnIndex(col);
            if(columnIndex < arrVal.length)
            {
                return arrVal[columnIndex];
            }
            return Double.NaN;
        }

        return Double.NaN;
    }

    @Override
    synchronized public int getRowCount()
    {
        return bars.length;
    }

    @Override
    synchronized public int getColumnCount()
    {
        return columnKeys.length;
    }

    /**
     * Return value. Only condition for no value is value is Double.NaN.
     * 
     * @param row
     * @param col
     * @return 
     */
    @Override
    synchronized public Number getValue(int row, int col)
    {
        if(!barIndices.contains(row))
        {
            return Double.NaN;
        }

        // Get the value object
        Object val = currentValues.get(bars[row].getName());
        if(val instanceof Double)
        {
            return (Double)val;
        }
        if(val instanceof double[])
        {
            double[] arrVal = (double[])val;
            if(col < arrVal.length)
            {
                return arrVal[col];
            }
            return Double.NaN;
        }

        return Double.NaN;
    }

    public void addChangeListener(DatasetChangeListener dl)
    {
        this.listeners.add(dl);
    }
    
    public void removeChangeListener(DatasetChangeListener dl)
    {
        this.listeners.remove(dl);
    }
    
    public DatasetGroup getGroup()
    {
        return group;
    }
    
    public void setGroup(DatasetGroup dg)
    {
        this.group = dg;
    }
    
    /**
     * Each listener receives its own change event, with this dataset as both source and dataset.
     */
    public void notifyListeners()
    {
        listeners.forEach(l -> l.datasetChanged(new DatasetChangeEvent(this, this)));
    }
}
