/*
 * Supplies the editor metadata for the SQL read block: a sized icon, its customizer, a tooltip and
 * the path of its help page.
 */
package com.norsavia.components.sqlread;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class SqlReadBeanInfo implements GAppBeanInfo {

    public ImageIcon getIcon(int iconSize) {
        // Sizes 16 and 24 load their own images, and any other size falls back to the 32-pixel
        // image.
        switch (iconSize) {
            case 16:
                return new ImageIcon(getClass().getResource("sqlread16.png"));
            case 24:
                return new ImageIcon(getClass().getResource("sqlread24.png"));
            default:
                return new ImageIcon(getClass().getResource("sqlread32.png"));
        }

    }

    @SuppressWarnings("rawtypes")
    public GAppBeanCustomizer getBeanCustomizer() {
        return new SqlReadCustomizer();
    }

    public String getBeanTooltip() {
        return "Read rows from a SQL table";
    }

    public String getHelpFile() {
        // Builds the absolute path of index.html inside the sqlread folder of the docs directory,
        // using the platform's separator.
        return new File(PlatformSettings.GetDocsDirectory(), "sqlread" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
    }

}
