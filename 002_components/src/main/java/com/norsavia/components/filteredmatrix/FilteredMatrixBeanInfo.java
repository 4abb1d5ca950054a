/*
 * Supplies the design tool's metadata for the filtered matrix bean: its icon, customizer, tooltip
 * text and help file path.
 */
package com.norsavia.components.filteredmatrix;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class FilteredMatrixBeanInfo implements GAppBeanInfo {
    @Override
    public ImageIcon getIcon(int iconSize) {
        // Loads the same resource next to this class whatever iconSize is requested.
        return new ImageIcon(getClass().getResource("filteredmatrix24.png"));
    }

    @Override
    public GAppBeanCustomizer getBeanCustomizer() {
        return new FilteredMatrixCustomizer();
    }

    @Override
    public String getBeanTooltip() {
        return "Filter Matrix or Mixed Matrix";
    }

    @Override
    public String getHelpFile() {
        // Help lives in a filteredmatrix folder under the platform docs directory and is joined
        // with the system file separator.
        return new File(PlatformSettings.GetDocsDirectory(), "filteredmatrix" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
    }
}
