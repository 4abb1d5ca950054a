/*
 * Supplies the design tool with the FIFO matrix's icons, customizer, tooltip and help page
 * location.
 */
package com.norsavia.components.fifomatrix;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class FifoMatrixBeanInfo implements GAppBeanInfo {

    public ImageIcon getIcon(int iconSize) {
        // Sizes 16 and 24 have their own images; any other requested size falls back to the
        // 32-pixel image stored beside this class.
        switch (iconSize) {
            case 16:
                return new ImageIcon(this.getClass().getResource("fifomatrix16.png"));
            case 24:
                return new ImageIcon(this.getClass().getResource("fifomatrix24.png"));
            default:
                return new ImageIcon(this.getClass().getResource("fifomatrix32.png"));
        }
    }

    public GAppBeanCustomizer getBeanCustomizer() {
        return new FifoMatrixCustomizer();
    }

    public String getBeanTooltip() {
        return "FIFO Matrix";
    }

    public String getHelpFile() {
        // Points to "fifomatrix/index.html" under the platform docs directory, joined with the
        // system file separator.
        return new File(PlatformSettings.GetDocsDirectory(), "fifomatrix" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
    }
}
