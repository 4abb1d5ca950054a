/*
 * On focus loss the caret is hidden as DefaultCaret does, but the selection highlight stays
 * painted instead of being hidden.
 */
package com.norsavia.utils.ui;

import java.awt.event.FocusEvent;

import javax.swing.text.DefaultCaret;

/**
 * A caret that keeps the selection shown while the text component is not focused, for example
 * while a chooser that will replace the selection is open.
 */
public class SelectionPreservingCaret extends DefaultCaret {
	private static final long serialVersionUID = 1L;

	public void focusLost(FocusEvent e) {
		setVisible(false);
		setSelectionVisible(true);
	}
}
