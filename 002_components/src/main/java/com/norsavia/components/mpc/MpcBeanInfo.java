/*
 * Supplies the Mpc component's metadata for the design tools: icons loaded from resources next to
 * this class, a customizer, a tooltip, the help page path and a product code.
 */
package com.norsavia.components.mpc;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class MpcBeanInfo implements GAppBeanInfo {
    @Override
    public ImageIcon getIcon(int iconSize) {
        // Sizes 16 and 24 have their own icons. Any other size, such as 48, falls through to the
        // 32-pixel icon.
        switch (iconSize) {
            case 16:
                return new ImageIcon(getClass().getResource("mpc16.png"));
            case 24:
                return new ImageIcon(getClass().getResource("mpc24.png"));
            case 32:
            default: // default size of 32 pixels
                return new ImageIcon(getClass().getResource("mpc32.png"));
        }
    }

    @Override
    public GAppBeanCustomizer getBeanCustomizer() {
        return new MpcCustomizer();
    }

    @Override
    public String getBeanTooltip() {
        return "Model Predictive Controller";
    }

    @Override
    public String getHelpFile() {
        // Builds the path "mpc/index.html" under the docs directory with the platform's separator
        // and returns it as an absolute path.
        return (new File(PlatformSettings.GetDocsDirectory(), "mpc" + System.getProperty("file.separator") + "index.html")).getAbsolutePath();
    }

    @Override
    public int getSupportedProduct() {
        return 1;
    }
}
