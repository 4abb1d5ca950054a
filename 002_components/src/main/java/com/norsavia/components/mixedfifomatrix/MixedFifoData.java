/*
 * Keeps a fixed-length history of values, numeric when the type is 0 and text otherwise, with one
 * timestamp per slot. push shifts every entry one slot toward the end, drops the last one and
 * writes the newest value at index 0. setSize and resizeData change the length and keep the
 * leading entries. Only the array that matches the type is filled. After loading, the arrays are
 * rebuilt from size, and getFifo wraps the current contents into Data objects.
 */
package com.norsavia.components.mixedfifomatrix;

import com.norsavia.common.Data;
import com.norsavia.common.serialization.RebuiltOnLoad;
import com.norsavia.utils.DoubleMath;

import java.io.Serializable;

/**
 * FIFO of numeric or string values with their timestamps.
 * A data type of 0 holds numeric values, any other type holds strings.
 */
public class MixedFifoData implements Serializable {
    private static final long serialVersionUID = 1L;

    protected final int dataType;

    @RebuiltOnLoad
    protected double[] data = new double[0];

    @RebuiltOnLoad
    protected String[] stringData = new String[0];

    @RebuiltOnLoad
    protected long[] timestamps;

    /**
     * Field initializers run first, so size is already 0 here. A requested size of 0 therefore
     * returns early in setSize and leaves timestamps null.
     */
    public MixedFifoData(int type, int size) {
        dataType = type;
        setSize(size);
    }

    /**
     * Copies only the array that matches the type into new storage; the other array keeps its
     * empty initial value. timestamps is sized to size and filled from the source.
     */
    public MixedFifoData(MixedFifoData from) {
        dataType = from.dataType;
        size = from.size;
        if (dataType == 0) {
            data = new double[from.data.length];
            System.arraycopy(from.data, 0, data, 0, from.data.length);
        } else {
            stringData = new String[from.stringData.length];
            System.arraycopy(from.stringData, 0, stringData, 0, from.stringData.length);
        }
        timestamps = new long[size];
        if (from.timestamps != null)
            System.arraycopy(from.timestamps, 0, timestamps, 0, from.timestamps.length);
    }

    /**
     * Deserialization skips field initializers, so both arrays come back null. size is forced to
     * -1 so that setSize does not return early, and resizeData then rebuilds the arrays at the
     * stored length with every slot freshly filled.
     */
    private Object readResolve() {
        // The arrays are not restored on load; recreate them at the stored size.
        if (data == null && stringData == null) {
            data = new double[0];
            stringData = new String[0];
            int depth = size;
            size = -1;
            setSize(depth);
        }
        return this;
    }

    protected int size = 0;

    public int getSize() {
        return size;
    }

    /**
     * Does nothing when the size is unchanged. Otherwise resizeData keeps the first min(old, new)
     * entries.
     */
    public void setSize(int size) {
        if (this.size == size)
            return;
        this.size = size;
        resizeData();
    }

    private void resizeData() {
        if (dataType == 0) {
            double[] newData = new double[size];
            long[] newTimestamps = new long[size];
            if (data != null) { // copy old data and timestamps
                for (int i = 0; (i < newData.length) && (i < data.length); i++) {
                    newData[i] = data[i];
                    newTimestamps[i] = timestamps[i];
                }
            }
            // Slots past the old length get -99999.0 and timestamp 0, so growing from 3 to 5 fills
            // indexes 3 and 4.
            for (int i = (data != null ? data.length : 0); i < newData.length; i++) {
                newData[i] = -99999.0; // MAGIC NUMBER
                newTimestamps[i] = 0;
            }
            data = newData;
            timestamps = newTimestamps;
        } else {
            String[] newData = new String[size];
            long[] newTimestamps = new long[size];
            if (stringData != null) { // copy old data and timestamps
                for (int i = 0; (i < newData.length) && (i < stringData.length); i++) {
                    newData[i] = stringData[i];
                    newTimestamps[i] = timestamps[i];
                }
            }
            for (int i = (stringData != null ? stringData.length : 0); i < newData.length; i++) {
                newData[i] = null;
                newTimestamps[i] = 0;
            }
            stringData = newData;
            timestamps = newTimestamps;
        }
    }

    /**
     * Writes into the existing arrays without resizing them, and only from a source of the same
     * type. Entries past the source length are reset with timestamp 0, and source entries past
     * this length are ignored.
     */
    public void copyData(MixedFifoData from) {
        if (from == null || dataType != from.dataType)
            return;
        if (dataType == 0) {
            for (int i = 0; (i < data.length) && (i < from.data.length); i++) {
                data[i] = from.data[i];
                timestamps[i] = from.timestamps[i];
            }
            for (int i = (from.data != null ? from.data.length : 0); i < data.length; i++) {
                data[i] = -99999.0; // MAGIC NUMBER
                timestamps[i] = 0;
            }
        } else {
            for (int i = 0; (i < stringData.length) && (i < from.stringData.length); i++) {
                stringData[i] = from.stringData[i];
                timestamps[i] = from.timestamps[i];
            }
            for (int i = (from.stringData != null ? from.stringData.length : 0); i < stringData.length; i++) {
                stringData[i] = null;
                timestamps[i] = 0;
            }
        }
    }

    /**
     * Shifts every entry up one slot and writes the value at index 0, so [a, b, c] becomes [d, a,
     * b]. A bad numeric value is stored as -99999.0. With a single slot, the value simply
     * overwrites it.
     */
    public void push(Data value) {
        if (dataType == 0) {
            double val = -99999.0;
            if (!value.isBad())
                val = value.getDoubleValue();
            if (data.length > 1) {
                System.arraycopy(data, 0, data, 1, data.length - 1);
                System.arraycopy(timestamps, 0, timestamps, 1, timestamps.length - 1);
            }
            data[0] = val;
        } else {
            String val = (value.getValue() != null ? value.getValue().toString() : null);
            if (stringData.length > 1) {
                System.arraycopy(stringData, 0, stringData, 1, stringData.length - 1);
                System.arraycopy(timestamps, 0, timestamps, 1, timestamps.length - 1);
            }
            stringData[0] = val;
        }
        timestamps[0] = System.currentTimeMillis();
    }

    public double getNumericData(int idx) {
        return data[idx];
    }

    public String getStringData(int idx) {
        return stringData[idx];
    }

    /**
     * Every entry gets the current time rather than its stored timestamp. Quality is 2 when
     * DoubleMath.IsBad flags the number or the string is null, and 0 otherwise.
     */
    public Data[] getFifo() {
        if (dataType == 0) {
            if (data == null || data.length == 0)
                return new Data[0];
            Data[] retval = new Data[data.length];
            long curTime = System.currentTimeMillis();
            for (int i = 0; i < data.length; i++) {
                retval[i] = new Data(curTime, data[i], (DoubleMath.IsBad(data[i])) ? 2 : 0);
            }
            return retval;
        } else {
            if (stringData == null || stringData.length == 0)
                return new Data[0];
            Data[] retval = new Data[stringData.length];
            long curTime = System.currentTimeMillis();
            for (int i = 0; i < stringData.length; i++) {
                retval[i] = new Data(curTime, (byte) 2, stringData[i], (stringData[i] != null ? 0 : 2));
            }
            return retval;
        }
    }
}
