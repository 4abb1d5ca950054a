package com.norsavia.components.http;

import com.norsavia.common.Data;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.NumberArrayVariable;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.StringArrayVariable;
import com.norsavia.design.StringVariable;
import com.norsavia.utils.json.JSONUtils;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a variable to be extracted/set from an HTTP result
 */
public class ResponseVariable implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The variable is not built here; it stays null until createVariable runs, either directly or
	 * through a setter that changes the name or type.
	 */
	public ResponseVariable(GAppBean bean) {
		this.bean = bean;
	}

	/**
	 * Copy constructor
	 * @param var Original variable to copy
	 */
	public ResponseVariable(ResponseVariable var) {
		// The bean is shared with the source, but the DesignVariable is not: createVariable builds
		// a fresh one with the default value for the type.
		this.bean = var.bean;
		this.variableName = var.variableName;
		this.variableType = var.variableType;
		this.fieldPath = var.fieldPath;
		
		// create the new variable
		createVariable();
	}
	
	/**
	 * Holds the identifier of the reference global variable
	 */
	private String variableName = "";
	public String getVariableName() {
		return variableName;
	}

	/**
	 * Sets the global variable referenced by this response
	 * variable identifier
	 * @param variableName New global variable name
	 */
	public void setVariableName(String variableName) {
		// A null name is ignored. Setting the current name again keeps the existing variable and
		// its value, because nothing is rebuilt.
		if (variableName != null && !this.variableName.equals(variableName)) {
			this.variableName = variableName;
			
			// create the new variable
			createVariable();
		}
	}

	/**
	 * Holds the type of the reference global variable
	 * 1 = number, 2 = string, 3 = number array, 4 = string array
	 */
	private int variableType = 1;
	public int getVariableType() {
		return variableType;
	}

	/**
	 * Sets the type of the reference global variable
	 * 1 = number, 2 = string, 3 = number array, 4 = string array
	 */
	public void setVariableType(int variableType) {
		// A real type change replaces the variable, so any value extracted earlier is lost.
		if (this.variableType != variableType) {
			this.variableType = variableType;
			
			// create the new variable
			createVariable();
		}
	}

	/**
	 * A json field path used to scan the JSON HTTP
	 * response object for a variable value
	 */
	private String fieldPath = "";
	public String getFieldPath() {
		return fieldPath;
	}

	/**
	 * Sets the field path used to look up a value
	 * to insert into a variable from the JSON response
	 * document
	 * @param fieldPath
	 */
	public void setFieldPath(String fieldPath) {
		this.fieldPath = fieldPath;
	}

	/**
	 * Variable that receives the value extracted
	 * from the JSON response
	 */
	private DesignVariable variable;
	public DesignVariable getVariable() {
		return variable;
	}

	public void setVariable(DesignVariable variable) {
		this.variable = variable;
	}

	/**
	 * The bean this response variable is a part of. Transient: the bean holds this variable, so
	 * storing it would be circular; Http.updateDesignVariables gives it back.
	 */
	private transient GAppBean bean;
	public void setBean(GAppBean bean) {
		this.bean = bean;
	}
	
	/**
	 * Instantiates a new response variable
	 * based on the current bean, variable name, and variable type
	 */
	public void createVariable() {
		// A type outside 1 to 4 leaves the current variable untouched, which may still be null.
		switch (variableType) {
			case 1:
				this.variable = new NumberVariable(bean, variableName, variableName, -99999.0);
				break;
			case 2:
				this.variable = new StringVariable(bean, variableName, variableName, "");
				break;
			case 3:
				this.variable = new NumberArrayVariable(bean, variableName, variableName, new double[] {});
				break;
			case 4:
				this.variable = new StringArrayVariable(bean, variableName, variableName, new String[] {});
				break;
		}
	}
	
	/**
	 * Updates the variable's value from JSON
	 * @param json respones JSON to parse
	 */
	public void updateVariableFromJson(String json) throws Exception {
		Object o = parseJson(json);
		
		updateVariableFromParsedJson(o);
	}

	public static Object parseJson(String json) throws Exception {
		// take a look at the first non-whitespace character
		char c = json.trim().charAt(0);
		if (c == '{') {
			return new JSONObject(json);
		}
		else if (c == '[') {
			return new JSONArray(json);
		}
		else {
			throw new Exception("Invalid JSON string. First character is " + Character.toString(c));
		}
	}
	
	/**
	 * Only a parsed JSONObject or JSONArray is accepted. Anything else throws instead of resetting
	 * the variable.
	 */
	public void updateVariableFromParsedJson(Object o) throws Exception {
		if (o instanceof JSONObject) {
			JSONObject obj = (JSONObject) o;
			updateVariableFromJsonObject(obj);
		}
		else if (o instanceof JSONArray) {
			JSONArray arr = (JSONArray) o;
			updateVariableFromJsonArray(arr);
		}
		else {
			// unsupported data type
			throw new Exception("Invalid JSON document.");
		}
	}
	
	private void updateVariableFromJsonObject(JSONObject obj) throws Exception {
		// try to get the value
		try {
			// Any failure in this block, including a cast error when the variable's class does not
			// match the type, ends in the reset below instead of reaching the caller.
			switch (variableType) {
				case 1:
					((NumberVariable) variable).setData(JSONUtils.getNumericDataAtFieldPath(obj, fieldPath));
					break;
				case 2:
					String s = JSONUtils.getStringAtFieldPath(obj, fieldPath);
					((StringVariable) variable).setStringValue(s);
					break;
				case 3:
					((NumberArrayVariable) variable).setData(JSONUtils.getNumericArrayAtFieldPath(obj, fieldPath));
					break;
				case 4:
					String[] sarr = JSONUtils.getStringArrayAtFieldPath(obj, fieldPath);
					((StringArrayVariable) variable).setStringValue(sarr);
					break;
			}
		}
		catch (Exception ee) {
			// unable to set any variable from JSON
			updateVariableToBadValue();
		}
	}
	
	private void updateVariableFromJsonArray(JSONArray arr) throws Exception {
		// try to get the value
		try {
			// A top-level array can only fill the array types. The number and string types land in
			// the default branch.
			switch (variableType) {
				case 3:
					((NumberArrayVariable) variable).setData(JSONUtils.getNumericArrayAtFieldPath(arr, fieldPath));
					break;
				case 4:
					String[] sarr = JSONUtils.getStringArrayAtFieldPath(arr, fieldPath);
					((StringArrayVariable) variable).setStringValue(sarr);
					break;
				default:
					// This is thrown inside the try, so the caller never sees it; it only triggers
					// the reset to an empty value.
					throw new Exception("The JSON is an array. Only NumericArray or StringArray type are supported");
			}
		}
		catch (Exception ee) {
			// unable to set any variable from JSON
			updateVariableToBadValue();
		}
	}

	/**
	 * Updates the value of the variable given a bad value
	 * Based on the variable type, an empty value is used
	 * @throws Exception 
	 */
	private void updateVariableToBadValue() throws Exception {
		// This runs outside any try, so a null variable or a class mismatch here does reach the
		// caller.
		switch (variableType) {
			case 1:
				((NumberVariable) variable).setData(new Data());
				break;
			case 2:
				((StringVariable) variable).setStringValue("");
				break;
			case 3:
				((NumberArrayVariable) variable).setData(new Data[] {});
				break;
			case 4:
				((StringArrayVariable) variable).setStringValue(new String[] {});
				break;
		}
	}
}
