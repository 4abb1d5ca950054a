/*
 * Supplies the design tool with the Parse JSON component's icons, its customizer, its tooltip and
 * the path to its help page.
 */
package com.norsavia.components.parsejson;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class ParseJsonBeanInfo implements GAppBeanInfo {

	public ImageIcon getIcon(int iconSize){
		// Only sizes 16 and 24 have their own images; any other size gets the 32-pixel icon.
		switch(iconSize){
			case 16:
				return new ImageIcon(getClass().getResource("parsejson16.png"));
			case 24:
				return new ImageIcon(getClass().getResource("parsejson24.png"));
			default:
				return new ImageIcon(getClass().getResource("parsejson32.png"));
		}
	}

	public GAppBeanCustomizer getBeanCustomizer() {
		return new ParseJsonCustomizer();
	}

	public String getBeanTooltip() {
		return "Parse JSON";
	}
	
	public String getHelpFile() {
		// Builds the absolute path of parsejson/index.html under the platform's docs directory.
		return new File(PlatformSettings.GetDocsDirectory(), "parsejson"+System.getProperty("file.separator")+"index.html").getAbsolutePath();
	}
}
