/*
 * Wraps one bean as an entry of a design's component list; Design reaches beans only through it,
 * and the bean it holds never changes after construction.
 */
package com.norsavia.design;

import java.io.Serializable;

/**
 * A bean placed in a design.
 */
public class DesignComponent implements Serializable {
	private static final long serialVersionUID = 1L;
	private final GAppBean gAppBean;

	public DesignComponent(GAppBean bean) {
		this.gAppBean = bean;
	}

	public GAppBean getGAppBean() {
		return gAppBean;
	}
}
