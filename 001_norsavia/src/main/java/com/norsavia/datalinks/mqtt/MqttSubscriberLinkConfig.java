/*
 * Holds the settings of a read-only MQTT subscriber data link and builds the link, its editor and
 * its tag lists from them. getLink and getLinkSpecificEditor pass this same object on, so changes
 * made through the setters reach both. Tags come only from the chosen message type and its
 * matching config; availableTags builds one list that the browser dialog and browseTags both
 * filter. Only read is reported as supported, so write browsing reuses the read dialog.
 */
package com.norsavia.datalinks.mqtt;

import com.norsavia.components.mqttsubscribe.JsonConfig;
import com.norsavia.components.mqttsubscribe.JsonField;
import com.norsavia.components.mqttsubscribe.MqttSubscribe;
import com.norsavia.components.mqttsubscribe.PlainTextConfig;
import com.norsavia.components.mqttsubscribe.SparkPlugConfig;
import com.norsavia.datalinks.AbstractDataLinkConfig;
import com.norsavia.datalinks.IDataLink;
import com.norsavia.datalinks.LinkBrowseNode;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.ui.IDataLinkEditor;
import com.norsavia.datalinks.ui.ITagBrowser;
import com.norsavia.datalinks.ui.TagListBrowserDialog;
import com.norsavia.mqtt.client.BrokerConfig;
import com.norsavia.mqtt.client.DeviceMetrics;

import java.io.Serializable;
import java.util.ArrayList;

import javax.swing.JFrame;

public class MqttSubscriberLinkConfig extends AbstractDataLinkConfig implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Override
	public IDataLink getLink()
	{
		return new MqttSubscriberLink(this);
	}

	@Override
	public IDataLinkEditor getLinkSpecificEditor()
	{
		return new MqttSubscribeLinkEditor(this);
	}

	/**
	 * Together with the flags below, this reports no writing and no synchronous access; read is
	 * the only capability enabled.
	 */
	@Override
	public boolean hasWriteConfig()
	{
		return false;
	}

	@Override
	public boolean isSupportsSyncWrite()
	{
		return false;
	}

	@Override
	public boolean isSupportsSyncRead()
	{
		return false;
	}

	@Override
	public boolean isSupportsWrite()
	{
		return false;
	}

	@Override
	public boolean isSupportsRead()
	{
		return true;
	}

	/**
	 * Selects which config availableTags reads; any value other than JSON or SparkPlugB falls to
	 * the plain-text case. The other configs keep their settings when the type changes.
	 */
	private MqttSubscribe.SubscribeMessageType messageType = MqttSubscribe.SubscribeMessageType.SparkPlugB;
	public MqttSubscribe.SubscribeMessageType getMessageType()
	{
		return messageType;
	}
	public void setMessageType(MqttSubscribe.SubscribeMessageType messageType)
	{
		this.messageType = messageType;
	}

	private BrokerConfig brokerConfig = new BrokerConfig();
	public BrokerConfig getBrokerConfig()
	{
		return brokerConfig;
	}
	public void setBrokerConfig(BrokerConfig brokerConfig)
	{
		this.brokerConfig = brokerConfig;
	}

	private SparkPlugConfig sparkplugConfig = new SparkPlugConfig();
	public SparkPlugConfig getSparkplugConfig()
	{
		return sparkplugConfig;
	}
	public void setSparkplugConfig(SparkPlugConfig sparkplugConfig)
	{
		this.sparkplugConfig = sparkplugConfig;
	}

	private PlainTextConfig plainTextConfig = new PlainTextConfig();
	public PlainTextConfig getPlainTextConfig()
	{
		return plainTextConfig;
	}
	public void setPlainTextConfig(PlainTextConfig plainTextConfig)
	{
		this.plainTextConfig = plainTextConfig;
	}

	private JsonConfig jsonConfig = new JsonConfig();
	public JsonConfig getJsonConfig()
	{
		return jsonConfig;
	}
	public void setJsonConfig(JsonConfig jsonConfig)
	{
		this.jsonConfig = jsonConfig;
	}

	/**
	 * Its accessors use a different name, getReadValuesValidPeriodSeconds; it starts at 0 and no
	 * range is checked.
	 */
	private int validUpdateTimePeriodSecs = 0;
	public int getReadValuesValidPeriodSeconds()
	{
		return validUpdateTimePeriodSecs;
	}
	public void setReadValuesValidPeriodSeconds(int period)
	{
		validUpdateTimePeriodSecs = period;
	}

	// Maps a variable type of the message config to a link tag value type
	private byte getDataType(int variableType)
	{
		// Results 0 to 3 are exactly the set getSupportedDataValueTypes reports; for example
		// variable type 3 yields 1, while an unlisted type such as 5 yields -1.
		switch (variableType)
		{
		case 1:
			return 0;
		case 2:
			return 2;
		case 3:
			return 1;
		case 4:
			return 3;
		default:
			return -1;
		}
	}

	@Override
	public ITagBrowser getReadTagBrowserDialog(JFrame parent, LinkTagInfo[] currentTags)
	{
		ArrayList<LinkTagInfo> selectionList = new ArrayList<LinkTagInfo>();
		// A null array of current tags is treated as empty, so every available tag is offered.
		LinkTagInfo[] excludeTags = currentTags == null ? new LinkTagInfo[0] : currentTags;
		
		for (LinkTagInfo candidate : availableTags())
		{
			boolean found = false;
			// Names match ignoring case, so an existing tag Temp hides a candidate named TEMP; the
			// inner loop stops at the first match.
			for (LinkTagInfo currentTag : excludeTags)
				if (currentTag.getLinkTagName().equalsIgnoreCase(candidate.getLinkTagName()))
				{
					found = true;
					break;
				}

			if (!found)
				selectionList.add(candidate);
		}

		return new TagListBrowserDialog(parent, selectionList.toArray(new LinkTagInfo[0]));
	}

	private ArrayList<LinkTagInfo> availableTags()
	{
		ArrayList<LinkTagInfo> tags = new ArrayList<LinkTagInfo>();
		
		// The list is rebuilt from the current configs on each call; a null config or null array
		// adds no tags.
		if (messageType == MqttSubscribe.SubscribeMessageType.JSON)
		{
			JsonField[] fields = jsonConfig == null ? null : jsonConfig.getJsonFields();
			for (JsonField mapping : fields == null ? new JsonField[0] : fields)
			{
				LinkTagInfo tag = new LinkTagInfo(mapping.variableName);
				// An unmapped variable type leaves the tag's value type at -1.
				tag.setValueType(getDataType(mapping.variableType));
				tags.add(tag);
			}
		}
		else if (messageType == MqttSubscribe.SubscribeMessageType.SparkPlugB)
		{
			DeviceMetrics[] devices = sparkplugConfig == null ? null : sparkplugConfig.getDeviceMetrics();
			for (DeviceMetrics devMetrics : devices == null ? new DeviceMetrics[0] : devices)
				if (devMetrics.getMetrics() != null)
					devMetrics.getMetrics().forEach(metric ->
					{
						LinkTagInfo tag = new LinkTagInfo(metric.getVariableName());
						tag.setValueType(getDataType(metric.getGriffinVariableType()));
						tags.add(tag);
					});
		}
		else
		{
			// Plain text exposes one tag named Message with value type 2, the same value
			// getDataType gives for variable type 2.
			LinkTagInfo tag = new LinkTagInfo("Message");
			tag.setValueType((byte) 2);
			tags.add(tag);
		}
		
		return tags;
	}

	@Override
	public int getTagBrowseMode()
	{
		return 3;
	}

	@Override
	public String getTagBrowseHelp()
	{
		return "Tags come from the message type of this configuration: for " +
				"JSON messages the variable names of the configured JSON fields, for " +
				"Sparkplug B the variable names of the configured device metrics, and for " +
				"plain text the single tag Message. Browsing lists them; the broker is not " +
				"contacted.";
	}

	@Override
	public LinkBrowseNode[] browseTags(String parentPath, String filter, int limit) throws Exception
	{
		ArrayList<LinkBrowseNode> nodes = new ArrayList<LinkBrowseNode>();
		for (LinkTagInfo tag : availableTags())
		{
			// The limit is tested before each tag is considered, so the loop ends once enough
			// nodes are collected even if later tags would match.
			if (LinkBrowseNode.reachedLimit(nodes.size(), limit))
				break;
			if (LinkBrowseNode.matches(tag.getLinkTagName(), filter))
				nodes.add(LinkBrowseNode.tag(tag.getLinkTagName(),
						tag.getLinkTagName(), tag.getValueType(), null));
		}
		return nodes.toArray(new LinkBrowseNode[0]);
	}

	@Override
	public ITagBrowser getWriteTagBrowserDialog(JFrame parent, LinkTagInfo[] currentTags)
	{
		return getReadTagBrowserDialog(parent, currentTags);
	}

	@Override
	public int[] getSupportedDataValueTypes()
	{
		return new int[] {0, 1, 2, 3};
	}
}
