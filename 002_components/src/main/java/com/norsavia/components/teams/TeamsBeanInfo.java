/*
 * Describes the Teams component to the designer: its icon at three sizes, the customizer panel
 * that edits it, a tooltip and the path of its local help page.
 */
package com.norsavia.components.teams;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

/**
 * Teams GAppBeanInfo
 */
public class TeamsBeanInfo implements GAppBeanInfo {

    /**
     * Constructor
     */
    public TeamsBeanInfo() {
    }

    public ImageIcon getIcon(int iconSize) {
        // Only 16 and 24 have their own images; any other size, for example 48 or 0, falls back to
        // the 32-pixel icon.
        switch (iconSize){
            case 16:
                return new ImageIcon(getClass().getResource("teams16.png"));
            case 24:
                return new ImageIcon(getClass().getResource("teams24.png"));
            default:
                return new ImageIcon(getClass().getResource("teams32.png"));
        }
    }
   
    public GAppBeanCustomizer getBeanCustomizer() {
        return new TeamsCustomizer();
    }

    public String getBeanTooltip() {
        return "Post a message to Teams channel";
    }

    public String getHelpFile() {
        // Resolves to <docs>/teams/index.html, built with the platform's file separator and
        // returned as an absolute path.
        return new File(PlatformSettings.GetDocsDirectory(), "teams" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
    }
}
