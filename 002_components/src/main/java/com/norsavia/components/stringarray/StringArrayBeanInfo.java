/*
 * Gives the designer the string array component's icon by size, its tooltip, a new customizer and
 * the location of its help page.
 */
package com.norsavia.components.stringarray;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class StringArrayBeanInfo implements GAppBeanInfo {
    public ImageIcon getIcon(int iconSize) {
        // Only 16 and 24 have their own images; any other size, such as 48, gets
        // stringarray32.png.
        switch (iconSize) {
            case 16:
                return new ImageIcon(getClass().getResource("stringarray16.png"));
            case 24:
                return new ImageIcon(getClass().getResource("stringarray24.png"));
            default:
                return new ImageIcon(getClass().getResource("stringarray32.png"));
        }
    }

    public GAppBeanCustomizer getBeanCustomizer() {
        return new StringArrayCustomizer();
    }

    public String getBeanTooltip() {
        return "String Array";
    }

    public String getHelpFile(){
        // Resolves to stringarray/index.html under the platform docs directory, joined with the
        // system file separator and returned as an absolute path.
        return new File(PlatformSettings.GetDocsDirectory(), "stringarray" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
    }
}
