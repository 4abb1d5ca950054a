/*
 * Stores a field's name, variable name and type index, and, after resolveVariable, the design
 * variable that supplies its value. Only the reference for the type used at resolution is set. The
 * four references are transient, so a deserialized or copied field has none until it is resolved
 * again. Until then the getters throw through resolved.
 */
package com.norsavia.components.mqttpublish;

import com.norsavia.common.Data;
import com.norsavia.design.Design;
import com.norsavia.design.variables.IResolvedNumberArrayVariable;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.design.variables.IResolvedStringArrayVariable;
import com.norsavia.design.variables.IResolvedStringVariable;

import java.io.Serializable;

/**
 * One field of the published JSON object: its name and the design variable (or, for a number, a
 * literal) whose value it carries. variableType indexes DesignVariable.TYPE_NAMES: 1 number,
 * 2 string, 3 number array, 4 string array. The value getters need resolveVariable first.
 */
public class JsonField implements Serializable {

	private static final long serialVersionUID = 1L;

	public String jsonField = "";
	public String variableName = "";
	/**
	 * Starts at 1, a number, and setVariableType takes any int; isValid rejects values outside 1
	 * to 4.
	 */
	private int variableType = 1;

	private transient IResolvedNumberVariable numberVariable;
	private transient IResolvedStringVariable stringVariable;
	private transient IResolvedNumberArrayVariable numberArrayVariable;
	private transient IResolvedStringArrayVariable stringArrayVariable;

	public JsonField(String field, String varName, int varType) {
		jsonField = field;
		variableName = varName;
		variableType = varType;
	}

	/**
	 * Copies the three stored values but not the resolved references, so the copy must be resolved
	 * before its value is read.
	 */
	public JsonField(JsonField from) {
		this(from.jsonField, from.variableName, from.variableType);
	}

	public int getVariableType() {
		return variableType;
	}

	public void setVariableType(int variableType) {
		this.variableType = variableType;
	}

	/**
	 * Whether the variable names a variable of the design of the field's type.
	 */
	public boolean isValid(Design design) {
		switch (variableType) {
			case 1:
				return design.isValidNumberVariable(variableName);
			case 2:
				return design.isValidStringVariable(variableName);
			case 3:
				return design.isValidNumberArrayVariable(variableName);
			case 4:
				return design.isValidStringArrayVariable(variableName);
			default:
				return false;
		}
	}

	public void resolveVariable(Design design) throws Exception {
		// A type outside 1 to 4 matches no case and sets nothing. An exception from the design
		// passes to the caller; JsonConfig.resolveVariables catches and logs it.
		switch (variableType) {
			case 1:
				numberVariable = design.resolveNumberVariable(variableName);
				break;
			case 2:
				stringVariable = design.resolveStringVariable(variableName);
				break;
			case 3:
				numberArrayVariable = design.resolveNumberArrayVariable(variableName);
				break;
			case 4:
				stringArrayVariable = design.resolveStringArrayVariable(variableName);
				break;
		}
	}

	public Data getNumberValue() throws Exception {
		// Calling a getter for a type the field was never resolved as throws, because that
		// reference is still null.
		return resolved(numberVariable).getNumberValue();
	}

	public String getStringValue() throws Exception {
		return resolved(stringVariable).getStringValue();
	}

	public Data[] getNumberArrayValue() throws Exception {
		return resolved(numberArrayVariable).getNumberArray();
	}

	public String[] getStringArrayValue() throws Exception {
		return resolved(stringArrayVariable).getStringArray();
	}

	/**
	 * Shared null check for the four getters; the message names both the variable and the field.
	 */
	private <T> T resolved(T variable) throws Exception {
		if (variable == null)
			throw new Exception("Variable " + variableName + " of JSON field " + jsonField + " is not resolved");
		return variable;
	}
}
