/*
 * Collects the plain text of an HTML string by passing itself as callback to the Swing HTML
 * parser. parse clears the buffer and handleText appends each text run with nothing between runs,
 * so one instance serves one parse at a time.
 */
package com.norsavia.utils.text;

import java.io.IOException;
import java.io.StringReader;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * The text of an HTML fragment without its markup: parse("&lt;html&gt;&lt;b&gt;On&lt;/b&gt;&lt;/html&gt;")
 * gives "On".
 */
public class Html2Text extends HTMLEditorKit.ParserCallback {
	private final StringBuilder text = new StringBuilder();

	public void parse(String html) throws IOException {
		text.setLength(0);
		// The final true tells the parser to ignore any charset the markup declares, since it
		// reads characters, not bytes.
		new ParserDelegator().parse(new StringReader(html), this, true);
	}

	@Override
	public void handleText(char[] data, int pos) {
		text.append(data);
	}

	public String getText() {
		return text.toString();
	}
}
