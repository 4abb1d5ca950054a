/*
 * Supplies the design tool's metadata for the merge component: an icon for each size, its
 * customizer, its tooltip text and the path of its help page.
 */
package com.norsavia.components.mergetwo;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class MergeTwoBeanInfo implements GAppBeanInfo {

    public MergeTwoBeanInfo() {
    }

    public ImageIcon getIcon(int iconSize) {
        switch (iconSize) {
        case 16:
            return new ImageIcon(getClass().getResource("mergetwo16.png"));
        case 24:
            return new ImageIcon(getClass().getResource("mergetwo24.png"));
        // Any size other than 16 or 24, such as 48, falls through to the 32-pixel image.
        case 32:
        default:
            return new ImageIcon(getClass().getResource("mergetwo32.png"));
        }
    }

    public GAppBeanCustomizer getBeanCustomizer() {
        return new MergeTwoCustomizer();
    }

    public String getBeanTooltip() {
        return "Merge processing squence to one port";
    }

    public String getHelpFile() {
        // Builds the path docs directory/mergetwo/index.html with the platform separator and
        // returns it as an absolute path.
        File f = new File(PlatformSettings.GetDocsDirectory(), "mergetwo" + System.getProperty("file.separator") + "index.html");

        return f.getAbsolutePath();
    }
}
