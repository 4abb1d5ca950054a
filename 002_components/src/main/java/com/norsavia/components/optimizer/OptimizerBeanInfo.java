/*
 * Describes the optimizer component to the design environment: an icon sized on request, a
 * customizer editor, a tooltip, a help page path and a product code.
 */
package com.norsavia.components.optimizer;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class OptimizerBeanInfo implements GAppBeanInfo {

    @Override
    public ImageIcon getIcon(int iconSize) {
        // Only 16 and 24 match exactly. Any other requested size, such as 48, gets the 32-pixel
        // image.
        switch (iconSize) {
            case 16:
                return new ImageIcon(getClass().getResource("optimizer16.png"));
            case 24:
                return new ImageIcon(getClass().getResource("optimizer24.png"));
            default:
                return new ImageIcon(getClass().getResource("optimizer32.png"));
        }
    }

    @Override
    public GAppBeanCustomizer getBeanCustomizer() {
        return new OptimizerCustomizer();
    }

    @Override
    public String getBeanTooltip() {
        return "Perform Optimization (Particle Swarm Optimization) using a Model";
    }

    @Override
    public String getHelpFile() {
        // Builds the path as the docs directory plus optimizer and index.html, joined with the
        // platform's file separator.
        return new File(PlatformSettings.GetDocsDirectory(), "optimizer" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
    }

    @Override
    public int getSupportedProduct() {
        return 1;
    }
}
