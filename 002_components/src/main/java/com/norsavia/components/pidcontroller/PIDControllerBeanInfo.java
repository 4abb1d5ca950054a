/*
 * Supplies the design tool's metadata for the PID controller bean: icons loaded as class-relative
 * resources, a new customizer on each call, a tooltip and an absolute help file path.
 */
package com.norsavia.components.pidcontroller;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class PIDControllerBeanInfo implements GAppBeanInfo
{

	public ImageIcon getIcon(int iconSize)
	{
		
		// Only 16 and 24 have their own image; any other size, larger or smaller, gets the
		// 32-pixel icon.
		switch(iconSize) {
			case 16:
				return new ImageIcon(this.getClass().getResource("pidcontroller16.png"));
			case 24:
				return new ImageIcon(this.getClass().getResource("pidcontroller24.png"));
			default:
				return new ImageIcon(this.getClass().getResource("pidcontroller32.png"));
		}
	}

	public GAppBeanCustomizer getBeanCustomizer()
	{
		return new PIDControllerCustomizer();
	}

	public String getBeanTooltip()
	{
		return "Implements a PID controller";
	}

	public String getHelpFile()
	{
		// Builds pidcontroller/index.html under the platform docs directory, joined with the
		// system file separator.
		return new File(PlatformSettings.GetDocsDirectory(), "pidcontroller" + 
				System.getProperty("file.separator") + "index.html").getAbsolutePath();
	}

	public int getSupportedProduct()
	{
		return 1;
	}

}
