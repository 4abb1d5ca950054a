/*
 * Builds one string from an expression that embeds variable references, and stores it either in
 * the bean's own "Result" string variable or in a named external string variable. On the first
 * call, performOperation parses the expression and resolves it against the design, and it resolves
 * the external target the same way. Both are kept in transient fields, so later calls reuse them.
 * isConfigurationValid checks the external name, then checks that each variable named in the
 * expression exists as a string, string array, number or number array variable. A component rename
 * rewrites the references in both the expression and the external name.
 */
package com.norsavia.components.stringop;

import com.norsavia.design.Design;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.StringVariable;
import com.norsavia.design.utils.IMessageWithVariables;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.design.variables.IResolvedStringVariable;

import java.io.Serializable;

public class CombineStringsConfig implements IStringOpConfig, Serializable {

	private static final long serialVersionUID = 1L;
	public static final String OPERATION_DESC = "Combine Strings";
	
	/**
	 * Owned by the bean given to the constructor; it is reported as a result only while
	 * externalResult is null.
	 */
	private StringVariable resultVariable;

	public CombineStringsConfig(GAppBean bean) {
		super();
		createResultVariables(bean);
	}
	
	@Override
	public void createResultVariables(GAppBean owner) { 
		resultVariable = new StringVariable(owner, "Result", "Result", "");
	}

	private String expression = "";
	public String getExpression() {
		return expression;
	}
	public void setExpression(String expression) {
		this.expression = expression;
	}

	/**
	 * Null means the combined text goes to resultVariable; a name redirects it to that string
	 * variable instead.
	 */
	private String externalResult = null;
	/**
	 * Both caches are transient, so they are null after deserialization and are rebuilt on the
	 * next performOperation.
	 */
	private transient IMessageWithVariables messageWithVars;
	private transient IResolvedStringVariable resolvedExternalResult;

	public String getExternalResult() {
		return externalResult;
	}
	public void setExternalResult(String externalResult) {
		this.externalResult = externalResult;
	}

	@Override
	public String getOperationDescription() {
		return OPERATION_DESC;
	}

	@Override
	public DesignVariable[] getResultVariables() {
		// With externalResult "Other.Text" this returns an empty array; with null it returns the
		// single internal Result variable.
		if (externalResult == null) {
			return new DesignVariable[] { resultVariable };
		}
		return new DesignVariable[0];
	}

	@Override
	public boolean performOperation(Design design) throws Exception {
		// The message is created and resolved only once, so later calls only read its resolved
		// text.
		if (messageWithVars == null) {
			messageWithVars = IMessageWithVariables.create(expression);
			messageWithVars.resolve(design);
		}
		if (externalResult != null) {
			if (resolvedExternalResult == null) {
				resolvedExternalResult = design.resolveStringVariable(externalResult);
			}
			resolvedExternalResult.setStringValue(messageWithVars.getResolvedMessage());
		} else {
			resultVariable.setStringValue(messageWithVars.getResolvedMessage());
		}
		// Returns true whenever no exception is thrown, so the Failure port is reached only
		// through an exception path handled by the caller.
		return true;
	}

	@Override
	public boolean isConfigurationValid(Design design) {
		if (externalResult != null && !design.isValidStringVariable(externalResult)) {
			return false;
		}
		return validateExpression(design, expression);
	}

	/**
	 * Package-private and static, so the editor's checkConfig can apply the same rule to unsaved
	 * text before committing it.
	 */
	static boolean validateExpression(Design design, String expression) {
		IMessageWithVariables msgWithVars = IMessageWithVariables.create(expression);
		String[] varNames = msgWithVars.getVariableNames();
		for (String varName : varNames) {
			// A name passes if any one of the four type checks accepts it; the first name that
			// none accepts makes the whole expression invalid.
			if (design.isValidStringVariable(varName)) continue;
			if (design.isValidStringArrayVariable(varName)) continue;
			if (design.isValidNumberVariable(varName)) continue;
			if (design.isValidNumberArrayVariable(varName)) continue;
			return false;
		}
		return true;
	}

	@Override
	public String[] getOutputPortNames() {
		return new String[] { "Success", "Failure" };
	}

	@Override
	public void designComponentNameChanged(String oldName, String newName) {
		// Both the expression and the external name are rewritten, so references to the renamed
		// component survive in either place.
		expression = IMessageWithVariables.updateComponentName(expression, oldName, newName);
		externalResult = VariableUtilities.updateVariableComponentName(externalResult, oldName, newName);
	}

	@Override
	public AbstractStringOpConfigEditor getEditor() {
		return new CombineStringsConfigEditor(this);
	}

}
