/*
 * Drives the MQTT subscriber link editor through its Swing fields, looked up by name. It checks
 * what validateConfig accepts and what commit writes back into the MqttSubscriberLinkConfig the
 * editor was built on. openJson prepares a JSON subscription with one field, while the SparkPlug
 * test sets the message type on the config before building the editor. Refusals are checked
 * through the dialog messages that answeringDialogs collects.
 */
package com.norsavia.datalinks.mqtt;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.eclipse.tahu.message.model.MetricDataType;
import org.junit.jupiter.api.Test;

import com.norsavia.components.mqttsubscribe.JsonConfigEditorPanel;
import com.norsavia.components.mqttsubscribe.JsonField;
import com.norsavia.components.mqttsubscribe.MqttSubscribe;
import com.norsavia.components.mqttsubscribe.SparkPlugConfigEditorPanel;
import com.norsavia.mqtt.client.DeviceMetric;
import com.norsavia.mqtt.client.DeviceMetrics;

class MqttSubscribeLinkEditorTest {
	/**
	 * New per test; the editor reads it when built, and commit writes into it.
	 */
	private final MqttSubscriberLinkConfig config = new MqttSubscriberLinkConfig();

	/** Opens the editor on JSON with one field, plant.flow into the tag Flow. */
	private MqttSubscribeLinkEditor openJson(String validPeriod) throws Exception {
		// The field is set before the editor is built, so the JSON table starts with this row.
		config.getJsonConfig().setJsonFields(new JsonField[] { new JsonField("plant.flow", "Flow", 1) });
		MqttSubscribeLinkEditor editor = new MqttSubscribeLinkEditor(config);
		JTextField url = field(editor, "brokerUrlTF");
		url.setText("tcp://127.0.0.1:1883");
		JTextField period = field(editor, "validPeriodTF");
		period.setText(validPeriod);
		JComboBox<?> type = field(editor, "messageTypeCB");
		type.setSelectedItem(MqttSubscribe.SubscribeMessageType.JSON);
		JsonConfigEditorPanel json = field(editor, "jsonConfigEditorPanel");
		JTextField topic = field(json, "topicTF");
		topic.setText("plant/json");
		JTable table = field(json, "jsonFieldsTable");
		// Column 1 of the JSON table is headed "Tag Name", as set up for a data link.
		assertEquals("Tag Name", table.getColumnName(1), "set up for a data link");
		return editor;
	}

	@Test
	void commitWritesTheBrokerTheTypeAndTheValidPeriod() throws Exception {
		MqttSubscribeLinkEditor editor = openJson("30");
		// validateConfig runs first; commit then copies the fields into config, with the period
		// "30" becoming 30 seconds.
		assertTrue(editor.validateConfig());
		editor.commit();
		assertEquals("tcp://127.0.0.1:1883", config.getBrokerConfig().getBrokerUrl());
		assertEquals(MqttSubscribe.SubscribeMessageType.JSON, config.getMessageType());
		assertEquals("plant/json", config.getJsonConfig().getSubscribeTopic());
		assertEquals(30, config.getReadValuesValidPeriodSeconds());
	}

	@Test
	void refusesANegativeValidPeriod() throws Exception {
		// "-1" is below the lower bound of 0, which the message describes as no limit.
		MqttSubscribeLinkEditor editor = openJson("-1");
		assertEquals(List.of("Enter a valid period of 0 (no limit) or more seconds"),
				answeringDialogs(() -> assertFalse(editor.validateConfig())));
	}

	@Test
	void refusesAMetricListedTwiceForOneDevice() throws Exception {
		// Set on the config before the editor is built, so the editor starts from SparkPlug B and
		// the one device G/E/D with its metric Flow.
		config.setMessageType(MqttSubscribe.SubscribeMessageType.SparkPlugB);
		config.getSparkplugConfig().setDeviceMetrics(new DeviceMetrics[] { new DeviceMetrics("G", "E", "D",
				new DeviceMetric[] { new DeviceMetric("Flow", null, MetricDataType.Float, "Flow") }) });
		MqttSubscribeLinkEditor editor = new MqttSubscribeLinkEditor(config);
		JTextField url = field(editor, "brokerUrlTF");
		url.setText("tcp://127.0.0.1:1883");
		SparkPlugConfigEditorPanel panel = field(editor, "sparkPlugConfigEditorPanel");
		JTable table = field(panel, "devicesTable");
		// With device row 0 selected, addB adds row 1. Its column 3 gets "flow", equal to the
		// first metric's "Flow" except for case, and column 5 gets a different "Flow2"; the pair
		// is still refused.
		table.setRowSelectionInterval(0, 0);
		((JButton) field(panel, "addB")).doClick();
		table.setValueAt("flow", 1, 3);
		table.setValueAt("Flow2", 1, 5);
		assertEquals(List.of("A metric is listed more than once for the same device (names ignore case)"),
				answeringDialogs(() -> assertFalse(editor.validateConfig())));
	}
}
