/*
 * Gives the design tool the MqttPublish component's icon, editor, tooltip and help page path. Any
 * icon size other than 16 or 24 gets the 32-pixel image.
 */
package com.norsavia.components.mqttpublish;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class MqttPublishBeanInfo implements GAppBeanInfo {
    
    @Override
    public ImageIcon getIcon(int iconSize) {
        switch (iconSize) {
            case 16 :
                return new ImageIcon(getClass().getResource("mqttpublish16.png"));
            case 24 :
                return new ImageIcon(getClass().getResource("mqttpublish24.png"));
            default :
                return new ImageIcon(getClass().getResource("mqttpublish32.png"));
        }
    }
    
    @Override
    public GAppBeanCustomizer getBeanCustomizer() {
        return new MqttPublishCustomizer();
    }

    @Override
    public String getBeanTooltip() {
        return "Write to a device using MQTT Sparkplug B";
    }

    @Override
    public String getHelpFile() {
        // Resolves to the docs directory plus mqttpublish/index.html, built with the platform file
        // separator.
        return new File(PlatformSettings.GetDocsDirectory(), "mqttpublish"+System.getProperty("file.separator")+"index.html").getAbsolutePath();
    }
}
