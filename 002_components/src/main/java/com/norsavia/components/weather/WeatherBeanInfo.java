/*
 * Supplies the design tool with the weather bean's icon images, customizer, tooltip text and help
 * page path.
 */
package com.norsavia.components.weather;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class WeatherBeanInfo implements GAppBeanInfo {

    public ImageIcon getIcon(int iconSize) {
        // Sizes 16 and 24 map to their own images; every other size, including larger ones, gets
        // the 32-pixel image.
        switch (iconSize) {
            case 16:
                return new ImageIcon(this.getClass().getResource("weather16.png"));
            case 24:
                return new ImageIcon(this.getClass().getResource("weather24.png"));
            default:
                return new ImageIcon(this.getClass().getResource("weather32.png"));
        }
    }

    public GAppBeanCustomizer getBeanCustomizer() {
        return new WeatherCustomizer();
    }

    public String getBeanTooltip() {
        return "Get Weather Information";
    }

	/**
	 * Resolves weather/index.html under the platform docs directory to an absolute path.
	 */
	public String getHelpFile() { return new File(PlatformSettings.GetDocsDirectory(),"weather" + System.getProperty("file.separator") + "index.html").getAbsolutePath(); }

}
