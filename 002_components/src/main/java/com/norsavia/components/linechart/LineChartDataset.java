package com.norsavia.components.linechart;

import com.norsavia.memdb.server.HistoricalTableRow;
import com.norsavia.utils.DoubleMath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.jfree.data.DomainOrder;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.general.DatasetGroup;
import org.jfree.data.xy.XYDataset;

/**
 * Each entry in lines is one series and every series shares the same samples, so yValues[i] of a
 * sample always belongs to lines[i]. A missing or bad value is stored as NaN.
 */
public class LineChartDataset implements Serializable, XYDataset {
    private static final long serialVersionUID = 1L;
    SeriesInfo[] lines;
    ArrayList<DataSample> samples = new ArrayList<DataSample>();
    transient CopyOnWriteArrayList<DatasetChangeListener> listeners;
    int axisIndex;
    int maxNumberOfSamples;
    boolean useTimeForHistory;
    int historyTimeMins;
    DatasetGroup group;
    
    public LineChartDataset(SeriesInfo[] lines, int axisIdx, int maxSamples, boolean useTimeForHistory, int historyTimeMins) {
        this.lines = lines;
        this.axisIndex = axisIdx;
        this.maxNumberOfSamples = maxSamples;
        this.useTimeForHistory = useTimeForHistory;
        this.historyTimeMins = historyTimeMins;
    }
    
    int getAxisIndex() {
        return axisIndex;
    }
    
    /**
     * Builds one sample holding a value for every line, matching variable names
     * case-insensitively. vals must be at least as long as vars. Lines whose variable isn't in
     * vars get NaN.
     */
    void setVariableValues(long time, String[] vars, double[] vals) {
        DataSample newSample = new DataSample();
        newSample.timestamp = time; //When did this update occur?
        newSample.yValues = new double[lines.length];
        //First we use possibleMatchIdx to see if our variables are in the order we expect (ie, order of this.lines).
        //That will be the case most the time, but if not just look for the best matching one
        int possibleMatchIdx = -1;
        for (int i = 0; i < lines.length; i++) {
            newSample.yValues[i] = Double.NaN;
            // This only checks the slot right after the last match, and any miss falls back to the
            // full scan. If vars has no repeated names, the result is the same as a full scan.
            // Example: lines a,b,c and vars c,a: a is found at 1, b finds nothing and stays NaN, c
            // is found at 0.
            if (possibleMatchIdx >= 0 && possibleMatchIdx < vars.length && vars[possibleMatchIdx].equalsIgnoreCase(lines[i].getVariable())) {
                newSample.yValues[i] = vals[possibleMatchIdx++];
            }
            else {
                int j;
                for (j = 0; j < vars.length; j++) {
                    if (vars[j].equalsIgnoreCase(lines[i].getVariable())) {
                        newSample.yValues[i] = vals[j];
                        possibleMatchIdx = j+1;
                        break;
                    }
                }
            }            
            // Bad values are stored as NaN, the same as a variable that wasn't found.
            if (DoubleMath.IsBad(newSample.yValues[i])) {
                newSample.yValues[i] = Double.NaN;
            }
        }
        addSample(newSample);
    }
    
    /**
     * Each row goes in at the front of samples, so rows must come newest first for samples to stay
     * in ascending time, as getDomainOrder reports.
     */
    synchronized void loadHistory(String[] vars, HistoricalTableRow[] rows) {
        //Determine the index of our y values - lines whose variable isn't in vars get -1
        int[] yIndices = new int[lines.length];
        for (int i = 0; i < yIndices.length;i++) {
            yIndices[i] = -1;
            for (int j = 0; j < vars.length; j++) {
                if (vars[j].equalsIgnoreCase(lines[i].getVariable())) {
                    yIndices[i] = j;
                    break;
                }
            }
        }
        // A run of equal rows keeps only its two ends. Example: the value 5 at times 4,3,2,1 gives
        // [4], then [3,4], then [2,4], then [1,4].
        for (HistoricalTableRow row : rows) {
            DataSample sample = new DataSample();
            sample.timestamp = row.timestamp;
            sample.yValues = new double[yIndices.length];
            for (int i = 0; i < yIndices.length; i++) {
                sample.yValues[i] = yIndices[i] == -1 ? Double.NaN : 
                        DoubleMath.IsBad(row.values[yIndices[i]]) ? Double.NaN : row.values[yIndices[i]];
            }
            //Don't simply add this to the samples - we must make sure that we aren't adding duplicate samples, which would have the effect of locking the variable values until the next update
            if (samples.size() < 2)
                samples.add(0, sample);
            else if (sample.sameValues(samples.get(0)) && sample.sameValues(samples.get(1))) {
                //Its the same as the first time stamp in our list, just update the time stamp
                samples.get(0).timestamp = sample.timestamp;
            }
            else {
                samples.add(0, sample);
            }
        }
        // Listeners are told on the Swing event thread, but samples was changed on the calling
        // thread.
        SwingUtilities.invokeLater( () -> notifyListeners());
    }

    public SeriesInfo[] getLines() {
        return lines;
    }
    
    public DataSample getSample(int i) {
        return samples.get(i);
    }
    
    public int getNumSamples() {
        return samples.size();
    }
    
    /**
     * Existing samples are remapped to the new lines by case-insensitive variable name. New lines
     * with no old match get NaN. If no new line matches any old line, all history is dropped.
     */
    public void setLines(SeriesInfo[] newLines) {
        ArrayList<DataSample> newSamples = new ArrayList<DataSample>();
        int[] oldIndices = new int[newLines.length];
        boolean atLeastOneMatch = false;
        for (int i = 0; i < newLines.length; i++) {
            oldIndices[i] = -1;
            for (int j = 0; j < lines.length; j++) {
                if (newLines[i].getVariable().equalsIgnoreCase(lines[j].getVariable())) {
                    oldIndices[i]  = j;
                    atLeastOneMatch = true;
                    break;
                }
            }
        }
        if (atLeastOneMatch) {
            for (int i = 0; i < samples.size(); i++) {
                DataSample sample = new DataSample();
                DataSample oldSample = samples.get(i);
                sample.timestamp = oldSample.timestamp;
                sample.yValues = new double[newLines.length];
                for (int j = 0; j < oldIndices.length; j++) {
                    if (oldIndices[j] >= 0) {
                        sample.yValues[j] = oldSample.yValues[oldIndices[j]];
                    }
                    else {
                        sample.yValues[j] = Double.NaN;
                    }
                }
                newSamples.add(sample);
            }
        }
        samples = newSamples;
        lines = newLines;
        
        SwingUtilities.invokeLater(() -> notifyListeners());
    }

    /**
     * Holds only while samples stays in time order: live samples are appended and history is put
     * at the front.
     */
    @Override
    public DomainOrder getDomainOrder() {
        return DomainOrder.ASCENDING;
    }

    /**
     * Every series has the same count because each sample holds one value per line.
     */
    @Override
    public int getItemCount(int series) {
        return samples.size();
    }

    @Override
    public Number getX(int series, int item) {
        return getXValue(series, item);
    }

    @Override
    public double getXValue(int series, int item) {
        return samples.get(item).timestamp;
    }

    @Override
    public Number getY(int series, int item) {
        return getYValue(series, item);
    }

    @Override
    public double getYValue(int series, int item) {
        // Relies on every sample's yValues being as long as lines, which setLines keeps true by
        // rebuilding all samples.
        return samples.get(item).yValues[series];
    }

    @Override
    public int getSeriesCount() {
        return lines.length;
    }

    @Override
    public Comparable getSeriesKey(int series) {
        return lines[series].getLabel();
    }

    /**
     * Matches labels with equals, so with duplicate labels the first line wins.
     */
    @Override
    public int indexOf(Comparable series) {
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].getLabel().equals(series))
                return i;
        }
        return -1;
    }

    
    @Override
    public void addChangeListener(DatasetChangeListener dl) {
        // listeners is transient, so it is null after deserialization and gets created here on
        // first use.
        if (listeners == null)
            listeners = new CopyOnWriteArrayList();
        listeners.add(dl);
    }

    @Override
    public void removeChangeListener(DatasetChangeListener dl) {
        if (listeners != null)
            listeners.remove(dl);
    }

    @Override
    public DatasetGroup getGroup() {
        return group;
    }

    @Override
    public void setGroup(DatasetGroup dg) {
        group = dg;
    }

    public void notifyListeners() {
        if (listeners != null)
            listeners.forEach((l) -> l.datasetChanged(new DatasetChangeEvent(this, this)));
    }
    
    
    /**
     * Appends one live sample, then trims by age or by count, depending on useTimeForHistory.
     */
    private synchronized void addSample(DataSample sample) {
        int numSamples = samples.size();
        if (useTimeForHistory) {
            // When the last two samples equal the new one, the last one's time moves forward
            // instead of adding a point. Example: equal values at t=1,2,3 give [1,2] and then
            // [1,3].
            if (numSamples > 1 && samples.get(numSamples-1).sameValues(sample) && samples.get(numSamples-2).sameValues(sample)) {
                //Just update the existing sample and change the end point time to the new sample (so this will be staggered over time)
                samples.get(numSamples-1).timestamp = sample.timestamp;
            }
            else
                samples.add(sample);
            //Heres where we purge old history
            long purgeTime = System.currentTimeMillis() - historyTimeMins * 60L * 1000L;
            // purgeTime uses the wall clock, not the sample time; 10 minutes gives now minus
            // 600,000 ms. Age is only trimmed when a sample arrives.
            DataSample lastRemovedSample = null;
            //Make sure to keep at least one entry - otherwise we end up with a blank graph
            while (samples.size() > 1 && samples.get(0).timestamp < purgeTime) {
                lastRemovedSample = samples.remove(0);
            }
            // The newest removed sample comes back at the front, stamped at purgeTime, so the line
            // starts at the edge of the window with the value known there.
            if (lastRemovedSample != null) {
                lastRemovedSample.timestamp = purgeTime;
                samples.add(0, lastRemovedSample);
            }
        }
        else {
            //First we consolidate - if the last two entries are the same as this one, just move the last one's time stamp up to this one
            //(that way we still have a trend line). Otherwise just add this one
            if (numSamples > 1 && samples.get(numSamples-1).sameValues(sample) && samples.get(numSamples-2).sameValues(sample))
                //Just update the existing sample and change the end point time to the new sample (so this will be staggered over time)
                samples.get(numSamples-1).timestamp = sample.timestamp;
            else {
                samples.add(sample);
                //And, also trim our history samples if we're at bounds
                while (samples.size() > maxNumberOfSamples) {
                    samples.remove(0);
                }
            }
        }
        SwingUtilities.invokeLater(() -> notifyListeners());
    }

    public void resetRuntimeViewData() {
        synchronized(this) {
            samples.clear();
        }
        // Unlike the other changes, listeners are told at once on the calling thread.
        notifyListeners();
    }
}
