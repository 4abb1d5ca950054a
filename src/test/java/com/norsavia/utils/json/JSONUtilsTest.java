package com.norsavia.utils.json;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class JSONUtilsTest {
	private final JSONObject json = new JSONObject(
			"{\"a\":{\"b\":5,\"s\":\"x\"},\"list\":[{\"t\":1,\"v\":[3,4]},{\"t\":2}],\"n\":\"7.5\"}");

	@Test
	void pathsNameFieldsIndexesAndEveryElementOfAnArray() throws Exception {
		assertArrayEquals(new Object[] { 5 }, JSONUtils.getValuesFromJSON(json, "a.b"));
		assertArrayEquals(new Object[] { 2 }, JSONUtils.getValuesFromJSON(json, "list[1].t"));
		assertArrayEquals(new Object[] { 1, 2 }, JSONUtils.getValuesFromJSON(json, "list.t"));
		assertArrayEquals(new Object[] { 3, 4 }, JSONUtils.getValuesFromJSON(json, "list[0].v"), "an array gives its elements");
		assertEquals(0, JSONUtils.getValuesFromJSON(json, "A.b").length, "names are case sensitive");
		assertThrows(IllegalArgumentException.class, () -> JSONUtils.getValuesFromJSON(json, "list[x]"));
	}

	@Test
	void typedReadsThrowOnAMissingOrMistypedField() throws Exception {
		assertEquals(7.5, JSONUtils.getNumericDataAtFieldPath(json, "n").getDoubleValue());
		assertEquals("x", JSONUtils.getStringAtFieldPath(json, "a.s"));
		assertEquals(4, JSONUtils.getNumericArrayAtFieldPath(json, "list[0].v")[1].getDoubleValue());
		assertArrayEquals(new String[] { "1", "2" }, JSONUtils.getStringArrayAtFieldPath(new JSONArray("[{\"t\":1},{\"t\":2}]"), "t"));
		assertThrows(Exception.class, () -> JSONUtils.getNumericDataAtFieldPath(json, "a.s"));
		assertThrows(Exception.class, () -> JSONUtils.getStringAtFieldPath(json, "a.nope"));
	}
}
