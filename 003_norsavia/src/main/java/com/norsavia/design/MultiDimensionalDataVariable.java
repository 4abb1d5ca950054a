/*
 * Stores a JSON array as its text in the inherited value field under type code 7; each read parses
 * a new JSONArray, so editing a returned array does not change the variable.
 */
package com.norsavia.design;

import java.io.Serializable;

import org.json.JSONArray;

/**
 * Holds nested data of any shape as the text of a JSON array.
 */
public class MultiDimensionalDataVariable extends DesignVariable implements Serializable {
	private static final long serialVersionUID = 1L;

	public MultiDimensionalDataVariable(GAppBean ownerBean, String name, String description, JSONArray data) {
		super(ownerBean, name, description);
		type = 7;
		setMultiDimensionalJsonData(data);
	}

	public JSONArray getMultiDimensionalJsonData() {
		// A null value, which comes from passing a null array to the setter, reads back as [].
		return new JSONArray(value == null ? "[]" : (String) value);
	}

	public void setMultiDimensionalJsonData(JSONArray data) {
		value = data == null ? null : data.toString();
		lastModified = System.currentTimeMillis();
	}
}
