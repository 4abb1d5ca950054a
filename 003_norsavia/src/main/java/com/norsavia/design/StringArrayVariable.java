package com.norsavia.design;

import java.io.Serializable;

/**
 * Holds an array of string items. 
 *
 */
public class StringArrayVariable extends DesignVariable implements IStringArrayVariable, Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	/**
	 * When non-null, values and statuses come from these variables, and value/status are not used.
	 */
	private IStringVariable[] arrayElements = null;
	private int[] status;
	
	/**
	 * 
	 */
	public StringArrayVariable() {
		super();
	}
	
	public StringArrayVariable(GAppBean ownerBean, String name, String description, String[] value) {
		super(ownerBean, name, description);
		// The caller's array is kept by reference. A null value leaves status null, so getStatus
		// returns 0 and setStatus(int, int) does nothing.
		this.value = value;
		if(value != null) {
			status = new int[value.length];
			for(int i = 0; i < status.length; i++)
				status[i] = 0;
		}
			
		type = 4;
	}
	
	/** 
	 * This is intended for use when you want to create a String array that's tied to string variables. 
	 * If you change the value of one of those variables, you also change the value of the StringArrayVariable. 
	 * 
	 * @throws Exception if you try to create an empty array.
	 */
	public StringArrayVariable(GAppBean ownerBean, String name, String description, IStringVariable[] arrayElements) throws Exception {
		super(ownerBean, name, description);
		// A null array throws NullPointerException here, before type is set.
		if(arrayElements.length == 0)
			throw new Exception("Empty array argument");
		type = 4;
		this.arrayElements = arrayElements;
	}
	
	/*
	 * Patch up the embedded array elements. 
	 */
	void restoreOwnerBean(GAppBean ownerBean) {
		super.restoreOwnerBean(ownerBean);
		if(arrayElements == null)
			return;
		for(IStringVariable var : arrayElements) {
			if(var instanceof DesignVariable) {
				((DesignVariable)var).restoreOwnerBean(ownerBean);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.norsavia.design.IStringArrayVariable#getStringValue(int)
	 */
	public String getStringValue(int index) throws Exception {
		if(arrayElements != null)
			return arrayElements[index].getStringValue();
		return ((String[])value)[index];
	}	

	/* (non-Javadoc)
	 * @see com.norsavia.design.IStringArrayVariable#getStringValue()
	 */
	public String[] getStringValue() throws Exception {
		if(arrayElements != null) {
			String[] retval = new String[arrayElements.length];
			for(int i = 0; i < retval.length; i++)
				retval[i] = arrayElements[i].getStringValue();
			return retval;
		}
		return (String[])value;
	}

	/* (non-Javadoc)
	 * @see com.norsavia.design.IStringArrayVariable#setStringValue(java.lang.String[])
	 */
	public void setStringValue(String[] val) throws Exception {
		// All statuses are set to 0.
		setStringValue(val, 0);
	}

	/**
	 * Sets all items in the array to the same status.
	 * @param val array of new values
	 * @param stat status to be applied to each value
	 * @throws Exception
	 */
	public void setStringValue(String[] val, int stat) throws Exception {
		int[] statArr = new int[val.length];
		for(int i = 0; i < statArr.length; i++)
			statArr[i] = stat;
		setStringValue(val, statArr);
	}
	
	/**
	 * Sets the array values and each element's status in one step.
	 * 
	 * @param val
	 * @param stat
	 * @throws Exception
	 */
	public void setStringValue(String[] val, int[] stat) throws Exception {
		if(arrayElements != null) {
			// Entries beyond the shorter of val and arrayElements are ignored. stat must cover
			// every index used.
			for(int i = 0; i < val.length && i < arrayElements.length; i++) {
				arrayElements[i].setStringValue(val[i]);
				arrayElements[i].setStatus(stat[i]);
			}
		} else {
			// status is replaced by a copy of stat, so its length follows stat, not val.
			status = new int[stat.length];
			System.arraycopy(stat, 0, status, 0, stat.length);
			String[] strArr = (String[])value;
			// The existing array is reused when the lengths match, so a caller holding it from
			// getStringValue() sees the new values.
			if(strArr == null || strArr.length != val.length)
				value = new String[val.length];
			strArr = (String[])value;
			System.arraycopy(val, 0, strArr, 0, val.length);
		}
		lastModified = System.currentTimeMillis();
	}

	/* (non-Javadoc)
	 * @see com.norsavia.design.IStringArrayVariable#setStringValue(java.lang.String, int)
	 */
	public void setStringValue(String val, int index) throws Exception {
		if(arrayElements != null) {
			arrayElements[index].setStringValue(val);
		}
		else {
			((String[])value)[index] = val;
		}
		lastModified = System.currentTimeMillis();
	}
	
	/* (non-Javadoc)
	 * @see com.norsavia.design.IStringArrayVariable#getArraySize()
	 */
	public int getArraySize() {
		if(arrayElements != null)
			return arrayElements.length;
		if(value != null)
			return ((String[])value).length;
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.norsavia.design.IStringArrayVariable#getStatus(int)
	 */
	public int getStatus(int index) {
		if(arrayElements != null)
			return arrayElements[index].getStatus();
		if(status != null)
			return status[index];
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.norsavia.design.IStringArrayVariable#setStatus(int, int)
	 */
	public void setStatus(int index, int status) {
		// Parameter order here is (index, status), the reverse of setStatus(newStatus, index) in
		// NumberArrayVariable.
		if(arrayElements != null)
			arrayElements[index].setStatus(status);
		else if(this.status != null)
			this.status[index] = status;
		lastModified = System.currentTimeMillis();
	}
}
