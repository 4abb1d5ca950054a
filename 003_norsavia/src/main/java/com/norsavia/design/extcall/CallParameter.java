/*
 * Holds one call argument as text, plus a flag that says whether the text names a design variable,
 * and turns it into the Java value handed to the external function. getVariableType maps each
 * ExtValueType onto a design variable type code, and isValidVariable, parseConstant and the editor
 * panel all branch on that code. getValue either parses the constant or reads the named variable
 * at call time, converting numbers, arrays and matrices into boxed arrays.
 * designComponentNameChanged keeps variable references in step when a component is renamed.
 */
package com.norsavia.design.extcall;

import com.norsavia.common.Data;
import com.norsavia.design.Design;
import com.norsavia.design.DesignComponent;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.MultiDimensionalDataVariable;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.extcall.CallParamInfo;
import com.norsavia.extcall.ExtValueType;

import java.io.Serializable;

import org.json.JSONArray;

/**
 * The argument a JavaCall or PythonCall passes for one parameter: a design variable of the
 * parameter's kind ("Comp.Var"), or a constant. A constant array, matrix or multidimensional
 * data is written in JSON, e.g. [1, 2.5] or ["a", "b"] or [[1, 2], [3, 4]]; a boolean as true or
 * false.
 */
public class CallParameter implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private ExtValueType valueType;
	private boolean useVariable;
	/**
	 * Starts empty, which parseConstant turns into null for the non-string types.
	 */
	private String value = "";

	public CallParameter(CallParamInfo info) {
		name = info.getName();
		valueType = info.getValueType();
	}

	public String getName() {
		return name;
	}

	public ExtValueType getValueType() {
		return valueType;
	}

	public boolean isUseVariable() {
		return useVariable;
	}

	public void setUseVariable(boolean useVariable) {
		this.useVariable = useVariable;
	}

	/**
	 * @return the variable reference or the constant's text
	 */
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * The type code of DesignVariable.TYPE_NAMES of a variable for this value type.
	 */
	public static int getVariableType(ExtValueType type) {
		// Every type not listed falls to the string code 2; parseConstant relies on this to pass
		// such text on unparsed.
		switch (type) {
		case BOOLEAN:
		case LONG:
		case DOUBLE:
			return 1;
		case BOOLEAN_ARRAY:
		case LONG_ARRAY:
		case DOUBLE_ARRAY:
		case LIST_OF_DOUBLE:
			return 3;
		case STRING_ARRAY:
		case LIST_OF_STRING:
			return 4;
		case DOUBLE_MATRIX:
		case LIST_OF_DOUBLE_ARRAY:
			return 5;
		case MULTI_DIMENSIONAL_DATA:
			return 7;
		default:
			return 2;
		}
	}

	/**
	 * Whether the variable reference names a variable of the kind of this value type.
	 */
	public static boolean isValidVariable(Design design, String ref, ExtValueType type) {
		switch (getVariableType(type)) {
		case 1:
			return design.isValidNumberVariable(ref);
		case 3:
			return design.isValidNumberArrayVariable(ref);
		case 4:
			return design.isValidStringArrayVariable(ref);
		case 5:
			return design.isValidNumberMatrixVariable(ref);
		case 7:
			return getMultiDimensionalDataVariable(design, ref) != null;
		default:
			return design.isValidStringVariable(ref);
		}
	}

	private static MultiDimensionalDataVariable getMultiDimensionalDataVariable(Design design, String ref) {
		// Splits the reference at its first dot. The part before names the component; the rest,
		// trimmed, names the variable and is matched without regard to case, so for "Pump.Flow" a
		// variable named flow matches. A null or dotless reference, or an unknown component, gives
		// null.
		int dot = ref == null ? -1 : ref.indexOf('.');
		DesignComponent component = dot < 0 ? null : design.getComponentFromName(ref.substring(0, dot));
		for (DesignVariable var : component == null ? new DesignVariable[0] : component.getGAppBean().getDesignVariables()) {
			if (var instanceof MultiDimensionalDataVariable && var.getName().equalsIgnoreCase(ref.substring(dot + 1).trim()))
				return (MultiDimensionalDataVariable) var;
		}
		return null;
	}

	/**
	 * The value to pass, typed as CallParameterValues expects (ExtValueType.getJavaTypeString()).
	 * A number variable gives its value whatever its status.
	 * @return null for an empty constant of a type other than the string types: the argument is
	 *         then left out
	 * @throws Exception when the variable does not resolve or the constant does not parse
	 */
	public Object getValue(Design design) throws Exception {
		if (!useVariable)
			return parseConstant(value, valueType);
		switch (valueType) {
		case BOOLEAN:
			// BOOLEAN is true for any value other than 0, so 0.5 gives true; the status is not
			// looked at.
			return design.getNumberVariableValue(value).getDoubleValue() != 0;
		case LONG:
			// LONG rounds half up: 2.5 gives 3 and -2.5 gives -2.
			return Math.round(design.getNumberVariableValue(value).getDoubleValue());
		case DOUBLE:
			return design.getNumberVariableValue(value).getDoubleValue();
		case BOOLEAN_ARRAY:
		case LONG_ARRAY:
		case DOUBLE_ARRAY:
		case LIST_OF_DOUBLE:
			Data[] data = design.getNumberArrayVariableValue(value);
			// The runtime type of the element array carries the element type; the loop tests it
			// with instanceof to box each value as Boolean, Long or Double.
			Object[] values = valueType == ExtValueType.BOOLEAN_ARRAY ? new Boolean[data.length]
					: valueType == ExtValueType.LONG_ARRAY ? new Long[data.length] : new Double[data.length];
			for (int i = 0; i < data.length; i++) {
				double d = data[i].getDoubleValue();
				values[i] = values instanceof Boolean[] ? (Object) (d != 0) : values instanceof Long[] ? (Object) Math.round(d) : (Object) d;
			}
			return values;
		case STRING_ARRAY:
		case LIST_OF_STRING:
			return design.getStringArrayVariableValue(value);
		case DOUBLE_MATRIX:
		case LIST_OF_DOUBLE_ARRAY:
			// Each inner array is copied as it stands, so the nesting order and the row lengths of
			// getNumberMatrix are kept.
			Data[][] matrix = design.resolveNumberMatrixVariable(value).getNumberMatrix();
			Double[][] cells = new Double[matrix.length][];
			for (int i = 0; i < matrix.length; i++) {
				cells[i] = new Double[matrix[i].length];
				for (int j = 0; j < matrix[i].length; j++)
					cells[i][j] = matrix[i][j].getDoubleValue();
			}
			return cells;
		case MULTI_DIMENSIONAL_DATA:
			MultiDimensionalDataVariable var = getMultiDimensionalDataVariable(design, value);
			if (var == null)
				throw new Exception("Invalid variable " + value);
			// The array is parsed anew on each read, so the callee cannot change the variable
			// through it.
			return var.getMultiDimensionalJsonData();
		default:
			return design.getStringVariableValue(value);
		}
	}

	/**
	 * The constant's text as the Java type of the value type.
	 * @return null for empty text of a type other than the string types
	 * @throws Exception when the text does not parse
	 */
	public static Object parseConstant(String text, ExtValueType type) throws Exception {
		// Types of the string kind return the text untouched, even when it is null or blank, so
		// empty text is never turned into null here.
		if (getVariableType(type) == 2)
			return text;
		if (text == null || text.trim().isEmpty())
			return null;
		text = text.trim();
		try {
			switch (type) {
			case BOOLEAN:
				// Only true or false, in any case, are accepted; Boolean.valueOf alone would read
				// any other text as false.
				if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false"))
					throw new Exception("not true or false");
				return Boolean.valueOf(text);
			case LONG:
				return Long.valueOf(text);
			case DOUBLE:
				return Double.valueOf(text);
			case BOOLEAN_ARRAY:
			case LONG_ARRAY:
			case DOUBLE_ARRAY:
			case LIST_OF_DOUBLE:
			case STRING_ARRAY:
			case LIST_OF_STRING:
				return toArray(new JSONArray(text), type);
			case DOUBLE_MATRIX:
			case LIST_OF_DOUBLE_ARRAY:
				// Each row must itself be a JSON array; [[1, 2], [3]] gives a ragged Double[][]
				// with rows of length 2 and 1.
				JSONArray rows = new JSONArray(text);
				Double[][] matrix = new Double[rows.length()][];
				for (int i = 0; i < matrix.length; i++)
					matrix[i] = (Double[]) toArray(rows.getJSONArray(i), ExtValueType.DOUBLE_ARRAY);
				return matrix;
			default:
				// Any type that reaches this point has code 7, which only MULTI_DIMENSIONAL_DATA
				// maps to, so the text is kept as a JSONArray of any nesting.
				return new JSONArray(text);
			}
		} catch (Exception ex) {
			// Wraps any failure, JSON or number format alike, so that the message names the type
			// and the trimmed text.
			throw new Exception("Invalid " + type + " value " + text + ": " + ex.getMessage(), ex);
		}
	}

	private static Object[] toArray(JSONArray array, ExtValueType type) {
		// The runtime type of the array picks the JSON getter below; the code 4 types get
		// String[], and every other type gets Double[].
		Object[] values = type == ExtValueType.BOOLEAN_ARRAY ? new Boolean[array.length()]
				: type == ExtValueType.LONG_ARRAY ? new Long[array.length()]
				: getVariableType(type) == 4 ? new String[array.length()] : new Double[array.length()];
		for (int i = 0; i < values.length; i++) {
			if (values instanceof Boolean[])
				values[i] = array.getBoolean(i);
			else if (values instanceof Long[])
				values[i] = array.getLong(i);
			else if (values instanceof String[])
				values[i] = array.getString(i);
			else
				values[i] = array.getDouble(i);
		}
		return values;
	}

	public void designComponentNameChanged(String oldName, String newName) {
		// Only variable references carry a component name; constants are left as they are, even
		// when their text looks like a reference.
		if (useVariable)
			value = VariableUtilities.updateVariableComponentName(value, oldName, newName);
	}
}
