/*
 * Gives the designer ReadMail's icons, tooltip, help page and customizer panel.
 */
package com.norsavia.components.readmail;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class ReadMailBeanInfo implements GAppBeanInfo
{
    public ImageIcon getIcon(int iconSize)
    {
        // Sizes 16 and 24 get their own image, and any other size falls back to the 32 image. Each
        // image is loaded as a resource next to this class.
        switch (iconSize)
        {
            case 16 :
            {
                return new ImageIcon(getClass().getResource("readmail16.png"));
            }
            case 24 :
            {
                return new ImageIcon(getClass().getResource("readmail24.png"));
            }
            default :
            {
                return new ImageIcon(getClass().getResource("readmail32.png"));
            }
        }
    }
    
    public GAppBeanCustomizer getBeanCustomizer()
    {
        return new ReadMailCustomizer();
    }
    
    public String getBeanTooltip()
    {
        return "Read E-Mail";
    }
    
    public String getHelpFile()
    {
        // Builds an absolute path to readmail/index.html under the docs directory, joined with the
        // platform file separator.
        return new File(PlatformSettings.GetDocsDirectory(), "readmail" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
    }
}
