/*
 * Gives the editor the curve lookup component's metadata: icons at three sizes, its customizer, a
 * tooltip and the absolute path of its help page.
 */
package com.norsavia.components.curvelookup;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class CurveLookupBeanInfo implements GAppBeanInfo {

    /**
     * Only 16 and 24 have their own images; any other size, such as 48, falls back to the 32-pixel
     * image.
     */
    public ImageIcon getIcon(int iconSize) {
        switch (iconSize) {
            case 16:
                return new ImageIcon(getClass().getResource("curvelookup16.png"));
            case 24:
                return new ImageIcon(getClass().getResource("curvelookup24.png"));
            default:
                return new ImageIcon(getClass().getResource("curvelookup32.png"));
        }
    }
    
    public GAppBeanCustomizer getBeanCustomizer() {
        return new CurveLookupCustomizer();
    }

    public String getBeanTooltip() {
        return "Curve Lookup";
    }

    /**
     * Resolves curvelookup/index.html under the platform docs directory, using the system file
     * separator.
     */
    public String getHelpFile() {
        return new File(PlatformSettings.GetDocsDirectory(),
            "curvelookup" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
    }
}
