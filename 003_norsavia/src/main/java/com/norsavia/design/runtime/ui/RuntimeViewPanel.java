/*
 * Base Swing panel for runtime views; close and resetRuntimeViewData are empty here, so a panel
 * that listens to live data or gathers it overrides them.
 */
package com.norsavia.design.runtime.ui;

import javax.swing.JPanel;

/**
 * The panel a component shows in the runtime viewer.
 */
public class RuntimeViewPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public RuntimeViewPanel() {
		super();
	}

	/**
	 * Called when the viewer closes the panel: stop listening to the live data.
	 */
	public void close() {
	}

	/**
	 * The viewer's "Reset": clear the data the panel has gathered.
	 */
	public void resetRuntimeViewData() {
	}
}
