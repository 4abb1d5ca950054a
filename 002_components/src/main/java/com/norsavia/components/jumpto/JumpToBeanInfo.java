/*
 * Supplies the editor's metadata for the jump component: an icon chosen by pixel size, its
 * customizer, a tooltip, and the absolute path of its help page under the platform docs directory.
 */
package com.norsavia.components.jumpto;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class JumpToBeanInfo implements GAppBeanInfo {

	@Override
	public ImageIcon getIcon(int iconSize) {
		// Only 16 and 24 have their own images; every other size, smaller or larger, gets the
		// 32-pixel icon.
		switch (iconSize) {
		case 16:
			return new ImageIcon(getClass().getResource("jumpto16.png"));
		case 24:
			return new ImageIcon(getClass().getResource("jumpto24.png"));
		default:
			return new ImageIcon(getClass().getResource("jumpto32.png"));
		}
	}

	@Override
	public GAppBeanCustomizer getBeanCustomizer() {
		return new JumpToCustomizer();
	}

	@Override
	public String getBeanTooltip() {
		return "Jump processing to a defined Start block";
	}

	@Override
	public String getHelpFile() {
		// Builds docsDir/jumpto/index.html using the system file separator.
		return new File(PlatformSettings.GetDocsDirectory(), "jumpto"+System.getProperty("file.separator")+"index.html").getAbsolutePath();
	}

}
