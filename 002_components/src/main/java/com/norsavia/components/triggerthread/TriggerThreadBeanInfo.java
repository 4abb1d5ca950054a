/*
 * Describes the TriggerThread component to the designer: its icon at three sizes, the customizer
 * that edits it, a tooltip and the path of its local help page.
 */
package com.norsavia.components.triggerthread;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

/**
 * TriggerThread GAppBeanInfo
 */
public class TriggerThreadBeanInfo implements GAppBeanInfo {

    public ImageIcon getIcon(int iconSize) {
        // Only 16 and 24 have their own images; any other size, for example 48, gets the 32-pixel
        // image.
        switch (iconSize) {
            case 16:
                return new ImageIcon(getClass().getResource("triggerthread16.png"));
            case 24:
                return new ImageIcon(getClass().getResource("triggerthread24.png"));
            default:
                return new ImageIcon(getClass().getResource("triggerthread32.png"));
        }
    }

    public GAppBeanCustomizer getBeanCustomizer() {
        return new TriggerThreadCustomizer();
    }

    public String getBeanTooltip() {
        return "Trigger an event thread";
    }

    public String getHelpFile() {
        // Builds <docs>/triggerthread/index.html with the platform's file separator and returns it
        // as an absolute path.
        return new File(PlatformSettings.GetDocsDirectory(),
                "triggerthread" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
    }
}
