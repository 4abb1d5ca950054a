/*
 * Gives the editor the interpolation component's icon for a requested size, its customizer, its
 * tooltip text, and the absolute path of its help page in the platform docs directory.
 */
package com.norsavia.components.linearinterpolation;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class LinearInterpolationBeanInfo implements GAppBeanInfo {

	@Override
	public ImageIcon getIcon(int iconSize) {
		// Sizes other than 16 and 24 all fall back to the 32-pixel image.
		switch (iconSize) {
		case 16:
			return new ImageIcon(getClass().getResource("linearinterpolation16.png"));
		case 24:
			return new ImageIcon(getClass().getResource("linearinterpolation24.png"));
		default:
			return new ImageIcon(getClass().getResource("linearinterpolation32.png"));
		}
	}

	@Override
	public GAppBeanCustomizer getBeanCustomizer() {
		return new LinearInterpolationCustomizer();
	}

	@Override
	public String getBeanTooltip() {
		return "Perform Linear Interpolation";
	}

	@Override
	public String getHelpFile() {
		// Resolves to docsDir/linearinterpolation/index.html using the system file separator.
		return new File(PlatformSettings.GetDocsDirectory(), "linearinterpolation"+System.getProperty("file.separator")+"index.html").getAbsolutePath();
	}

}
