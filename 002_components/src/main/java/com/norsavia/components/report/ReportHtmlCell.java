/*
 * Turns an HTML label cell value into report output. isHtml tells whether a value is such a label.
 * parse reads it with Jsoup and keeps the body's inner HTML, plus the style attributes of the html
 * and body elements joined into one string. mergeStyle then appends that string to the style the
 * table gives the cell.
 */
package com.norsavia.components.report;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * A table cell value written as an HTML label, such as "&lt;html&gt;&lt;b&gt;5&lt;/b&gt;&lt;/html&gt;"
 * or "&lt;html&gt;&lt;body style='color: red'&gt;Trip&lt;/body&gt;&lt;/html&gt;", which runtime
 * tables show formatted. In a report the html and body wrappers go: the content is put in the
 * cell and their style is added to the cell's.
 */
public class ReportHtmlCell {
	private final String content;
	private final String style;

	private ReportHtmlCell(String content, String style) {
		this.content = content;
		this.style = style;
	}

	/**
	 * @return true if the value is an HTML label: it starts with &lt;html&gt; (case ignored,
	 *         blanks around it too)
	 */
	public static boolean isHtml(String value) {
		return value != null && value.trim().toLowerCase().startsWith("<html");
	}

	public static ReportHtmlCell parse(String value) {
		Document doc = Jsoup.parse(value);
		// The html element's style comes first and the body's after it, so a setting given in both
		// takes the body's value.
		String style = joinStyles(doc.selectFirst("html").attr("style"), doc.body().attr("style"));
		return new ReportHtmlCell(doc.body().html(), style);
	}

	/**
	 * @param cellStyle the style the table gives the cell, or null
	 * @return that style with the label's own style after it (so the label's settings win), or
	 *         null when there is neither
	 */
	public String mergeStyle(String cellStyle) {
		String merged = joinStyles(cellStyle, style);
		return merged.isEmpty() ? null : merged;
	}

	/**
	 * @return the label's HTML without the html and body wrappers
	 */
	public String getContent() {
		return content;
	}

	private static String joinStyles(String first, String second) {
		String a = first == null ? "" : first.trim();
		String b = second == null ? "" : second.trim();
		if (a.isEmpty())
			return b;
		if (b.isEmpty())
			return a;
		// Example: "color: red;" and "font-size: 9pt" give "color: red; font-size: 9pt", and
		// "color: red" with no semicolon gets "; " between the two.
		return a.endsWith(";") ? a + " " + b : a + "; " + b;
	}
}
