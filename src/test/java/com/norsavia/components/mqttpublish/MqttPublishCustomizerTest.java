/*
 * Tests MqttPublishCustomizer with the JSON message type. openJson fills the broker URL with
 * surrounding spaces, selects JSON, sets the topic in the embedded JsonConfigEditorPanel and adds
 * one row mapping field sec to a variable as a Number. Each test commits and checks either the
 * broker and JSON settings written to the MqttPublish or the dialog text of a refusal. After a
 * refusal the bean keeps its defaults.
 */
package com.norsavia.components.mqttpublish;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;

class MqttPublishCustomizerTest {
	private final MqttPublish publish = new MqttPublish();
	private final MqttPublishCustomizer customizer = new MqttPublishCustomizer();

	/** Opens the customizer on JSON with one row: sec from the given variable. */
	private JsonConfigEditorPanel openJson(String variable) throws Exception {
		design(publish, "Pub", new DateTime(), "In");
		customizer.setBean(publish);
		JTextField url = field(customizer, "brokerUrlTF");
		// The spaces around the URL stay in so that the commit test can show they are trimmed.
		url.setText(" tcp://127.0.0.1:1883 ");
		JComboBox<?> type = field(customizer, "messageTypeCB");
		type.setSelectedItem(MqttPublish.PublishMessageType.JSON);
		JsonConfigEditorPanel json = field(customizer, "jsonConfigEditorPanel");
		JTextField topic = field(json, "topicTF");
		topic.setText("plant/json");
		// The row is added through the table model directly. Columns 0 to 2 take the field name,
		// the variable name and the type name.
		json.tableModel.addRow(-1);
		json.tableModel.setValueAt("sec", 0, 0);
		json.tableModel.setValueAt(variable, 0, 1);
		json.tableModel.setValueAt("Number", 0, 2);
		return json;
	}

	@Test
	void commitWritesTheBrokerAndTheJsonFields() throws Exception {
		openJson("In.Second");
		assertTrue(customizer.commitChanges());
		assertEquals("tcp://127.0.0.1:1883", publish.getBrokerConfig().getBrokerUrl());
		assertEquals(MqttPublish.PublishMessageType.JSON, publish.getMessageType());
		assertEquals("plant/json", publish.getJsonConfig().getPublishTopic());
		assertEquals("sec", publish.getJsonConfig().getJsonFields()[0].jsonField);
		assertEquals("In.Second", publish.getJsonConfig().getJsonFields()[0].variableName);
		// The type chosen by the name Number is stored as variableType 1. That is the same code
		// the runtime configs in MqttPublishTest use for a number variable.
		assertEquals(1, publish.getJsonConfig().getJsonFields()[0].getVariableType());
	}

	@Test
	void refusesAFieldWhoseVariableIsNotInTheDesign() throws Exception {
		openJson("In.Nothing");
		// The check looks up the variable in the design set up by openJson, where In has no
		// Nothing variable. Rows are counted from 1 in the message.
		assertEquals(List.of("Row 1: In.Nothing is not a Number variable of the design"),
				answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// A refused commit writes no JSON fields at all, leaving an empty array.
		assertEquals(0, publish.getJsonConfig().getJsonFields().length);
	}

	@Test
	void refusesABlankBrokerUrl() throws Exception {
		openJson("In.Second");
		JTextField url = field(customizer, "brokerUrlTF");
		// A URL made only of spaces counts as blank, and the stored URL stays empty.
		url.setText(" ");
		assertEquals(List.of("Invalid MQTT broker URL"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		assertEquals("", publish.getBrokerConfig().getBrokerUrl());
	}
}
