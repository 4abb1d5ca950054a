/*
 * Keeps the latest value of each tag in a map that MQTT callbacks fill, and answers each read from
 * that map. connect builds either a Sparkplug client, which reports through deviceMetricsUpdated,
 * or a plain client, whose messageArrived parses JSON fields or keeps the whole text. Both paths
 * store through keep, which also stamps the arrival time in a second map. readTags connects if
 * needed, then marks a tag bad when it has no value or its stamp is older than the valid period.
 * initLink, connect, readTags and closeLink share the client field under the object's lock, while
 * the callbacks touch only the concurrent maps and a one-time read of client.
 */
package com.norsavia.datalinks.mqtt;

import com.norsavia.common.Data;
import com.norsavia.common.ObjectToDouble;
import com.norsavia.components.mqttsubscribe.JsonField;
import com.norsavia.components.mqttsubscribe.MqttSubscribe;
import com.norsavia.datalinks.AbstractDataLink;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.mqtt.client.BrokerConfig;
import com.norsavia.mqtt.client.DeviceMetric;
import com.norsavia.mqtt.client.DeviceMetrics;
import com.norsavia.mqtt.client.DeviceMetricsListener;
import com.norsavia.mqtt.client.GriffinMqttClient;
import com.norsavia.mqtt.client.MqttClientListener;
import com.norsavia.mqtt.client.SparkplugSubscriberClient;
import com.norsavia.utils.json.JSONUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

/**
 * Reads the values of the MQTT messages of a topic, as the MqttSubscribe component does: Sparkplug
 * B metrics (a tag per metric, named by its variable name), the fields of JSON messages (a tag
 * per field, named by its variable name; a field missing from a message reads bad until a message
 * has it again) or plain text (the single tag Message). Each value received is kept; a read gives
 * the values kept. A tag not received yet, or not received again within
 * getReadValuesValidPeriodSeconds (0: no limit), reads bad, and while the broker cannot be reached
 * the read fails. The link only reads.
 */
public class MqttSubscriberLink extends AbstractDataLink implements DeviceMetricsListener, MqttClientListener
{
	/**
	 * Connect timeout in milliseconds, used for every connect attempt, including those made from
	 * read cycles.
	 */
	private static final int CONNECT_TIMEOUT_MS = 10000;

	private final MqttSubscriberLinkConfig linkConfig;
	/**
	 * Latest value per link tag name (a variable name, or Message). The MQTT client's callbacks
	 * write it without the object's lock, which is why these maps are concurrent.
	 */
	private final ConcurrentHashMap<String, Data> values = new ConcurrentHashMap<String, Data>();
	/**
	 * Arrival time in milliseconds of each entry in values; readTags compares it with the current
	 * time to apply the valid period.
	 */
	private final ConcurrentHashMap<String, Long> received = new ConcurrentHashMap<String, Long>();
	/**
	 * Null until a connect succeeds, and null again after closeLink; connect does nothing while it
	 * is set.
	 */
	private GriffinMqttClient client;

	public MqttSubscriberLink(MqttSubscriberLinkConfig linkConfig)
	{
		super(linkConfig);
		this.linkConfig = linkConfig;
	}

	/**
	 * Connects and subscribes; a broker that cannot be reached is tried again by the read cycles,
	 * and a connection lost later is made again by the MQTT client.
	 */
	@Override
	public synchronized void initLink()
	{
		try {
			connect();
		} catch (Exception ex) {
			logger.warn("Cannot connect to {}: {}", linkConfig.getBrokerConfig().getBrokerUrl(), ex.toString());
		}
	}

	private synchronized void connect() throws Exception
	{
		// Once a client exists, reconnecting is left to that client, so a read after a dropped
		// connection does not build a second one.
		if (client != null)
			return;
		BrokerConfig broker = linkConfig.getBrokerConfig();
		GriffinMqttClient newClient;
		if (linkConfig.getMessageType() == MqttSubscribe.SubscribeMessageType.SparkPlugB) {
			// A missing device list is passed as an empty array.
			DeviceMetrics[] devices = linkConfig.getSparkplugConfig().getDeviceMetrics();
			newClient = new SparkplugSubscriberClient(MqttClient.generateClientId(), devices == null ? new DeviceMetrics[0] : devices,
					broker.getQos(), linkConfig.getSparkplugConfig().isCheckQualityProperty(), this);
		} else {
			newClient = new GriffinMqttClient(MqttClient.generateClientId());
			newClient.setClientListener(this);
		}
		try {
			newClient.connect(broker.getBrokerUrl(), broker.getUsername(), broker.getPassword(), CONNECT_TIMEOUT_MS,
					broker.getSslCertificateInfo());
		} catch (Exception ex) {
			// A client that failed to connect is closed and never stored, so client stays null and
			// the next readTags starts over.
			newClient.close();
			throw ex;
		}
		// client must be set before connectionEstablished runs, because that method subscribes
		// through this field and does nothing while it is null.
		client = newClient;
		logger.info("Connected to {}", broker.getBrokerUrl());
		// Sparkplug subscribes through its own client; for JSON and plain text the first
		// subscription is made here.
		if (linkConfig.getMessageType() != MqttSubscribe.SubscribeMessageType.SparkPlugB)
			connectionEstablished();
	}

	@Override
	protected synchronized Data[] readTags(LinkTagInfo[] tags) throws Exception
	{
		// Builds the client if initLink or an earlier read could not; a connect error then makes
		// this read fail.
		connect();
		if (!client.isConnected())
			throw new Exception("Not connected to " + linkConfig.getBrokerConfig().getBrokerUrl());
		// Seconds become milliseconds, so 30 gives 30000. A value received at 10:00:00.000 and
		// read at 10:00:31.000 has an age of 31000, which is over 30000, so the tag reads bad. A
		// period of 0 skips the age check.
		long validMs = 1000L * linkConfig.getReadValuesValidPeriodSeconds();
		long now = System.currentTimeMillis();
		Data[] result = new Data[tags.length];
		for (int i = 0; i < tags.length; i++) {
			Data value = values.get(tags[i].getLinkTagName());
			// keep stores the time before the value, so a tag found in values also has a time
			// here.
			Long time = received.get(tags[i].getLinkTagName());
			result[i] = value == null || (validMs > 0 && now - time > validMs) ? new Data() : new Data(value);
		}
		return result;
	}

	@Override
	protected synchronized HashMap<String, Data> writeTags(LinkTagInfo[] tags, Data[] values) throws Exception
	{
		logger.error("The MQTT link only reads: {} write tags not written", tags.length);
		return new HashMap<String, Data>();
	}

	@Override
	public synchronized void closeLink()
	{
		if (client != null)
			client.close();
		// Both maps are cleared so that a reopened link reads every tag as bad until new messages
		// arrive.
		client = null;
		values.clear();
		received.clear();
		super.closeLink();
	}

	private void keep(String tag, Data value)
	{
		// The time goes in first, so any reader that finds the value also finds its time.
		received.put(tag, System.currentTimeMillis());
		values.put(tag, value);
	}

	// ---------------------------------------------------------------- JSON and plain text

	/** Subscribes to the topic, again after each reconnect. */
	@Override
	public void connectionEstablished()
	{
		String topic = linkConfig.getMessageType() == MqttSubscribe.SubscribeMessageType.JSON
				? linkConfig.getJsonConfig().getSubscribeTopic()
				: linkConfig.getPlainTextConfig().getSubscribeTopic();
		// The field is read once, because this callback runs without the lock; the null check and
		// the subscribe then use the same client.
		GriffinMqttClient current = client;
		try {
			if (current != null)
				current.subscribe(new String[] { topic }, new int[] { linkConfig.getBrokerConfig().getQos() });
		} catch (Exception ex) {
			logger.error("Cannot subscribe to topic {}: {}", topic, ex.toString());
		}
	}

	@Override
	public void connectionFailed(Throwable cause)
	{
		logger.warn("Connection to {} failed: {}", linkConfig.getBrokerConfig().getBrokerUrl(), String.valueOf(cause));
	}

	@Override
	public void messageArrived(String topic, MqttMessage message)
	{
		String text = new String(message.getPayload(), StandardCharsets.UTF_8);
		long now = System.currentTimeMillis();
		// Every type but JSON keeps the whole payload, decoded as UTF-8, under the single tag
		// Message.
		if (linkConfig.getMessageType() != MqttSubscribe.SubscribeMessageType.JSON) {
			keep("Message", new Data(now, (byte) 2, text, 0));
			return;
		}
		JSONObject json;
		// A payload that is not a JSON object is logged and dropped; the tags keep their earlier
		// values, which then age out under the valid period.
		try {
			json = new JSONObject(text);
		} catch (RuntimeException ex) {
			logger.warn("Message on {} is not a JSON object: {}", topic, ex.getMessage());
			return;
		}
		JsonField[] fields = linkConfig.getJsonConfig().getJsonFields();
		// A missing field list means no tag is updated.
		for (JsonField field : fields == null ? new JsonField[0] : fields) {
			try {
				keep(field.variableName, toData(JSONUtils.getValuesFromJSON(json, field.jsonField), field.variableType, now));
			} catch (Exception ex) {
				logger.warn("Field {} of the message on {}: {}", field.jsonField, topic, ex.getMessage());
				// A field whose conversion throws is stored with status 2 at this message's time,
				// so it stops showing the previous message's value.
				keep(field.variableName, new Data(now, -99999.0, 2));
			}
		}
	}

	/**
	 * The values of a JSON field as a Data of the field's variable type (1 number, 2 string,
	 * 3 number array, 4 string array); bad when the message has no such field, or for a number
	 * when it is not one.
	 */
	static Data toData(Object[] found, int variableType, long time)
	{
		// When the path finds nothing in this message, the field gets status 2 with this message's
		// time.
		if (found == null || found.length == 0)
			return new Data(time, -99999.0, 2);
		switch (variableType) {
		case 1:
			// Only the first match counts for a single value; for example, found [12.5, 3] gives
			// 12.5 for type 1.
			double number = ObjectToDouble.toDouble(found[0]);
			// The number gets status 2 when ObjectToDouble returns the same value used above for a
			// missing field.
			return new Data(time, number, number == -99999.0 ? 2 : 0);
		case 2:
			return new Data(time, (byte) 2, found[0].toString(), 0);
		case 3:
			double[] numbers = new double[found.length];
			for (int i = 0; i < numbers.length; i++)
				numbers[i] = ObjectToDouble.toDouble(found[i]);
			return new Data(time, (byte) 1, numbers, 0);
		case 4:
			String[] texts = new String[found.length];
			for (int i = 0; i < texts.length; i++)
				texts[i] = found[i].toString();
			return new Data(time, (byte) 3, texts, 0);
		// An unknown variable type is stored with status 2 instead of throwing, so the other
		// fields of the message are still kept.
		default:
			return new Data(time, -99999.0, 2);
		}
	}

	// ---------------------------------------------------------------- Sparkplug B

	/**
	 * Keeps each metric's value under its variable name; a metric reporting an error is skipped.
	 */
	@Override
	public void deviceMetricsUpdated(DeviceMetrics deviceMetrics)
	{
		for (Iterator<DeviceMetric> it = deviceMetrics.getMetrics().iterator(); it.hasNext();) {
			DeviceMetric m = it.next();
			// A metric that carries an error message is logged and skipped, so its tag keeps the
			// previous value until that value ages out.
			if (m.getErrorMessage() != null && !m.getErrorMessage().isEmpty()) {
				logger.error("Metric {}: {}", m.getName(), m.getErrorMessage());
				continue;
			}
			try {
				keep(m.getVariableName(), toData(m));
			} catch (Exception ex) {
				// A metric that fails to convert is logged and likewise keeps its previous value.
				logger.error("Metric {} of type {}: {}", m.getName(), m.getRuntimeDataType(), ex.toString());
			}
		}
	}

	private static Data toData(DeviceMetric m) throws Exception
	{
		// The Data timestamp is the metric's own, but the age check in readTags still uses the
		// arrival time recorded by keep.
		switch (m.getGriffinVariableType()) {
		case 1:
			return m.toData();
		case 2:
			String text = m.toStringValue();
			// A null string value is kept with status 2.
			return new Data(m.getTimestamp(), (byte) 2, text, text == null ? 2 : 0);
		case 3:
			Data[] array = m.toDataArray();
			double[] numbers = new double[array.length];
			int status = 0;
			for (int i = 0; i < array.length; i++) {
				numbers[i] = array[i].getDoubleValue();
				// The array's status is the highest of its elements' statuses; for example,
				// statuses 0, 2 and 0 give 2.
				status = Math.max(status, array[i].getStatus());
			}
			return new Data(m.getTimestamp(), (byte) 1, numbers, status);
		default:
			// Type 4 and any other code are read as a string array.
			String[] texts = m.toStringArrayValue();
			return new Data(m.getTimestamp(), (byte) 3, texts, 0);
		}
	}
}
