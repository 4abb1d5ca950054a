/*
 * Subscribes to Sparkplug B birth, data and death topics for a fixed set of devices and applies
 * incoming metric values to the DeviceMetrics objects it holds for them. The constructor stores
 * each device under an upper-cased group/edge-node/device key and builds a deduplicated topic
 * array with a matching QoS array. connectionEstablished subscribes to those topics and then
 * publishes a rebirth command for each device. messageArrived rebuilds the same key from the
 * topic, decodes the payload (decompressing it when marked), and updates values, aliases and
 * optional quality codes, or clears all values on a death message. It then passes the device to
 * the listener on a background executor, and the devices map is shared by both callbacks.
 */
package com.norsavia.mqtt.client;

import com.norsavia.utils.BackgroundTaskExecutor;
import com.norsavia.utils.GriffinLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.tahu.message.SparkplugBPayloadDecoder;
import org.eclipse.tahu.message.model.MessageType;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.PropertyDataType;
import org.eclipse.tahu.message.model.PropertySet;
import org.eclipse.tahu.message.model.PropertyValue;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.Topic;
import org.eclipse.tahu.util.PayloadUtil;
import org.eclipse.tahu.util.TopicUtil;

public class SparkplugSubscriberClient extends SparkplugPublisherClient {

    /**
     * Keyed by uniqueDeviceKey, so the case-insensitive key rebuilt from an incoming topic finds
     * the same entry; values are new DeviceMetrics built from the constructor argument, and these
     * are what the listener receives.
     */
    private final HashMap<String,DeviceMetrics> devices = new HashMap();

    private final DeviceMetricsListener listener;
    private final String[] topics;
    /**
     * Parallel to topics, one entry per topic, every entry holding the single qos given to the
     * constructor.
     */
    private final int[] qosArr;

    /**
     * Creates a new instance of a Sparkplug subscriber
     *
     * @param clientId the client id to use in connecting to the broker
     * @param devMetrics the metrics to subscribe to
     * @param qos the quality of service (0, 1, 2)
     * @param checkQualityProperty use the quality property of metrics
     * @param listener the listener for receiving metric change
     */
    public SparkplugSubscriberClient(
            String clientId,
            DeviceMetrics[] devMetrics,
            int qos,
            boolean checkQualityProperty,
            DeviceMetricsListener listener) {
        super(clientId, checkQualityProperty);

        this.listener = listener;

        for (DeviceMetrics dev : devMetrics) {
            // Two devices that map to the same key leave only the later one in the map.
            devices.put(uniqueDeviceKey(dev.getGroupId(), dev.getEdgeNodeId(), dev.getDeviceId()), new DeviceMetrics(dev));
        }

        // A set drops topics that more than one device produces, so each topic is subscribed only
        // once.
        HashSet<String> topicSet = new HashSet();
        devices.values().forEach(dev -> {
            topicSet.add(dev.getBirthTopic());
            topicSet.add(dev.getDataTopic());
            topicSet.add(dev.getDeathTopic());
        });
        topics = topicSet.toArray(new String[topicSet.size()]);

        qosArr = new int[topics.length];
        for (int i=0; i<qosArr.length; i++) {
            qosArr[i] = qos;
        }
    }

    /**
     * A null or empty deviceId gives a node-level key, e.g. ("g1","n1",null) gives "G1/N1" while
     * ("g1","n1","d1") gives "G1/N1/D1"; groupId and edgeNodeId must be non-null.
     */
    private String uniqueDeviceKey(String groupId, String edgeNodeId, String deviceId) {
        return (deviceId == null || deviceId.isEmpty())
                ? groupId.toUpperCase() + "/" + edgeNodeId.toUpperCase()
                : groupId.toUpperCase() + "/" + edgeNodeId.toUpperCase() + "/" + deviceId.toUpperCase();
    }

    @Override
    public void connectionEstablished() {
        try {
            // Subscribing before sending rebirth commands means the birth messages sent in reply
            // reach subscriptions that already exist.
            subscribe(topics, qosArr);

            // Rebirth command
            devices.values().forEach(dev -> {
                try {
                    // Sent at QoS 1, not retained; a failure for one device is logged and the
                    // remaining devices still get their command.
                    publish(dev.generateRebirthCommandMetrics(), 1, false);
                } catch (Exception ex) {
                    GriffinLogger.error("Error writing to Rebirth metric on topic "
                            + dev.getCommandTopic(),
                            ex);
                }
            });

        } catch (MqttException ex) {
            // If subscribing fails, no rebirth commands are sent.
            GriffinLogger.error("Error subscribing to topics", ex);
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        try {
            Topic parsedTopic = TopicUtil.parseTopic(topic);
            MessageType msgType = parsedTopic.getType();
            String key = uniqueDeviceKey(parsedTopic.getGroupId(), parsedTopic.getEdgeNodeId(), parsedTopic.getDeviceId());
            // Messages for devices not registered in the constructor are logged and dropped before
            // any decoding.
            if (!devices.containsKey(key)) {
                GriffinLogger.warn("Unexpected message received with topic " + topic + " that doesn't match subscription");
                return;
            }
            DeviceMetrics device = devices.get(key);

            // One arrival time serves as the last timestamp fallback and as the time stamped on
            // cleared values for death messages.
            long currentTime = System.currentTimeMillis();

            if (msgType == MessageType.DDATA || msgType == MessageType.NDATA
                    || msgType == MessageType.DBIRTH || msgType == MessageType.NBIRTH) {
                SparkplugBPayloadDecoder decoder = new SparkplugBPayloadDecoder();
                SparkplugBPayload rawPayload = decoder.buildFromByteArray(message.getPayload(), null);
                // A compressed payload is recognised by this uuid and replaced by its decompressed
                // form; any other payload is used as decoded.
                SparkplugBPayload payload = "SPBV1.0_COMPRESSED".equals(rawPayload.getUuid())
                        ? PayloadUtil.decompress(rawPayload, null)
                        : rawPayload;

                // Birth messages record name-to-alias mappings first, so later data messages that
                // carry only an alias can be resolved; birth metrics then also get their values
                // set by the loop below.
                if (msgType == MessageType.DBIRTH || msgType == MessageType.NBIRTH) {
                    payload.getMetrics().forEach(metric -> {
                        if (metric.getAlias() != null) {
                            device.setMetricAlias(metric.getName(), metric.getAlias());
                        };
                    });
                }
                payload.getMetrics().forEach(metric -> {
                    // The name is used when present, otherwise the alias; metrics that resolve to
                    // nothing on this device are skipped.
                    DeviceMetric devMetric = (metric.getName() != null)
                            ? device.getMetric(metric.getName())
                            : device.getMetric(metric.getAlias());
                    if (devMetric != null) {
                        long timestamp;
                        // Precedence is metric timestamp, then payload timestamp, then arrival
                        // time.
                        if (metric.getTimestamp() != null) timestamp = metric.getTimestamp().getTime();
                        else if (payload.getTimestamp() != null) timestamp = payload.getTimestamp().getTime();
                        else timestamp = currentTime;
                        devMetric.setValue(timestamp, metric.getValue(), metric.getDataType());
                        if (useQualityProperty) {
                            try {
                                PropertySet props = metric.getProperties();
                                if (props != null) {
                                    PropertyValue val = props.get("Quality");
                                    // Only an Int32 property named "Quality" is mapped to a
                                    // quality code; any error here is logged for that metric alone
                                    // and the other metrics still update.
                                    if (val != null && val.getType() == PropertyDataType.Int32) {
                                        devMetric.setQualityCode(QualityCodeLookup.getInstance().getQualityCode((Integer)val.getValue()));
                                    }
                                }
                            } catch (Exception ex) {
                                GriffinLogger.error("Error checking quality for metric " + metric.getName(), ex);
                            }
                        }
                    }
                });
            } else if (msgType == MessageType.DDEATH || msgType == MessageType.NDEATH) {
                // A death message sets every metric of the device to null at arrival time, keeping
                // each metric's current runtime data type.
                for (Iterator<DeviceMetric> it = device.getMetrics().iterator(); it.hasNext();) {
                    DeviceMetric devMetric = it.next();
                    devMetric.setValue(currentTime, null, devMetric.getRuntimeDataType());
                }
            }

            // Runs for every message from a registered device, including types that change
            // nothing, and runs off the MQTT callback thread.
            BackgroundTaskExecutor.getInstance().execute(() -> listener.deviceMetricsUpdated(device));

        } catch (Exception ex) {
            // Exceptions are logged and not rethrown, so one bad message does not propagate out of
            // the callback.
            GriffinLogger.error("Unexpected error in processing message on topic " + topic, ex);
        }
    }

    /* For testing...
     **************************************************************************/
    public static void main(String[] args) {
        try {

            // Sample device with group "foo", edge node "bar" and device "bat", holding a float
            // and a boolean metric, that prints every update.
            DeviceMetric temp = new DeviceMetric("temperature", MetricDataType.Float);
            DeviceMetric active = new DeviceMetric("climateactive", MetricDataType.Boolean);
            DeviceMetrics device = new DeviceMetrics("foo", "bar", "bat", 
                    new DeviceMetric[] {temp, active});

            SparkplugSubscriberClient subscriber =
                    new SparkplugSubscriberClient(MqttClient.generateClientId(),
                        new DeviceMetrics[] {device}, 0, true, metrics-> {
                            System.out.println("Device = " + metrics.getGroupId() + "/" + metrics.getEdgeNodeId() + "/" + metrics.getDeviceId());
                            for (Iterator<DeviceMetric> it = metrics.getMetrics().iterator(); it.hasNext(); ) {
                                DeviceMetric m = it.next();
                                System.out.println(m.getName() + " = " + m.getValue() + " (" + m.getRuntimeDataType() + ")");
                            }
                        }
            );
            try {
                // The broker URL comes from the first argument, defaulting to a local broker on
                // port 1883.
                subscriber.connect(args.length > 0 ? args[0] : "tcp://localhost:1883", null, null, 10000, null);
                // Keeps the process alive so incoming messages keep reaching the callbacks.
                while (true) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ignore) {}
                }
            } catch (MqttException ex) {
                ex.printStackTrace(System.err);
            }
        } catch (Exception ex) {
        }
    }

}
