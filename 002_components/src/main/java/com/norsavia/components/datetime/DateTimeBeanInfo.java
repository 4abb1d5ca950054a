/*
 * Supplies the design tool with the DateTime component's icon, customizer, tooltip and help page
 * path.
 */
package com.norsavia.components.datetime;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class DateTimeBeanInfo implements GAppBeanInfo{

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
			icon = new ImageIcon(getClass().getResource("datetime32.png"));
			break;


		case 24:
			icon = new ImageIcon(getClass().getResource("datetime24.png"));
			break;
			
		case 16:
			icon = new ImageIcon(getClass().getResource("datetime16.png"));
			break;
		}
		
		return icon;
	}

	public GAppBeanCustomizer getBeanCustomizer() {
		return new DateTimeCustomizer();
	}

	public String getBeanTooltip() {
		return "Get Current Time or Calculate Time";
	}
    public String getHelpFile()
    {
        // Joins the docs directory with datetime and index.html using the platform separator, and
        // returns the absolute path.
        return new File(PlatformSettings.GetDocsDirectory(), "datetime" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
    }
}
