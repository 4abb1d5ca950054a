/*
 * Describes one outside function, built from an entry of the function list JSON or by a subclass
 * through the protected constructor. The JSON constructor turns each entry of "parameters" and
 * "returns" into a CallParamInfo or a ReturnParamInfo. toString prints the signature from those
 * objects.
 */
package com.norsavia.extcall;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An outside function: its name, description, parameters and return values.
 */
public class Function implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String name;
	protected String description;
	protected CallParamInfo[] callParameters;
	protected ReturnParamInfo[] returnParameters;

	protected Function(String name, String description, CallParamInfo[] callParameters, ReturnParamInfo[] returnParameters) {
		this.name = name;
		this.description = description;
		this.callParameters = callParameters;
		this.returnParameters = returnParameters;
	}

	/**
	 * From the function list of the Python side:
	 * {"name", "description", "parameters": [...], "returns": [...]}; missing lists are empty.
	 */
	public Function(JSONObject info) {
		// The protected constructor is reused for the name and the description. The arrays start
		// null here and are filled just below.
		this(info.getString("name"), info.optString("description", ""), null, null);
		JSONArray params = info.optJSONArray("parameters");
		// A missing list gives a zero-length array, never null, so a function with no parameters
		// and no returns prints as name() ->.
		callParameters = new CallParamInfo[params == null ? 0 : params.length()];
		for (int i = 0; i < callParameters.length; i++)
			callParameters[i] = new CallParamInfo(params.getJSONObject(i));
		JSONArray returns = info.optJSONArray("returns");
		returnParameters = new ReturnParamInfo[returns == null ? 0 : returns.length()];
		for (int i = 0; i < returnParameters.length; i++)
			returnParameters[i] = new ReturnParamInfo(returns.getJSONObject(i));
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public CallParamInfo[] getCallParameters() {
		return callParameters;
	}

	public ReturnParamInfo[] getReturnParameters() {
		return returnParameters;
	}

	/**
	 * For example "add(a DOUBLE, b DOUBLE) -> sum DOUBLE".
	 */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(name).append("(");
		for (int i = 0; i < callParameters.length; i++)
			text.append(i > 0 ? ", " : "").append(callParameters[i].getName()).append(" ").append(callParameters[i].getValueType());
		text.append(") ->");
		// The first return value gets a space before it and later ones get ", ". So two returns
		// give "-> x DOUBLE, y DOUBLE", and none gives a bare "->".
		for (int i = 0; i < returnParameters.length; i++)
			text.append(i > 0 ? ", " : " ").append(returnParameters[i].getName()).append(" ").append(returnParameters[i].getValueType());
		return text.toString();
	}
}
