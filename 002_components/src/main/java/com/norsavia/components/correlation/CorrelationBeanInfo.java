/*
 * Supplies the editor metadata for Correlation: a sized icon, its customizer, a tooltip and the
 * path to its help page.
 */
package com.norsavia.components.correlation;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class CorrelationBeanInfo implements GAppBeanInfo
{
	@Override
	public ImageIcon getIcon(int iconSize)
	{
		// Sizes 16 and 24 get matching images, and any other size falls back to the 32-pixel
		// image.
		switch(iconSize)
		{
			case 16:
				return new ImageIcon(getClass().getResource("correlation16.png"));
			case 24:
				return new ImageIcon(getClass().getResource("correlation24.png"));
			default:
				return new ImageIcon(getClass().getResource("correlation32.png"));
		}
	}

	@Override
	public GAppBeanCustomizer getBeanCustomizer()
	{
		return new CorrelationCustomizer();
	}

	@Override
	public String getBeanTooltip()
	{
	    return "Calculate Pearson correlation";
	}

	@Override
	public String getHelpFile() 
	{
		// Resolves correlation/index.html under the platform documentation directory, using the
		// system file separator.
		return new File(PlatformSettings.GetDocsDirectory(), "correlation" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
	}
}
