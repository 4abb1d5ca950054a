/*
 * Callbacks through which GriffinMqttClient reports connection success, connection failure and
 * incoming messages.
 */
package com.norsavia.mqtt.client;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public interface MqttClientListener {

    public void connectionEstablished();
    
    public void connectionFailed(Throwable cause);

    public void messageArrived(String topic, MqttMessage message);
}
