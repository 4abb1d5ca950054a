package com.norsavia.design;

import com.norsavia.common.Data;

import java.io.Serializable;

/**
 * Holds a single number value. 
 *
 */
public class NumberVariable extends DesignVariable implements INumberVariable, Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	// Status of the value held by this variable.
	protected int status = 0;
	
	/**
	 * 
	 */
	public NumberVariable() {
		super();
	}

	/**
	 * Constructs a NumberVariable from a double.
	 * @param value
	 */
	public NumberVariable(GAppBean ownerBean, String name, String description, double value) {
		super(ownerBean, name, description);
		type = 1;
		// value always holds a Double; every getter casts it back.
		this.value = Double.valueOf(value);
	}

	/**
	 * Constructs a NumberVariable from an int.
	 * @param value
	 */
	public NumberVariable(GAppBean ownerBean, String name, String description, int value) {
		super(ownerBean, name, description);
		type = 1;
		// The int is widened exactly to a double.
		this.value = new Double(value);
	}
	
	public Data getData() {
		return new Data(System.currentTimeMillis(), getDoubleValue(), getStatus());
	}
	
	/*
	 * Return the integer value of this bean. Values will be truncated, not rounded. 
	 */
	public int getIntValue() throws Exception {
		// E.g. -2.9 becomes -2.
		return ((Double) value).intValue();
	}
	
	/*
	 * Sets this bean from an integer value.  
	 */
	public void setIntValue(int val) {
		setDoubleValue(val);
	}	
	
	/**
	 * Returns the double value of this object.
	 * 
	 * @return The true double value of this object.
	 */
	public double getDoubleValue() {
		return ((Double)value).doubleValue();
	}

	/**
	 * Sets this object's value to a double.
	 * 
	 * @param val
	 */
	public void setDoubleValue(double val) {
		value = Double.valueOf(val);
		lastModified = System.currentTimeMillis();
	}
	
	/**
	 * Sets the double value and status in one step.
	 * @param val double new value
	 * @param status new status
	 */
	public void setDoubleValue(double val, int status) {
		// Value and status change together with a single timestamp update.
		value = Double.valueOf(val);
		this.status = status;
		lastModified = System.currentTimeMillis();
	}
	
	public void setData(Data val) {
		setDoubleValue(val.getDoubleValue(), val.getStatus());
	}
	
	/**
	 * Returns the status of this item. 
	 */
	public int getStatus() {
		return status;
	}
	
	/**
	 * Sets the status of this item. 
	 * @param status
	 */
	public void setStatus(int status) {
		this.status = status;
		lastModified = System.currentTimeMillis();
	}
	
	/*
	 * Returns a NumberVariable based on another DesignVariable. It assumes,
	 * then, that the object "var" has a value which is of type Double.
	 * 
	 */
	public static NumberVariable getNumberVariable(DesignVariable var) {
		// var must hold a Double; otherwise the cast throws ClassCastException.
		return new NumberVariable(var.getOwnerBean(), var.getName(), var.getDescription(), ((Double)var.getValue()).doubleValue());
	}

}
