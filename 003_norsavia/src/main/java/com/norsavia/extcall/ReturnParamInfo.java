/*
 * Holds one return value's name, ExtValueType and description. Function builds one for each entry
 * of "returns", and CustomClass declares and returns a Java variable of that name and type.
 */
package com.norsavia.extcall;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Describes one value an outside function returns: its name, value type and description.
 */
public class ReturnParamInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private ExtValueType valueType;
	private String description;

	public ReturnParamInfo(String name, ExtValueType valueType, String description) {
		this.name = name;
		this.valueType = valueType;
		this.description = description;
	}

	/**
	 * From the function list of the Python side: {"name", "type", "description"}.
	 */
	public ReturnParamInfo(JSONObject info) {
		// A missing name or an unknown type throws; a missing description becomes empty text.
		this(info.getString("name"), ParamTypes.valueType(info), info.optString("description", ""));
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
}
