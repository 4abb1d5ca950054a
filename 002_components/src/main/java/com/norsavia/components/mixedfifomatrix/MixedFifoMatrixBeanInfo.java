package com.norsavia.components.mixedfifomatrix;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

/**
 * Class that stores/returns information about MixedFifoMatrix bean
 */

public class MixedFifoMatrixBeanInfo implements GAppBeanInfo
{
    /**
     * Returns an icon for the specified size
     */
    public ImageIcon getIcon(int size)
    {
        switch (size)
        {
            case 16:
                return new ImageIcon(getClass().getResource("mixedfifomatrix16.png"));

            case 24:
                return new ImageIcon(getClass().getResource("mixedfifomatrix24.png"));

            // Any size other than 16 or 24 falls through to the 32-pixel icon.
            default:
            case 32:
                return new ImageIcon(getClass().getResource("mixedfifomatrix32.png"));

        }
    }

    /**
     * Returns bean customizer
     */
    public GAppBeanCustomizer getBeanCustomizer()
    {
        return new MixedFifoMatrixCustomizer();
    }

    /**
     * Returns tooltip text used to describe the bean in a bean browser
     */
    public String getBeanTooltip()
    {
        return "Mixed FIFO Matrix";
    }

    /**
     * Returns help file name
     */
    public String getHelpFile()
    {
        // The help page is index.html in the fifomatrix folder under the platform docs directory,
        // joined with the platform's file separator.
        File beanHelpFile = new File(PlatformSettings.GetDocsDirectory(),
                "fifomatrix" + System.getProperty("file.separator") + "index.html");
        return beanHelpFile.getAbsolutePath();
    }
}
