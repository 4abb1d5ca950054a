/*
 * Supplies the design tool with the repeater's icon, customizer, tooltip and help page path.
 */
package com.norsavia.components.repeater;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class RepeaterBeanInfo implements GAppBeanInfo {

	public ImageIcon getIcon(int iconSize) {

		// Only sizes 16 and 24 have their own images; every other size gets the 32 image.
		switch (iconSize) {
		case 16:
			return new ImageIcon(getClass().getResource("repeater16.png"));
		case 24:
			return new ImageIcon(getClass().getResource("repeater24.png"));
		default:
			return new ImageIcon(getClass().getResource("repeater32.png"));

		}

	}

	public GAppBeanCustomizer getBeanCustomizer() {
		return new RepeaterCustomizer();
	}

	public String getBeanTooltip() {
		return "Repeat a logic for a given number of times";
	}

	/**
	 * Builds an absolute path to repeater/index.html under the platform docs directory, using the
	 * system file separator.
	 */
	public String getHelpFile() {
		return new File(PlatformSettings
				.GetDocsDirectory(),
				"repeater" + System.getProperty("file.separator")
						+ "index.html").getAbsolutePath();
	}

}
