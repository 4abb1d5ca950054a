/*
 * Supplies the Calculator component's palette metadata: an icon per size, a customizer, the
 * tooltip and the absolute path to its help page.
 */
package com.norsavia.components.calculator;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class CalculatorBeanInfo implements GAppBeanInfo
{
	public CalculatorBeanInfo()
	{
	}

	public ImageIcon getIcon(int iconSize)
	{
		// Sizes other than 16 and 24, including 32, fall back to the 32-pixel icon.
		switch ( iconSize )
		{
			case 16:
				return new ImageIcon(getClass().getResource("calculator16.png"));
			case 24:
				return new ImageIcon(getClass().getResource("calculator24.png"));
			default:
				return new ImageIcon(getClass().getResource("calculator32.png"));
		}
	}

    public GAppBeanCustomizer getBeanCustomizer()
    {
        return new CalculatorCustomizer();
    }

    public String getBeanTooltip()
    {
        return "Arithmetic Calculator";
    }

    public String getHelpFile()
    {
        // Points to calculator/index.html under the platform docs directory, joined with the
        // system file separator.
        return new File(PlatformSettings.GetDocsDirectory(), "calculator" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
    }
}
