/*
 * Supplies the design tool with the JavaCall component's icon, customizer, tooltip and help page
 * location.
 */
package com.norsavia.components.javacall;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

/**
 * This class provides design-time information about the JavaCall bean.
 */
public class JavaCallBeanInfo implements GAppBeanInfo {

	/**
	 * Sizes 16 and 24 get their own image and any other size falls back to the 32-pixel one;
	 * images load relative to this class.
	 */
	public javax.swing.ImageIcon getIcon(int iconSize) {
		switch (iconSize) {
			case 16 :
				return new ImageIcon(getClass().getResource("javacall16.png"));
			case 24 :
				return new ImageIcon(getClass().getResource("javacall24.png"));
		}
		return new ImageIcon(getClass().getResource("javacall32.png"));
	}

	public GAppBeanCustomizer getBeanCustomizer() {
		// A new customizer is created on each call.
		return (new JavaCallCustomizer());
	}

	public String getBeanTooltip() {
		return "Call Java Function";
	}

	public String getHelpFile() {
		// Resolves to docs directory, then javacall, then index.html, joined with the platform
		// separator and returned as an absolute path.
		return new File(PlatformSettings.GetDocsDirectory(), "javacall" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
	}
}
