/*
 * Adapts one group of series to the JFreeChart XYDataset interface: all of its series share a
 * single x array, and each has its own y array matched by variable name. Updates replace whole
 * array references rather than editing them, and change listeners are notified later on the Swing
 * event thread.
 */
package com.norsavia.components.xychart;

import com.norsavia.components.linechart.SeriesInfo;

import java.io.Serializable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.jfree.data.DomainOrder;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.general.DatasetGroup;
import org.jfree.data.xy.XYDataset;

public class XYChartDataset implements Serializable, XYDataset {

    private static final long serialVersionUID = 1;
    SeriesInfo[] lines;
    /**
     * Starts empty, so getItemCount reports 0 before the first update.
     */
    volatile double[] xValues = new double[]{};
    /**
     * Stays null until the first update; the item count is 0 until then.
     */
    volatile double[][] yValues;
    /**
     * Created on the first addChangeListener. The copy-on-write list lets notification iterate
     * while listeners are added or removed.
     */
    transient CopyOnWriteArrayList<DatasetChangeListener> listeners;
    int axisIndex;
    DatasetGroup group;

    public XYChartDataset(SeriesInfo[] lines, int axisIdx) {
        this.lines = lines;
        this.axisIndex = axisIdx;
    }

    int getAxisIndex() {
        return axisIndex;
    }

    //Stores the given arrays without copying them
    void setVariableValues(double[] xValues, String[] vars, double[][] vals) {
        // A null x array leaves the previous values on display.
        if (xValues == null) {
            return; //can't do anything
        }

        double[][] newYValues = new double[lines.length][];
        int possibleMatchIdx = -1; //used to possibly short circuit the search for variables
        for (int i = 0; i < lines.length; i++) {
            // Tries the slot after the last match first, then falls back to a full
            // case-insensitive scan. With vars [a, b, c] and lines [b, c], b is found by scanning
            // at index 1, and c then matches index 2 directly. A line with no matching variable
            // keeps a null y array and plots as NaN.
            if (possibleMatchIdx >= 0 && possibleMatchIdx < vars.length && vars[possibleMatchIdx].equalsIgnoreCase(lines[i].getVariable())) {
                newYValues[i] = vals[possibleMatchIdx++];
            } else {
                for (int j = 0; j < vars.length; j++) {
                    if (vars[j].equalsIgnoreCase(lines[i].getVariable())) {
                        newYValues[i] = vals[j];
                        possibleMatchIdx = j + 1;
                        break;
                    }
                }
            }
        }
        // Both references are swapped together; readers take each volatile field on its own.
        synchronized (this) { //only one thread at a time
            this.xValues = xValues;
            this.yValues = newYValues;
        }
        //notify on EDT
        SwingUtilities.invokeLater(this::notifyListeners);
    }

    public SeriesInfo[] getLines() {
        return lines;
    }

    public DomainOrder getDomainOrder() {
        return DomainOrder.ASCENDING;
    }

    public int getItemCount(int series) {
        // Every series reports the x-array length; a shorter y array yields NaN for the missing
        // items.
        return xValues.length;
    }

    public Number getX(int series, int item) {
        return getXValue(series, item);
    }

    public double getXValue(int series, int item) {
        // Reads the volatile reference once, so the bounds check and the read use the same array
        // even if an update swaps it in between.
        double[] x = xValues;
        return item < x.length ? x[item] : Double.NaN;
    }

    public Number getY(int series, int item) {
        return getYValue(series, item);
    }

    public double getYValue(int series, int item) {
        if (yValues[series] != null && yValues[series].length > item) {
            return yValues[series][item];
        } else {
            return Double.NaN;
        }
    }

    public int getSeriesCount() {
        return lines.length;
    }

    public Comparable getSeriesKey(int series) {
        // The series label is the key, and indexOf searches for it linearly, so duplicate labels
        // resolve to the first match.
        return lines[series].getLabel();
    }

    public int indexOf(Comparable series) {
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].getLabel().equals(series)) {
                return i;
            }
        }
        return -1;
    }

    public void addChangeListener(DatasetChangeListener dl) {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
        }
        listeners.add(dl);
    }

    public void removeChangeListener(DatasetChangeListener dl) {
        if (listeners != null) {
            listeners.remove(dl);
        }
    }

    public DatasetGroup getGroup() {
        return group;
    }

    public void setGroup(DatasetGroup dg) {
        this.group = dg;
    }

    public void notifyListeners() {
        if (listeners != null) {
            listeners.forEach((l) -> {
                // Each listener gets its own event, with this dataset as both source and dataset.
                l.datasetChanged(new DatasetChangeEvent(this, this));
            });
        }
    }


}
