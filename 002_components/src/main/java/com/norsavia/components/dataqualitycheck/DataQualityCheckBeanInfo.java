/*
 * Describes the data quality check component to the design tool: its icon at three sizes, the
 * customizer that edits it, its tooltip and the path of its help page under the platform docs
 * directory.
 */
package com.norsavia.components.dataqualitycheck;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class DataQualityCheckBeanInfo implements GAppBeanInfo {

    public ImageIcon getIcon(int iconSize) {
        ImageIcon icon;

        // Sizes 16 and 24 get their own images; 32 and any other size fall back to the 32-pixel
        // image.
        switch (iconSize) {
            case 16:
                icon = new ImageIcon(getClass().getResource("dataqualitycheck16.png"));
                break;
            case 24:
                icon = new ImageIcon(getClass().getResource("dataqualitycheck24.png"));
                break;
            case 32:
            default:
                icon = new ImageIcon(getClass().getResource("dataqualitycheck32.png"));
                break;
        }
        return icon;
    }

    public GAppBeanCustomizer getBeanCustomizer() {
        return new DataQualityCheckCustomizer();
    }

    public String getBeanTooltip() {
        return "Check data quality for a variable";
    }

    public String getHelpFile() {
        // Resolves dataqualitycheck/index.html under the docs directory and returns it as an
        // absolute path.
        return new File(PlatformSettings.GetDocsDirectory(), "dataqualitycheck" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
    }
}
