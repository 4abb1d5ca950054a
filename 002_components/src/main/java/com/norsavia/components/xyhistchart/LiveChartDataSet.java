/*
 * Keeps a rolling window of at most maxPoints live x/y points as one JFreeChart series.
 * updateLiveData appends a point, drops the oldest beyond the cap and tells listeners on the Swing
 * event thread; loadLiveXYFromHist can seed the list from historical rows. Listeners are transient
 * and created on first add, so a deserialized copy starts with none.
 */
package com.norsavia.components.xyhistchart;

import com.norsavia.memdb.server.HistoricalTableRow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.jfree.data.DomainOrder;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.general.DatasetGroup;
import org.jfree.data.xy.XYDataset;

public class LiveChartDataSet implements XYDataset, Serializable {
    class Point implements Serializable {
        public Number x;
        public Number y;
        public Point(Number x, Number y) {
            this.x = x;this.y = y;
        }
    }

    ArrayList<Point> liveValues = new ArrayList<>();
    int maxPoints;

    public LiveChartDataSet(int maxPoints) {
        super();
        this.maxPoints = maxPoints;
    }

    /**
     * Inserts each row at index 0, reversing the array: rows r1, r2, r3 become r3, r2, r1 ahead of
     * any points already held. The loop stops after the list first grows past maxPoints and sends
     * no change event.
     */
    public synchronized void loadLiveXYFromHist(HistoricalTableRow[] rows, int xTagIndex, int yTagIndex) {
        for(HistoricalTableRow row : rows) {
            liveValues.add(0,new Point(row.values[xTagIndex],row.values[yTagIndex]));
            if(liveValues.size() > maxPoints) {
                break;
            }
        }
    }

    public synchronized void updateLiveData(Number x, Number y) {
        liveValues.add(new Point(x,y));
        while(liveValues.size() > maxPoints) liveValues.remove(0);

        //Notify listeners
        SwingUtilities.invokeLater(this::notifyListeners);
    }

    @Override
    public DomainOrder getDomainOrder() {
        return DomainOrder.NONE;
    }

    @Override
    public synchronized int getItemCount(int series) {
        return liveValues.size();
    }

    @Override
    public synchronized Number getX(int series, int item) {
        // Item indexes follow list order, oldest first; an index out of range throws from
        // ArrayList.get.
        return liveValues.get(item).x;
    }

    @Override
    public synchronized double getXValue(int series, int item) {
        Number xval = getX(series,item);
        if(xval != null) return xval.doubleValue();
        return Double.NaN;
    }

    @Override
    public synchronized Number getY(int series, int item) {
        return liveValues.get(item).y;
    }

    @Override
    public synchronized double getYValue(int series, int item) {
        Number yval = getY(series,item);
        if(yval != null) return yval.doubleValue();
        return Double.NaN;
    }

    @Override
    public synchronized int getSeriesCount() {
        return 1;
    }

    @Override
    public synchronized Comparable getSeriesKey(int i) {
        return "Live";
    }

    @Override
    public synchronized int indexOf(Comparable cmprbl) {
        return 0;
    }

    /**
     * Copy-on-write, so notifyListeners iterates a snapshot while listeners are added or removed
     * under the lock.
     */
    transient CopyOnWriteArrayList<DatasetChangeListener> listeners;

    @Override
    public synchronized void addChangeListener(DatasetChangeListener dl) {
        if(listeners == null) listeners = new CopyOnWriteArrayList<>();
        listeners.add(dl);
    }

    @Override
    public synchronized void removeChangeListener(DatasetChangeListener dl) {
        if(listeners != null) listeners.remove(dl);
    }

    void notifyListeners() {
        if(listeners != null) {
            listeners.forEach((l) -> {
                l.datasetChanged(new DatasetChangeEvent(this, this));
            });
        }
    }

    @Override
    public synchronized DatasetGroup getGroup() {
        return null;
    }

    @Override
    public synchronized void setGroup(DatasetGroup dg) {

    }

    public void resetRuntimeViewData() {
        synchronized(this) {
            liveValues.clear();
        }
        // Notifies on the calling thread and outside the lock, unlike updateLiveData.
        notifyListeners();
    }
}
