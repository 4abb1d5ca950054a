/*
 * Publishes JSON messages through a local MQTT broker started in a temporary directory, and checks
 * that MqttSubscriberLink stores their fields in group MqttIn of a MemDBServer. The database, its
 * published port and the broker exist only for this test and are closed in finally blocks. The
 * link is read by repeated readCycle calls until one succeeds. Each tag is then checked by type,
 * including a field absent from the message.
 */
package com.norsavia.datalinks.mqtt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norsavia.common.Data;
import com.norsavia.components.mqttsubscribe.JsonField;
import com.norsavia.components.mqttsubscribe.MqttSubscribe;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.memdb.server.MemDBServer;
import com.norsavia.mqtt.client.MosquittoBroker;

class MqttSubscriberLinkTest {
	/**
	 * The broker's working files go in this directory, which JUnit removes after the test.
	 */
	@TempDir
	Path dir;

	@Test
	void readsTheJsonFieldsOfTheMessagesIntoTheGroup() throws Exception {
		MemDBServer db = new MemDBServer(0, LogManager.getLogger("MqttSubscriberLinkTest"));
		db.start();
		System.setProperty(MemDBServer.PORT_PROPERTY, Integer.toString(db.getPort()));
		try (MosquittoBroker broker = MosquittoBroker.start(dir)) {
			MqttSubscriberLinkConfig config = new MqttSubscriberLinkConfig();
			config.getBrokerConfig().setBrokerUrl(broker.url());
			config.setMessageType(MqttSubscribe.SubscribeMessageType.JSON);
			config.getJsonConfig().setSubscribeTopic("plant/json");
			// plant.flow, plant.name and levels are present in the published message;
			// plant.missing never is.
			config.getJsonConfig().setJsonFields(new JsonField[] { new JsonField("plant.flow", "Flow", 1),
					new JsonField("plant.name", "Name", 2), new JsonField("levels", "Levels", 3), new JsonField("plant.missing", "Missing", 1) });
			config.setReadTagsGroupName("MqttIn");
			LinkTagInfo[] tags = { new LinkTagInfo("Flow"), new LinkTagInfo("Name"), new LinkTagInfo("Levels"), new LinkTagInfo("Missing") };
			// From the checks below: type 0 stores a number, 2 a String and 1 a double[].
			byte[] types = { 0, 2, 1, 0 };
			for (int i = 0; i < tags.length; i++)
				tags[i].setValueType(types[i]);
			config.setReadTags(tags);
			MqttSubscriberLink link = new MqttSubscriberLink(config);
			MqttClient publisher = new MqttClient(broker.url(), "link-test", new MemoryPersistence());
			publisher.connect();
			// Messages are published without the retain flag, so the loop sends one every 100 ms
			// until readCycle returns true, failing after 10 s. A message that arrives before the
			// link is listening is not kept for it.
			link.initLink();
			try {
				long end = System.currentTimeMillis() + 10000;
				do {
					assertTrue(System.currentTimeMillis() < end, "no values read");
					publisher.publish("plant/json", "{\"plant\": {\"flow\": 1.5, \"name\": \"Boiler 1\"}, \"levels\": [1, 2.5]}"
							.getBytes(StandardCharsets.UTF_8), 1, false);
					Thread.sleep(100);
				} while (!link.readCycle());
			} finally {
				// The link and the publisher are closed even when the wait fails.
				link.closeLink();
				publisher.disconnect();
				publisher.close();
			}
			Data[] values = db.readValues("MqttIn", new String[] { "Flow", "Name", "Levels", "Missing" });
			assertEquals(1.5, values[0].getDoubleValue());
			assertEquals("Boiler 1", values[1].getValue());
			assertArrayEquals(new double[] { 1, 2.5 }, (double[]) values[2].getValue());
			// Missing is stored as bad because plant.missing is absent from the message.
			assertTrue(values[3].isBad(), "not in the message");
		} finally {
			db.close();
			System.clearProperty(MemDBServer.PORT_PROPERTY);
		}
	}
}
