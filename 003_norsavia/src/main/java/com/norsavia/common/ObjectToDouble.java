/*
 * Converts a loosely typed value to a double, mapping anything unusable, null included, to
 * -99999.0.
 */
package com.norsavia.common;

/**
 * Turns a value read from JSON into a number.
 */
public final class ObjectToDouble {
	private ObjectToDouble() {
	}

	/**
	 * @return the number of a Number, 1 or 0 for a Boolean, the parsed value of a numeric String,
	 *         otherwise the bad value -99999.0
	 */
	public static double toDouble(Object o) {
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		if (o instanceof Boolean)
			return ((Boolean) o) ? 1.0 : 0.0;
		if (o instanceof String) {
			try {
				// Trimmed first, so " 4.5 " gives 4.5; the text "true" is not a Boolean and gives
				// the bad value.
				return Double.parseDouble(((String) o).trim());
			} catch (NumberFormatException ex) {
				// not a number: the bad value below
			}
		}
		return -99999.0;
	}
}
