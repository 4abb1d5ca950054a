/*
 * Supplies the design tool's metadata for ModelDCC: icons at 16, 24 and 32 pixels, a tooltip, the
 * path of its HTML help page under the docs directory, and a new ModelDCCCustomizer each time one
 * is requested.
 */
package com.norsavia.components.modeldcc;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class ModelDCCBeanInfo implements GAppBeanInfo {

	public ImageIcon getIcon(int iconSize) {
		switch (iconSize) {
		case 16:
			return new ImageIcon(getClass().getResource("modeldcc16.png"));
		case 24:
			return new ImageIcon(getClass().getResource("modeldcc24.png"));
		case 32:
			return new ImageIcon(getClass().getResource("modeldcc32.png"));
		}
		// Any other size falls back to the 32-pixel icon.
		return new ImageIcon(getClass().getResource("modeldcc32.png"));
	}

	public GAppBeanCustomizer getBeanCustomizer() {
		return new ModelDCCCustomizer();
	}

	public String getBeanTooltip() {
		return "Calculate Model DCC";
	}

	public String getHelpFile() {
		return new File(PlatformSettings.GetDocsDirectory(), "modeldcc"
				+ System.getProperty("file.separator") + "index.html")
				.getAbsolutePath();
	}

	public int getSupportedProduct() {
		return 1;
	}

}
