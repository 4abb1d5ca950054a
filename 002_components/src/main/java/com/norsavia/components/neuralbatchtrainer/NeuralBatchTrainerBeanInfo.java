/*
 * Supplies the designer with the batch trainer's icon, customizer, tooltip and help page location.
 */
package com.norsavia.components.neuralbatchtrainer;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class NeuralBatchTrainerBeanInfo implements GAppBeanInfo {

	@Override
	public ImageIcon getIcon(int iconSize) {
		// Only exact sizes 16 and 24 match; any other size, such as 20 or 48, falls back to the 32
		// pixel image.
		switch (iconSize) {
		case 16:
			return new ImageIcon(getClass().getResource("neuralbatchtrainer16.png"));
		case 24:
			return new ImageIcon(getClass().getResource("neuralbatchtrainer24.png"));
		default:
			return new ImageIcon(getClass().getResource("neuralbatchtrainer32.png"));
		}
	}

	@Override
	public GAppBeanCustomizer getBeanCustomizer() {
		return new NeuralBatchTrainerCustomizer();
	}

	@Override
	public String getBeanTooltip() {
		return "Train a batch of neural networks";
	}
	
	@Override
	public String getHelpFile() {
		// Resolves the docs directory's neuralbatchtrainer subfolder and its index.html, joined
		// with the platform separator, as an absolute path.
		return new File(PlatformSettings.GetDocsDirectory(), "neuralbatchtrainer" + 
				System.getProperty("file.separator") + "index.html").getAbsolutePath();
	}

	@Override
	public int getSupportedProduct() {
		return 1;
	}
}
