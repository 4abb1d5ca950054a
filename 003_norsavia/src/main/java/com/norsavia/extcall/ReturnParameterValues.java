package com.norsavia.extcall;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The answer to a CALL_FUNCTION message: {"error": "" or a message, "results": {name: value}}.
 * getValue gives a result as the Java type of ExtValueType.getJavaTypeString().
 */
public class ReturnParameterValues {
	private final JSONObject response;
	private final JSONObject results;

	public ReturnParameterValues(JSONObject response) {
		this.response = response;
		JSONObject res = response.optJSONObject("results");
		// A missing or non-object "results" gives an empty object, so every getValue then answers
		// null.
		results = res == null ? new JSONObject() : res;
	}

	/**
	 * @return the error message of the call; null or blank when it succeeded
	 */
	public String getError() {
		return response.optString("error", null);
	}

	/**
	 * The result of that name as the Java type of the value type: Boolean, Long, Double, String,
	 * their arrays, Double[][] or JSONArray. A number that is JSON null or not a number (NaN) gives
	 * Double.NaN.
	 * @return null when there is no such result or it is null
	 */
	public Object getValue(String name, ExtValueType type) {
		Object value = results.opt(name);
		if (value == null || (value == JSONObject.NULL && type != ExtValueType.DOUBLE))
			return null;
		switch (type) {
		case BOOLEAN:
			return toBoolean(value);
		case LONG:
			return toLong(value);
		case DOUBLE:
			return toDouble(value);
		case BOOLEAN_ARRAY:
		case LONG_ARRAY:
		case DOUBLE_ARRAY:
		case LIST_OF_DOUBLE:
		case STRING_ARRAY:
		case LIST_OF_STRING:
			// A value that is not a JSONArray throws ClassCastException here.
			return toArray((JSONArray) value, type);
		case DOUBLE_MATRIX:
		case LIST_OF_DOUBLE_ARRAY:
			// Rows are converted one by one as DOUBLE_ARRAY, so rows may differ in length.
			JSONArray rows = (JSONArray) value;
			Double[][] matrix = new Double[rows.length()][];
			for (int i = 0; i < matrix.length; i++)
				matrix[i] = (Double[]) toArray(rows.getJSONArray(i), ExtValueType.DOUBLE_ARRAY);
			return matrix;
		case MULTI_DIMENSIONAL_DATA:
			// The array returned here is the object held in the response, not a copy.
			return (JSONArray) value;
		default:
			return value.toString();
		}
	}

	private static Object toArray(JSONArray array, ExtValueType type) {
		Object[] values;
		switch (type) {
		case BOOLEAN_ARRAY:
			values = new Boolean[array.length()];
			break;
		case LONG_ARRAY:
			values = new Long[array.length()];
			break;
		case STRING_ARRAY:
		case LIST_OF_STRING:
			values = new String[array.length()];
			break;
		default:
			// DOUBLE_ARRAY, LIST_OF_DOUBLE and any other type land here and get Double elements.
			values = new Double[array.length()];
		}
		for (int i = 0; i < values.length; i++) {
			Object value = array.get(i);
			// The element conversion follows the runtime type of the array made above.
			if (values instanceof Boolean[])
				values[i] = toBoolean(value);
			else if (values instanceof Long[])
				values[i] = toLong(value);
			else if (values instanceof String[])
				values[i] = value == JSONObject.NULL ? null : value.toString();
			else
				values[i] = toDouble(value);
		}
		return values;
	}

	private static Boolean toBoolean(Object value) {
		if (value instanceof Number)
			return ((Number) value).doubleValue() != 0;
		return value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString());
	}

	private static Long toLong(Object value) {
		// longValue truncates, so 2.9 gives 2. Text is trimmed and must parse as a whole number,
		// or NumberFormatException is thrown out of getValue.
		return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
	}

	/**
	 * Python writes NaN and Infinity as bare words, which org.json reads as strings.
	 */
	private static Double toDouble(Object value) {
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		try {
			// So "NaN", "Infinity" and "-Infinity" parse to those doubles, and any other text
			// gives NaN.
			return Double.valueOf(value.toString());
		} catch (NumberFormatException ex) {
			return Double.NaN;
		}
	}

	@Override
	public String toString() {
		return response.toString();
	}
}
