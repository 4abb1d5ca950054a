/*
 * Describes the StateStatistics component to the designer: icons at 16, 24 or 32 pixels, its
 * customizer, a tooltip, and no help file.
 */
package com.norsavia.components.statestatistics;

import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

import javax.swing.ImageIcon;

public class StateStatisticsBeanInfo implements GAppBeanInfo {

	// The Bean's icon.
	public ImageIcon getIcon(int iconSize) {
		// Only 16 and 24 have their own images; every other size, not only 32, gets the 32-pixel
		// icon.
		switch (iconSize) {
			case 16: return new ImageIcon(this.getClass().getResource("statestatistics16.png"));
			case 24: return new ImageIcon(this.getClass().getResource("statestatistics24.png"));
			default: return new ImageIcon(this.getClass().getResource("statestatistics32.png"));
		}
	}
	
	@Override
	public GAppBeanCustomizer getBeanCustomizer() {
		return new StateStatisticsCustomizer();
	}
	
	//
	// bean description
	public String getBeanTooltip() {
		return "Calculate State Statistics for a Variable";
	}
	
	@Override
	public String getHelpFile() { 
		// No help file is provided, so null is returned.
		return null;
	}
}
