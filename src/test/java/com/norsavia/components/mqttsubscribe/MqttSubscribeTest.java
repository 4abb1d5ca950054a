/*
 * Tests MqttSubscribe against a real MQTT broker for JSON, plain text and Sparkplug B messages.
 * startSubscriber starts the broker, connects a Paho publisher and starts an app whose subscriber
 * hands each message to the event thread Events. publishUntilTheEvent clears Clock.Year and
 * republishes until it is set again, so each test knows its message was handled before reading the
 * Sub variables. stopBroker closes the engine, the publisher and the broker after every test.
 */
package com.norsavia.components.mqttsubscribe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.tahu.message.SparkplugBPayloadEncoder;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.norsavia.common.Data;
import com.norsavia.design.Design;
import com.norsavia.mqtt.client.MosquittoBroker;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

/**
 * Each subscriber fires the event thread Events, whose Start runs the DateTime Clock: Clock.Year
 * above 0 shows the event thread ran.
 */
class MqttSubscribeTest extends AppTestSupport {
	/**
	 * These fields are shared by startSubscriber, the tests and stopBroker. Each stays null until
	 * startSubscriber assigns it, which is why stopBroker checks each one.
	 */
	private MosquittoBroker broker;
	private MqttClient publisher;
	private GAppEngine engine;

	private GAppEngine startSubscriber(String type, String config) throws Exception {
		broker = MosquittoBroker.start(dir);
		publisher = new MqttClient(broker.url(), "subscribe-test", new MemoryPersistence());
		publisher.connect();
		// Both threads are event triggered, so nothing runs on its own schedule. Events runs only
		// when the subscriber fires it.
		engine = startApp("{\"threads\": [{\"name\": \"Main\", \"executionType\": \"EVENT_TRIGGERED\"},"
				+ "{\"name\": \"Events\", \"executionType\": \"EVENT_TRIGGERED\"}], \"components\": ["
				+ "{\"class\": \"com.norsavia.components.mqttsubscribe.MqttSubscribe\", \"name\": \"Sub\", \"properties\": {"
				+ "\"brokerConfig\": {\"brokerUrl\": \"" + broker.url() + "\"}, \"eventThreadName\": \"Events\", "
				+ "\"messageType\": \"" + type + "\", " + config + "}},"
				+ "{\"class\": \"com.norsavia.design.Start\", \"name\": \"SE\", \"properties\": {\"threadName\": \"Events\"}},"
				+ "{\"class\": \"com.norsavia.components.datetime.DateTime\", \"name\": \"Clock\"}],"
				+ "\"links\": [{\"from\": \"SE\", \"output\": 0, \"to\": \"Clock\", \"input\": 0}]}");
		return engine;
	}

	/** Publishes the message until the event thread has run (the subscription may still be coming). */
	private void publishUntilTheEvent(String topic, byte[] payload) throws Exception {
		// Clearing Clock.Year first makes the wait detect the event for this message, not one left
		// over from an earlier publish.
		design(engine).setNumberVariableValue("Clock.Year", 0, 0);
		long end = System.currentTimeMillis() + 10000;
		while (value(engine, "Clock.Year") == 0) {
			assertTrue(System.currentTimeMillis() < end, "no event after a message on " + topic);
			// Published at QoS 1 without retain. A publish sent before the subscription is active
			// gets no later delivery, which is why the loop repeats it.
			publisher.publish(topic, payload, 1, false);
			// Waits up to 10 × 50 ms = 500 ms after each publish and stops early once Clock.Year
			// changes. The overall limit is 10 seconds.
			for (int i = 0; i < 10 && value(engine, "Clock.Year") == 0; i++)
				Thread.sleep(50);
		}
	}

	@AfterEach
	void stopBroker() throws Exception {
		// The null checks cover a startSubscriber that failed before assigning every field.
		if (engine != null)
			engine.shutdown();
		if (publisher != null) {
			publisher.disconnect();
			publisher.close();
		}
		if (broker != null)
			broker.close();
	}

	/**
	 * Dotted jsonField names such as plant.flow reach into nested objects. The assertions on Flow,
	 * Name, Levels and Tags show variableType 1 to 4 as number, string, number array and string
	 * array.
	 */
	private static final String JSON_CONFIG = "\"jsonConfig\": {\"subscribeTopic\": \"plant/json\", \"jsonFields\": ["
			+ "{\"jsonField\": \"plant.flow\", \"variableName\": \"Flow\", \"variableType\": 1},"
			+ "{\"jsonField\": \"plant.name\", \"variableName\": \"Name\", \"variableType\": 2},"
			+ "{\"jsonField\": \"levels\", \"variableName\": \"Levels\", \"variableType\": 3},"
			+ "{\"jsonField\": \"tags\", \"variableName\": \"Tags\", \"variableType\": 4}]}";

	@Test
	void jsonFieldsGoIntoTheVariablesAndFireTheEventThread() throws Exception {
		startSubscriber("JSON", JSON_CONFIG);
		publishUntilTheEvent("plant/json", "{\"plant\": {\"flow\": 1.5, \"name\": \"Boiler\"}, \"levels\": [1, 2], \"tags\": [\"a\", \"b\"]}"
				.getBytes(StandardCharsets.UTF_8));
		Design design = design(engine);
		// Variables are created under the component name, so Flow is read as Sub.Flow.
		assertEquals(1.5, value(engine, "Sub.Flow"));
		assertEquals(0, status(engine, "Sub.Flow"));
		assertEquals("Boiler", design.getStringVariableValue("Sub.Name"));
		Data[] levels = design.getNumberArrayVariableValue("Sub.Levels");
		assertEquals(2, levels.length);
		assertEquals(2, levels[1].getDoubleValue());
		assertArrayEquals(new String[] { "a", "b" }, design.resolveStringArrayVariable("Sub.Tags").getStringArray());
	}

	@Test
	void aMissingJsonFieldMakesItsVariableBadAndStillFiresTheEvent() throws Exception {
		startSubscriber("JSON", JSON_CONFIG);
		// The first message sets flow and name. The second lacks flow, so the checks below see how
		// a field missing from a later message is handled.
		publishUntilTheEvent("plant/json", "{\"plant\": {\"flow\": 1.5, \"name\": \"Boiler\"}}".getBytes(StandardCharsets.UTF_8));
		publishUntilTheEvent("plant/json", "{\"plant\": {\"name\": \"Boiler 2\"}}".getBytes(StandardCharsets.UTF_8));
		assertEquals(2, status(engine, "Sub.Flow"), "no flow in the message");
		assertEquals(-99999.0, value(engine, "Sub.Flow"));
		// Name still updates from the same message, so a missing field affects only its own
		// variable.
		assertEquals("Boiler 2", design(engine).getStringVariableValue("Sub.Name"));
		// Levels appeared in neither message, so that array stays empty.
		assertEquals(0, design(engine).getNumberArrayVariableValue("Sub.Levels").length);
	}

	@Test
	void aPlainTextMessageGoesIntoMessage() throws Exception {
		startSubscriber("PlainText", "\"plainTextConfig\": {\"subscribeTopic\": \"plant/text\"}");
		publishUntilTheEvent("plant/text", "pump started".getBytes(StandardCharsets.UTF_8));
		assertEquals("pump started", design(engine).getStringVariableValue("Sub.Message"));
	}

	@Test
	void sparkplugDeviceDataGoesIntoTheMetricVariables() throws Exception {
		startSubscriber("SparkPlugB", "\"sparkplugConfig\": {\"deviceMetrics\": [{\"groupId\": \"G\", \"edgeNodeId\": \"E\", "
				+ "\"deviceId\": \"D\", \"metrics\": {\"TEMP\": {\"name\": \"Temp\", \"declaredDataType\": \"Float\", "
				+ "\"griffinVariableType\": 1, \"variableName\": \"Temp\"}}}]}");
		// The metric is named Temp, matching the configured name rather than the key TEMP. It is
		// built with a timestamp and sequence 0.
		SparkplugBPayload payload = new SparkplugBPayload.SparkplugBPayloadBuilder().setTimestamp(new Date()).setSeq(0L)
				.addMetric(new Metric.MetricBuilder("Temp", MetricDataType.Float, 21.5f).createMetric()).createPayload();
		// A DDATA message for group G, edge node E and device D matches the configured device
		// metrics.
		publishUntilTheEvent("spBv1.0/G/DDATA/E/D", new SparkplugBPayloadEncoder().getBytes(payload, false));
		// The float 21.5 is exactly representable, so it compares equal as a double.
		assertEquals(21.5, value(engine, "Sub.Temp"));
		assertEquals(0, status(engine, "Sub.Temp"));
	}
}
