/*
 * Describes the StdDev component to the design tool: its icon at each size, the customizer used to
 * edit it, its tooltip, and the path of its help page under the platform docs directory.
 */
package com.norsavia.components.stddev;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class StdDevBeanInfo implements GAppBeanInfo {

    public ImageIcon getIcon(int iconSize) {
        // Sizes 16 and 24 have their own images; any other size falls back to the 32-pixel image.
        switch (iconSize) {
            case 16: {
                return new ImageIcon(this.getClass().getResource("stddev16.png"));
            }
            case 24: {
                return new ImageIcon(this.getClass().getResource("stddev24.png"));
            }
        }
        return new ImageIcon(this.getClass().getResource("stddev32.png"));
    }

    public GAppBeanCustomizer getBeanCustomizer() {
        return new StdDevCustomizer();
    }

    public String getBeanTooltip() {
        return "Calculate Standard Deviation and Mean for a Variable";
    }

    public String getHelpFile() {
        return new File(PlatformSettings.GetDocsDirectory(), "stddev" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
    }
}
