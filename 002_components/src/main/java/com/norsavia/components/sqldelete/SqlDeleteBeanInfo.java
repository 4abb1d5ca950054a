/*
 * Describes the SQL delete component to the design tool: its icon at a requested size, the
 * customizer that edits it, its tooltip and the absolute path of its help page.
 */
package com.norsavia.components.sqldelete;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class SqlDeleteBeanInfo implements GAppBeanInfo {

	public ImageIcon getIcon(int iconSize) {
		// Sizes 16 and 24 get their own image; every other size, including 32, falls back to the
		// 32-pixel resource.
		switch (iconSize) {
			case 16:
				return new ImageIcon(this.getClass().getResource("sqldelete16.png"));
			case 24:
				return new ImageIcon(this.getClass().getResource("sqldelete24.png"));
			default:
				return new ImageIcon(this.getClass().getResource("sqldelete32.png"));
		}
	}

	public GAppBeanCustomizer getBeanCustomizer() {
		return new SqlDeleteCustomizer();
	}

	public String getBeanTooltip() {
		return "Delete rows from a SQL table";
	}

	public String getHelpFile() {
		return new File(PlatformSettings.GetDocsDirectory(), "sqldelete" + 
				System.getProperty("file.separator") + "index.html").getAbsolutePath();
	}
}
