package com.norsavia.components.datasieve;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

/**
 * Java Bean information class for DataSieve
 *
 */
public class DataSieveBeanInfo implements GAppBeanInfo {

    /**
     * Get the icon for the palette
     *
     * @param iconSize The size of the icon to return
     * @return the icon
     */
    @Override
    public ImageIcon getIcon(int iconSize) {
        // Only 16 and 24 have their own images; any other size, larger or smaller, gets the
        // 32-pixel icon.
        switch (iconSize) {
            case 16:
                return new ImageIcon(getClass().getResource("datasieve16.png"));
            case 24:
                return new ImageIcon(getClass().getResource("datasieve24.png"));
            default:
                return new ImageIcon(getClass().getResource("datasieve32.png"));
        }
    }

    /**
     * Get the bean customizer for the workspace.
     * @return the bean's customizer
     */
    @Override
    public GAppBeanCustomizer getBeanCustomizer() {
        return new DataSieveCustomizer();
    }

    /**
     * Return the tooltip for the bean
     * @return the tooltip
     */
    @Override
    public String getBeanTooltip() {
        return "Data clustering for model training";
    }

    /**
     * Return the absolute path of the help file
     * @return The absolute path of the help file
     */
    public String getHelpFile() {
        // Resolves to the docs directory, then datasieve, then index.html, joined with the
        // platform's file separator.
        return new File(PlatformSettings.GetDocsDirectory(), "datasieve"+System.getProperty("file.separator")+"index.html").getAbsolutePath();
    }

    /**
     * The supported product for this GApp component
     *
     * @return the supported product constant
     */
    @Override
    public int getSupportedProduct() {
        return 1;
    }
}
