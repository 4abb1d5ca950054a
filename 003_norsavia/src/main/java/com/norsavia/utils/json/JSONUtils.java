/*
 * Every public method goes through select, which walks the path one step at a time over a list of
 * current nodes, and then through values, which flattens any arrays among the results. found adds
 * the rule that a path matching nothing throws; first, numbers and strings then convert the
 * flattened list. getValuesFromJSON alone returns an empty array instead of throwing. The JSON
 * passed in is only read, never changed.
 */
package com.norsavia.utils.json;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.norsavia.common.Data;

/**
 * Reads values out of JSON by a field path. A path is field names joined by dots, each name
 * optionally followed by array indexes from 0: "main.temp", "list[0].main.temp", "[2]" (an
 * element of a top-level array); names are case sensitive and an empty path is the whole
 * document. A name applied to an array is applied to each of its elements, so "list.main.temp"
 * gives the temperature of every entry of list. A value that is an array counts as its elements.
 */
public final class JSONUtils {
	/**
	 * Matches one "[n]" index with spaces allowed inside the brackets; only non-negative decimal
	 * digits are accepted.
	 */
	private static final Pattern INDEX = Pattern.compile("\\[\\s*(\\d+)\\s*\\]");

	private JSONUtils() {
	}

	/**
	 * @return every value the path matches, arrays given as their elements; empty when nothing
	 *         matches
	 * @throws IllegalArgumentException on a malformed path
	 */
	public static Object[] getValuesFromJSON(JSONObject json, String fieldPath) throws Exception {
		return values(json, fieldPath).toArray();
	}

	/**
	 * @return the first value at the path as a good number
	 * @throws Exception when nothing is there or it is not a number
	 */
	public static Data getNumericDataAtFieldPath(JSONObject json, String fieldPath) throws Exception {
		return new Data(toNumber(first(json, fieldPath), fieldPath));
	}

	/**
	 * @return the first value at the path as text (an object or array as its JSON)
	 * @throws Exception when nothing is there
	 */
	public static String getStringAtFieldPath(JSONObject json, String fieldPath) throws Exception {
		return first(json, fieldPath).toString();
	}

	/**
	 * @return the values at the path as good numbers
	 * @throws Exception when nothing is there or a value is not a number
	 */
	public static Data[] getNumericArrayAtFieldPath(JSONObject json, String fieldPath) throws Exception {
		return numbers(json, fieldPath);
	}

	/** As getNumericArrayAtFieldPath(JSONObject, String), the path starting at a top-level array. */
	public static Data[] getNumericArrayAtFieldPath(JSONArray json, String fieldPath) throws Exception {
		return numbers(json, fieldPath);
	}

	/**
	 * @return the values at the path as text
	 * @throws Exception when nothing is there
	 */
	public static String[] getStringArrayAtFieldPath(JSONObject json, String fieldPath) throws Exception {
		return strings(json, fieldPath);
	}

	/** As getStringArrayAtFieldPath(JSONObject, String), the path starting at a top-level array. */
	public static String[] getStringArrayAtFieldPath(JSONArray json, String fieldPath) throws Exception {
		return strings(json, fieldPath);
	}

	private static Object first(Object json, String fieldPath) throws Exception {
		List<Object> values = found(json, fieldPath);
		// Reaching this means the path matched but found only empty arrays, because found already
		// threw when nothing matched.
		if (values.isEmpty())
			throw new Exception("Field " + fieldPath + " is an empty array");
		return values.get(0);
	}

	private static Data[] numbers(Object json, String fieldPath) throws Exception {
		List<Object> values = found(json, fieldPath);
		Data[] data = new Data[values.size()];
		for (int i = 0; i < data.length; i++)
			data[i] = new Data(toNumber(values.get(i), fieldPath));
		return data;
	}

	private static String[] strings(Object json, String fieldPath) throws Exception {
		List<Object> values = found(json, fieldPath);
		String[] text = new String[values.size()];
		for (int i = 0; i < text.length; i++)
			text[i] = values.get(i).toString();
		return text;
	}

	/** The values at the path; throws when the path matches nothing. */
	private static List<Object> found(Object json, String fieldPath) throws Exception {
		List<Object> values = values(json, fieldPath);
		// select runs a second time only when the flattened list is empty. This tells a path that
		// matched nothing, which throws, from one that matched only empty arrays, which returns
		// the empty list.
		if (values.isEmpty() && select(json, fieldPath).isEmpty())
			throw new Exception("No field " + fieldPath);
		return values;
	}

	private static double toNumber(Object value, String fieldPath) throws Exception {
		// Numbers and booleans convert directly (true is 1.0, false is 0.0). Anything else, such
		// as the text "12.5", is parsed after trimming, and JSON null or other text throws.
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean) value) ? 1.0 : 0.0;
		try {
			return Double.parseDouble(value.toString().trim());
		} catch (NumberFormatException ex) {
			throw new Exception("Field " + fieldPath + " is not a number: " + value);
		}
	}

	private static List<Object> values(Object json, String fieldPath) {
		List<Object> values = new ArrayList<>();
		for (Object match : select(json, fieldPath))
			flatten(match, values);
		return values;
	}

	private static void flatten(Object value, List<Object> values) {
		// Nested arrays are flattened recursively, so [[1, 2], [3]] gives 1, 2, 3.
		if (value instanceof JSONArray) {
			for (Object element : (JSONArray) value)
				flatten(element, values);
		} else {
			values.add(value);
		}
	}

	/** The nodes the path leads to, in document order. */
	private static List<Object> select(Object json, String fieldPath) {
		List<Object> nodes = new ArrayList<>();
		nodes.add(json);
		if (fieldPath == null || fieldPath.trim().isEmpty())
			return nodes;
		// The -1 limit keeps empty steps at the end, so "a." or "a..b" fails below instead of
		// being silently shortened.
		for (String step : fieldPath.trim().split("\\.", -1)) {
			int bracket = step.indexOf('[');
			String name = (bracket < 0 ? step : step.substring(0, bracket)).trim();
			List<Integer> indexes = new ArrayList<>();
			if (bracket >= 0) {
				Matcher matcher = INDEX.matcher(step.substring(bracket));
				int end = 0;
				// Indexes must follow one another with nothing in between; "list[0][1]" gives [0,
				// 1], while "list[x]" or "list[0]z" leaves end short of the step's length and
				// throws.
				while (matcher.find() && matcher.start() == end) {
					indexes.add(Integer.parseInt(matcher.group(1)));
					end = matcher.end();
				}
				if (end != step.length() - bracket || indexes.isEmpty())
					throw new IllegalArgumentException("Invalid field path " + fieldPath);
			}
			// A step needs a name or at least one index; "[2]" alone is valid and applies its
			// index to the current nodes.
			if (name.isEmpty() && indexes.isEmpty())
				throw new IllegalArgumentException("Invalid field path " + fieldPath);
			List<Object> next = new ArrayList<>();
			for (Object node : nodes) {
				// With no name, the nodes pass through unchanged so that the indexes act on them
				// directly.
				if (name.isEmpty())
					next.add(node);
				else
					field(node, name, next);
			}
			for (int index : indexes) {
				List<Object> elements = new ArrayList<>();
				for (Object node : next) {
					// An index past an array's end, or on a value that is not an array, drops that
					// node instead of failing; e.g. "list[5]" on a three-element list matches
					// nothing.
					if (node instanceof JSONArray && index < ((JSONArray) node).length())
						elements.add(((JSONArray) node).get(index));
				}
				next = elements;
			}
			// Traced for "list[0].main.temp" on {"list":[{"main":{"temp":5}}]}: the first step
			// gives the list and then its element 0, "main" gives the inner object, and "temp"
			// gives 5.
			nodes = next;
		}
		return nodes;
	}

	/** Adds the named field of an object, or of each object in an array. */
	private static void field(Object node, String name, List<Object> out) {
		// A missing field adds nothing. An array is searched element by element, through nested
		// arrays too, and any other value, such as a number, yields nothing.
		if (node instanceof JSONObject) {
			if (((JSONObject) node).has(name))
				out.add(((JSONObject) node).get(name));
		} else if (node instanceof JSONArray) {
			for (Object element : (JSONArray) node)
				field(element, name, out);
		}
	}
}
