package com.norsavia.components.pythoncall;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

/**
 * This BeanInfo class defines information about the GAppBean for the GAD
 * Editor. This provides the editor with information about the display icons,
 * tooltip text, help file, and the bean customizer to use.
 *
 */
public class PythonCallBeanInfo implements GAppBeanInfo {

    /**
     * Get the icon for the passed icon size.
     *
     * @param iconSize Size of icon to retrieve.
     * @return The retrieved icon.
     */
    public ImageIcon getIcon(int iconSize) {
        // Only 16 and 24 have their own images. Any other size, such as 48, gets the 32 pixel
        // image. Names resolve relative to this class's package.
        switch (iconSize) {
            case 16:
                return new ImageIcon(this.getClass().getResource("pythoncall16.png"));
            case 24:
                return new ImageIcon(this.getClass().getResource("pythoncall24.png"));
            default:
                return new ImageIcon(this.getClass().getResource("pythoncall32.png"));
        }
    }

    /**
     * This is the customizer that should be used for the PythonCall GApp bean.
     *
     * @return The bean customizer to use.
     */
    public GAppBeanCustomizer getBeanCustomizer() {
        // A new customizer is created on every call.
        return new PythonCallCustomizer();
    }

    /**
     * This is the tooltip for the PythonCall GApp bean.
     *
     * @return The displayed tooltip.
     */
    public String getBeanTooltip() {
        return "Call Python Function";
    }

    /**
     * This is the file path for the help file for the PythonCall GApp bean.
     *
     * @return The file path to the help file.
     */
    public String getHelpFile() {
        // Builds an absolute path to pythoncall/index.html under the platform docs directory,
        // using the platform's file separator.
        return new File(PlatformSettings.GetDocsDirectory(), "pythoncall" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
    }
}
