/*
 * Supplies the design-time details for the genetic trainer component: an icon for each requested
 * size, a new GeneticTrainerCustomizer for editing it, a tooltip, and the path of its HTML help
 * page.
 */
package com.norsavia.components.genetictrainer;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

/**
 * GAppBeanInfo object that provides extra design-time information for the Genetic Trainer gbean.
 */

public class GeneticTrainerBeanInfo implements GAppBeanInfo {
    /**
	 * @see com.norsavia.design.GAppBeanInfo#getIcon(int)
	 */
	public ImageIcon getIcon(int iconSize) {
        // Sizes 16, 24 and 32 each get their own image; any other request, say 48, falls back to
        // the 32-pixel image.
        switch(iconSize) {
            case 16: return new ImageIcon(getClass().getResource("genetictrainer16.png"));
            case 24: return new ImageIcon(getClass().getResource("genetictrainer24.png"));
            case 32: return new ImageIcon(getClass().getResource("genetictrainer32.png"));
            default: return new ImageIcon(getClass().getResource("genetictrainer32.png"));
        }
	}

	/**
	 * @see com.norsavia.design.GAppBeanInfo#getBeanCustomizer()
	 */
	public GAppBeanCustomizer getBeanCustomizer() {
		return new GeneticTrainerCustomizer();
	}

    public String getBeanTooltip() {
        return "Runs a genetic trainer and updates the given model upon completion";
    }

    public String getHelpFile() {
        // The help page sits in a genetictrainer folder under the platform docs directory, joined
        // with the system file separator.
        return new File(PlatformSettings.GetDocsDirectory(), "genetictrainer" + System.getProperty("file.separator")
                + "index.html").getAbsolutePath();
    }

    public int getSupportedProduct() {
        return 1;
}
}
