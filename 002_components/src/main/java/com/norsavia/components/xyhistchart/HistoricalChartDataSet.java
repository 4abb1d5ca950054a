/*
 * Supplies JFreeChart with one series of x/y points read from two columns of a CSV file.
 * loadHistoryData reads the file, keeps rows where neither value is flagged by DoubleMath.IsBad,
 * swaps the new arrays in under the object lock and tells listeners on the Swing event thread. The
 * first load also starts a daemon timer whose ReloadTask calls loadHistoryData again when the file
 * changes; close or finalization cancels it. The synchronized getters take the same lock, so they
 * never mix x and y arrays from different loads.
 */
package com.norsavia.components.xyhistchart;

import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.file.CsvFileReader;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

import org.jfree.data.DomainOrder;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.general.DatasetGroup;
import org.jfree.data.xy.XYDataset;

public class HistoricalChartDataSet implements XYDataset {
    Number[] xValues = null;
    Number[] yValues = null;

    Timer updateTimer;
    String csvFileName;
    String xColumn;
    String yColumn;

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    public void close() {
        if(updateTimer != null) {
            updateTimer.cancel();
            updateTimer.purge();
        }
    }

    /**
     * Last-modified time of the file as of the last reload done by ReloadTask; loads called from
     * outside leave it unchanged, so while it is 0 the first eligible tick reloads the file once
     * more.
     */
    long histFileLoadedTime = 0;
    public void loadHistoryData(final String file, String xCol, String yCol) throws IOException {
        ArrayList<Number> xVals = new ArrayList<>();
        ArrayList<Number> yVals = new ArrayList<>();

        try(final CsvFileReader csvReader = new CsvFileReader(file,new String[]{xCol,yCol})) {
            for(;;) {
                double[] vals = csvReader.readData();
                if(vals == null) break;

                // vals[0] holds the xCol value and vals[1] the yCol value, following the column
                // array order; a row is dropped if either is flagged.
                if(!DoubleMath.IsBad(vals[0]) && !DoubleMath.IsBad(vals[1])) {
                    xVals.add(vals[0]);
                    yVals.add(vals[1]);
                }
            }
        }

        //Setup to re-load the file if it changes
        if(updateTimer == null) {
            // Only the first call creates the timer, so reloads started by the task do not add
            // timers; the daemon flag keeps it from holding the JVM open. It first runs after 5000
            // ms, then every 5000 ms.
            updateTimer = new Timer(true);
            updateTimer.schedule(new ReloadTask(this, file, xCol, yCol),5000,5000);
        }

        synchronized(this) {
            xValues = xVals.toArray(new Number[0]);
            yValues = yVals.toArray(new Number[0]);
        }

        // Listeners are called later on the Swing event thread, even when this runs on the timer
        // thread.
        SwingUtilities.invokeLater(this::notifyListeners);
    }

    /**
     * Holds the dataset only weakly, so a dataset dropped without close is still finalized, which
     * cancels the timer; the task also ends itself once the dataset is gone.
     */
    private static class ReloadTask extends TimerTask {
        private final WeakReference<HistoricalChartDataSet> dataSet;
        private final String file;
        private final String xCol;
        private final String yCol;

        ReloadTask(HistoricalChartDataSet dataSet, String file, String xCol, String yCol) {
            this.dataSet = new WeakReference<>(dataSet);
            this.file = file;
            this.xCol = xCol;
            this.yCol = yCol;
        }

        @Override
        public void run() {
            HistoricalChartDataSet set = dataSet.get();
            if(set == null) {
                cancel();
                return;
            }
            File histFile = new File(file);
            // Example: with a tick every 5000 ms, a file changed 3000 ms before a tick is skipped
            // on that tick and loaded on the next one, when the change is 8000 ms old.
            if(histFile.canRead() && histFile.lastModified() > set.histFileLoadedTime) {
                //If the file has been modified in the last 5 seconds, don't try to load it yet
                if(System.currentTimeMillis() - histFile.lastModified() > 5000) {
                    try {
                        set.loadHistoryData(file,xCol,yCol);
                        // The time is read only after the load succeeds; on an IOException it
                        // stays as it was, so the next tick tries again.
                        set.histFileLoadedTime = new File(file).lastModified();
                    } catch (IOException ex) {
                        ex.printStackTrace(System.err);
                    }
                }
            }
        }
    }

    @Override
    public DomainOrder getDomainOrder() {
        return DomainOrder.NONE;
    }

    @Override
    public synchronized int getItemCount(int series) {
        // The series index is ignored because there is one series; before any load the count is 0.
        return (xValues != null) ? xValues.length : 0;
    }

    @Override
    public synchronized Number getX(int series, int item) {
        return (xValues != null) ? xValues[item] : null;
    }

    @Override
    public synchronized double getXValue(int series, int item) {
        Number xval = getX(series,item);
        if(xval != null) return xval.doubleValue();
        return Double.NaN;
    }

    @Override
    public synchronized Number getY(int series, int item) {
        return (yValues != null) ? yValues[item] : null;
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
        return "Historical";
    }

    @Override
    public synchronized int indexOf(Comparable cmprbl) {
        return 0;
    }

    ArrayList<DatasetChangeListener> listeners = new ArrayList<>();
    @Override
    public synchronized void addChangeListener(DatasetChangeListener dl) {
        listeners.add(dl);
    }

    @Override
    public synchronized void removeChangeListener(DatasetChangeListener dl) {
        listeners.remove(dl);
    }

    /**
     * Each listener gets its own event naming this dataset as both source and dataset.
     */
    void notifyListeners() {
        listeners.forEach((l) -> {
            l.datasetChanged(new DatasetChangeEvent(this, this));
        });
    }

    @Override
    public synchronized DatasetGroup getGroup() {
        return null;
    }

    @Override
    public synchronized void setGroup(DatasetGroup dg) {

    }
}
