/*
 * Supplies the design tool with the mixed matrix component's icons, a new customizer per call, a
 * tooltip and the help page path; the icons are loaded from resources beside this class.
 */
package com.norsavia.components.mixedmatrix;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class MixedMatrixBeanInfo
	implements GAppBeanInfo
{
	/**
	 * Only 16 and 24 have their own images, so any other size, such as 48, gets the 32-pixel icon.
	 */
	public ImageIcon getIcon(int iconSize) {
		switch (iconSize) {
			case 16:
				return new ImageIcon( getClass().getResource("mixedmatrix16.png" ) );
			case 24:
				return new ImageIcon( getClass().getResource("mixedmatrix24.png" ) );
			default:
				return new ImageIcon( getClass().getResource("mixedmatrix32.png" ) );
		}
	}

	public GAppBeanCustomizer getBeanCustomizer() {
		return new MixedMatrixCustomizer();
	}
	
	public String getBeanTooltip() {
		return "Define Mixed Matrix Data";
	}

	/**
	 * Resolves mixedmatrix/index.html under the docs directory; the file's existence is not
	 * checked.
	 */
	public String getHelpFile() {
		return new File(PlatformSettings.GetDocsDirectory(), 
                "mixedmatrix" + System.getProperty("file.separator") + "index.html").
                getAbsolutePath();
	}
}
