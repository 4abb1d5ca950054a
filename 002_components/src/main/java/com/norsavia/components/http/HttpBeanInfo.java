/*
 * Describes the HTTP component to the design tool by supplying its icon, editor, tooltip and help
 * page path.
 */
package com.norsavia.components.http;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class HttpBeanInfo implements GAppBeanInfo
{
	public ImageIcon getIcon(int iconSize)
	{
		// Only 16 and 24 have their own images, so any other size, such as 48, gets the 32-pixel
		// icon.
		switch (iconSize)
		{
		case 16:
			return new ImageIcon(getClass().getResource("http16.png"));

		case 24:
			return new ImageIcon(getClass().getResource("http24.png"));
		
		default:
			return new ImageIcon(getClass().getResource("http32.png"));
		}
	}
	
	public GAppBeanCustomizer getBeanCustomizer()
	{
		return new HttpCustomizer();
	}
	
	public String getBeanTooltip()
	{
		return "Perform a HTTP Request to a server";
	}
	

	public String getHelpFile()
	{
		// Resolves to http/index.html inside the platform docs directory, using the platform file
		// separator.
		return new File(PlatformSettings.GetDocsDirectory(),
				"http" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
	}
}
