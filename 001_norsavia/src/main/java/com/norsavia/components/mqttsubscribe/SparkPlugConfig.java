package com.norsavia.components.mqttsubscribe;

import com.norsavia.mqtt.client.DeviceMetric;
import com.norsavia.mqtt.client.DeviceMetrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the configuration for the MQTT Subscribe bean when using Sparkplug B messages.
 */
public class SparkPlugConfig implements Serializable {

    /**
     * @return the deviceMetrics
     */
    public DeviceMetrics[] getDeviceMetrics() {
        return deviceMetrics;
    }

    /**
     * @param deviceMetrics the deviceMetrics to set
     */
    public void setDeviceMetrics(DeviceMetrics[] deviceMetrics) {
        this.deviceMetrics = deviceMetrics;
    }

    /**
     * Changing this value makes earlier serialized configs fail to deserialize.
     */
    private static final long serialVersionUID = 1;
    /**
     * Null until set, so a new config is invalid and yields no keywords.
     */
    private DeviceMetrics deviceMetrics[];
    private boolean triggerOnlyOnAllGood = false;
    
    /**
     * @return the triggerOnlyOnAllGood
     */
    public boolean isTriggerOnlyOnAllGood() {
        return triggerOnlyOnAllGood;
    }

    /**
     * @param triggerOnlyOnAllGood the triggerOnlyOnAllGood to set
     */
    public void setTriggerOnlyOnAllGood(boolean triggerOnlyOnAllGood) {
        this.triggerOnlyOnAllGood = triggerOnlyOnAllGood;
    }

    private boolean triggerOnlyOnChange = false;
    
    /**
     * @return the triggerOnlyOnChange
     */
    public boolean isTriggerOnlyOnChange() {
        return triggerOnlyOnChange;
    }

    /**
     * @param triggerOnlyOnChange the triggerOnlyOnChange to set
     */
    public void setTriggerOnlyOnChange(boolean triggerOnlyOnChange) {
        this.triggerOnlyOnChange = triggerOnlyOnChange;
    }

    /**
     * Quality checking starts on, while both trigger filters start off.
     */
    private boolean checkQualityProperty = true;
    
    /**
     * @return the checkQualityProperty
     */
    public boolean isCheckQualityProperty() {
        return checkQualityProperty;
    }

    /**
     * @param checkQualityProperty the checkQualityProperty to set
     */
    public void setCheckQualityProperty(boolean checkQualityProperty) {
        this.checkQualityProperty = checkQualityProperty;
    }    

    public boolean isValid() {
        // At least one device is required. Both null and an empty array are invalid.
        return (this.deviceMetrics != null && this.deviceMetrics.length > 0);
    }

    public List<String> getKeywords() {
        ArrayList<String> keywords = new ArrayList<>();

        // Not yet configured: no devices to search
        if (deviceMetrics == null) {
            return keywords;
        }

        // Each device adds its group, edge node and device IDs, then a name and variable name per
        // metric. One device with two metrics gives 3 + 4 = 7 entries. Duplicates are kept.
        for (DeviceMetrics dev: deviceMetrics) {
            keywords.add(dev.getGroupId());
            keywords.add(dev.getEdgeNodeId());
            keywords.add(dev.getDeviceId());
            for (DeviceMetric m: (Iterable<DeviceMetric>) dev.getMetrics()::iterator) {
                keywords.add(m.getName());
                keywords.add(m.getVariableName());
            }
        }
        return keywords;

    }
}
