/*
 * Checks a list of call arguments against their declared parameter kinds and turns them into a
 * JSON object keyed by parameter name. The constructor rejects any value whose Java type does not
 * match its parameter's kind, so the casts in toJsonObject rely on that earlier check. Several
 * kinds share one Java representation: every path kind is a String, and each list kind uses the
 * same array type as its array or matrix counterpart. Multi-dimensional data may be a JSONArray or
 * any Java array, and nested arrays are converted recursively.
 */
package com.norsavia.extcall;

import com.norsavia.utils.InvalidArgumentException;

import java.lang.reflect.Array;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallParameterValues {
	/**
	 * Parallel arrays: values[i] is the argument for parameters[i], and both the check and the
	 * serializer walk them by the same index.
	 */
	CallParamInfo[] parameters;
	Object[] values;
	
	/**
	 * Validation stops at the first mismatch, whose parameter name goes into the
	 * InvalidArgumentException message; the arrays are stored before the loop runs.
	 */
	public CallParameterValues(CallParamInfo[] params, Object[] values) throws InvalidArgumentException {
		this.parameters = params;
		this.values = values;
		
		// The loop runs over params, so each params[i] needs a matching values[i].
		for (int i=0; i<params.length; i++) {
			switch (params[i].getValueType()) {
			case BOOLEAN:
				if (!(values[i] instanceof Boolean)) {
					throw new InvalidArgumentException("Parameter "+params[i].getName()+" doesn't have Boolean value");
				}
				break;
			case BOOLEAN_ARRAY:
				if (!(values[i] instanceof Boolean[])) {
					throw new InvalidArgumentException("Parameter "+params[i].getName()+" doesn't have Boolean[] value");
				}
				break;
			// Path kinds carry no extra checking here; any String is accepted for them.
			case STRING:
			case SAVE_FILE_PATH:
			case SAVE_FOLDER_PATH:
			case OPEN_FILE_PATH:
			case OPEN_FOLDER_PATH:
				if (!(values[i] instanceof String)) {
					throw new InvalidArgumentException("Parameter "+params[i].getName()+" doesn't have String value");
				}
				break;
			case DOUBLE:
				if (!(values[i] instanceof Double)) {
					throw new InvalidArgumentException("Parameter "+params[i].getName()+" doesn't have Double value");
				}
				break;
			case LONG:
				if (!(values[i] instanceof Long)) {
					throw new InvalidArgumentException("Parameter "+params[i].getName()+" doesn't have Integer value");
				}
				break;
			// A list of doubles uses the same Double[] representation as a double array, and the
			// other list kinds below follow the same pattern.
			case DOUBLE_ARRAY:
			case LIST_OF_DOUBLE:
				if (!(values[i] instanceof Double[])) {
					throw new InvalidArgumentException("Parameter "+params[i].getName()+" doesn't have Double[] value");
				}
				break;
			case LONG_ARRAY:
				if (!(values[i] instanceof Long[])) {
					throw new InvalidArgumentException("Parameter "+params[i].getName()+" doesn't have Integer[] value");
				}
				break;
			case STRING_ARRAY:
			case LIST_OF_STRING:
				if (!(values[i] instanceof String[])) {
					throw new InvalidArgumentException("Parameter "+params[i].getName()+" doesn't have String[] value");
				}
				break;
			case DOUBLE_MATRIX:
			case LIST_OF_DOUBLE_ARRAY:
				if (!(values[i] instanceof Double[][])) {
					throw new InvalidArgumentException("Parameter "+params[i].getName()+" doesn't have Double[][] value");
				}
				break;
			// Any Java array passes here, including primitive arrays such as int[][], because
			// getClass().isArray() does not look at the element type.
			case MULTI_DIMENSIONAL_DATA:
				if (!(values[i] instanceof JSONArray || values[i].getClass().isArray())) {
					throw new InvalidArgumentException("Parameter "+params[i].getName()+" doesn't have an array value");
				}
				break;
			}
		}
	}
	
	@Override
	public String toString() {
		return toJsonObject().toString();
	}

	/**
	 * Converts a Java array of any type or depth to a JSONArray through reflection, which works
	 * for primitive and object arrays alike.
	 */
	private JSONArray toJSONArray(Object val) {
		int length = Array.getLength(val);
		JSONArray retval = new JSONArray();
		
		boolean isArrayElement = false;
		// Only element 0 is inspected, and its answer applies to every element; a double[2][3]
		// gives two nested JSONArrays of three numbers each, while an empty array gives an empty
		// JSONArray.
		if (length>0) {
			isArrayElement = Array.get(val, 0).getClass().isArray();
		}
		
		for (int i=0; i<length; i++) {
			Object arrElement = Array.get(val, i);
			if (isArrayElement) {
				retval.put(toJSONArray(arrElement));
			} else {
				retval.put(arrElement);
			}
		}
		return retval;
	}
	
	/**
	 * Each parameter name becomes one key, so if two parameters share a name, the later put
	 * replaces the earlier value.
	 */
	public JSONObject toJsonObject() {
		JSONObject obj = new JSONObject();
		
		for (int i=0; i<parameters.length; i++) {
			switch (parameters[i].getValueType()) {
			case BOOLEAN:
				// Boxed values are unwrapped so the JSON holds plain booleans and numbers.
				obj.put(parameters[i].getName(), ((Boolean)values[i]).booleanValue());
				break;
			case BOOLEAN_ARRAY:
				JSONArray boolArr = new JSONArray();
				Boolean[] boolArrVal = (Boolean[])values[i];
				for (Boolean boolVal : boolArrVal) boolArr.put(boolVal.booleanValue());
				obj.put(parameters[i].getName(), boolArr);
				break;
			case STRING:
			case SAVE_FILE_PATH:
			case SAVE_FOLDER_PATH:
			case OPEN_FILE_PATH:
			case OPEN_FOLDER_PATH:
				obj.put(parameters[i].getName(), values[i]);
				break;
			case DOUBLE:
				obj.put(parameters[i].getName(), ((Double)values[i]).doubleValue());
				break;
			case LONG:
				obj.put(parameters[i].getName(), ((Long)values[i]).longValue());
				break;
			case DOUBLE_ARRAY:
			case LIST_OF_DOUBLE:
				JSONArray dblArray = new JSONArray();
				Double[] dblArrVal = (Double[])values[i];
				for (Double dblVal : dblArrVal) dblArray.put(dblVal.doubleValue());
				obj.put(parameters[i].getName(), dblArray);
				break;
			case LONG_ARRAY:
				JSONArray intArray = new JSONArray();
				Long[] intArrVal = (Long[])values[i];
				for (Long intVal : intArrVal) intArray.put(intVal.longValue());
				obj.put(parameters[i].getName(), intArray);
				break;
			case STRING_ARRAY:
			case LIST_OF_STRING:
				JSONArray strArray = new JSONArray();
				String[] strArrVal = (String[])values[i];
				for (String str : strArrVal) strArray.put(str);
				obj.put(parameters[i].getName(), strArray);
				break;
			case DOUBLE_MATRIX:
			case LIST_OF_DOUBLE_ARRAY:
				JSONArray dblMatrix = new JSONArray();
				Double[][] dblMatrixVal = (Double[][])values[i];
				for (Double[] dblMatrixArr : dblMatrixVal) {
					JSONArray marr = new JSONArray();
					// Inner matrix values are put as Double objects, not unwrapped like the
					// single-level arrays above.
					for (Double val : dblMatrixArr) marr.put(val);
					dblMatrix.put(marr);
				}
				obj.put(parameters[i].getName(), dblMatrix);
				break;
			case MULTI_DIMENSIONAL_DATA:
				// A JSONArray is stored as the same object, without conversion.
				if (values[i] instanceof JSONArray) {
					obj.put(parameters[i].getName(), values[i]);
				} else {
					JSONArray objMatrix = toJSONArray(values[i]);
					obj.put(parameters[i].getName(), objMatrix);
				}				
				break;
			}
		}
		return obj;
	}
}
