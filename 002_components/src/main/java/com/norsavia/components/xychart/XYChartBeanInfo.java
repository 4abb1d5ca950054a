/*
 * Supplies the design tool with the XY chart bean's icon, chosen by requested pixel size, plus its
 * customizer, its tooltip text and the path of its help page under the platform docs directory.
 */
package com.norsavia.components.xychart;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class XYChartBeanInfo implements GAppBeanInfo {

    public ImageIcon getIcon(int type) {
        // Sizes 16 and 24 have their own images; any other value, such as 48, falls through to the
        // 32-pixel icon.
        switch (type) {
            case 16:
                return new ImageIcon(getClass().getResource("xychart16.png"));
            case 24:
                return new ImageIcon(getClass().getResource("xychart24.png"));
        }
        return new ImageIcon(getClass().getResource("xychart32.png"));
    }

    public GAppBeanCustomizer getBeanCustomizer() {
        return new XYChartCustomizer();
    }

    public String getBeanTooltip() {
        return "XY chart";
    }

    public String getHelpFile() {
        return new File(PlatformSettings.GetDocsDirectory(), "xychart" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
    }
}
