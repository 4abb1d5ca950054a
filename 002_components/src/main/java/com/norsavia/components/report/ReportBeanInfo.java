/*
 * Gives the designer the report component's icon, customizer, tooltip and help page path.
 */
package com.norsavia.components.report;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class ReportBeanInfo implements GAppBeanInfo  {
    public ImageIcon getIcon(int iconSize) {
        // Sizes 16 and 24 each have their own image, and any other size gets the 32-pixel icon.
        switch (iconSize) {
            case 16:
                return new ImageIcon(getClass().getResource("report16.png"));
            case 24:
                return new ImageIcon(getClass().getResource("report24.png"));
            default:
                return new ImageIcon(getClass().getResource("report32.png"));
        }
    }
    
    public GAppBeanCustomizer getBeanCustomizer() {
        return new ReportCustomizer();
    }
    
    public String getBeanTooltip() {
        return "Generate a report";
    }
    
    public String getHelpFile(){
        // Help lives at report/index.html under the docs directory, built with the platform file
        // separator.
        return new File(PlatformSettings.GetDocsDirectory(), "report"+System.getProperty("file.separator")+"index.html").getAbsolutePath();
    }
}
