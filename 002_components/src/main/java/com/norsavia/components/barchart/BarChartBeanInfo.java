/*
 * Supplies the designer with the bar chart's icon, customizer, tooltip and help page location.
 * getIcon picks a bundled PNG for size 16 or 24 and falls back to the 32-pixel image for any other
 * size. getHelpFile resolves index.html inside a barchart folder under the platform docs directory
 * and returns its absolute path.
 */
package com.norsavia.components.barchart;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

/**
 * Provides extra information about this Bean
 */
public class BarChartBeanInfo implements GAppBeanInfo {

    public ImageIcon getIcon(int iconSize) {
        ImageIcon icon;
        switch (iconSize) {
            case 16: icon=new ImageIcon(getClass().getResource("barchart16.png")); break;
            case 24: icon=new ImageIcon(getClass().getResource("barchart24.png")); break;
            default: icon=new ImageIcon(getClass().getResource("barchart32.png"));
        }
        return icon;
    }

    public GAppBeanCustomizer getBeanCustomizer() {
        return new BarChartCustomizer();
    }

    public String getBeanTooltip() {
        return "Define bar chart for runtime visualization";
    }

    public String getHelpFile() {
        return new File(PlatformSettings.GetDocsDirectory(), "barchart"+System.getProperty("file.separator")+"index.html").getAbsolutePath();
    }

}
