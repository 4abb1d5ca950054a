/*
 * Holds one string in the inherited value field, with a status and type code 2; every write stamps
 * lastModified, including a write of the status alone.
 */
package com.norsavia.design;

import java.io.Serializable;

/**
 * Holds a single string value.
 */
public class StringVariable extends DesignVariable implements IStringVariable, Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	protected int status = 0;

	public StringVariable() {
		super();
		type = 2;
	}

	public StringVariable(GAppBean ownerBean, String name, String description, String value) {
		super(ownerBean, name, description);
		type = 2;
		this.value = value;
	}

	public String getStringValue() {
		return (String) value;
	}

	public void setStringValue(String val) {
		// A plain write marks the value good (0) and replaces any earlier bad status.
		setStringValue(val, 0);
	}

	public void setStringValue(String val, int status) {
		value = val;
		this.status = status;
		lastModified = System.currentTimeMillis();
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
		lastModified = System.currentTimeMillis();
	}
}
