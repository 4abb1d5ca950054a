/*
 * Shows a help page in a read-only HTML pane inside a window. The constructor wires a hyperlink
 * listener that sends each clicked link back through showPage, so links open in the same pane.
 * showPage loads only file and jar URLs, and in every other case writes an error page into the
 * pane.
 */
package com.norsavia.utils.ui;

import java.awt.BorderLayout;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;

/**
 * A window showing an HTML page shipped with the program, such as a component's help page. Links
 * to other such pages open in the same window; closing it only disposes of it.
 */
public class HTMLViewer extends JFrame {
	private static final long serialVersionUID = 1L;

	private final JEditorPane pane = new JEditorPane();

	/**
	 * @param page the page to show; a page that cannot be read shows the reason instead
	 */
	public HTMLViewer(URL page) {
		super("Help");
		pane.setEditable(false);
		pane.setContentType("text/html");
		pane.addHyperlinkListener(e -> {
			// Only ACTIVATED events navigate, so hovering a link does nothing; a link whose href
			// does not form a URL gives a null getURL and is ignored.
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
				showPage(e.getURL());
			}
		});
		getContentPane().add(new JScrollPane(pane), BorderLayout.CENTER);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		showPage(page);
		setSize(640, 520);
		setLocationByPlatform(true);
	}

	private void showPage(URL page) {
		try {
			if (page == null)
				throw new IOException("the page is missing");
			if (!"file".equals(page.getProtocol()) && !"jar".equals(page.getProtocol()))
				throw new IOException("only pages shipped with the program are shown");
			pane.setPage(page);
		} catch (Exception ex) {
			// The content type is set again so the error text is rendered as HTML, whatever the
			// failed load left in place.
			pane.setContentType("text/html");
			pane.setText("<html><body><p>Cannot show " + page + ": " + ex.getMessage() + "</p></body></html>");
		}
	}
}
