/*
 * Holds the Sparkplug B publication settings of a component, kept by serialization: the devices
 * with their metrics, and three flags. isValid and isValidVariable check each metric's variable
 * against a design. getKeywords gathers IDs, metric names and variable names. When a component is
 * renamed, designComponentNameChanged rewrites the component part of every metric's variable name.
 */
package com.norsavia.components.mqttpublish;

import com.norsavia.design.Design;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.mqtt.client.DeviceMetric;
import com.norsavia.mqtt.client.DeviceMetrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The devices and metrics written with Sparkplug B; each metric takes its value from the design
 * variable named by its variableName.
 */
public class SparkPlugConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private DeviceMetrics[] deviceMetrics = new DeviceMetrics[0];
	public DeviceMetrics[] getDeviceMetrics() {
		return deviceMetrics;
	}
	public void setDeviceMetrics(DeviceMetrics[] deviceMetrics) {
		this.deviceMetrics = deviceMetrics;
	}

	private boolean publishOnlyIfAllGood = false;
	public boolean isPublishOnlyIfAllGood() {
		return publishOnlyIfAllGood;
	}
	public void setPublishOnlyIfAllGood(boolean publishOnlyIfAllGood) {
		this.publishOnlyIfAllGood = publishOnlyIfAllGood;
	}

	private boolean retainedMessage = false;
	public boolean isRetainedMessage() {
		return retainedMessage;
	}
	public void setRetainedMessage(boolean retainedMessage) {
		this.retainedMessage = retainedMessage;
	}

	/**
	 * The only flag that defaults to true; the other two start false.
	 */
	private boolean sendQualityProperty = true;
	public boolean isSendQualityProperty() {
		return sendQualityProperty;
	}
	public void setSendQualityProperty(boolean sendQualityProperty) {
		this.sendQualityProperty = sendQualityProperty;
	}

	/**
	 * At least one device; every metric names a design variable of its type.
	 */
	public boolean isValid(Design design) {
		// A device with no metrics still passes the loop, so only an empty device array fails.
		if (deviceMetrics.length == 0)
			return false;
		for (DeviceMetrics dev : deviceMetrics)
			for (Iterator<DeviceMetric> it = dev.getMetrics().iterator(); it.hasNext();)
				if (!isValidVariable(design, it.next()))
					return false;
		return true;
	}

	/**
	 * Whether the metric's variable is a design variable of the metric's variable type.
	 */
	public static boolean isValidVariable(Design design, DeviceMetric metric) {
		String var = metric.getVariableName();
		// Uses the same type numbers as JsonField, and any other number is invalid.
		switch (metric.getGriffinVariableType()) {
			case 1:
				return design.isValidNumberVariable(var);
			case 2:
				return design.isValidStringVariable(var);
			case 3:
				return design.isValidNumberArrayVariable(var);
			case 4:
				return design.isValidStringArrayVariable(var);
			default:
				return false;
		}
	}

	public List<String> getKeywords() {
		ArrayList<String> keywords = new ArrayList<>();
		for (DeviceMetrics dev : deviceMetrics) {
			// Values are added as stored, with no empty check, unlike the topic in
			// JsonConfig.getKeywords.
			keywords.add(dev.getGroupId());
			keywords.add(dev.getEdgeNodeId());
			keywords.add(dev.getDeviceId());
			for (Iterator<DeviceMetric> it = dev.getMetrics().iterator(); it.hasNext();) {
				DeviceMetric m = it.next();
				keywords.add(m.getName());
				keywords.add(m.getVariableName());
			}
		}
		return keywords;
	}

	public void designComponentNameChanged(String oldName, String newName) {
		// The metrics are changed in place through dev.getMetrics(), so the DeviceMetrics objects
		// themselves are kept.
		for (DeviceMetrics dev : deviceMetrics)
			dev.getMetrics().forEach(m -> m.setVariableName(
					VariableUtilities.updateVariableComponentName(m.getVariableName(), oldName, newName)));
	}
}
