/*
 * Supplies the BranchTwo component's palette metadata: an icon per size, a customizer, a tooltip
 * and the absolute path to its help page.
 */
package com.norsavia.components.branchtwo;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class BranchTwoBeanInfo implements GAppBeanInfo
{
    public BranchTwoBeanInfo()
    {
    }

    public ImageIcon getIcon(int iconSize)
    {
        // Only 16 and 24 have their own images; any other size, including 32, gets the 32-pixel
        // icon.
        switch ( iconSize )
        {
            case 16:
                return new ImageIcon(getClass().getResource("branchtwo16.png"));
            case 24:
                return new ImageIcon(getClass().getResource("branchtwo24.png"));
            default:
                return new ImageIcon(getClass().getResource("branchtwo32.png"));
        }
    }

    public GAppBeanCustomizer getBeanCustomizer()
    {
        return new BranchTwoCustomizer();
    }

    public String getBeanTooltip()
    {
        return "Split processing sequence to multiple port";
    }

    public String getHelpFile()
    {
        // Resolves to branchtwo/index.html under the platform docs directory, joined with the
        // system's file separator.
        return new File(PlatformSettings.GetDocsDirectory(), "branchtwo" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
    }
}
