/*
 * Publishes through a real MQTT broker, started in the test directory, and checks every
 * MqttPublish message type in one Main cycle. A Paho client subscribes to the plant and Sparkplug
 * topic trees before the app starts and keeps the last payload per topic. The design chains Start
 * through the JSON, plain text and Sparkplug B publishers to Done, so Done runs only if every
 * publisher took output 0. The payloads are then parsed and compared with the values written into
 * Holder, Arr and Names.
 */
package com.norsavia.components.mqttpublish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.tahu.message.SparkplugBPayloadDecoder;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.norsavia.design.Design;
import com.norsavia.mqtt.client.MosquittoBroker;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

class MqttPublishTest extends AppTestSupport {

	/**
	 * Returns one component entry that ends in a comma, so calls can be concatenated straight into
	 * the components array. config is spliced in as raw JSON text after messageType.
	 */
	private static String publisher(String name, String url, String type, String config) {
		return "{\"class\": \"com.norsavia.components.mqttpublish.MqttPublish\", \"name\": \"" + name + "\", \"properties\": {"
				+ "\"brokerConfig\": {\"brokerUrl\": \"" + url + "\"}, \"messageType\": \"" + type + "\", " + config + "}},";
	}

	/**
	 * One cycle of Main publishes the values of Holder, Arr and Names as JSON, as plain text and as
	 * a Sparkplug B device command.
	 */
	@Test
	void publishesJsonPlainTextAndSparkplugFromTheVariables() throws Exception {
		try (MosquittoBroker broker = MosquittoBroker.start(dir)) {
			// A concurrent map, because Paho calls the listeners on its own thread while the test
			// thread polls the map.
			Map<String, byte[]> received = new ConcurrentHashMap<>();
			MqttClient listener = new MqttClient(broker.url(), "publish-test", new MemoryPersistence());
			listener.connect();
			// Both filters use QoS 1 with the same storing listener. Because the subscription
			// exists before the app starts, the messages published during the cycle reach it.
			listener.subscribe(new String[] { "plant/#", "spBv1.0/#" }, new int[] { 1, 1 },
					new org.eclipse.paho.client.mqttv3.IMqttMessageListener[] { (topic, message) -> received.put(topic, message.getPayload()),
							(topic, message) -> received.put(topic, message.getPayload()) });
			// The inner try disconnects and closes the listener even when an assertion fails,
			// before the broker itself closes.
			try {
				GAppEngine engine = startApp("{" + EVENT_MAIN + "\"components\": ["
						+ "{\"class\": \"com.norsavia.design.Start\", \"name\": \"S\", \"properties\": {\"threadName\": \"Main\"}},"
						+ "{\"class\": \"com.norsavia.components.datetime.DateTime\", \"name\": \"Holder\"},"
						+ "{\"class\": \"com.norsavia.components.numberarray.NumberArray\", \"name\": \"Arr\", \"properties\": {\"initialValues\": [1, 2.5]}},"
						+ "{\"class\": \"com.norsavia.components.stringarray.StringArray\", \"name\": \"Names\", \"properties\": {\"arrayValues\": [\"pump\", \"valve\"]}},"
						+ publisher("Json", broker.url(), "JSON", "\"jsonConfig\": {\"publishTopic\": \"plant/json\", \"jsonFields\": ["
								+ "{\"jsonField\": \"sec\", \"variableName\": \"Holder.Second\", \"variableType\": 1},"
								+ "{\"jsonField\": \"name\", \"variableName\": \"Holder.DateTimeString\", \"variableType\": 2},"
								+ "{\"jsonField\": \"levels\", \"variableName\": \"Arr.Value\", \"variableType\": 3},"
								+ "{\"jsonField\": \"names\", \"variableName\": \"Names.Values\", \"variableType\": 4}]}")
						+ publisher("Text", broker.url(), "PlainText",
								"\"plainTextConfig\": {\"publishTopic\": \"plant/text\", \"message\": \"{{Holder.DateTimeString}}: {{Holder.Second}} s\"}")
						+ publisher("Spb", broker.url(), "SparkPlugB", "\"sparkPlugConfig\": {\"deviceMetrics\": [{\"groupId\": \"G\", "
								+ "\"edgeNodeId\": \"E\", \"deviceId\": \"D\", \"metrics\": {\"TEMP\": {\"name\": \"Temp\", "
								+ "\"declaredDataType\": \"Double\", \"griffinVariableType\": 1, \"variableName\": \"Holder.Second\"}}}]}")
						+ "{\"class\": \"com.norsavia.components.datetime.DateTime\", \"name\": \"Done\"}],"
						+ "\"links\": [{\"from\": \"S\", \"output\": 0, \"to\": \"Json\", \"input\": 0},"
						+ "{\"from\": \"Json\", \"output\": 0, \"to\": \"Text\", \"input\": 0},"
						+ "{\"from\": \"Text\", \"output\": 0, \"to\": \"Spb\", \"input\": 0},"
						+ "{\"from\": \"Spb\", \"output\": 0, \"to\": \"Done\", \"input\": 0}]}");
				Design design = design(engine);
				// Holder is never triggered, so these written values are what the publishers read.
				// The 12 and noon appear in every payload checked below.
				design.setNumberVariableValue("Holder.Second", 12, 0);
				design.setStringVariableValue("Holder.DateTimeString", "noon");
				engine.runCycle("Main");
				assertEquals(true, value(engine, "Done.Year") > 0, "every publisher fired Success");

				// Delivery to the listener happens on Paho's thread, so the test polls every 20 ms
				// for up to 5 seconds until plant/json, plant/text and the Sparkplug command have
				// all arrived.
				long end = System.currentTimeMillis() + 5000;
				while (received.size() < 3 && System.currentTimeMillis() < end)
					Thread.sleep(20);
				JSONObject json = new JSONObject(new String(received.get("plant/json"), StandardCharsets.UTF_8));
				assertEquals(12, json.getDouble("sec"));
				assertEquals("noon", json.getString("name"));
				// Number arrays and string arrays become JSON arrays, so Arr's initial values 1
				// and 2.5 print as [1,2.5].
				assertEquals("[1,2.5]", json.getJSONArray("levels").toString());
				assertEquals("[\"pump\",\"valve\"]", json.getJSONArray("names").toString());
				// The template replaces each {{variable}} with its value:
				// {{Holder.DateTimeString}}: {{Holder.Second}} s becomes noon: 12 s. The number is
				// printed without a decimal part.
				assertEquals("noon: 12 s", new String(received.get("plant/text"), StandardCharsets.UTF_8));
				// The topic follows the Sparkplug B namespace spBv1.0/group/type/node/device, with
				// group G, message type DCMD, edge node E and device D.
				byte[] spb = received.get("spBv1.0/G/DCMD/E/D");
				assertNotNull(spb, "the Sparkplug command");
				// Decoded with Tahu's decoder. The metric carries the configured name Temp rather
				// than the map key TEMP, and Holder.Second as the Double 12.0.
				SparkplugBPayload payload = new SparkplugBPayloadDecoder().buildFromByteArray(spb, null);
				Metric metric = payload.getMetrics().get(0);
				assertEquals("Temp", metric.getName());
				assertEquals(12.0, metric.getValue());
				assertEquals(192, metric.getProperties().get("Quality").getValue(), "good quality");
				engine.shutdown();
			} finally {
				listener.disconnect();
				listener.close();
			}
		}
	}
}
