/*
 * Describes the neural trainer component to the design environment: its icons, customizer,
 * tooltip, help page location and supported product code.
 */
package com.norsavia.components.neuraltrainer;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.io.File;

import javax.swing.ImageIcon;

public class NeuralTrainerBeanInfo implements GAppBeanInfo {
	public ImageIcon getIcon(int iconSize) {
		// Sizes 16 and 24 get matching images; any other size gets the 32-pixel one.
		switch (iconSize) {
		case 16:
			return new ImageIcon(getClass().getResource("neuraltrainer16.png"));
		case 24:
			return new ImageIcon(getClass().getResource("neuraltrainer24.png"));
		default:
			return new ImageIcon(getClass().getResource("neuraltrainer32.png"));
		}
	}

	public GAppBeanCustomizer getBeanCustomizer() {
		return new NeuralTrainerCustomizer();
	}

	public String getBeanTooltip() {
		return "Train a Regular or Compound Neural Network";
	}

	@Override
	public String getHelpFile() {
		// Resolves to neuraltrainer/index.html under the platform docs directory, as an absolute
		// path.
		return new File(PlatformSettings.GetDocsDirectory(), "neuraltrainer" + System.getProperty("file.separator") + "index.html").getAbsolutePath();
	}

	@Override
	public int getSupportedProduct() {
		return 1;
	}
}
