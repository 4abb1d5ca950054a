/*
 * Supplies the design tool with the Log Message component's icons, its customizer panel, its
 * tooltip and the location of its help page.
 */
package com.norsavia.components.logmessage;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class LogMessageBeanInfo implements GAppBeanInfo {

    public ImageIcon getIcon(int iconSize) {
        // Sizes 16 and 24 get their own images; any other size, such as 48, falls back to the
        // 32-pixel image.
        switch (iconSize) {
        case 16:
            return new ImageIcon(this.getClass().getResource("logmessage16.png"));
        case 24:
            return new ImageIcon(this.getClass().getResource("logmessage24.png"));
        default:
            return new ImageIcon(this.getClass().getResource("logmessage32.png"));
        }
    }

    public GAppBeanCustomizer getBeanCustomizer() {
        return new LogMessageCustomizer();
    }

    public String getBeanTooltip() {
        return "Log a message to application log";
    }
    
    public String getHelpFile() {
        // Builds the absolute path of logmessage/index.html under the docs directory, using the
        // platform's file separator.
        return new File(PlatformSettings.GetDocsDirectory(), "logmessage" + System.getProperty("file.separator") + "index.html").getAbsolutePath();        
    }

}
