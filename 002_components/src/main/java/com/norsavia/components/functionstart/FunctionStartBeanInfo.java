/*
 * Supplies the editor-side metadata for the function start bean: an icon, a new customizer
 * instance, tooltip text and a help page path.
 */
package com.norsavia.components.functionstart;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class FunctionStartBeanInfo
	implements GAppBeanInfo
{
	public ImageIcon getIcon(int iconSize) {
        // Sizes 16 and 24 each get their own image; any other size falls back to the 32-pixel
        // image.
        switch (iconSize) {
        case 16:
            return new ImageIcon(getClass().getResource("functionstart16.png"));
        case 24:
            return new ImageIcon(getClass().getResource("functionstart24.png"));
        default:
            return new ImageIcon(getClass().getResource("functionstart32.png"));
        }	
	}

	public  GAppBeanCustomizer getBeanCustomizer() {
		return new FunctionStartCustomizer();
	}

	public String getBeanTooltip() {
		return "Define Function Logic";
	}

	public String getHelpFile() {
		// The help page lives in a functionstart folder under the docs directory and is returned
		// as an absolute path.
		File helpFile = new File(PlatformSettings.GetDocsDirectory(), "functionstart" + System.getProperty("file.separator") + "index.html");
		return helpFile.getAbsolutePath();
	}

}
