/*
 * Serializable pair of a field path and a data type code. It neither parses nor checks anything,
 * so any path string and any code, including values outside 0 to 3, are stored as given.
 */
package com.norsavia.datalinks.websocket;

import java.io.Serializable;

/**
 * A field of the JSON messages of a WebSocket link: its path in the message, which is also the
 * link tag name, and its data type (0 number, 1 number array, 2 string, 3 string array).
 * <p>
 * A path is the names of nested objects joined by '.', each followed by any number of [index]
 * into an array: "plant.flow", "readings[2].value", "matrix[0][1]". A leading "$." is ignored.
 */
public class MessageFieldInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The no-argument constructor leaves an empty path and type 0, a number.
	 */
	private String fieldPath = "";
	private int dataType = 0;

	public MessageFieldInfo() {
	}

	public MessageFieldInfo(String fieldPath, int dataType) {
		this.fieldPath = fieldPath;
		this.dataType = dataType;
	}

	public String getFieldPath() {
		return fieldPath;
	}

	public void setFieldPath(String fieldPath) {
		this.fieldPath = fieldPath;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}
}
