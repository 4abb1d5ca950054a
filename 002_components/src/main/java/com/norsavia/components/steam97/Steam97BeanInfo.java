/*
 * Supplies palette metadata for Steam97: an icon chosen by size, a Steam97Customizer, a tooltip
 * and the absolute path of its help page.
 */
package com.norsavia.components.steam97;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class Steam97BeanInfo implements GAppBeanInfo {

    public Steam97BeanInfo() {
    }

    /**
     * Sizes 16 and 24 get their own images; any other size gets the 32-pixel image.
     */
    public ImageIcon getIcon(int iconSize) {
        //Return an icon.
        switch (iconSize) {
            case 16:
                return new ImageIcon(getClass().getResource("steam9716.png"));
            case 24:
                return new ImageIcon(getClass().getResource("steam9724.png"));
            default:
                return new ImageIcon(getClass().getResource("steam9732.png"));
        }
    }

    public GAppBeanCustomizer getBeanCustomizer() {
        return new Steam97Customizer();
    }

    public String getBeanTooltip() {
        return "Lookup Steam Properties";
    }

    public String getHelpFile() {
        // Resolves to the docs directory, then steam97, then index.html, joined with the
        // platform's file separator.
        return new File(PlatformSettings.GetDocsDirectory(), "steam97" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
    }
}
