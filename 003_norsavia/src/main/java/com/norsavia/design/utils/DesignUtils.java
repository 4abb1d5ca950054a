/*
 * Scans Java source text one character at a time and tests each dotted name found in code against
 * the design's number variables. Comments, string and char literals, and number literals are
 * skipped, so their text is never tested. The variable previous remembers what came just before a
 * name, so that a name reached through a '.' is left out.
 */
package com.norsavia.design.utils;

import java.util.LinkedHashSet;

import com.norsavia.design.Design;

/**
 * Helpers that read a design.
 */
public final class DesignUtils {

	private DesignUtils() {
	}

	/**
	 * The design's number variables ("Component.Variable") named in Java code, each once, in the
	 * order they first appear. Names inside string or char literals and comments, and names after a
	 * '.', do not count; so "Math.abs(Pump.Flow) + Pump.Flow" gives {"Pump.Flow"} unless a component
	 * is called Math. A null design or code gives none.
	 */
	public static String[] extractVariablesFromCode(String javaCode, Design design) {
		LinkedHashSet<String> vars = new LinkedHashSet<String>();
		if (javaCode == null || design == null) {
			return new String[0];
		}
		int i = 0;
		int n = javaCode.length();
		// The last non-blank character seen, set to 'a' after a name and '0' after a number. It
		// starts as a space, so a name at the very start of the code counts.
		char previous = ' ';
		while (i < n) {
			char c = javaCode.charAt(i);
			if (c == '/' && i + 1 < n && javaCode.charAt(i + 1) == '/') {
				int end = javaCode.indexOf('\n', i);
				// i stops on the newline itself, and the last branch then steps over it.
				i = end < 0 ? n : end;
			} else if (c == '/' && i + 1 < n && javaCode.charAt(i + 1) == '*') {
				int end = javaCode.indexOf("*/", i + 2);
				i = end < 0 ? n : end + 2;
			} else if (c == '"' || c == '\'') {
				i++;
				// A backslash skips the character after it too, so the escaped quote in "a\"b"
				// does not end the literal. An unclosed literal runs to the end of the code.
				while (i < n && javaCode.charAt(i) != c) {
					i += javaCode.charAt(i) == '\\' ? 2 : 1;
				}
				i++;
				previous = c;
			} else if (Character.isJavaIdentifierStart(c)) {
				int start = i;
				// A dot joins the name only when a name character follows it. So Pump.Flow.max is
				// read whole and only its first two parts are tested, while in "x." the name stops
				// before the dot.
				while (i < n && (Character.isJavaIdentifierPart(javaCode.charAt(i))
						|| (javaCode.charAt(i) == '.' && i + 1 < n && Character.isJavaIdentifierStart(javaCode.charAt(i + 1))))) {
					i++;
				}
				String[] parts = javaCode.substring(start, i).split("\\.");
				// The previous != '.' test drops names reached through a result, as in
				// getX().Pump.Flow, where the last character before Pump is '.'.
				if (previous != '.' && parts.length >= 2 && design.isValidNumberVariable(parts[0] + "." + parts[1])) {
					vars.add(parts[0] + "." + parts[1]);
				}
				previous = 'a';
			} else if (Character.isDigit(c)) {
				// a number such as 1.5e3 or 2d, whose letters are no names
				while (i < n && (Character.isLetterOrDigit(javaCode.charAt(i)) || javaCode.charAt(i) == '.')) {
					i++;
				}
				previous = '0';
			} else {
				if (!Character.isWhitespace(c)) {
					previous = c;
				}
				i++;
			}
		}
		return vars.toArray(new String[vars.size()]);
	}
}
