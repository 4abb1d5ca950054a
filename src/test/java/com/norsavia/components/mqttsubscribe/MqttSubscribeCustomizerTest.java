/*
 * Tests MqttSubscribeCustomizer with the plain text message type. openPlainText places the
 * subscriber alone in a design, fills the broker URL, selects PlainText and sets the topic in the
 * embedded PlainTextConfigEditorPanel. Each test commits and checks one of two outcomes. Either
 * the broker, topic, event thread and Message variable are written to the bean, or a refusal shows
 * a dialog and the bean keeps its empty defaults.
 */
package com.norsavia.components.mqttsubscribe;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class MqttSubscribeCustomizerTest {
	private final MqttSubscribe subscribe = new MqttSubscribe();
	private final MqttSubscribeCustomizer customizer = new MqttSubscribeCustomizer();

	/** Opens the customizer on plain text with these entries. */
	private void openPlainText(String url, String topic) throws Exception {
		design(subscribe, "Sub");
		customizer.setBean(subscribe);
		JTextField urlTF = field(customizer, "brokerUrlTF");
		urlTF.setText(url);
		JComboBox<?> type = field(customizer, "messageTypeCB");
		type.setSelectedItem(MqttSubscribe.SubscribeMessageType.PlainText);
		PlainTextConfigEditorPanel panel = field(customizer, "plainTextConfigEditorPanel");
		JTextField topicTF = field(panel, "topicTF");
		topicTF.setText(topic);
	}

	@Test
	void commitWritesThePlainTextTopicAndTheMessageVariable() throws Exception {
		// The topic has surrounding spaces so that the commit test can show they are trimmed.
		openPlainText("tcp://127.0.0.1:1883", " plant/text ");
		assertTrue(customizer.commitChanges());
		assertEquals("tcp://127.0.0.1:1883", subscribe.getBrokerConfig().getBrokerUrl());
		// The topic is stored trimmed, without the spaces typed around it.
		assertEquals("plant/text", subscribe.getPlainTextConfig().getSubscribeTopic());
		assertEquals("IoT Event Thread", subscribe.getEventThreadName(), "made for a design without an event thread");
		// Committing plain text creates the string variable Message, which MqttSubscribeTest shows
		// receiving the text of each message.
		assertNotNull(subscribe.getStringVariable("Message"));
	}

	@Test
	void refusesABlankTopic() throws Exception {
		openPlainText("tcp://127.0.0.1:1883", " ");
		// A topic made only of spaces is refused, and the stored topic stays empty.
		assertEquals(List.of("Enter a valid subscription topic"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		assertEquals("", subscribe.getPlainTextConfig().getSubscribeTopic());
	}

	@Test
	void refusesABrokerUrlWithoutPort() throws Exception {
		openPlainText("tcp://127.0.0.1", "plant/text");
		List<String> messages = answeringDialogs(() -> assertFalse(customizer.commitChanges()));
		// Only the start of the message is checked, up to the newline. The rest of the text is
		// printed on failure but not compared.
		assertTrue(messages.get(0).startsWith("No port number specified in MQTT Broken URL\n"), messages.get(0));
		assertEquals("", subscribe.getBrokerConfig().getBrokerUrl());
	}
}
