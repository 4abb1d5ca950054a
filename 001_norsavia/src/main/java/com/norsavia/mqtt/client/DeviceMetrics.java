package com.norsavia.mqtt.client;

import com.norsavia.common.serialization.RebuiltOnLoad;
import com.norsavia.utils.InvalidArgumentException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.stream.Stream;

import org.eclipse.tahu.message.model.MetricDataType;

/**
 * DeviceMetrics is a collection of one or more DeviceMetric elements.
 * It is tied directly to the MQTT namespace including the group ID, edge node ID,
 * and device ID.
 */
public class DeviceMetrics implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final String SPARKPLUG_B_NAMESPACE = "spBv1.0";
    public static final String DEVICE_REBIRTH_METRIC_NAME = "Device Control/Rebirth";
    public static final String NODE_REBIRTH_METRIC_NAME = "Node Control/Rebirth";
        
    private final String groupId;
    private final String edgeNodeId;
    private final String deviceId;
    /**
     * Keyed by the upper-cased metric name; getMetric trims and upper-cases its argument, so
     * lookups ignore case. A later metric whose name differs only in case replaces the earlier
     * one.
     */
    private final HashMap<String, DeviceMetric> metrics = new HashMap<>();
    @RebuiltOnLoad
    HashMap<Long, DeviceMetric> aliasMap;
    private String errorMessages;

//Constructor
    public DeviceMetrics(String groupId, String edgeNodeId, String deviceId, DeviceMetric[] devMetrics) {
        this.groupId = groupId.trim();
        this.edgeNodeId = edgeNodeId.trim();
        // A null ID throws NullPointerException. An empty deviceId makes this a node-level
        // collection, selecting the N topics and the node rebirth metric.
        this.deviceId = deviceId.trim();
        
        if (devMetrics != null)
            for (DeviceMetric m : devMetrics)
                metrics.put(m.getName().toUpperCase(), m);        
    }
    
//Copy constructor    
    public DeviceMetrics(DeviceMetrics from) {
        this.groupId = from.groupId;
        this.edgeNodeId = from.edgeNodeId;
        this.deviceId = from.deviceId;
        from.metrics.values().forEach(m -> {
            this.metrics.put(m.getName().toUpperCase(), new DeviceMetric(m));
        });
    }
    
//Return the namespace group ID
    public String getGroupId() {
        return groupId;
    }

//Return the edge node ID
    public String getEdgeNodeId() {
        return edgeNodeId;
    }

//Return the device ID
    public String getDeviceId() {
        return deviceId;
    }

//Return all of the metrics in this collection
    public Stream<DeviceMetric> getMetrics() {
        // Streams over the live map; adding metrics while the stream is consumed can throw
        // ConcurrentModificationException.
        return metrics.values().stream();
    }

//Get a metric by name (searches case-insensitive)
    public DeviceMetric getMetric(String name) {
        return metrics.get(name.trim().toUpperCase());
    }
  
//Get a metric by alias (returns null if not found or aliases not used)
    public DeviceMetric getMetric(Long alias) {
        if (aliasMap != null)
            return aliasMap.get(alias);
        return null;
    }
    
//Set a metric alias
    public void setMetricAlias(String name, Long alias) {
        if (aliasMap == null)
            aliasMap = new HashMap<>();
        
        // An unknown name adds no alias, though the map is still created. Reusing an alias
        // replaces its metric.
        DeviceMetric metric = getMetric(name);
        if (metric != null)
            aliasMap.put(alias, metric);
    }
    
//Return the data topic for the values in this group
    public String getDataTopic() {
        // Sparkplug B topic layout. With group G, edge node E and device D this gives
        // spBv1.0/G/DDATA/E/D; with an empty device it gives spBv1.0/G/NDATA/E.
        if (deviceId.isEmpty())
            return SPARKPLUG_B_NAMESPACE + "/" + groupId + "/NDATA/" + edgeNodeId;
        else
            return SPARKPLUG_B_NAMESPACE + "/" + groupId + "/DDATA/" + edgeNodeId + "/" + deviceId;
    }

//Return the command topic for this device/metrics
    public String getCommandTopic() {
        if (deviceId.isEmpty())
            return SPARKPLUG_B_NAMESPACE + "/" + groupId + "/NCMD/" + edgeNodeId;
        else
            return SPARKPLUG_B_NAMESPACE + "/" + groupId + "/DCMD/" + edgeNodeId + "/" + deviceId;
    }
    
//Return the birth topic for this device/metrics
    public String getBirthTopic() {
        if (deviceId.isEmpty())
            return SPARKPLUG_B_NAMESPACE + "/" + groupId + "/NBIRTH/" + edgeNodeId;
        else
            return SPARKPLUG_B_NAMESPACE + "/" + groupId + "/DBIRTH/" + edgeNodeId + "/" + deviceId;
    }
    
//Return the death topic for this device/metrics
    public String getDeathTopic() {
        if (deviceId.isEmpty())
            return SPARKPLUG_B_NAMESPACE + "/" + groupId + "/NDEATH/" + edgeNodeId;
        else
            return SPARKPLUG_B_NAMESPACE + "/" + groupId + "/DDEATH/" + edgeNodeId + "/" + deviceId;
    }
    
//Return the metric name used to request re-birth from the device/node
    public String getRebirthMetric() {
        if (deviceId.isEmpty())
            return NODE_REBIRTH_METRIC_NAME;
        else
            return DEVICE_REBIRTH_METRIC_NAME;
    }
    
//Return any error messages
    public String getErrorMessages() {
        return errorMessages;
    }    

//Set any error messages
    public void setErrorMessages(String err) {
        errorMessages = err;
    }    
    
//Add a device metric to this device/metrics collection
    public void addMetric(String metric, MetricDataType type, String variableName) throws InvalidArgumentException {
        metrics.put(metric.toUpperCase(), new DeviceMetric(metric, null, type, variableName));
    }
    
//Get the key identifying the given metric of this device
    public String getDeviceMetricKey(String metricName) {
        // The device ID is included even when empty, giving G/E//M, and the metric name is used as
        // given, without trimming or case change.
        return groupId + "/" + edgeNodeId + "/" + deviceId + "/" + metricName;
    }

//Generate a set of command metrics to accomplish a rebirth for this device/node
    public DeviceMetrics generateRebirthCommandMetrics() throws InvalidArgumentException {
        
        // The single Boolean true metric is the rebirth request, named for node or device to match
        // the IDs here.
        DeviceMetric[] rebirthMetric = new DeviceMetric[] {
            new DeviceMetric(getRebirthMetric(), true, MetricDataType.Boolean)
        };
        return new DeviceMetrics(groupId, edgeNodeId, deviceId, rebirthMetric); 
    }
}
