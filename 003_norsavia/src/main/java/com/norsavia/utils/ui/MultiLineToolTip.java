/*
 * Turns plain tip text into HTML so Swing renders its line breaks: &, < and > are escaped, & first
 * so the entities added after it are not escaped again, and each newline becomes a br tag. Text
 * that already starts with an html tag, in any case, passes unchanged.
 */
package com.norsavia.utils.ui;

import javax.swing.JToolTip;

/**
 * A tooltip that shows the line breaks of its text.
 */
public class MultiLineToolTip extends JToolTip {
	private static final long serialVersionUID = 1L;

	@Override
	public void setTipText(String tipText) {
		if (tipText != null && !tipText.toLowerCase().startsWith("<html>"))
			tipText = "<html>" + tipText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					.replace("\n", "<br>") + "</html>";
		super.setTipText(tipText);
	}
}
