package com.norsavia.design;

import com.norsavia.common.Data;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * Holds an array of numbers. 
 *
 */
public class NumberArrayVariable extends DesignVariable implements INumberArrayVariable, Serializable, Cloneable {
	/**
	 * Serialized form version; readResolve converts objects saved with the deprecated
	 * arrayElements field.
	 */
	private static final long serialVersionUID = 1L;

	// Deprecated and migrated to proxyVariables. 
	@Deprecated
	private NumberVariable[] arrayElements = null;
	/**
	 * When non-null, every accessor goes to these elements and value/status are ignored. The array
	 * size is then fixed at proxyVariables.length.
	 */
	private INumberVariable[] proxyVariables = null;
	
	// Status of each value in the value[] array. 
	protected int[] status;
	
	/**
	 * 
	 */
	public NumberArrayVariable() {
		super();
	}
	
	/**
	 * @param value - for regular values
	 */
	public NumberArrayVariable(GAppBean ownerBean, String name, String description, double[] value) {
		super(ownerBean, name, description);
		// A null value leaves both value and status null, so getArraySize returns 0 until
		// setArraySize or setData creates them.
		if(value != null) {
			this.value = new double[value.length];
			status = new int[value.length];
			for(int i = 0; i < value.length; i++) {
				((double[])this.value)[i] = value[i];
				status[i] = 0;
			}
		}
		type = 3;
	}
	
	/**
	 * @param vars - for variable proxy arrays
	 */
	public NumberArrayVariable(GAppBean ownerBean, String name, String description, INumberVariable[] vars) {
		super(ownerBean, name, description);
		type = 3;
		// Elements are kept by reference, so changing one of them changes this array. The status
		// field stays null in this mode.
		proxyVariables = vars;		
	}
	
	/** 
	 * Copy constructor; currently does not make deep copies of the NumberVariables themselves in any case,
	 * only in the case of types not using proxyVariables.
	 * 
	 * 
	 * @param other
	 */
	public NumberArrayVariable(NumberArrayVariable other) {
		super(other.ownerBean, other.name, other.description);
		type = 3;
		// Both copies share the same proxy elements, so a write through either one reaches the
		// same variables.
		proxyVariables = other.proxyVariables; // This is a shallow copy.
		if(other.value != null) {
			// copy array values
			double[] dcon = (double[])other.value;
			double[] dval = new double[dcon.length];
			status = new int[dval.length];
			for(int i = 0; i < dcon.length; i++) {
				dval[i] = dcon[i];
				// Reads other.status at the same index, so other.status must be at least as long
				// as other.value.
				status[i] = other.status[i];
			}
			// assign the array values into value
			value = dval;
		}		
	}
	
	/*
	 * Patch up the embedded array elements. 
	 */
	void restoreOwnerBean(GAppBean ownerBean) {
		// Only proxy elements that are DesignVariables get the owner; other INumberVariable
		// implementations are skipped.
		super.restoreOwnerBean(ownerBean);
		if(proxyVariables == null)
			return;
		for(INumberVariable var : proxyVariables) {
			if(var instanceof DesignVariable) {
				((DesignVariable)var).restoreOwnerBean(ownerBean);
			}
		}
	}
	
	/*
	 * This is used to upgrade the old file format. 
	 */
	private Object readResolve() {
		// Runs after deserialization. Old objects carry only arrayElements, which are moved into
		// proxyVariables. If both fields are set, proxyVariables wins and arrayElements is left as
		// is.
		if(arrayElements != null && proxyVariables == null) {
			proxyVariables = new INumberVariable[arrayElements.length];
			// The NumberVariable[] fits in INumberVariable[] because NumberVariable implements
			// INumberVariable.
			System.arraycopy(arrayElements, 0, proxyVariables, 0, proxyVariables.length);
			arrayElements = null;
		}
		return this;
	}
	
	/* (non-Javadoc)
	 * @see com.norsavia.design.INumberArrayVariable#getData()
	 */
	public Data[] getData() throws Exception {
		Data[] retval = new Data[getArraySize()];
		// Every entry shares one timestamp, taken before any value is read.
		long time = System.currentTimeMillis();
		for(int i = 0; i < retval.length; i++)
			retval[i] = new Data(time, getDoubleValue(i), getStatus(i));
		return retval;
	}

	/* (non-Javadoc)
	 * @see com.norsavia.design.INumberArrayVariable#setData(com.norsavia.common.Data[])
	 */
	public void setData(Data[] newValue) throws Exception {
		// A value-backed array with a different length is replaced whole. Otherwise values are
		// written one by one. In proxy mode, a longer newValue throws partway through, after the
		// earlier elements are already written. A shorter one leaves the trailing elements
		// untouched.
		if(proxyVariables == null && (value == null || ((double[])value).length != newValue.length)) {
			value = new double[newValue.length];
			status = new int[newValue.length];
			for(int i = 0; i < newValue.length; i++) {
				((double[])value)[i] = newValue[i].getDoubleValue();
				status[i] = newValue[i].getStatus();
			}
		} else {
			for(int i = 0; i < newValue.length; i++) {
				setDoubleValue(newValue[i].getDoubleValue(), i);
				setStatus(newValue[i].getStatus(), i);
			}
		}
		lastModified = System.currentTimeMillis();
	}
	
	/* (non-Javadoc)
	 * @see com.norsavia.design.INumberArrayVariable#getData(int)
	 */
	public Data getData(int index) throws Exception {
		return new Data(System.currentTimeMillis(), getDoubleValue(index), getStatus(index));
	}
	
	/* (non-Javadoc)
	 * @see com.norsavia.design.INumberArrayVariable#getIntValue(int)
	 */
	public int getIntValue(int index) throws Exception {
		// The cast truncates toward zero, e.g. 2.9 gives 2 and -2.9 gives -2.
		return (int)getDoubleValue(index);
	}

	/* (non-Javadoc)
	 * @see com.norsavia.design.INumberArrayVariable#setIntValue(int, int)
	 */
	public void setIntValue(int val, int index) throws Exception {
		setDoubleValue(val, index);
	}

	/*
	 * Check for proper array index
	 */
	private void validateIndex(int index) throws Exception {
		// Only the upper bound is checked. A negative index gets past this and fails at the array
		// access instead.
		if(proxyVariables != null) {
			if(index >= proxyVariables.length)
				throw new Exception("Array index " + index + " for " + getName() + " is greater than " + (proxyVariables.length-1));
		} else {
			double[] arr = (double[])value;
			if(index >= arr.length)
				throw new Exception("Array index " + index + " for " + getName() + " is greater than " + (arr.length-1));
		}
	}
	
	/* (non-Javadoc)
	 * @see com.norsavia.design.INumberArrayVariable#getDoubleValue(int)
	 */
	public double getDoubleValue(int index) throws Exception {
		validateIndex(index);
		if(proxyVariables != null)
			return proxyVariables[index].getDoubleValue();
		
		double[] arr = (double[]) value;
		return arr[index];
	}
	
	/* (non-Javadoc)
	 * @see com.norsavia.design.INumberArrayVariable#setDoubleValue(double, int)
	 */
	public void setDoubleValue(double val, int index) throws Exception {
		validateIndex(index);		
		if(proxyVariables != null)
			proxyVariables[index].setDoubleValue(val);
		else {
			double[] arr = (double[])value;
			if(arr[index] != val)
				arr[index] = val;
		}
		// The timestamp is updated even when the stored value did not change.
		lastModified = System.currentTimeMillis();
	}
	
	/*
	 * Sets the entire array. 
	 */
	public void setDoubleValue(double[] val) throws Exception {
		// A longer val throws partway through, leaving the earlier slots already written. A
		// shorter val leaves the trailing slots as they were.
		for(int i = 0; i < val.length; i++)
			setDoubleValue(val[i], i);
	}
	
	/*
	 * Sets the entire array, then the statuses of its values. 
	 */
	public void setDoubleValue(double[] val, int[] stat) throws Exception {
		// Values are written before statuses, so a failure in setStatus leaves the new values in
		// place.
		setDoubleValue(val);
		setStatus(stat);
	}
	
	
	/* (non-Javadoc)
	 * @see com.norsavia.design.INumberArrayVariable#getArraySize()
	 */
	public int getArraySize() {
		// In proxy mode the proxy count is the size, whatever value holds.
		if(proxyVariables != null)
			return proxyVariables.length;
		if(value != null)
			return ((double[])value).length;
		return 0;
	}
	
	/*
	 * Grow (or shrink) this array. Proxied arrays are left unchanged.
	 * 
	 * When growing, the new slots are added with a status of 2 (bad).
	 * Extra values on the end are stripped.
	 */
	public void setArraySize(int newSize) {
		// Returns without error in proxy mode; the self-test depends on this not throwing.
		if(proxyVariables != null)
			return; // array is proxied; cannot change its size
		
		// A null value or status counts as empty, so the first call on an unset array creates both
		// arrays.
		double[] oldArr = (value == null ? new double[0] : (double[])value);
		int[] oldStatus = (status == null ? new int[0] : status);
		// Skips only when both arrays already have newSize entries, so a status array that is out
		// of step with value gets rebuilt.
		if(newSize == oldArr.length && newSize == oldStatus.length)
			return; // nothing to do
		
		double[] newArr = new double[newSize];
		int[] newStatus = new int[newSize];
		// E.g. growing from 2 to 4 keeps slots 0 and 1, and slots 2 and 3 get value 0.0 with
		// status 2. Shrinking from 4 to 1 keeps only slot 0.
		int kept = Math.min(newSize, oldArr.length);
		System.arraycopy(oldArr, 0, newArr, 0, kept);
		// The copy is capped at the old status length. Any slot between that length and kept keeps
		// the default 0.
		System.arraycopy(oldStatus, 0, newStatus, 0, Math.min(kept, oldStatus.length));
		for(int i = kept; i < newSize; i++)
			newStatus[i] = 2;

		value = newArr;
		status = newStatus;
		lastModified = System.currentTimeMillis();
	}
	
	/* (non-Javadoc)
	 * @see com.norsavia.design.INumberArrayVariable#getStatus()
	 */
	public int[] getStatus() throws Exception {
		// Proxy mode builds a new array on each call. Value mode returns the internal array
		// itself, so writing into the result changes this variable.
		if(proxyVariables != null) {
			int[] retval = new int[proxyVariables.length];
			for(int i = 0; i < proxyVariables.length; i++)
				retval[i] = proxyVariables[i].getStatus();
			return retval;
		}
		return status;
	}

	/* (non-Javadoc)
	 * @see com.norsavia.design.INumberArrayVariable#setStatus(int[])
	 */
	public void setStatus(int[] status) throws Exception {
		// Proxy mode needs status to have at least proxyVariables.length entries. Value mode
		// copies into the existing array, so a longer status throws. A null status changes nothing
		// except lastModified.
		if(proxyVariables != null && status != null) {
			for(int i = 0; i < proxyVariables.length; i++)
				proxyVariables[i].setStatus(status[i]);
		} else if (status != null) {
			System.arraycopy(status, 0, this.status, 0, status.length);
		}
		lastModified = System.currentTimeMillis();
	}

	/* (non-Javadoc)
	 * @see com.norsavia.design.INumberArrayVariable#getStatus(int)
	 */
	public int getStatus(int index) throws Exception {
		validateIndex(index);
		if(proxyVariables != null)
			return proxyVariables[index].getStatus();
		else
			return status[index];
	}

	/* (non-Javadoc)
	 * @see com.norsavia.design.INumberArrayVariable#setStatus(int, int)
	 */
	public void setStatus(int newStatus, int index) throws Exception {
		validateIndex(index);
		if(proxyVariables != null)
			proxyVariables[index].setStatus(newStatus);
		else
			status[index] = newStatus;
		lastModified = System.currentTimeMillis();
	}
	
	/*
	 * Returns a NumberArrayVariable based on another DesignVariable. It assumes,
	 * then, that the object "var" has a value which is of type double[].
	 */
	public static NumberArrayVariable getNumberArrayVariable(DesignVariable var) {
		// var must hold a double[]; otherwise the cast throws ClassCastException. The constructor
		// copies the values, so the two variables do not share the array.
		return new NumberArrayVariable(var.getOwnerBean(), var.getName(), var.getDescription(), (double[])var.getValue());
	}

	//---------------------------------------------------------------------------
	// Self-test.

	public static void main(String[] args) throws Exception {
		int failures = 0;
		StubBean bean = new StubBean();
		bean.setName("Owner");

		// Proxied array over two independent NumberVariables.
		NumberVariable a = new NumberVariable(bean, "A", "first", 1.0);
		NumberVariable b = new NumberVariable(bean, "B", "second", 2.0);
		NumberArrayVariable proxied = new NumberArrayVariable(bean, "Proxied", "proxy backed",
				new INumberVariable[] { a, b });

		// Reads the field reflectively to confirm that proxy mode leaves status null.
		Field statusField = NumberArrayVariable.class.getDeclaredField("status");
		statusField.setAccessible(true);
		failures += check("proxy array has no status array", statusField.get(proxied) == null);

		boolean threw = false;
		try {
			// setArraySize declares no checked exception, so only a runtime exception could set
			// threw.
			proxied.setArraySize(5);
		} catch (Exception ex) {
			threw = true;
		}
		failures += check("resizing a proxy array does not throw", !threw);
		failures += check("proxy array keeps its proxied size", proxied.getArraySize() == 2);
		failures += check("proxy statuses still readable", proxied.getStatus(0) == 0);

		// Value-backed array: grow and shrink.
		NumberArrayVariable valued = new NumberArrayVariable(bean, "Valued", "value backed",
				new double[] { 1.0, 2.0 });
		valued.setArraySize(4);
		failures += check("grown array size", valued.getArraySize() == 4);
		failures += check("grown array keeps values", valued.getDoubleValue(1) == 2.0);
		failures += check("grown array marks new slots bad", valued.getStatus(3) == 2);
		failures += check("grown array keeps old status", valued.getStatus(0) == 0);

		valued.setArraySize(1);
		failures += check("shrunk array size", valued.getArraySize() == 1);
		failures += check("shrunk array keeps values", valued.getDoubleValue(0) == 1.0);

		if (failures == 0) {
			System.out.println("ALL TESTS PASSED");
		} else {
			System.out.println(failures + " TEST(S) FAILED");
		}
		// A nonzero exit code lets scripts detect failures.
		System.exit(failures == 0 ? 0 : 1);
	}

	/**
	 * Returns 1 on failure so that results can be summed into a failure count.
	 */
	private static int check(String name, boolean ok) {
		System.out.println((ok ? "  PASS  " : "  FAIL  ") + name);
		return ok ? 0 : 1;
	}

	/** Bare-bones bean for the self-test. */
	private static final class StubBean extends AbstractGAppBean {
		private static final long serialVersionUID = 1L;
	}
}
