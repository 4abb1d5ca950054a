/*
 * Supplies the design tool with the icon, customizer, tooltip text and help page path for the
 * data-input component, building a new customizer and a new icon object on each call.
 */
package com.norsavia.components.datain;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class DataInBeanInfo implements GAppBeanInfo {

    @Override
    public ImageIcon getIcon(int iconSize) {
        ImageIcon ico;
        // Only 16 and 24 have their own images; any other size, such as 20 or 48, falls through to
        // the 32-pixel image, and each image is looked up relative to this class's package.
        switch (iconSize) {
            case 16: {
                ico = new ImageIcon(getClass().getResource("datain16.png"));
                break;
            }
            case 24: {
                ico = new ImageIcon(getClass().getResource("datain24.png"));
                break;
            }
            default: {
                ico = new ImageIcon(getClass().getResource("datain32.png"));
            }
        }
        return ico;
    }

    @Override
    public GAppBeanCustomizer getBeanCustomizer() {
        return new DataInCustomizer();
    }

    @Override
    public String getBeanTooltip() {
        return "Read data from Griffin Database";
    }

    @Override
    public String getHelpFile() {
        // The help path is the docs directory joined with "datain" and index.html using the
        // platform separator, returned as an absolute path.
        return new File(PlatformSettings.GetDocsDirectory(), "datain" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
    }

}
