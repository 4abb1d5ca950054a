package com.norsavia.components.fifomatrix;

import com.norsavia.common.Data;
import com.norsavia.common.serialization.RebuiltOnLoad;
import com.norsavia.utils.DoubleMath;

import java.io.Serializable;

public class FifoData implements Serializable {

	private static final long serialVersionUID = 1L;

	public FifoData(int size) {
		setSize(size);
	}
	
	public FifoData(FifoData from) {
		size = from.size;
		// Fresh arrays, so this copy never shares storage with from.
		data = new double[size];
		timestamps = new long[size];
		System.arraycopy(from.data, 0, data, 0, from.data.length);
		System.arraycopy(from.timestamps, 0, timestamps, 0, from.timestamps.length);
		
		average = from.average;
		min = from.min;
		max = from.max;
		slope = from.slope;
	}

	// these fields arn't saved in the project file, so we need to rebuild them when loading
	private Object readResolve()
	{
		if (timestamps == null && data != null)
			timestamps = new long[data.length];
		
		if (data == null) {
			int depth = size;
			// Setting size to -1 first gets past the equality check in setSize, so resizeData
			// always allocates fresh arrays here even though depth equals the stored size.
			size = -1;
			setSize(depth);
			slope = -99999.0;
			max = -99999.0;
			min = -99999.0;
			average = -99999.0;
		}
		
		return this;  // tell java we want to use 'this' instead of deserializing into a new object
	}

	protected int size = 0;

	public int getSize() {
		return size;
	}
	
	public void setSize(int size) {
		if (this.size == size)
			return;
		
		this.size = size;
		
		resizeData();
	}
	
	private void resizeData() {
		double[] newData = new double[size];
		long[] newTimestamps = new long[size];
		if (data != null) {
			for (int i = 0; i < newData.length && i < data.length; i++) {
				newData[i] = data[i];
				newTimestamps[i] = timestamps[i];
			}
		}
		// Only slots beyond the old length get -99999.0; when shrinking this loop does not run.
		for (int i = (data != null ? data.length : 0); i < newData.length; i++) {
			newData[i] = -99999.0;
			newTimestamps[i] = 0;
		}
		data = newData;
		timestamps = newTimestamps;
	}
	
	public void copyData(FifoData from) {
		if (from != null) {
			for (int i = 0; i < data.length && i < from.data.length; i++) {
				data[i] = from.data[i];
				timestamps[i] = from.timestamps[i];
			}
			for (int i = (from.data != null ? from.data.length : 0); i < data.length; i++) {
				data[i] = -99999.0;
				timestamps[i] = 0;
			}
		}
		updateStats();
	}

	public void push(Data value) {
		double val = -99999.0;
		if ( ! value.isBad() )
			val = value.getDoubleValue();
		if (data.length > 1)  {
			// Index 0 is the newest sample: everything shifts one slot toward the end and the last
			// one drops off. A one-slot FIFO has nothing to shift.
			System.arraycopy(data, 0, data, 1, data.length - 1);
			System.arraycopy(timestamps, 0, timestamps, 1, timestamps.length - 1);
		}
		data[0] = val;
		timestamps[0] = System.currentTimeMillis();
		
		updateStats();  // slightly inefficient to always be updating stats, when they may never get used.  go "lazy" instead?
	}

	// recompute average, min, max and slope (per second) over the good samples
	private void updateStats()
	{
		if (data.length == 0)
			return;
		
		double sum = 0;
		min = Double.MAX_VALUE;
		max = -Double.MAX_VALUE;
		int numSamples = 0;
		double latestGoodValue = -99999.0;
		long latestTimestamp = 0;
		double oldestGoodValue = -99999.0;
		long oldestTimestamp = 0;
		for (int i = 0; i < data.length; i++) {
			if (DoubleMath.IsBad(data[i]))
				continue;
			// Scanning runs newest to oldest, so the first good sample with a nonzero timestamp is
			// the latest and every later one overwrites the oldest, which ends on the oldest good
			// sample.
			if (latestTimestamp == 0 && timestamps[i] != 0 ) {
				latestGoodValue = data[i];
				latestTimestamp = timestamps[i];
			}
			else if (timestamps[i] != 0) {
				oldestGoodValue = data[i];
				oldestTimestamp = timestamps[i];
			}
			
			sum += data[i];
			if (min > data[i])
				min = data[i];
			if (max < data[i])
				max = data[i];
			numSamples++;
		}
		
		// With no good samples the average is marked bad as well.
		if (numSamples > 0)
			average = sum / (double)numSamples;
		else
			average = min = max = -99999.0; // no good sample: not +/-MAX_VALUE as good values
		// Slope needs two timestamped good samples, for example 12 at 5000 ms and 10 at 3000 ms
		// gives (12 - 10) / 2.0 = 1.0 per second; otherwise the slope is marked bad.
		if (latestTimestamp != 0 && oldestTimestamp != 0)
			slope = (latestGoodValue - oldestGoodValue) / ((latestTimestamp - oldestTimestamp) / 1000.0);
		else
			slope = -99999.0;
	}
	
	public double get(int idx) {
		return data[idx];
	}

	@RebuiltOnLoad
	protected double[] data;
	@RebuiltOnLoad
	protected long[] timestamps;
	@RebuiltOnLoad
	protected double average = -99999.0;
	@RebuiltOnLoad
	protected double min = -99999.0;
	@RebuiltOnLoad
	protected double max = -99999.0;
	@RebuiltOnLoad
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
		return new Data(System.currentTimeMillis(), data[0], DoubleMath.IsBad(data[0]) ? 2 : 0);
	}
	public Data getSlope() {
		return new Data(System.currentTimeMillis(), slope, DoubleMath.IsBad(slope) ? 2 : 0);
	}
	public Data[] getFifo() {
		if (data == null || data.length == 0)
			return new Data[0];
		Data[] retval = new Data[data.length];
		long curTime = System.currentTimeMillis();
		for (int i = 0; i < data.length; i++)
			retval[i] = new Data(curTime, data[i], DoubleMath.IsBad(data[i]) ? 2 : 0);
		return retval;
	}
}
