package com.norsavia.design.runtime.ui;

/**
 * Told when a link in a runtime view is clicked.
 */
public interface ILinkListener {
	/** @param link the name of the component whose view the link leads to */
	void linkClicked(String link);
}
