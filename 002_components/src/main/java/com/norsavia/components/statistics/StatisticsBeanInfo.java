/*
 * Describes the Statistics component to the design tool: a sized icon, its customizer, a tooltip
 * and the path of its help page in the docs directory.
 */
package com.norsavia.components.statistics;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class StatisticsBeanInfo implements GAppBeanInfo {

	public ImageIcon getIcon(int iconSize) {
		// Sizes 16 and 24 get their own images, and any other size falls back to the 32-pixel
		// icon.
		switch (iconSize) {
			case 16:
				return new ImageIcon(getClass().getResource("statistics16.png"));
			case 24:
				return new ImageIcon(getClass().getResource("statistics24.png"));
		}

		return new ImageIcon(getClass().getResource("statistics32.png"));
	}

	public GAppBeanCustomizer getBeanCustomizer() {
		return new StatisticsCustomizer();
	}
	
	public String getBeanTooltip() {
		return "Calculate State Statistics for a Variable";
	}
	
	public String getHelpFile() {
		// Builds the absolute path of the help page under a statistics folder in the docs
		// directory.
		return new File(PlatformSettings.GetDocsDirectory(), "statistics" + System.getProperty("file.separator") +"index.html").getAbsolutePath();
	}
}
