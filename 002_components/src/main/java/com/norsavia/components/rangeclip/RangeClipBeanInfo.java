/*
 * Describes the range clip component to the design tools: its icon at a requested size, its
 * customizer, its tooltip and the path of its help page. Sizes 16 and 24 get their own images, and
 * any other size falls back to the 32-pixel icon.
 */
package com.norsavia.components.rangeclip;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class RangeClipBeanInfo implements GAppBeanInfo {

	public ImageIcon getIcon(int iconSize) {
		switch (iconSize) {
		case 16:
			return new ImageIcon(this.getClass().getResource("rangeclip16.png"));
		case 24:
			return new ImageIcon(this.getClass().getResource("rangeclip24.png"));

		default:
			return new ImageIcon(this.getClass().getResource("rangeclip32.png"));
		}
	}

	public GAppBeanCustomizer getBeanCustomizer() {
		return new RangeClipCustomizer();
	}

	public String getBeanTooltip() {
		return "Clip a variable to be within a given Min/Max";
	}

	/**
	 * Builds the absolute path to rangeclip/index.html under the platform docs directory.
	 */
	public String getHelpFile() {
		return new File(PlatformSettings.GetDocsDirectory(),
				"rangeclip" + System.getProperty("file.separator")
						+ "index.html").getAbsolutePath();
	}
}
