/*
 * setBean stores the bean in the protected field and then calls initializeCustomizer, so a
 * subclass fills its screen after bean is set and may read it there.
 */
package com.norsavia.design.gui;

import javax.swing.JPanel;

import com.norsavia.design.GAppBean;

/**
 * The screen on which the designer configures one bean: initializeCustomizer fills it from the
 * bean, commitChanges checks the entries and writes them back.
 */
public abstract class GAppBeanCustomizer extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Null until setBean is called.
	 */
	protected GAppBean bean;

	public GAppBeanCustomizer() {
		super();
	}

	public GAppBean getBean() {
		return bean;
	}

	public void setBean(GAppBean bean) {
		this.bean = bean;
		initializeCustomizer();
	}

	protected abstract void initializeCustomizer();

	/**
	 * @return false to keep the screen open because an entry is not valid
	 */
	public abstract boolean commitChanges();
}
