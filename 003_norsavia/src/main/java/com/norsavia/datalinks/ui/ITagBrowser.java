/*
 * After showDialog returns, getSelectedTags gives the pick, and the returned status tells whether
 * it was confirmed.
 */
package com.norsavia.datalinks.ui;

import com.norsavia.datalinks.LinkTagInfo;

/**
 * A modal dialog that picks tags of a link.
 */
public interface ITagBrowser
{
	int OK = 1;
	int CANCEL = 2;

	/**
	 * Shows the dialog and waits until it is closed.
	 * @return OK (1) or CANCEL (2)
	 */
	int showDialog();

	/** The picked tags; empty when none. */
	LinkTagInfo[] getSelectedTags();
}
