/*
 * Supplies the design tool's metadata for SqlCustom: icons loaded from resources beside this
 * class, the customizer editor, a tooltip and the path to its HTML help page.
 */
package com.norsavia.components.sqlcustom;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class SqlCustomBeanInfo implements GAppBeanInfo {

	public ImageIcon getIcon(int iconSize) {
		// Only sizes 16 and 24 have their own images; any other size gets the 32-pixel icon.
		switch (iconSize) {
			case 16:
				return new ImageIcon(this.getClass().getResource("sqlcustom16.png"));
			case 24:
				return new ImageIcon(this.getClass().getResource("sqlcustom24.png"));
			default:
				return new ImageIcon(this.getClass().getResource("sqlcustom32.png"));
		}
	}

	public GAppBeanCustomizer getBeanCustomizer() {
		return new SqlCustomCustomizer();
	}

	public String getBeanTooltip() {
		return "Run Custom SQL Query";
	}

	public String getHelpFile() {
		return new File(PlatformSettings.GetDocsDirectory(), "sqlcustom" + System.getProperty("file.separator")
				+ "index.html").getAbsolutePath();
	}

}
