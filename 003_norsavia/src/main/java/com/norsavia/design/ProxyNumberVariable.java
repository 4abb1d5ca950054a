/*
 * Forwards every number read and write to a design variable resolved from targetVariableName, and
 * caches the resolved target until the name changes. All value and status accessors go through
 * target(), so an unbound or unresolvable name throws. The exception is getValue, which reports
 * such a failure as null. Writes through setData stamp this proxy's own lastModified, while status
 * writes change only the target.
 */
package com.norsavia.design;

import java.io.Serializable;

import com.norsavia.common.Data;
import com.norsavia.design.variables.IResolvedNumberVariable;

/**
 * A number variable of its own bean that reads and writes another design variable, named by
 * "Component.Variable". The target can change at run time (FunctionStart binds its arguments).
 */
public class ProxyNumberVariable extends DesignVariable implements INumberVariable, Serializable {
	private static final long serialVersionUID = 1L;
	private String targetVariableName;
	/**
	 * Transient, so it is null after deserialization and is resolved again on first use.
	 */
	private transient IResolvedNumberVariable target;
	private transient String resolvedName;

	public ProxyNumberVariable(GAppBean ownerBean, String name, String targetVariableName, String description) {
		super(ownerBean, name, description);
		type = 1;
		this.targetVariableName = targetVariableName;
	}

	public String getTargetVariableName() {
		return targetVariableName;
	}

	public void setTargetVariableName(String targetVariableName) {
		this.targetVariableName = targetVariableName;
	}

	private IResolvedNumberVariable target() throws Exception {
		if (targetVariableName == null)
			throw new Exception(getUniqueName() + " is not bound to a variable");
		// Resolves again when nothing is cached or when setTargetVariableName has changed the name
		// since the last resolve; resolvedName records which name the cached target belongs to.
		if (target == null || !targetVariableName.equals(resolvedName)) {
			target = ownerBean.getDesign().resolveNumberVariable(targetVariableName);
			resolvedName = targetVariableName;
		}
		return target;
	}

	@Override
	public Object getValue() {
		try {
			return target().getNumberValue().getDoubleValue();
		} catch (Exception ex) {
			return null;
		}
	}

	public Data getData() throws Exception {
		return target().getNumberValue();
	}

	public void setData(Data val) throws Exception {
		target().setNumberValue(val);
		lastModified = System.currentTimeMillis();
	}

	public double getDoubleValue() throws Exception {
		return getData().getDoubleValue();
	}

	public void setDoubleValue(double val) throws Exception {
		// Passes the target's current status on, so a value written this way does not clear a bad
		// status.
		setDoubleValue(val, getStatus());
	}

	public void setDoubleValue(double val, int status) throws Exception {
		setData(new Data(System.currentTimeMillis(), val, status));
	}

	public int getIntValue() throws Exception {
		return getData().getIntValue();
	}

	public void setIntValue(int val) throws Exception {
		setDoubleValue(val);
	}

	public int getStatus() throws Exception {
		return target().getStatus();
	}

	public void setStatus(int status) throws Exception {
		target().setStatus(status);
	}
}
