/*
 * Static helpers for text the program parses and writes: splitting on a delimiter, cleaning names,
 * reading array subscripts, formatting doubles without an exponent, and renaming identifiers in
 * Java source through a token map. None of them keeps state between calls.
 */
package com.norsavia.utils.text;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

/**
 * Static string helpers: null-safe equality, tokenizing and number formatting.
 */
public final class TextUtils {
	private static final int FORMAT_DECIMALS = 6;

	private TextUtils() {
	}

	/**
	 * Null-safe equality; arrays are compared element by element (deeply).
	 */
	public static boolean equals(Object a, Object b) {
		// Objects.deepEquals goes through Arrays.deepEquals for arrays, so two separate int[] {1,
		// 2} are equal, where Object.equals would say false.
		return Objects.deepEquals(a, b);
	}

	/**
	 * Null-safe: both null, or same length and equal elements.
	 */
	public static <T> boolean deepEquals(T[] a, T[] b) {
		return Arrays.deepEquals(a, b);
	}

	/**
	 * Splits on every delim. Empty tokens are kept, trailing ones too ("A,B," gives "A", "B", "");
	 * tokens are not trimmed. A null string gives an empty array.
	 */
	public static String[] tokenize(String s, char delim) {
		if(s == null) {
			return new String[0];
		}
		ArrayList<String> tokens = new ArrayList<String>();
		int start = 0;
		int idx;
		// Each delimiter ends a token and the next starts just after it, so two delimiters side by
		// side give an empty token: ",a" gives "" and "a".
		while((idx = s.indexOf(delim, start)) >= 0) {
			tokens.add(s.substring(start, idx));
			start = idx + 1;
		}
		// The text after the last delimiter is always added, so a string without the delimiter
		// comes back as its only token.
		tokens.add(s.substring(start));
		return tokens.toArray(new String[tokens.size()]);
	}

	/**
	 * Same as tokenize(s, delim), each token trimmed when trim is set.
	 */
	public static String[] tokenize(String s, char delim, boolean trim) {
		String[] tokens = tokenize(s, delim);
		if(trim) {
			for(int i = 0; i < tokens.length; i++) {
				tokens[i] = tokens[i].trim();
			}
		}
		return tokens;
	}

	/**
	 * Splits on delim into at most maxTokens tokens; the last one keeps the rest of the string
	 * ("a:b:c:d" with 3 gives "a", "b", "c:d").
	 */
	public static String[] tokenize(String s, char delim, int maxTokens) {
		if(s == null) {
			return new String[0];
		}
		ArrayList<String> tokens = new ArrayList<String>();
		int start = 0;
		int idx;
		// The size test stops splitting once maxTokens - 1 tokens are taken, leaving the remainder
		// for the final add; a maxTokens of 1 or less gives the whole string as one token.
		while(tokens.size() < maxTokens - 1 && (idx = s.indexOf(delim, start)) >= 0) {
			tokens.add(s.substring(start, idx));
			start = idx + 1;
		}
		tokens.add(s.substring(start));
		return tokens.toArray(new String[tokens.size()]);
	}

	/**
	 * Trims and removes one pair of surrounding double quotes ("\"a b\"" gives "a b"). Null stays
	 * null.
	 */
	public static String StripDoubleQuotes(String s) {
		if(s == null) {
			return null;
		}
		String t = s.trim();
		// The length test keeps a lone '"' from counting as both opening and closing quote; only
		// one pair is removed, so ""a"" gives "a" with its inner quotes.
		if(t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
			return t.substring(1, t.length() - 1);
		}
		return t;
	}

	/**
	 * Every character that is not an ASCII letter, digit or underscore becomes '_'
	 * ("Flow Chart" gives "Flow_Chart"). Null stays null.
	 */
	public static String ToAlphaNumericAndUnderscore(String s) {
		if(s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Only ASCII ranges pass, so accented letters such as 'é' also become '_'.
			boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
			sb.append(ok ? c : '_');
		}
		return sb.toString();
	}

	/**
	 * Trimmed contents of each top-level [...] ("Values[i][idx[0]]" gives "i", "idx[0]"). No
	 * brackets give an empty array; an unclosed bracket gives the rest of the string.
	 */
	public static String[] GetArraySubscripts(String s) {
		ArrayList<String> subscripts = new ArrayList<String>();
		if(s == null) {
			return new String[0];
		}
		int depth = 0;
		int start = -1;
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if(c == '[') {
				// Only the outermost '[' starts a subscript; inner ones just raise depth. Tracing
				// "a[b[0]]": '[' at 1 sets depth 1 and start 2, the inner '[' gives depth 2, the
				// first ']' gives 1, the last ']' gives 0 and adds "b[0]".
				if(depth++ == 0) {
					start = i + 1;
				}
			}
			else if(c == ']' && depth > 0) {
				// A ']' with no open bracket never reaches here because of the depth > 0 test, so
				// "a]b" gives no subscript.
				if(--depth == 0) {
					subscripts.add(s.substring(start, i).trim());
				}
			}
		}
		if(depth > 0) {
			// An unclosed outer bracket keeps everything after it: "a[b" gives "b".
			subscripts.add(s.substring(start).trim());
		}
		return subscripts.toArray(new String[subscripts.size()]);
	}

	/**
	 * The array with s added at its end, unless s is null, blank or already in it (ignoring case);
	 * then the array itself. A null array counts as empty.
	 */
	public static String[] AddStringToArrayCheckIgnoreCase(String[] arr, String s) {
		if(arr == null) {
			arr = new String[0];
		}
		if(s == null || s.trim().isEmpty()) {
			return arr;
		}
		for(String a : arr) {
			// equalsIgnoreCase returns false for a null argument, so null elements in arr are
			// passed over.
			if(s.equalsIgnoreCase(a)) {
				return arr;
			}
		}
		// The result is a new array one longer; the input array is left as it is, so callers must
		// keep the returned one.
		String[] retval = Arrays.copyOf(arr, arr.length + 1);
		retval[arr.length] = s;
		return retval;
	}

	/**
	 * Display text of a number: at most 6 decimals (half up), no trailing zeros, '.' as decimal
	 * point, no grouping and no exponent. 1.5, 2.0 and 3.25 give "1.5", "2" and "3.25".
	 */
	public static String FormatDouble(double v) {
		if(Double.isNaN(v) || Double.isInfinite(v)) {
			// BigDecimal.valueOf throws NumberFormatException for NaN and infinities, so they are
			// written by Double.toString as "NaN", "Infinity" or "-Infinity".
			return Double.toString(v);
		}
		// valueOf goes through Double.toString, so 0.1 stays 0.1 rather than its binary expansion.
		// For 1.23456789, scale 6 half up gives 1.234568; for 2.0000004 it gives 2.000000, and
		// stripping gives 2.
		BigDecimal bd = BigDecimal.valueOf(v).setScale(FORMAT_DECIMALS, RoundingMode.HALF_UP).stripTrailingZeros();
		// A value that rounds to zero, such as 0.0000001 or -0.0, is written "0" whatever scale
		// stripTrailingZeros leaves.
		if(bd.signum() == 0) {
			return "0";
		}
		return bd.toPlainString();
	}

	/**
	 * CSV text of a number: all its digits, '.' as decimal point, no grouping and no exponent.
	 * 21.5, 2.0 and 0.1 give "21.5", "2" and "0.1".
	 */
	public static String FormatDoubleCsv(double v) {
		if(Double.isNaN(v) || Double.isInfinite(v)) {
			return Double.toString(v);
		}
		// No rounding, so every digit of the shortest double text is kept: 0.1 + 0.2 gives
		// "0.30000000000000004".
		return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
	}

	/**
	 * @throws NumberFormatException when s, trimmed, is not a number
	 */
	public static double toDouble(String s) {
		// A null s throws NullPointerException from trim.
		return Double.parseDouble(s.trim());
	}

	/**
	 * Java code with each name that is a key of tokens replaced by its value: names are whole
	 * identifiers or dotted ones ("Pump.Flow"), the longest key wins ("Pump.Flow.x" with the key
	 * "Pump.Flow" gives value + ".x"). Names inside string or char literals and comments, names
	 * after a '.' and the letters of numbers (1.5e3) are left alone. With x mapped to "_inputs[0]",
	 * "return Math.abs(x - 2);" gives "return Math.abs(_inputs[0] - 2);".
	 */
	public static String replaceTokensInJavaCode(String code, Map<String, String> tokens) {
		if(code == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(code.length());
		int i = 0;
		int n = code.length();
		// Holds the last non-blank character seen, or a marker for what came last ('a' after a
		// name, '0' after a number); a '.' here means the next name is a member access and is kept
		// as it is.
		char previous = ' ';
		while(i < n) {
			char c = code.charAt(i);
			int start = i;
			// A line comment is copied up to, but not including, its newline.
			if(c == '/' && i + 1 < n && code.charAt(i + 1) == '/') {
				int end = code.indexOf('\n', i);
				i = end < 0 ? n : end;
			}
			else if(c == '/' && i + 1 < n && code.charAt(i + 1) == '*') {
				// An unclosed block comment runs to the end of the code and is copied unchanged.
				int end = code.indexOf("*/", i + 2);
				i = end < 0 ? n : end + 2;
			}
			else if(c == '"' || c == '\'') {
				i++;
				while(i < n && code.charAt(i) != c) {
					// A backslash skips the next character, so an escaped quote does not end the
					// literal.
					i += code.charAt(i) == '\\' ? 2 : 1;
				}
				// min keeps i within the code when a literal is never closed.
				i = Math.min(i + 1, n);
				previous = c;
			}
			else if(Character.isJavaIdentifierStart(c)) {
				// A dot joins the name only when an identifier start follows it, so "Pump.Flow.x"
				// is read whole, but "a." or "a.5" stops at the dot.
				while(i < n && (Character.isJavaIdentifierPart(code.charAt(i))
						|| (code.charAt(i) == '.' && i + 1 < n && Character.isJavaIdentifierStart(code.charAt(i + 1))))) {
					i++;
				}
				String name = code.substring(start, i);
				int end = name.length();
				// Tries the whole dotted name, then drops the last ".part" each round:
				// "Pump.Flow.x" tries itself, then "Pump.Flow", and a match appends the value plus
				// ".x". With no dot left, lastIndexOf gives -1 and the loop ends with end <= 0.
				while(previous != '.' && end > 0) {
					String key = name.substring(0, end);
					if(tokens.containsKey(key)) {
						sb.append(tokens.get(key)).append(name.substring(end));
						break;
					}
					end = key.lastIndexOf('.');
				}
				// Reached without a replacement after a '.', or when no prefix was a key, so the
				// name is copied as it is.
				if(previous == '.' || end <= 0) {
					sb.append(name);
				}
				// The name was already appended, so continue skips the copy at the loop's end; 'a'
				// marks that a name came last.
				previous = 'a';
				continue;
			}
			else if(Character.isDigit(c)) {
				// Letters and dots are part of the number, so the 'e' of 1.5e3, the 'x' of 0x1F
				// and the 'L' of 10L are never taken as names.
				while(i < n && (Character.isLetterOrDigit(code.charAt(i)) || code.charAt(i) == '.')) {
					i++;
				}
				previous = '0';
			}
			else {
				// Blanks leave previous alone, so in "obj . x" the x is still treated as a member.
				if(!Character.isWhitespace(c)) {
					previous = c;
				}
				i++;
			}
			// Comments, literals, numbers and other characters are copied unchanged.
			sb.append(code, start, i);
		}
		return sb.toString();
	}
}
