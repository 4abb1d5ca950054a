/*
 * Holds a bounded queue of timestamped samples, oldest at index 0 and newest last, plus an
 * average, minimum, maximum and slope that updateStats recomputes after each change. addToQueue
 * appends a sample and trims from the front to the given maximum; resizeFifo and copyData reshape
 * an existing buffer. The getters wrap values in Data with status 2 when DoubleMath.IsBad reports
 * them bad and 0 otherwise. The value -99999.0 is stored for a bad input and for any statistic
 * that cannot be computed.
 */
package com.norsavia.components.fifoarray;

import com.norsavia.common.Data;
import com.norsavia.common.DoubleData;
import com.norsavia.utils.DoubleMath;

import java.io.Serializable;
import java.util.ArrayList;

public class FifoData implements Serializable {
    private static final long serialVersionUID = 1L;

    protected ArrayList<DoubleData> fifo;

    public FifoData() {
        fifo = new ArrayList<>();
    }

    /**
     * Builds a new list holding the same DoubleData objects as the source and copies its cached
     * statistics.
     */
    public FifoData(FifoData from) {
        fifo = new ArrayList<>();
        from.fifo.forEach(d -> fifo.add(d));
        average = from.average;
        min = from.min;
        max = from.max;
        slope = from.slope;
    }

    /**
     * Only shrinks, dropping samples from the front, oldest first: 5 samples with a limit of 3
     * keep the newest 3. A smaller buffer stays as it is, and an equal size returns before
     * updateStats runs.
     */
    public void resizeFifo (int maxFifoSize) {
        //Shrink if too big.
        if (fifo.size() == maxFifoSize)
            return;
        
        while (fifo.size() > maxFifoSize)
            fifo.remove(0);
        updateStats();
    }
    
    /**
     * A null source keeps the current samples; either way the statistics are recomputed.
     */
    public void copyData (FifoData from, int maxFifoSize) {
        if (from != null) {
            fifo.clear();
            from.fifo.forEach(d -> fifo.add(d));
            resizeFifo(maxFifoSize);
        }
        updateStats();
    }

    public void addToQueue(Data value, int maxFifoSize) {

        // A bad input is still queued, with value -99999.0, so it takes a slot and can push out an
        // older good sample.
        double val = -99999.0;
        if (!value.isBad())
            val = value.getDoubleValue();

        // The sample is stamped with the current clock time, not with the input's own timestamp.
        fifo.add(new DoubleData(System.currentTimeMillis(),val));
        while (fifo.size() > maxFifoSize)
            fifo.remove(0);

        updateStats();
    }

    public Data getDataAt(int index) {
        DoubleData val = fifo.get(index);
        return new Data(val.timestamp,val.value,val.isBad() ? 2 : 0);
    }


    public int getCurrentFifoSize() {
        return fifo.size();
    }

    /**
     * Bad samples are skipped. The first good sample with a nonzero timestamp sets the oldest
     * point and each later one replaces the latest point, so the slope is (latest value − oldest
     * value) / elapsed seconds and needs at least two such samples. In main the buffer ends
     * holding 30, 40, 50 about one second apart: average 40, minimum 30, maximum 50, slope (50 −
     * 30) / about 2 s ≈ 10 per second.
     */
    private void updateStats() {

        average = -99999.0;
        min = -99999.0;
        max = -99999.0;
        slope = -99999.0;

        if (fifo.isEmpty())
            return;

        double sum = 0;
        // Minimum and maximum start at the opposite extremes, so the first good sample replaces
        // both.
        min = Double.MAX_VALUE;
        max = (-1.0) * Double.MAX_VALUE;
        int numSamples = 0;

        double latestGoodValue = -99999.0;
        long latestTimestamp = 0;

        double oldestGoodValue = -99999.0;
        long oldestTimestamp = 0;

        for (DoubleData d: fifo) {
            if (d.isBad())
                continue;

            if (oldestTimestamp == 0 && d.timestamp != 0) {
                 oldestTimestamp = d.timestamp;
                 oldestGoodValue = d.value;
            } else if (d.timestamp != 0) {
                latestTimestamp = d.timestamp;
                latestGoodValue = d.value;
            }

            sum += d.value;

            if (min > d.value)
                min = d.value;

            if (max < d.value)
                max = d.value;

            numSamples++;
        }

        if (numSamples > 0)
            average = sum/numSamples;
        else
            min = max = -99999.0; // no good sample: not +/-MAX_VALUE as good values

        // Slope per second
        if (latestTimestamp != 0 && oldestTimestamp != 0)
            slope = (latestGoodValue - oldestGoodValue) / ((latestTimestamp - oldestTimestamp)/1000.0);
    }

    protected double average = -99999.0;
    protected double min = -99999.0;
    protected double max = -99999.0;
    protected double slope = -99999.0;

    public Data getAverage() {
        return new Data(System.currentTimeMillis(), average, DoubleMath.IsBad(average) ? 2 : 0);
    }

    public Data getMin() {
        return new Data(System.currentTimeMillis(), min, DoubleMath.IsBad(min) ? 2 : 0);
    }

    public Data getMax() {
        return new Data(System.currentTimeMillis(), max, DoubleMath.IsBad(max) ? 2 : 0);
    }
    
    public Data getLastValue() {

        if (!fifo.isEmpty()) {
            DoubleData lastVal = fifo.get(fifo.size()-1);
            return new Data(lastVal.timestamp,lastVal.value,lastVal.isBad() ? 2 : 0);
        }

        // An empty buffer gives a Data from its no-argument constructor.
        return new Data();
    }

    public Data getSlope() {
        return new Data(System.currentTimeMillis(), slope, DoubleMath.IsBad(slope) ? 2 : 0);
    }

    /**
     * Fills a buffer of size 3 with five values one second apart, then prints the three that
     * remain and the statistics.
     */
    public static void main(String[] args) {
        FifoData fifo = new FifoData();
        fifo.addToQueue(new Data(10.0), 3);
        try { Thread.sleep(1000); } catch (Exception e) {}
        fifo.addToQueue(new Data(20.0), 3);
        try { Thread.sleep(1000); } catch (Exception e) {}
        fifo.addToQueue(new Data(30.0), 3);
        try { Thread.sleep(1000); } catch (Exception e) {}
        fifo.addToQueue(new Data(40.0), 3);
        try { Thread.sleep(1000); } catch (Exception e) {}
        fifo.addToQueue(new Data(50.0), 3);

        //Print values.
        for (int i=0;i<3;i++)
            System.out.println(fifo.getDataAt(i).valueString());
        System.out.println("Avg = " + fifo.getAverage().valueString());
        System.out.println("Min = " + fifo.getMin().valueString());
        System.out.println("Max = " + fifo.getMax().valueString());
        System.out.println("Slope = " + fifo.getSlope().valueString());
        System.out.println("Last value  =" + fifo.getLastValue().valueString());
        
    }


}
