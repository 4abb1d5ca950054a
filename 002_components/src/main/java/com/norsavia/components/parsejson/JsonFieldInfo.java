/*
 * Serializable description of one field to pull from JSON: where the field sits, which kind of
 * variable holds it and that variable's name; the copy constructor copies all three.
 */
package com.norsavia.components.parsejson;

import java.io.Serializable;

public class JsonFieldInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public JsonFieldInfo() {
	}
	
	public JsonFieldInfo(JsonFieldInfo from) {
		fieldPath = from.fieldPath;
		variableType = from.variableType;
		variableName = from.variableName;
	}
	
	/**
	 * Path handed to JSONUtils.getValuesFromJSON by ParseJson.
	 */
	private String fieldPath = "";

	public String getFieldPath() {
		return fieldPath;
	}

	public void setFieldPath(String fieldPath) {
		this.fieldPath = fieldPath;
	}
	
	// 1 = number, 2 = string, 3 = number array, 4 = string array
	private int variableType = 1;

	public int getVariableType() {
		return variableType;
	}

	public void setVariableType(int variableType) {
		this.variableType = variableType;
	}
	
	/**
	 * Used as the design variable's name, and it must be unique among the fields of one ParseJson.
	 */
	private String variableName = "";

	public String getVariableName() {
		return variableName;
	}

	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}
}
