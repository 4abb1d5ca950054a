/*
 * Command-line monitor that subscribes to every topic under spBv1.0/# and prints each Sparkplug B
 * message's metrics to standard output. connect starts an asynchronous connect and returns a
 * future at once. The future completes true once the subscribe request has been issued, or false
 * if the connect fails or subscribe throws; it never completes exceptionally. Because the session
 * is clean, an automatic reconnect drops the subscription, so connectComplete subscribes again.
 * messageArrived decodes, decompresses when needed, and prints on Paho's callback thread. main
 * keeps the process alive so printing continues.
 */
package com.norsavia.mqtt.client;

import com.norsavia.utils.GriffinLogger;

import java.util.concurrent.CompletableFuture;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.tahu.message.SparkplugBPayloadDecoder;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.util.PayloadUtil;

public class MqttSparkplugMonitor implements MqttCallbackExtended {
    
    private final String clientId;
    MqttAsyncClient client;
    
    public MqttSparkplugMonitor(String clientId) {
        this.clientId = clientId;
    }
    
    public CompletableFuture<Boolean> connect(
            String brokerUrl, 
            String username, 
            String password,
            int qos) throws MqttException {
        
        client = new MqttAsyncClient(
                brokerUrl, 
                this.clientId, 
                new MemoryPersistence());
        
        // Unlike GriffinMqttClient, this sets no socket factory, so TLS depends only on Paho's
        // defaults for the URL scheme.
        MqttConnectOptions connOpts = new MqttConnectOptions();
        connOpts.setCleanSession(true);
        connOpts.setKeepAliveInterval(30);
        connOpts.setAutomaticReconnect(true);
        connOpts.setConnectionTimeout(30);
        
        // Credentials are sent only when both are given and the username is not blank. main passes
        // null, so it connects anonymously.
        if (!(username == null || password == null || 
                username.trim().equals(""))) {

            connOpts.setUserName(username);
            connOpts.setPassword(password.toCharArray());
        }
        
        // Registered before connecting so that messages and reconnect events reach this object.
        this.client.setCallback(this);
        
        final CompletableFuture<Boolean> retval = new CompletableFuture<>();
        
        this.client.connect(connOpts, null, new IMqttActionListener() {

            @Override
            public void onSuccess(IMqttToken asyncToken) {
                try {
                    // Subscribing at QoS 0 inside onSuccess makes sure the client is connected.
                    // "#" matches every level below spBv1.0. A true result means the request was
                    // sent, not that the broker acknowledged it.
                    client.subscribe("spBv1.0/#", 0);
                    retval.complete(true);
                } catch (MqttException ex) {
                    GriffinLogger.error(ex);
                    retval.complete(false);
                }
            }

            @Override
            public void onFailure(IMqttToken asyncToken, Throwable cause) {
                retval.complete(false);
            }
        });
        
        return retval;
    }
    
    public void disconnect() throws MqttException {
        if (this.client != null) {
            // Disconnects only a live connection, but always closes and drops the client so that
            // automatic reconnect cannot revive it.
            if (this.client.isConnected()) {
                // Without a timeout, this blocks until the disconnect completes.
                this.client.disconnect().waitForCompletion();
            }
            this.client.close();
            this.client = null;
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        // The first connect subscribes in onSuccess, so only reconnects need to subscribe here.
        if (reconnect) {
            try {
                client.subscribe("spBv1.0/#", 0);
            } catch (MqttException ex) {
                GriffinLogger.error(ex);
            }
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        SparkplugBPayloadDecoder decoder = new SparkplugBPayloadDecoder();
        SparkplugBPayload payload = decoder.buildFromByteArray(message.getPayload(), null);

        // A payload whose UUID is "SPBV1.0_COMPRESSED" wraps compressed content, so it is
        // decompressed before its metrics are read.
        if ("SPBV1.0_COMPRESSED".equals(payload.getUuid())) {
            payload = PayloadUtil.decompress(payload, null);
        }

        System.out.println("Message received on topic " + topic);

        payload.getMetrics().forEach(metric -> {

            // Prints a metric only when isNull is explicitly false. A null or true result skips it
            // without a NullPointerException.
            if (Boolean.FALSE.equals(metric.isNull())) {
                System.out.println(
                        "    " + metric.getName() + " = " + metric.getValue()
                        + " (" + metric.getDataType() + ")");
            }
        });
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
    
    public static void main(String args[]) {
        
        // A generated client id avoids clashing with other clients on the same broker.
        MqttSparkplugMonitor subscriber = new MqttSparkplugMonitor(MqttClient.generateClientId());
        
        try {
            // The future is not awaited, so the loop below runs whether or not the connect
            // succeeds.
            subscriber.connect(args.length > 0 ? args[0] : "tcp://localhost:1883", null, null, 1);
            
            // Keep the process alive so incoming messages keep being printed
            while (true) {
                try {
                    // Interrupts are ignored, so the loop only ends when the process is stopped.
                    Thread.sleep(5000);
                } catch (InterruptedException ex2) {
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
    }
}
