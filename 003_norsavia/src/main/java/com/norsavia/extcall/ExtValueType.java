/*
 * Lists the kinds of value a call parameter can have, each with a fixed integer code, along with
 * lookups from a code or a name. It also gives each kind's Java type name, its name on the Python
 * side, and a Java expression for its default value.
 */
package com.norsavia.extcall;

public enum ExtValueType {
	BOOLEAN(0),
	BOOLEAN_ARRAY(1),
	LONG(2),
	LONG_ARRAY(3),
	DOUBLE(4),
	DOUBLE_ARRAY(5),
	STRING(6),
	STRING_ARRAY(7),
	SAVE_FILE_PATH(8), 
	SAVE_FOLDER_PATH(9), 
	OPEN_FILE_PATH(10), 
	OPEN_FOLDER_PATH(11), 
	DOUBLE_MATRIX(12), 
	LIST_OF_DOUBLE(13), 
	LIST_OF_DOUBLE_ARRAY(14),
	LIST_OF_STRING(15),
	MULTI_DIMENSIONAL_DATA(16);
	
	/**
	 * The integer code is set explicitly per constant, so reordering the constants does not change
	 * it.
	 */
	public int intValue;
	
	ExtValueType(int val) {
		intValue = val;
	}
	
	public int getIntValue() {
		return intValue;
	}
	
	/**
	 * Linear scan over all constants; an unknown code such as 17 returns null, not an exception.
	 */
	public static ExtValueType fromIntValue(int val) {
		for (ExtValueType v : values()) {
			if (v.getIntValue() == val) {
				return v;
			}
		}
		return null;
	}
	
	/**
	 * Matches the constant name ignoring case, so "double_array" gives DOUBLE_ARRAY; unknown text
	 * returns null.
	 */
	public static ExtValueType fromStringValue(String val) {
		for (ExtValueType v : values()) {
			if (v.toString().equalsIgnoreCase(val)) {
				return v;
			}
		}
		return null;
	}	
	
	/**
	 * Kinds that share a Java representation return the same text here.
	 */
	public String getJavaTypeString() {
		switch(this) {
		case BOOLEAN:
			return "Boolean";
		case BOOLEAN_ARRAY:
			return "Boolean[]";
		case DOUBLE:
			return "Double";
		case DOUBLE_ARRAY:
		case LIST_OF_DOUBLE:
			return "Double[]";
		case LONG:
			return "Long";		
		case LONG_ARRAY:
			return "Long[]";
		case STRING_ARRAY:
		case LIST_OF_STRING:
			return "String[]";
		case DOUBLE_MATRIX:
		case LIST_OF_DOUBLE_ARRAY:
			return "Double[][]";
		case MULTI_DIMENSIONAL_DATA:
			return "JSONArray";
		}
				
		// Reached by STRING and all four path kinds.
		return "String";
	}
	
	/**
	 * Returns each constant's own name, with STRING reached through the fallback.
	 */
	public String getPythonValueTypeString() {
		switch(this) {
		case BOOLEAN:
			return "BOOLEAN";
		case BOOLEAN_ARRAY:
			return "BOOLEAN_ARRAY";
		case DOUBLE:
			return "DOUBLE";
		case DOUBLE_ARRAY:
			return "DOUBLE_ARRAY";
		case LIST_OF_DOUBLE:
			return "LIST_OF_DOUBLE";
		case LONG:
			return "LONG";
		case LONG_ARRAY:
			return "LONG_ARRAY";
		case STRING_ARRAY:
			return "STRING_ARRAY";
		case LIST_OF_STRING:
			return "LIST_OF_STRING";
		case DOUBLE_MATRIX:
			return "DOUBLE_MATRIX";
		case LIST_OF_DOUBLE_ARRAY:
			return "LIST_OF_DOUBLE_ARRAY";
		case MULTI_DIMENSIONAL_DATA:
			return "MULTI_DIMENSIONAL_DATA";
		case OPEN_FILE_PATH:
			return "OPEN_FILE_PATH";
		case OPEN_FOLDER_PATH:
			return "OPEN_FOLDER_PATH";
		case SAVE_FILE_PATH:
			return "SAVE_FILE_PATH";
		case SAVE_FOLDER_PATH:
			return "SAVE_FOLDER_PATH";
		}
				
		return "STRING";
	}
	
	/**
	 * Returns Java source text, not a value; for example DOUBLE gives the text "Double.NaN", and
	 * string-like kinds fall through to an empty quoted literal.
	 */
	public String getJavaDefaultValueString() {
		switch(this) {
		case BOOLEAN:
			return "false";
		case BOOLEAN_ARRAY:
			return "new Boolean[0]";
		case DOUBLE:
			return "Double.NaN";
		case DOUBLE_ARRAY:
		case LIST_OF_DOUBLE:
			return "new Double[0]";
		case LONG:
			return "0L";		
		case LONG_ARRAY:
			return "new Long[0]";
		case STRING_ARRAY:
		case LIST_OF_STRING:
			return "new String[0]";
		case DOUBLE_MATRIX:
		case LIST_OF_DOUBLE_ARRAY:
			return "new Double[0][0]";		
		case MULTI_DIMENSIONAL_DATA:
			return "new JSONArray()";
		}
				
		return "\"\"";
	}
}
