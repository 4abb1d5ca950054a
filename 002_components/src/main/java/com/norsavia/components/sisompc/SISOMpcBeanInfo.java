/*
 * Supplies the design tool with the predictive controller's icon, customizer panel, tooltip text,
 * help page path and product code, each built fresh on every call.
 */
package com.norsavia.components.sisompc;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class SISOMpcBeanInfo implements GAppBeanInfo {
	public ImageIcon getIcon(int iconSize) {
		// Only sizes 16 and 24 get their own image; any other size, such as 48, falls back to the
		// 32 pixel icon.
		switch (iconSize) {
		case 16:
			return new ImageIcon(getClass().getResource("sisompc16.png"));
		case 24:
			return new ImageIcon(getClass().getResource("sisompc24.png"));
		}
		return new ImageIcon(getClass().getResource("sisompc32.png"));
	}

	public GAppBeanCustomizer getBeanCustomizer() {
		return new SISOMpcCustomizer();
	}

	public String getBeanTooltip() {
		return "Model Predictive Controller";
	}

	public String getHelpFile() {
		// The help page path is index.html inside a sisompc folder under the docs directory.
		return new File(PlatformSettings.GetDocsDirectory(), "sisompc" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
	}
	
	public int getSupportedProduct() {
		return 1;
	}	
}
