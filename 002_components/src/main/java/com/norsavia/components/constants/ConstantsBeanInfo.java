/*
 * Describes the constants component to the designer: its icon at three sizes, the customizer used
 * to edit it, its tooltip and the location of its help page under the platform docs folder.
 */
package com.norsavia.components.constants;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class ConstantsBeanInfo implements GAppBeanInfo
{

    /**
     * Sizes 16 and 24 get their own images; any other size falls back to the 32-pixel image.
     */
    public ImageIcon getIcon(final int iconSize)
    {
        switch (iconSize)
        {
        case 16:
            return new ImageIcon(getClass().getResource("constants16.png"));
        case 24:
            return new ImageIcon(getClass().getResource("constants24.png"));
        default:
            return new ImageIcon(getClass().getResource("constants32.png"));
        }

    }

    public GAppBeanCustomizer getBeanCustomizer()
    {
        return new ConstantsCustomizer();
    }

    public String getBeanTooltip()
    {
        return "Define variables";
    }

    public String getHelpFile()
    {
        // Builds the absolute path docs/constants/index.html under the platform's docs directory.
        return new File(PlatformSettings.GetDocsDirectory(), "constants" + System.getProperty("file.separator")
                + "index.html").getAbsolutePath();

    }

}
