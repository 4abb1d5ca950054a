/*
 * Editors show getComponent's panel. validateConfig checks entries without touching the
 * configuration, which changes only in commit.
 */
package com.norsavia.datalinks.ui;

import javax.swing.JComponent;

/**
 * The panel on which the settings particular to a link type are edited. It edits copies;
 * commit() writes them into the configuration.
 */
public interface IDataLinkEditor
{
	JComponent getComponent();

	/**
	 * Checks the entries; shows a message and returns false for the first one that is wrong.
	 */
	boolean validateConfig();

	void commit();
}
