/*
 * Wraps a Paho asynchronous MQTT client for one client id and reports connection events and
 * incoming messages to a single MqttClientListener. connect builds a fresh client, registers this
 * object as Paho's callback, starts the connect and blocks for at most connectTimeoutMs. A
 * successful first connect or an automatic reconnect sets connected and queues
 * connectionEstablished on BackgroundTaskExecutor. A failed connect stores the cause in
 * connectionError and queues connectionFailed. publish and subscribe use the client directly, so
 * they need connect to have run first. The sequence counter is read with getSequence and advanced
 * by callers with incrementSequence after each publish.
 */
package com.norsavia.mqtt.client;

import com.norsavia.utils.BackgroundTaskExecutor;
import com.norsavia.utils.ssl.SSLCertificateInfo;

import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class GriffinMqttClient implements MqttCallbackExtended {

    private final String clientId;
    private MqttAsyncClient client;
    /**
     * Set true by a successful connect or reconnect and set false by a connect failure,
     * connectionLost or disconnect. It only reflects events seen through these callbacks.
     */
    private boolean connected;
    private MqttClientListener clientListener;
    /**
     * Holds the cause of the last failed connect. It is written before connectionFailed is queued,
     * so the listener receives this cause.
     */
    Throwable connectionError;

    public GriffinMqttClient(String clientId) {
        this.clientId = clientId;
        this.connected = false;
    }

    /**
     * Releases any open client when the object is collected. Because close swallows MqttException,
     * this does not throw for a dropped connection.
     */
    @Override
    protected void finalize() throws Throwable {
        this.close();
        super.finalize();
    }

    public Throwable getConnectionError() {
        return connectionError;
    }

    public void connect(
            String brokerUrl,
            String username,
            String password,
            int connectTimeoutMs,
            SSLCertificateInfo sslInfo) throws Exception {

        // Calling connect again tears the previous client down first, so each object owns at most
        // one Paho connection.
        if (this.client != null) {
            this.close();
        }

        this.client = new MqttAsyncClient(
                brokerUrl,
                this.clientId,
                new MemoryPersistence());

        MqttConnectOptions connOpts = new MqttConnectOptions();
        connOpts.setKeepAliveInterval(30);
        connOpts.setCleanSession(true);
        connOpts.setAutomaticReconnect(true);
        connOpts.setHttpsHostnameVerificationEnabled(true);
        // Paho reads this value in seconds, and it is separate from connectTimeoutMs, which only
        // limits how long this call blocks.
        connOpts.setConnectionTimeout(30);

        // Without a CA certificate, Paho picks its default socket factory from the URL scheme.
        if (sslInfo != null && sslInfo.isUseServerCACertificate()) {
            connOpts.setSocketFactory(sslInfo.getSSLSocketFactory());
        }

        // Credentials are sent only when both are present and the username is not blank. For
        // example, a username of "  " connects anonymously.
        if (!(username == null || password == null
                || username.trim().equals(""))) {

            connOpts.setUserName(username);
            connOpts.setPassword(password.toCharArray());
        }

        // The callback is registered before connecting so that reconnects and messages reach this
        // object.
        this.client.setCallback(this);
        IMqttToken token = this.client.connect(connOpts, null, new IMqttActionListener() {

            @Override
            public void onSuccess(IMqttToken token) {
                connected = true;
                // The listener is queued on BackgroundTaskExecutor instead of being called inside
                // Paho's action callback.
                BackgroundTaskExecutor.getInstance().execute(GriffinMqttClient.this::connectionEstablished);
            }

            @Override
            public void onFailure(IMqttToken token, Throwable exception) {
                connected = false;
                connectionError = exception;                
                BackgroundTaskExecutor.getInstance().execute(GriffinMqttClient.this::connectionFailed);
            }
        });
        // Waits up to connectTimeoutMs for the connect token to complete.
        token.waitForCompletion(connectTimeoutMs);
    }

    public void disconnect() throws MqttException {

        if (this.client != null) {
            // The callback is cleared first so that connectionLost and messageArrived stop
            // arriving during teardown.
            this.client.setCallback(null);
            // Closed even when the connection is down (disconnect then throws), or Paho's
            // automatic reconnect would bring the dropped client back.
            try {
                this.client.disconnect().waitForCompletion(5000);
            } finally {
                this.client.close();
                this.client = null;
            }
        }
        this.connected = false;
    }

    /**
     * Swallows the disconnect error so this can run from finalize and finally blocks. The client
     * is still closed and released by disconnect's finally.
     */
    public void close() {
        try {
            this.disconnect();
        } catch (MqttException ex) {
        }
    }

    public void connectionEstablished() {        
        if (clientListener != null) {
            this.clientListener.connectionEstablished();
        }

    }
    
    public void connectionFailed() {
        if (clientListener != null) {
            this.clientListener.connectionFailed(this.connectionError);
        }
    }

    public void setClientListener(MqttClientListener listener) {
        this.clientListener = listener;
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        
        if (clientListener != null) {
            this.clientListener.messageArrived(topic, message);
        }
    }

    @Override
    public void connectionLost(Throwable exception) {
        // Only clears the flag and does not notify the listener. Recovery is reported later
        // through connectComplete.
        this.connected = false;
    }

    /**
     * After Paho's automatic reconnect the session is new (clean session): connected again, and
     * the listener subscribes again. The first connect is reported by connect's onSuccess.
     */
    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        if (reconnect) {
            this.connected = true;
            BackgroundTaskExecutor.getInstance().execute(this::connectionEstablished);
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken deliveryToken) {
    }

    public boolean isConnected() {
        return this.connected;
    }

    long sequence = 0;

    public long getSequence() {
        // Wraps to 0 once the counter reaches Long.MAX_VALUE. The next read returns 0, and the
        // next increment gives 1.
        if (this.sequence == Long.MAX_VALUE) {
            this.sequence = 0;
        }
        return this.sequence;
    }

    public void incrementSequence() {
        this.sequence++;
    }

    public String newUUID() {
        return UUID.randomUUID().toString();
    }

    public void publish(String topic, byte[] data, int qos, boolean retained) throws MqttException {
        // Hands the message to the async client and does not wait for delivery. deliveryComplete
        // ignores the outcome.
        this.client.publish(topic, data, qos, retained);
    }

    public void subscribe(String topics[], int qos[]) throws MqttException {
        this.client.subscribe(topics, qos);
    }
}
