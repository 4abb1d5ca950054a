/*
 * Supplies the design tool with the FileOut component's icons, settings customizer, tooltip and
 * help page location.
 */
package com.norsavia.components.fileout;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class FileOutBeanInfo implements GAppBeanInfo {

    /**
     * Only 16 and 24 get their own icons; every other size gets the 32-pixel image.
     */
    public ImageIcon getIcon(int iconSize) {
        switch (iconSize) {
            case 16:
                return new ImageIcon(this.getClass().getResource("fileout16.png"));
            case 24:
                return new ImageIcon(this.getClass().getResource("fileout24.png"));
        }
        return new ImageIcon(this.getClass().getResource("fileout32.png"));
    }
    
    public GAppBeanCustomizer getBeanCustomizer() {
    	return new FileOutCustomizer();
    }
    
    public String getBeanTooltip() {
        return "Write data to CSV File";
    }

	/**
	 * Resolves the docs directory, then fileout, then index.html, using the platform's file
	 * separator.
	 */
	public String getHelpFile() {
		return new File(PlatformSettings.GetDocsDirectory(), "fileout" + 
				System.getProperty("file.separator") + "index.html").getAbsolutePath();
	}
}
