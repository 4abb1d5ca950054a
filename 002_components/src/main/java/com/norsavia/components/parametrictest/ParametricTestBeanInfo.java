/*
 * Supplies the designer-facing metadata for ParametricTest: a sized icon, the customizer, a
 * tooltip and the help page path.
 */
package com.norsavia.components.parametrictest;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class ParametricTestBeanInfo implements GAppBeanInfo{

    public ImageIcon getIcon(int iconSize) {
        // The default label shares the 32 case, so any size other than 24 or 16 gets the 32-pixel
        // icon.
        switch(iconSize){
            default:
            case 32:
                return new ImageIcon(this.getClass().getResource("parametrictest32.png"));
            case 24:
                return new ImageIcon(this.getClass().getResource("parametrictest24.png"));
            case 16:
                return new ImageIcon(this.getClass().getResource("parametrictest16.png"));
        }
    }

    public GAppBeanCustomizer getBeanCustomizer() {
        return new ParametricTestCustomizer();
    }

    public String getBeanTooltip() {
        return "Parametric Test";
    }

    public String getHelpFile() {
        // Resolves to parametrictest/index.html under the platform docs directory, as an absolute
        // path.
        return new File(PlatformSettings.GetDocsDirectory(), "parametrictest"+System.getProperty("file.separator")+"index.html").getAbsolutePath();
    }

    public int getSupportedProduct() {
        return 1;
    }

}
