/*
 * Abstract Swing panel for editing one string operation: it is loaded from a design and bean,
 * checks the entered values, writes them back, and returns the config.
 */
package com.norsavia.components.stringop;

import com.norsavia.design.Design;
import com.norsavia.design.GAppBean;

import javax.swing.JPanel;

public abstract class AbstractStringOpConfigEditor extends JPanel {

	public abstract void initialize(Design design, GAppBean bean);
	
	public abstract boolean checkConfig();
	
	public abstract void commitConfig();
	
	public abstract IStringOpConfig getConfig();
	
}
