/*
 * Starts each Sparkplug command class as its own JVM against a private broker and reads its
 * printed output. The monitor starts first; a probe message is published repeatedly until the
 * monitor prints it, which proves it is subscribed. Then the publisher command's DCMD and the
 * subscriber command's rebirth request must appear in the monitor's output. Finally, device data
 * published by the test must appear in the subscriber's output. All child processes are killed
 * after each test.
 */
package com.norsavia.mqtt.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.tahu.message.SparkplugBPayloadEncoder;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The three Sparkplug commands, each its own process, given the broker's URL as argument: the
 * monitor prints the publisher's command and the subscriber's rebirth request; the subscriber
 * prints the device data the test publishes.
 */
class SparkplugCommandsTest {
	@TempDir
	Path dir;
	/**
	 * Every child process started by a Command; the after-each hook kills them all even if the
	 * test failed.
	 */
	private final List<Process> processes = new ArrayList<>();

	/** A running command and the lines it has printed. */
	private class Command {
		/**
		 * StringBuffer is synchronized, which fits here: the reader thread appends while the test
		 * thread reads.
		 */
		final StringBuffer output = new StringBuffer();

		Command(Class<?> main, String url) throws Exception {
			// Under Maven Surefire the full test classpath is in this property; otherwise the
			// current JVM's classpath is used.
			String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
			// Uses the java binary of the running JVM, so the child runs on the same runtime.
			Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
					classPath, main.getName(), url).redirectErrorStream(true).start();
			processes.add(process);
			// Drains the child's output continuously so it cannot block on a full pipe; the loop
			// ends when the stream closes.
			Thread reader = new Thread(() -> {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
					for (String line = in.readLine(); line != null; line = in.readLine())
						output.append(line).append('\n');
				} catch (Exception ex) {
					// ended
				}
			});
			// As a daemon thread, the reader does not keep the test JVM alive.
			reader.setDaemon(true);
			reader.start();
		}

		/**
		 * Polls every 200 ms for up to 20 s and runs meanwhile on each round, for example to
		 * republish a message the child was not yet subscribed for.
		 */
		void waitFor(String text, Runnable meanwhile) throws Exception {
			long end = System.currentTimeMillis() + 20000;
			while (!output.toString().contains(text)) {
				assertTrue(System.currentTimeMillis() < end, "no \"" + text + "\" in:\n" + output);
				if (meanwhile != null)
					meanwhile.run();
				Thread.sleep(200);
			}
		}
	}

	@AfterEach
	void stop() {
		processes.forEach(Process::destroyForcibly);
	}

	@Test
	void theMonitorSeesThePublisherAndTheSubscriberAndTheSubscriberSeesDeviceData() throws Exception {
		try (MosquittoBroker broker = MosquittoBroker.start(dir)) {
			MqttClient device = new MqttClient(broker.url(), "commands-test", new MemoryPersistence());
			device.connect();
			try {
				SparkplugBPayloadEncoder encoder = new SparkplugBPayloadEncoder();
				// A minimal Sparkplug B payload with one Int32 metric named probe; false means no
				// compression.
				byte[] probe = encoder.getBytes(new SparkplugBPayload.SparkplugBPayloadBuilder().setTimestamp(new Date())
						.addMetric(new Metric.MetricBuilder("probe", MetricDataType.Int32, 1).createMetric()).createPayload(), false);
				Command monitor = new Command(MqttSparkplugMonitor.class, broker.url());
				// The probe is published with QoS 0 and not retained, so it is resent until the
				// monitor has subscribed and prints it.
				monitor.waitFor("probe = 1", () -> publish(device, "spBv1.0/probe/NDATA/x", probe));

				new Command(SparkplugPublisherClient.class, broker.url());
				// The publisher command is expected to send a DCMD with Example Tag on this group,
				// edge node and device topic.
				monitor.waitFor("Message received on topic spBv1.0/My MQTT Group/DCMD/Edge Node 312c18/PLC 1\n    Example Tag = ", null);

				Command subscriber = new Command(SparkplugSubscriberClient.class, broker.url());
				// Starting the subscriber command must show up in the monitor as a Device
				// Control/Rebirth command on the foo/bar/bat topic.
				monitor.waitFor("Message received on topic spBv1.0/foo/DCMD/bar/bat\n    Device Control/Rebirth = true", null);
				byte[] data = encoder.getBytes(new SparkplugBPayload.SparkplugBPayloadBuilder().setTimestamp(new Date())
						.addMetric(new Metric.MetricBuilder("temperature", MetricDataType.Float, 21.5f).createMetric()).createPayload(), false);
				// DDATA is resent until the subscriber prints the metric, since its subscription
				// may not be active yet.
				subscriber.waitFor("temperature = 21.5 (Float)", () -> publish(device, "spBv1.0/foo/DDATA/bar/bat", data));
			} finally {
				device.disconnect();
				device.close();
			}
		}
	}

	/**
	 * Wraps the checked Paho exception so publish can be used inside a Runnable.
	 */
	private static void publish(MqttClient client, String topic, byte[] payload) {
		try {
			client.publish(topic, payload, 0, false);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}
}
