/*
 * Checks that GriffinMqttClient subscribes again after its MosquittoBroker stops and starts. The
 * subscriber's listener subscribes inside connectionEstablished, so each connection, first or
 * restored, adds one result to the established queue. Payloads arrive through messageArrived into
 * the received queue, where the test polls for them with time limits.
 */
package com.norsavia.mqtt.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GriffinMqttClientTest {
	@TempDir
	Path dir;

	/**
	 * Polls every 50 ms for up to 15 seconds and fails with the given description when time runs
	 * out.
	 */
	static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	@Test
	void subscribesAgainAfterTheBrokerRestarts() throws Exception {
		try (MosquittoBroker broker = MosquittoBroker.start(dir)) {
			BlockingQueue<String> received = new LinkedBlockingQueue<>();
			BlockingQueue<Boolean> established = new LinkedBlockingQueue<>();
			GriffinMqttClient subscriber = new GriffinMqttClient("restart-sub");
			subscriber.setClientListener(new MqttClientListener() {
				public void connectionEstablished() {
					try {
						// Subscribing on every connectionEstablished, not once after connect, is
						// what brings the subscription back after a reconnect. The true or false
						// put in established tells the test whether the subscription succeeded.
						subscriber.subscribe(new String[] { "plant/state" }, new int[] { 1 });
						established.add(true);
					} catch (Exception ex) {
						established.add(false);
					}
				}

				public void connectionFailed(Throwable cause) {
				}

				public void messageArrived(String topic, MqttMessage message) {
					received.add(new String(message.getPayload(), StandardCharsets.UTF_8));
				}
			});
			GriffinMqttClient publisher = new GriffinMqttClient("restart-pub");
			try {
				subscriber.connect(broker.url(), null, null, 5000, null);
				publisher.connect(broker.url(), null, null, 5000, null);
				// The first true comes from the initial connection; the QoS 1 publish below must
				// then be delivered.
				assertEquals(true, established.poll(5, TimeUnit.SECONDS));
				publisher.publish("plant/state", "before".getBytes(StandardCharsets.UTF_8), 1, false);
				assertEquals("before", received.poll(5, TimeUnit.SECONDS));

				broker.stop();
				// Both clients must notice the loss before the broker restarts, so the next
				// established entry can only come from a reconnect.
				waitFor(() -> !subscriber.isConnected(), "the lost connection");
				waitFor(() -> !publisher.isConnected(), "the publisher's lost connection");
				broker.start();
				// Reconnecting is left to the clients, and up to 15 seconds are allowed for the
				// second connectionEstablished.
				assertEquals(true, established.poll(15, TimeUnit.SECONDS), "subscribed again after the reconnect");
				assertTrue(subscriber.isConnected());
				waitFor(publisher::isConnected, "the publisher's reconnect");
				publisher.publish("plant/state", "after".getBytes(StandardCharsets.UTF_8), 1, false);
				assertEquals("after", received.poll(5, TimeUnit.SECONDS));
			} finally {
				// The clients are closed before try-with-resources closes the broker.
				subscriber.close();
				publisher.close();
			}
		}
	}
}
