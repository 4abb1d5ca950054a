/*
 * Gives the designer what it needs to present DataOut: an icon for a requested size, its
 * customizer, a tooltip, and the path of its help page.
 */
package com.norsavia.components.dataout;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class DataOutBeanInfo implements GAppBeanInfo
{
    public ImageIcon getIcon(int iconSize)
    {
        // Only sizes 16 and 24 have their own images; any other size, 48 for example, gets the
        // 32-pixel icon.
        switch (iconSize)
        {
        case 16:
            return new ImageIcon(getClass().getResource("dataout16.png"));
        case 24:
            return new ImageIcon(getClass().getResource("dataout24.png"));
        default:
            return new ImageIcon(getClass().getResource("dataout32.png"));
        }
    }
    
    public GAppBeanCustomizer getBeanCustomizer()
    {
        return new DataOutCustomizer();
    }
    
    public String getBeanTooltip()
    {
        return "Write data to Griffin Database";
    }
    
    public String getHelpFile()
    {
        // Builds an absolute path to dataout/index.html under the docs directory, using the
        // platform's file separator.
        return new File(PlatformSettings.GetDocsDirectory(), 
                    "dataout"+System.getProperty("file.separator")+"index.html").getAbsolutePath();
    }    
}
