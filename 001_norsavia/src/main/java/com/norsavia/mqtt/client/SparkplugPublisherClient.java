/*
 * Extends GriffinMqttClient to encode a DeviceMetrics set as one Sparkplug B payload and publish
 * it to that set's command topic. Each payload gets the current time, the inherited sequence
 * number and a new random UUID. Each metric gets the same timestamp and, when enabled, an Int32
 * "Quality" property holding its quality code. The sequence advances only after a publish call
 * returns, so an empty set publishes nothing and uses no number. main is a demo that publishes a
 * random Int32 metric every five seconds.
 */
package com.norsavia.mqtt.client;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.tahu.SparkplugException;
import org.eclipse.tahu.message.SparkplugBPayloadEncoder;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.PropertyDataType;
import org.eclipse.tahu.message.model.PropertySet;
import org.eclipse.tahu.message.model.PropertyValue;
import org.eclipse.tahu.message.model.SparkplugBPayload;

public class SparkplugPublisherClient extends GriffinMqttClient {

    public static final String QUALITY_PROPERTY_NAME = "Quality";

    /**
     * Fixed at construction. It decides whether each metric that has a quality code also carries
     * it as a property.
     */
    protected final boolean useQualityProperty;

    public SparkplugPublisherClient(String clientId, boolean sendQualityProperty) {
        super(clientId);
        this.useQualityProperty = sendQualityProperty;
    }

    public void publish(DeviceMetrics metrics, int qos, boolean retained) 
            throws MqttException, IOException, SparkplugException {

        // One Date is shared by the payload and every metric, so all of them carry the same
        // timestamp.
        Date currentTime = new Date();
        
        // The sequence is read here but only incremented after a successful publish. The body is
        // an empty byte array.
        SparkplugBPayload.SparkplugBPayloadBuilder payloadBuilder = new SparkplugBPayload.SparkplugBPayloadBuilder()
                .setTimestamp(currentTime)
                .setSeq(this.getSequence())
                .setUuid(this.newUUID())
                .setBody(new byte[]{});
        
        int numMetricsToPublish = 0;
        Iterator<DeviceMetric> iter = metrics.getMetrics().iterator();

        while (iter.hasNext()) {
            DeviceMetric m = iter.next();
            
            // Name, runtime type and value come from the DeviceMetric. isHistorical(false) marks
            // each value as live.
            Metric.MetricBuilder metricBuilder = new Metric.MetricBuilder(
                    m.getName(), 
                    m.getRuntimeDataType(), 
                    m.getValue())
                			.timestamp(currentTime)
                			.isHistorical(false);
            
            if (this.useQualityProperty) {
                QualityCode qual = m.getQualityCode();
                // A metric without a quality code is sent without properties, even when
                // useQualityProperty is set.
                if (qual != null) {
                    metricBuilder.properties(
                            new PropertySet.PropertySetBuilder()
                                    .addProperty(QUALITY_PROPERTY_NAME, new PropertyValue(PropertyDataType.Int32, qual.code))
                                    .createPropertySet());
                }
            }
                        
            payloadBuilder.addMetric(metricBuilder.createMetric());
            numMetricsToPublish++;
        }

        // An empty metric list returns early: nothing is encoded or published, and the sequence
        // stays the same.
        if (numMetricsToPublish == 0) {
            return;
        }

        SparkplugBPayloadEncoder encoder = new SparkplugBPayloadEncoder();
        SparkplugBPayload payload = payloadBuilder.createPayload();
        this.publish(metrics.getCommandTopic(), encoder.getBytes(payload, false), qos, retained);
        // Runs only if publish did not throw. For example, payload 4 published moves the counter
        // to 5, while a failed send leaves 4 for the next attempt.
        this.incrementSequence();
    }
    
    public static void main(String args[]) {
        
        SparkplugPublisherClient publisher = new SparkplugPublisherClient(
                MqttClient.generateClientId(), true);
        
        try {
            // Blocks for up to 10000 ms. A connect error skips the loop and goes to the catch and
            // finally blocks below.
            publisher.connect(args.length > 0 ? args[0] : "tcp://localhost:1883", "admin", "changeme", 10000, null);
            
            DeviceMetric metric = new DeviceMetric("Example Tag", 72, MetricDataType.Int32);
            DeviceMetrics metrics = new DeviceMetrics(
                        "My MQTT Group",
                        "Edge Node 312c18",
                        "PLC 1",
                        new DeviceMetric[]{metric}
                    );

            Random rand = new Random(System.currentTimeMillis());
            
            while (true) {
                try {
                    // Each round stamps the current milliseconds and a random value from 0 to 31.
                    metric.setValue(
                            System.currentTimeMillis(), 
                            rand.nextInt(32), 
                            MetricDataType.Int32);
                    
                    // Sent at QoS 1 and not retained.
                    publisher.publish(metrics, 1, false);
                    Thread.sleep(5000);
                } catch (IOException | InterruptedException | MqttException | SparkplugException ex) {
                    // Errors in one round are printed, and the loop keeps publishing.
                    ex.printStackTrace(System.err);
                }
            }
            
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        } finally {
            try {
                publisher.disconnect();
            } catch (Exception ex2) {
            }
            
            // close calls disconnect again, which finds the client already null and only clears
            // the connected flag.
            publisher.close();
        }
    }
}
