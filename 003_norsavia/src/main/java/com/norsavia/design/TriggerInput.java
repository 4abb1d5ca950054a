/*
 * Describes an input port: its caption, its owning bean, the name of the method to call by
 * reflection, and the output linked to it. TriggerOutput.processTrigger looks the method up by
 * this name with one TriggerContext parameter, so a name that matches no such public method makes
 * triggering throw.
 */
package com.norsavia.design;

import java.io.Serializable;

/**
 * An input port of a bean. A trigger arriving on it calls the owner bean's public method named
 * triggerMethodName, which takes a TriggerContext.
 */
public class TriggerInput implements Serializable {
	private static final long serialVersionUID = 1L;
	private String caption;
	private GAppBean ownerBean;
	private String triggerMethodName;
	private TriggerOutput connectedTo;

	public TriggerInput(String caption, GAppBean ownerBean, String triggerMethodName) {
		this.caption = caption;
		this.ownerBean = ownerBean;
		this.triggerMethodName = triggerMethodName;
	}

	public String getCaption() {
		return caption;
	}

	public GAppBean getOwnerBean() {
		return ownerBean;
	}

	public String getTriggerMethodName() {
		return triggerMethodName;
	}

	public void setTriggerMethodName(String triggerMethodName) {
		this.triggerMethodName = triggerMethodName;
	}

	public TriggerOutput getConnectedTo() {
		return connectedTo;
	}

	public void setConnectedTo(TriggerOutput connectedTo) {
		this.connectedTo = connectedTo;
	}
}
