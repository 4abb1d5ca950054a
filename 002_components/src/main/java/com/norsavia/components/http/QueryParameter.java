/*
 * Holds one name/value pair for an HTTP request; both strings may carry variable references, which
 * are resolved against a Design on first request and then cached. The copy constructor copies only
 * name and value, so a copy resolves afresh.
 */
package com.norsavia.components.http;

import com.norsavia.design.Design;
import com.norsavia.design.utils.IMessageWithVariables;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * A QueryParameter is a name value pair to be added to the http request
 */
public class QueryParameter implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public QueryParameter() {}
	
	public QueryParameter(QueryParameter q) {
		this.name = q.name;
		this.value = q.value;
	}
	
	private String name = "";
	public String getName() {return name;}
	public void setName(String name) {this.name = name;}

	private String value = "";
	/**
	 * Transient, so they are null again after deserialization; once set, later setName, setValue
	 * or designComponentNameChanged calls and a different Design passed in do not refresh them.
	 */
	transient IMessageWithVariables processedName;
	transient IMessageWithVariables processedValue;
	
	public String getValue() {return value;}
	public void setValue(String value) {this.value = value;}
	
	
	public String getProcessedName(Design design) throws UnsupportedEncodingException {
		if(processedName == null) {
			processedName = IMessageWithVariables.create(name);
			processedName.resolve(design);
		}
		return processedName.getResolvedMessage();
	}
	
	public String getProcessedValue(Design design) {
		if(processedValue == null) {
			processedValue = IMessageWithVariables.create(value);
			processedValue.resolve(design);
		}
		return processedValue.getResolvedMessage();
	}
	
	public void designComponentNameChanged(String oldName, String newName) {
		name = IMessageWithVariables.updateComponentName(name, oldName, newName);
		value = IMessageWithVariables.updateComponentName(value, oldName, newName);
	}
	
	/**
	 * Builds new messages on each call and leaves the cached ones alone.
	 */
	public boolean validate(Design design) {
		return
			IMessageWithVariables.create(name).validateMessage(design) &&
			IMessageWithVariables.create(value).validateMessage(design);
	}
}
