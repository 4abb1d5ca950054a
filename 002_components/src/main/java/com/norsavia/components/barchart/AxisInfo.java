/*
 * Holds the settings of one chart value axis: its label, whether the range is automatic, and the
 * fixed min and max bounds used when it is not. The copy constructor duplicates all four fields.
 * Equality and hashing ignore min and max while auto-range is on, so auto-ranged axes with the
 * same label match whatever bounds they store.
 */
package com.norsavia.components.barchart;

import java.io.Serializable;
import java.util.Objects;

public class AxisInfo implements Serializable {
    private static final long serialVersionUID=1L;

    public AxisInfo() {
    }

    /**
     * Copies every field one by one; from must not be null.
     */
    public AxisInfo(AxisInfo from) {
        this.label=from.label;
        this.autoRange=from.autoRange;
        this.min=from.min;
        this.max=from.max;
    }

    private String label="";
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }

    private boolean autoRange=true;
    public boolean isAutoRange() { return autoRange; }
    public void setAutoRange(boolean autoRange) { this.autoRange = autoRange; }

    private double min=0.0;
    public double getMin() { return min; }
    public void setMin(double min) { this.min = min; }

    private double max=100.0;
    public double getMax() { return max; }
    public void setMax(double max) { this.max = max; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AxisInfo)) return false;
        AxisInfo oth=(AxisInfo)o;
        if (!this.label.equals(oth.label)) return false;
        if (this.autoRange!=oth.autoRange) return false;
        // Bounds only count for fixed ranges, e.g. two auto-ranged axes labelled "Flow" with max
        // 100 and max 500 are still equal.
        if (!this.autoRange) {
            return (this.min==oth.min&&this.max==oth.max);
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + Objects.hashCode(this.label);
        hash = 31 * hash + (this.autoRange ? 1 : 0);
        // Mirrors equals by hashing the bounds only for fixed ranges, so any two equal axes always
        // get the same hash.
        if (!this.autoRange) {
            hash = 31 * hash + (int) (Double.doubleToLongBits(this.min) ^ (Double.doubleToLongBits(this.min) >>> 32));
            hash = 31 * hash + (int) (Double.doubleToLongBits(this.max) ^ (Double.doubleToLongBits(this.max) >>> 32));
        }
        return hash;
    }
}
