/*
 * Describes the string constants component to the designer: its icon by size, the tooltip, a new
 * customizer and the path of its help page.
 */
package com.norsavia.components.stringconstants;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class StringConstantsBeanInfo implements GAppBeanInfo {
    public ImageIcon getIcon(int iconSize) {
        // Sizes other than 16 and 24, for example 20, fall back to stringconstants32.png.
        switch (iconSize) {
            case 16:
                return new ImageIcon(getClass().getResource("stringconstants16.png"));
            case 24:
                return new ImageIcon(getClass().getResource("stringconstants24.png"));
            default:
                return new ImageIcon(getClass().getResource("stringconstants32.png"));
        }
    }

    public GAppBeanCustomizer getBeanCustomizer() {
        return new StringConstantsCustomizer();
    }

    public String getBeanTooltip() {
        return "String variables";
    }

    public String getHelpFile(){
        // The page is stringconstants/index.html inside the platform docs directory, given as an
        // absolute path.
        return new File(PlatformSettings.GetDocsDirectory(), "stringconstants" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
    }
}
