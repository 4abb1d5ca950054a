/*
 * Supplies the design tool with the FifoArray component's icon, customizer, tooltip and help page
 * path.
 */
package com.norsavia.components.fifoarray;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class FifoArrayBeanInfo implements GAppBeanInfo {

	/**
	 * Sizes 24 and 16 get their own images. Size 32 and any other size use the 32-pixel image,
	 * which is loaded from this class's package.
	 */
	public ImageIcon getIcon(int size) 
	{
		ImageIcon icon;
		
		switch (size) {
		case 32:
		default:
			icon = new ImageIcon(getClass().getResource("fifoarray32.png"));
			break;


		case 24:
			icon = new ImageIcon(getClass().getResource("fifoarray24.png"));
			break;
			
		case 16:
			icon = new ImageIcon(getClass().getResource("fifoarray16.png"));
			break;
		}
		
		return icon;
	}

	public GAppBeanCustomizer getBeanCustomizer() {
		return new FifoArrayCustomizer();
	}

	public String getBeanTooltip() {
		return "FIFO Array";
	}
	
    public String getHelpFile()
    {
        // Joins the docs directory with fifoarray and index.html using the platform separator, and
        // returns the absolute path.
        return new File(PlatformSettings.GetDocsDirectory(), "fifoarray" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
    }

}
