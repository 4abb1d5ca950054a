/*
 * Supplies the editor-facing details for IfCondition: icons in three sizes loaded from resources
 * beside this class, a tooltip, a new IfConditionCustomizer on each call, and the help page path.
 */
package com.norsavia.components.ifcondition;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

/**
 * Provides information about the IfCondition
 * class including name, icon, help files, and customizer
 */
public class IfConditionBeanInfo implements GAppBeanInfo {

	/**
	 * Only 16 and 24 are matched exactly; any other size, such as 48, falls back to the 32-pixel
	 * icon.
	 */
	public ImageIcon getIcon(int size) {
		switch (size) {
			case 16:
				return new ImageIcon(getClass().getResource("ifcondition16.png"));
			case 24:
				return new ImageIcon(getClass().getResource("ifcondition24.png"));
			default:
				return new ImageIcon(getClass().getResource("ifcondition32.png"));
		}
	}

	public GAppBeanCustomizer getBeanCustomizer() {
		return new IfConditionCustomizer();
	}

	public String getBeanTooltip() {
		return "Simple Condition Check";
	}
	
	public String getHelpFile() {
		return new File(PlatformSettings.GetDocsDirectory(), "ifcondition" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
	}

}
