/*
 * Turns the "type" field of a function list entry into an ExtValueType, and fails right away on a
 * type it does not know.
 */
package com.norsavia.extcall;

import org.json.JSONObject;

/**
 * Reads the "type" of a parameter or return value of the function list.
 */
final class ParamTypes {
	private ParamTypes() {
	}

	/**
	 * @throws IllegalArgumentException when the type names no ExtValueType
	 */
	static ExtValueType valueType(JSONObject info) {
		ExtValueType type = ExtValueType.fromStringValue(info.optString("type", null));
		if (type == null)
			throw new IllegalArgumentException("Unknown type " + info.opt("type") + " of " + info.opt("name"));
		return type;
	}
}
