/*
 * Wraps a double so it can stand where an IResolvedNumberVariable handle is expected. Its name is
 * the formatted number, and it is always valid. Every write passes through checkUpdate, which
 * throws unless setAllowUpdate(true) was called first.
 */
package com.norsavia.design.variables;

import com.norsavia.common.Data;
import com.norsavia.utils.text.TextUtils;

/**
 * A number literal used where a number variable is expected. It is read-only unless
 * setAllowUpdate(true) is called.
 */
public class ResolvedConstant implements IResolvedNumberVariable {
	private double value;
	/**
	 * Starts at 0 and changes only through setNumberValue or setStatus.
	 */
	private int status = 0;
	private boolean allowUpdate = false;

	public ResolvedConstant(double value) {
		this.value = value;
	}

	public ResolvedConstant(int value) {
		this((double) value);
	}

	public void setAllowUpdate(boolean allowUpdate) {
		this.allowUpdate = allowUpdate;
	}

	@Override
	public String getName() {
		return TextUtils.FormatDouble(value);
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public Data getNumberValue() {
		// A new Data is built on every read and stamped with the current time. So two reads of the
		// same constant can differ in time, but not in value.
		return new Data(System.currentTimeMillis(), value, status);
	}

	@Override
	public void setNumberValue(Data data) throws Exception {
		// The check comes first, so a refused write changes neither the value nor the status.
		checkUpdate();
		value = data.getDoubleValue();
		status = data.getStatus();
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public void setStatus(int status) throws Exception {
		checkUpdate();
		this.status = status;
	}

	private void checkUpdate() throws Exception {
		if (!allowUpdate)
			throw new Exception("The constant " + getName() + " cannot be changed");
	}
}
