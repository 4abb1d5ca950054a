/*
 * Supplies the design tool's metadata for SteamCalc: icons by size, a SteamCalcCustomizer editor,
 * a tooltip, and the path of its help page.
 */
package com.norsavia.components.steamcalc;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class SteamCalcBeanInfo implements GAppBeanInfo {
    @Override
    public ImageIcon getIcon(int iconSize) {
        // Sizes 16 and 24 get matching images, and any other size falls back to the 32-pixel icon,
        // loaded relative to this class.
        switch (iconSize) {
            case 16:
                return new ImageIcon(getClass().getResource("steamcalc16.png"));
            case 24:
                return new ImageIcon(getClass().getResource("steamcalc24.png"));
            default:
                return new ImageIcon(getClass().getResource("steamcalc32.png"));
        }
    }

    @Override
    public GAppBeanCustomizer getBeanCustomizer() {
        return new SteamCalcCustomizer();
    }

    @Override
    public String getBeanTooltip() {
        return "Lookup steam properties";
    }

    @Override
    public String getHelpFile() {
        // Resolves to steamcalc/index.html under the platform docs directory, returned as an
        // absolute path.
        return new File(PlatformSettings.GetDocsDirectory(), "steamcalc"
                + System.getProperty("file.separator") + "index.html").getAbsolutePath();
    }
}
