package com.norsavia.components.xyhistchart;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

/**
 * BeanInfo class for XYHistChart components
 * 
 */
public class XYHistChartBeanInfo implements GAppBeanInfo {

    /**
     * Gets an icon for the component at a specified size (16, 24, or 32)
     *
     * @param   iconSize
     *
     * @return  icon
     */
    public ImageIcon getIcon(int iconSize) {
        // Any size other than 16 or 24 gets the 32-pixel icon.
        switch (iconSize) {
            case 16:
                // Icon names resolve relative to this class's package.
                return new ImageIcon(XYHistChartBeanInfo.this.getClass().getResource("xyhistchart16.png"));
            case 24:
                return new ImageIcon(XYHistChartBeanInfo.this.getClass().getResource("xyhistchart24.png"));
            case 32:
            default:
                return new ImageIcon(XYHistChartBeanInfo.this.getClass().getResource("xyhistchart32.png"));
        }
    }

    /**
     * Gets a bean customizer instance for the component.
     *
     * @return  customizer
     */
    public GAppBeanCustomizer getBeanCustomizer() {
        return new XYHistChartCustomizer();
    }

    /**
     * Gets the tool tip for the bean.
     *
     * @return  tool tip text
     */
    public String getBeanTooltip() {
        return "Historical Performace Charts";
    }

    public String getHelpFile() {
        // Resolves to the xyhistchart/index.html file under the platform docs directory.
        return new File(PlatformSettings.GetDocsDirectory(), "xyhistchart" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
    }

}
