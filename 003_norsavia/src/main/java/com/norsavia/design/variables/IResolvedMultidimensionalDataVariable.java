/*
 * A handle reads and writes the whole data as one JSONArray; both calls may throw Exception.
 */
package com.norsavia.design.variables;

import org.json.JSONArray;

/**
 * A live handle on multidimensional data, held as a JSON array.
 */
public interface IResolvedMultidimensionalDataVariable {
	String getName();
	boolean isValid();
	JSONArray getJSONData() throws Exception;
	void setJSONData(JSONArray data) throws Exception;
}
