/*
 * Supplies the designer with the Fortran function component's icon, customizer, tooltip and help
 * page location.
 */
package com.norsavia.components.fortranfunction;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

/**
 * Component definition
 * 
 */
public class FortranFunctionBeanInfo implements GAppBeanInfo {
	public ImageIcon getIcon(int iconSize) {
		// Only sizes 16 and 24 have their own images; any other size, including 32, falls back to
		// the 32-pixel icon.
		switch (iconSize) {
		case 16: return new ImageIcon(getClass().getResource("fortranfunction16.png"));
		case 24: return new ImageIcon(getClass().getResource("fortranfunction24.png"));
		default: return new ImageIcon(getClass().getResource("fortranfunction32.png"));
		}
	}

	public GAppBeanCustomizer getBeanCustomizer() {
		return new FortranFunctionCustomizer();
	}

	public String getBeanTooltip() {
		return "Fortran Function Call";
	}

	/**
	 * Absolute path of the index page in the fortranfunction folder under the platform docs
	 * directory.
	 */
	public String getHelpFile() {
		return new File(PlatformSettings.GetDocsDirectory(), "fortranfunction" + File.separator + "index.html")
				.getAbsolutePath();
	}
}
