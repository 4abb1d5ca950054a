/*
 * Detects HTML with one precompiled pattern searched anywhere in the text. A tag needs a letter
 * right after '<' or '</', so "x<5" does not match while "<br/>", "<!--" and "&amp;" do.
 */
package com.norsavia.utils.text;

import java.util.regex.Pattern;

/**
 * String checks.
 */
public final class StringUtilities {
	/** An opening, closing or empty tag (<b>, </td>, <br/>), a comment, or a character entity. */
	private static final Pattern HTML = Pattern.compile(
			"<\\s*/?\\s*[a-zA-Z][a-zA-Z0-9-]*(\\s[^<>]*)?/?\\s*>|<!--|&(#[0-9]+|#x[0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);");

	private StringUtilities() {
	}

	/**
	 * @return true if the text holds HTML markup (a tag or an entity), false for plain text such
	 *         as "a < b" and for null
	 */
	public static boolean containsHtml(String text) {
		return text != null && HTML.matcher(text).find();
	}
}
