/*
 * Serializable settings for a time-series read, all held as strings: a time window that is either
 * relative (a value and a unit) or an absolute start and end, a sample period with an aggregate
 * function, a retention name, the tag list and a gap-filling flag. Defaults are 8 Hours relative,
 * 5 Seconds sampling and mean. isConfigured checks only that the required strings are present,
 * without parsing them.
 */
package com.norsavia.components.datain;

import java.io.Serializable;

public class TimeSeriesReadConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String startTime;
    private String endTime;

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    /**
     * Selects which window fields isConfigured requires: the relative value when true, otherwise
     * both the start and end time.
     */
    private boolean relativeTime = true;

    public boolean isRelativeTime() {
        return relativeTime;
    }

    public void setRelativeTime(boolean relativeTime) {
        this.relativeTime = relativeTime;
    }

    private String relativeTimeValue = "8";

    public String getRelativeTimeValue() {
        return relativeTimeValue;
    }

    public void setRelativeTimeValue(String relativeTimeValue) {
        this.relativeTimeValue = relativeTimeValue;
    }

    private String relativeTimeUnit = "Hours";

    public String getRelativeTimeUnit() {
        return relativeTimeUnit;
    }

    public void setRelativeTimeUnit(String relativeTimeUnit) {
        this.relativeTimeUnit = relativeTimeUnit;
    }

    private String samplePeriodValue = "5";

    public String getSamplePeriodValue() {
        return samplePeriodValue;
    }

    public void setSamplePeriodValue(String samplePeriodValue) {
        this.samplePeriodValue = samplePeriodValue;
    }

    private String samplePeriodUnit = "Seconds";

    public String getSamplePeriodUnit() {
        return samplePeriodUnit;
    }

    public void setSamplePeriodUnit(String samplePeriodUnit) {
        this.samplePeriodUnit = samplePeriodUnit;
    }

    private String sampleAggregateFunc = "mean";

    public String getSampleAggregateFunc() {
        return sampleAggregateFunc;
    }

    public void setSampleAggregateFunc(String sampleAggregateFunc) {
        this.sampleAggregateFunc = sampleAggregateFunc;
    }

    /**
     * The setter stores the caller's array as is, so later changes to that array show up here.
     */
    private TagVariablePair[] tags;

    public TagVariablePair[] getTags() {
        return tags;
    }

    public void setTags(TagVariablePair[] tags) {
        this.tags = tags;
    }

    private String retentionName;

    public String getRetentionName() {
        return retentionName;
    }

    public void setRetentionName(String retentionName) {
        this.retentionName = retentionName;
    }

    private boolean fillDataGapsWithBadValue = false;
    public boolean isFillDataGapsWithBadValue() {
        return fillDataGapsWithBadValue;
    }
    public void setFillDataGapsWithBadValue(boolean fillDataGapsWithBadValue) {
        this.fillDataGapsWithBadValue = fillDataGapsWithBadValue;
    }

    /**
     * A fresh config with a retention name and one tag passes, because the relative defaults fill
     * the window. Turning relativeTime off without setting start and end makes it fail. Empty
     * strings count as missing, but a value such as "abc" passes.
     */
    public boolean isConfigured() {
        if (retentionName == null || retentionName.isEmpty()) return false;
        if (tags == null || tags.length == 0) return false;
        if (samplePeriodValue == null || samplePeriodValue.isEmpty()) return false;
        if (relativeTime) {
            if (relativeTimeValue == null || relativeTimeValue.isEmpty()) return false;
        }
        else {
            if (startTime == null || startTime.isEmpty() || endTime == null || endTime.isEmpty()) return false;
        }
        return true;
    }
}
