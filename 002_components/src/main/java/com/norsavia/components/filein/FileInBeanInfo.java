/*
 * Supplies design-tool metadata for FileIn: size-specific icons, the customizer, a tooltip and the
 * path of its help page under the platform docs directory.
 */
package com.norsavia.components.filein;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class FileInBeanInfo implements GAppBeanInfo
{

	/**
	 * @see com.norsavia.design.GAppBeanInfo#getIcon(int)
	 */
	public ImageIcon getIcon(int iconSize)
	{
		// Sizes 16 and 24 have their own icons; every other size gets the 32-pixel icon.
		switch (iconSize)
		{
			case 16:
				return new ImageIcon(getClass().getResource("filein16.png"));
			case 24:
				return new ImageIcon(getClass().getResource("filein24.png"));
			case 32:
			default:
				return new ImageIcon(getClass().getResource("filein32.png"));
		}
	}

	/**
	 * @see com.norsavia.design.GAppBeanInfo#getBeanCustomizer()
	 */
	public GAppBeanCustomizer getBeanCustomizer()
	{
		return new FileInCustomizer();
	}

	/**
	 * @see com.norsavia.design.GAppBeanInfo#getBeanTooltip()
	 */
	public String getBeanTooltip()
	{
		return "Read data from a CSV File";
	}

	/**
	 * @see com.norsavia.design.GAppBeanInfo#getHelpFile()
	 */
	public String getHelpFile()
	{
		File docsFolder = PlatformSettings.GetDocsDirectory();
		// Resolves to filein/index.html inside the platform docs directory.
		File propHelpFile = new File(docsFolder, "filein" + System.getProperty("file.separator") + "index.html");
		return propHelpFile.getAbsolutePath();
	}

}
