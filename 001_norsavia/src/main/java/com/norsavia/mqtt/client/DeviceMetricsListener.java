package com.norsavia.mqtt.client;

/**
 * Callback interface to indicate that a group of device metrics have been updated
 */
public interface DeviceMetricsListener {
    
//Call back when metrics have been updated
    public void deviceMetricsUpdated(DeviceMetrics deviceMetrics);
}
