/*
 * Holds one parameter's name, ExtValueType, description and optional default, built directly or
 * from one entry of the function list JSON. Function builds one for each entry of its "parameters"
 * list. CustomClass turns the name and the type into a Java parameter declaration.
 */
package com.norsavia.extcall;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Describes one parameter of an outside function: its name, value type, description and, where
 * the function has one, its default value (then the argument may be left out).
 */
public class CallParamInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private ExtValueType valueType;
	private String description;
	/** The default as text, or null when the parameter has none. */
	private String defaultValue;

	public CallParamInfo(String name, ExtValueType valueType, String description) {
		this.name = name;
		this.valueType = valueType;
		this.description = description;
	}

	/**
	 * From the function list of the Python side: {"name", "type", "description", "default"}, the
	 * type being an ExtValueType name and the default present only when the parameter has one.
	 */
	public CallParamInfo(JSONObject info) {
		// A missing name throws from getString, and an unknown type throws
		// IllegalArgumentException from ParamTypes. A missing description becomes empty text.
		this(info.getString("name"), ParamTypes.valueType(info), info.optString("description", ""));
		// A JSON default is kept as text, so 1.5 becomes "1.5" and true becomes "true".
		if (info.has("default"))
			defaultValue = String.valueOf(info.get("default"));
	}

	public String getName() {
		return name;
	}

	public ExtValueType getValueType() {
		return valueType;
	}

	public String getDescription() {
		return description;
	}

	public String getDefaultValue() {
		return defaultValue;
	}
}
