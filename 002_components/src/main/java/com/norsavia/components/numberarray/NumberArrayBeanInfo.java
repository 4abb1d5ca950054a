/*
 * Describes the NumberArray component to the design tool: an icon picked by size, its customizer,
 * its tooltip, and the absolute path to its help page.
 */
package com.norsavia.components.numberarray;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class NumberArrayBeanInfo implements GAppBeanInfo {

	public ImageIcon getIcon(int iconSize) {
		// Sizes 16 and 24 get their matching images; any other size falls back to the 32-pixel
		// icon.
		switch(iconSize) {
			case 16:
				return new ImageIcon(getClass().getResource("numberarray16.png"));
                
			case 24:
				return new ImageIcon(getClass().getResource("numberarray24.png"));
                
			default:
				return new ImageIcon(getClass().getResource("numberarray32.png"));
		}
	}

	public GAppBeanCustomizer getBeanCustomizer() {
		return new NumberArrayCustomizer();
	}

	public String getBeanTooltip() {
		return "Define an number array variable";
	}

	public String getHelpFile() {
        // Resolves to numberarray/index.html under the platform docs directory.
        return new File(PlatformSettings.GetDocsDirectory(), "numberarray" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
	}
}
