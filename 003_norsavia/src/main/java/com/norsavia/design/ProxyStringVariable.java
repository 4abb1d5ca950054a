/*
 * Forwards string reads and writes to a design variable resolved from targetVariableName, and
 * caches the resolved target until the name changes. Status access swallows resolution failures:
 * getStatus reports 2, setStatus does nothing, and getValue reports null.
 */
package com.norsavia.design;

import java.io.Serializable;

import com.norsavia.design.variables.IResolvedStringVariable;

/**
 * A string variable of its own bean that reads and writes another design variable, named by
 * "Component.Variable". The target can change at run time (FunctionStart binds its arguments).
 */
public class ProxyStringVariable extends DesignVariable implements IStringVariable, Serializable {
	private static final long serialVersionUID = 1L;
	private String targetVariableName;
	/**
	 * Transient, so it is resolved again on first use after deserialization.
	 */
	private transient IResolvedStringVariable target;
	private transient String resolvedName;

	public ProxyStringVariable(GAppBean ownerBean, String name, String targetVariableName, String description) {
		super(ownerBean, name, description);
		type = 2;
		this.targetVariableName = targetVariableName;
	}

	public String getTargetVariableName() {
		return targetVariableName;
	}

	public void setTargetVariableName(String targetVariableName) {
		this.targetVariableName = targetVariableName;
	}

	private IResolvedStringVariable target() throws Exception {
		if (targetVariableName == null)
			throw new Exception(getUniqueName() + " is not bound to a variable");
		if (target == null || !targetVariableName.equals(resolvedName)) {
			target = ownerBean.getDesign().resolveStringVariable(targetVariableName);
			// The target is checked before resolvedName is updated, so a name that resolves to an
			// invalid variable is resolved and checked again on the next access instead of being
			// cached.
			if (!target.isValid())
				throw new Exception("Invalid variable " + targetVariableName);
			resolvedName = targetVariableName;
		}
		return target;
	}

	@Override
	public Object getValue() {
		try {
			return getStringValue();
		} catch (Exception ex) {
			return null;
		}
	}

	public String getStringValue() throws Exception {
		return target().getStringValue();
	}

	public void setStringValue(String val) throws Exception {
		target().setStringValue(val);
		// Only the value write stamps lastModified; status writes leave it unchanged.
		lastModified = System.currentTimeMillis();
	}

	/** A target that cannot be resolved reads as bad (2). */
	public int getStatus() {
		try {
			return target().getStatus();
		} catch (Exception ex) {
			return 2;
		}
	}

	public void setStatus(int status) {
		try {
			target().setStatus(status);
		} catch (Exception ex) {
			// not bound: nothing to set
		}
	}
}
