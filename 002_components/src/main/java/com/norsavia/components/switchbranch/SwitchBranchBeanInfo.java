/*
 * Supplies the SwitchBranch component's metadata to the design tool: icons at three sizes, a fresh
 * customizer panel, tooltip text and the path to its help page.
 */
package com.norsavia.components.switchbranch;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

/**
 * BeanInfo for the SwitchBranch component.
 */
public class SwitchBranchBeanInfo implements GAppBeanInfo {

	public ImageIcon getIcon(int iconSize)
	{
		// Only 16 and 24 get their own image; any other size, for example 48, falls through to the
		// 32-pixel icon.
		switch (iconSize)
		{
		case 16:
			return new ImageIcon(getClass().getResource("switchbranch16.png"));

		case 24:
			return new ImageIcon(getClass().getResource("switchbranch24.png"));

		case 32:
		default:
			return new ImageIcon(getClass().getResource("switchbranch32.png"));
		}
	}




	public GAppBeanCustomizer getBeanCustomizer() {
		return new SwitchBranchCustomizer();
	}



	public String getBeanTooltip() {
		return "Switch to a branch based on a condition";
	}



	public String getHelpFile() {
		// Builds an absolute path of the form <docs directory>/switchbranch/index.html, using the
		// platform's file separator.
		return new File(PlatformSettings.GetDocsDirectory(), "switchbranch" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
	}


}
