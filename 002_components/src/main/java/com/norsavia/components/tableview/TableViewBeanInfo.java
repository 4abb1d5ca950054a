/*
 * Supplies the table view's palette metadata: an icon for the requested size, the customizer, the
 * tooltip and the path to its help page.
 */
package com.norsavia.components.tableview;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class TableViewBeanInfo implements GAppBeanInfo {

	public ImageIcon getIcon(int iconSize) {
		// Only sizes 16 and 24 have their own images; any other size gets the 32-pixel icon.
		switch (iconSize) {
			case 16: return new ImageIcon(this.getClass().getResource("tableview16.png"));
			
			case 24: return new ImageIcon(this.getClass().getResource("tableview24.png"));
			
			default: return new ImageIcon(this.getClass().getResource("tableview32.png"));
		}
	}

	public GAppBeanCustomizer getBeanCustomizer() {
		return new TableViewCustomizer();
	}

	public String getBeanTooltip() {
		return "Define Table GUI for runtime data";
	}

	public String getHelpFile() {
    	// Resolves to tableview/index.html under the documentation directory and returns the
    	// absolute path.
    	return new File(PlatformSettings.GetDocsDirectory(), "tableview" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
	}
}
