/*
 * Copies the value and status of one named string variable into another. The config has no result
 * variables of its own, and its constructor does not use the bean. The first performOperation
 * resolves both names together and caches them in transient fields, and each later call copies
 * again through those cached references. isConfigurationValid requires both names to be valid
 * string variables.
 */
package com.norsavia.components.stringop;

import com.norsavia.design.Design;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.design.variables.IResolvedStringVariable;

import java.io.Serializable;

public class CopyStringConfig implements IStringOpConfig, Serializable {

	private static final long serialVersionUID = 1L;
	public static final String OPERATION_DESC = "Copy String";
	
	public CopyStringConfig(GAppBean bean) {
		super();
	}
	
	/**
	 * Nothing to create, matching the empty array from getResultVariables.
	 */
	@Override
	public void createResultVariables(GAppBean owner) { }

	private String sourceVariable = "";
	public String getSourceVariable() {
		return sourceVariable;
	}
	public void setSourceVariable(String sourceVariable) {
		this.sourceVariable = sourceVariable;
	}

	private String targetVariable = "";
	/**
	 * Transient caches, null again after deserialization, so the next run resolves both names
	 * afresh.
	 */
	private transient IResolvedStringVariable resolvedSource;
	private transient IResolvedStringVariable resolvedTarget;
	
	public String getTargetVariable() {
		return targetVariable;
	}
	public void setTargetVariable(String targetVariable) {
		this.targetVariable = targetVariable;
	}

	@Override
	public DesignVariable[] getResultVariables() {
		return new DesignVariable[0];
	}

	@Override
	public boolean performOperation(Design design) throws Exception {
		// Only resolvedSource is tested, so both references are resolved together on the first
		// call.
		if (resolvedSource == null) {
			resolvedSource = design.resolveStringVariable(sourceVariable);
			resolvedTarget = design.resolveStringVariable(targetVariable);
		}
		resolvedTarget.setStringValue(resolvedSource.getStringValue());
		// The status is copied along with the value, so an invalid source also marks the target
		// invalid.
		resolvedTarget.setStatus(resolvedSource.getStatus());
		// Returns true whenever no exception is thrown.
		return true;
	}

	@Override
	public boolean isConfigurationValid(Design design) {
		// Both the source and the target names are checked here.
		if (!design.isValidStringVariable(sourceVariable)) return false;
		if (!design.isValidStringVariable(targetVariable)) return false;
		return true;
	}

	@Override
	public String[] getOutputPortNames() {
		return new String[] { "Success", "Failure" };
	}

	@Override
	public String getOperationDescription() {
		return OPERATION_DESC;
	}

	@Override
	public void designComponentNameChanged(String oldName, String newName) {
		sourceVariable = VariableUtilities.updateVariableComponentName(sourceVariable, oldName, newName);
		// Both names are rewritten so that the source and target still point at the renamed
		// component.
		targetVariable = VariableUtilities.updateVariableComponentName(targetVariable, oldName, newName);
	}

	@Override
	public AbstractStringOpConfigEditor getEditor() {
		// Each call builds a new editor on this same config object.
		return new CopyStringConfigEditor(this);
	}

}
