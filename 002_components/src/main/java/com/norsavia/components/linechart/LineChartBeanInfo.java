/*
 * Describes the line chart to the designer: an icon for each requested size, the customizer that
 * edits it, a tooltip and the path of its help page.
 */
package com.norsavia.components.linechart;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class LineChartBeanInfo implements GAppBeanInfo {

	

	
	@Override
	public ImageIcon getIcon(int iconSize) {
		// Only 16 and 24 have their own images, so any other size, for example 20 or 48, gets the
		// 32-pixel icon.
		switch(iconSize) {
			case 16: return new ImageIcon(getClass().getResource("linechart16.png"));
			case 24: return new ImageIcon(getClass().getResource("linechart24.png"));
			default: return new ImageIcon(getClass().getResource("linechart32.png"));
		}
	}



	@Override
	public GAppBeanCustomizer getBeanCustomizer() {
		return new LineChartCustomizer();
	}

	@Override
	public String getBeanTooltip() {
		return "Time series chart";
	}

	@Override
	public String getHelpFile() {
		return new File(PlatformSettings.GetDocsDirectory(),
						"linechart" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
	}
	
}
