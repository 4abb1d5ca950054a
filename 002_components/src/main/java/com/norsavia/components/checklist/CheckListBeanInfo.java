/*
 * Supplies the design tool with the check list's icon, customizer, tooltip and help page. Icons
 * load from resources beside this class, and the help page lies under the platform docs directory.
 */
package com.norsavia.components.checklist;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

/**
 * Defines the bean information for the {@link CheckList}
 */
public class CheckListBeanInfo implements GAppBeanInfo {

	public CheckListBeanInfo() {
	}

	public ImageIcon getIcon(int size) {
		// Only sizes 16 and 24 have their own icons; any other size, such as 48, gets the 32 pixel
		// image.
		switch (size) {
		case 16: return new ImageIcon(getClass().getResource("checklist16.png"));
		case 24: return new ImageIcon(getClass().getResource("checklist24.png"));
		default:
			return new ImageIcon(getClass().getResource("checklist32.png"));
		}
	}

	public GAppBeanCustomizer getBeanCustomizer() {
		return new CheckListCustomizer();
	}

	public String getBeanTooltip() {
		return "Check a list of conditions";
	}

	public String getHelpFile() {
		return new File(PlatformSettings.GetDocsDirectory(),"checklist" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
	}
}
