/*
 * Supplies the design tool with the Matrix component's icons, its MatrixCustomizer panel, its
 * tooltip and the location of its help page.
 */
package com.norsavia.components.matrix;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class MatrixBeanInfo implements GAppBeanInfo {

    public ImageIcon getIcon(int iconSize) {
        // Sizes 16 and 24 have their own images; every other size, such as 48, falls back to
        // matrix32.png.
        switch (iconSize) {
        case 16:
            return new ImageIcon(this.getClass().getResource("matrix16.png"));
        case 24:
            return new ImageIcon(this.getClass().getResource("matrix24.png"));
        default:
            return new ImageIcon(this.getClass().getResource("matrix32.png"));
        }
    }

    public GAppBeanCustomizer getBeanCustomizer() {
        return new MatrixCustomizer();
    }

    public String getBeanTooltip() {
        return "Define Matrix Data";
    }
    
    public String getHelpFile() {
        // Resolves to the absolute path of matrix/index.html under the docs directory.
        return new File(PlatformSettings.GetDocsDirectory(), "matrix" + System.getProperty("file.separator") + "index.html").getAbsolutePath();        
    }

}
