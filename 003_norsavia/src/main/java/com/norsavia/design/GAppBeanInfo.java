/*
 * Gives the designer what it shows for a bean class; nothing here touches a running design. Only
 * getSupportedProduct has a default, so an implementer must supply the other four.
 */
package com.norsavia.design;

import javax.swing.ImageIcon;

import com.norsavia.design.gui.GAppBeanCustomizer;

/**
 * What the designer shows of a component: its icon, tooltip, help file and customizer screen.
 * The designer finds it by name: the bean's class name followed by "BeanInfo".
 */
public interface GAppBeanInfo {
	ImageIcon getIcon(int iconSize);

	GAppBeanCustomizer getBeanCustomizer();

	String getBeanTooltip();

	String getHelpFile();

	/** The product the component belongs to; 0 means every product. */
	default int getSupportedProduct() {
		return 0;
	}
}
