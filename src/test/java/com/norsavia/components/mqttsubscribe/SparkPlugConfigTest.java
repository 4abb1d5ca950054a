/*
 * Checks that SparkPlugConfig.getKeywords lists, in order, the group, edge node and device ids of
 * each DeviceMetrics, followed by the two strings given for each metric.
 */
package com.norsavia.components.mqttsubscribe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.eclipse.tahu.message.model.MetricDataType;
import org.junit.jupiter.api.Test;

import com.norsavia.mqtt.client.DeviceMetric;
import com.norsavia.mqtt.client.DeviceMetrics;

class SparkPlugConfigTest {

	@Test
	void keywordsHoldTheDeviceIdsAndEachMetric() throws Exception {
		SparkPlugConfig config = new SparkPlugConfig();
		config.setDeviceMetrics(new DeviceMetrics[] { new DeviceMetrics("G", "E", "D",
				new DeviceMetric[] { new DeviceMetric("Temp", null, MetricDataType.Float, "Temperature") }) });
		assertEquals(List.of("G", "E", "D", "Temp", "Temperature"), config.getKeywords());
	}
}
