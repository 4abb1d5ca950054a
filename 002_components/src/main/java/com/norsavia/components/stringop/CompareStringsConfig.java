/*
 * Compares two named string variables in one of four modes and writes 1 for a match or 0 otherwise
 * into the bean's numeric "Result" variable. performOperation returns true only on a match. Both
 * variables are resolved on first use and cached in transient fields. If either resolved status is
 * not 0, or either value is null, Result becomes 0 with status 2 and the call returns false.
 * Optional trimming is applied first, and when matchCase is off the comparison ignores case.
 */
package com.norsavia.components.stringop;

import com.norsavia.design.Design;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.design.variables.IResolvedStringVariable;

import java.io.Serializable;

public class CompareStringsConfig implements IStringOpConfig, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * toString returns the display label, not the constant name; for example StartsWith prints as
	 * "Starts with".
	 */
	public enum CompareType {
		Equals("Equals"),
		StartsWith("Starts with"),
		EndsWith("Ends with"),
		Contains("Contains");
		private final String string;
		private CompareType(String name) {
			this.string = name;
		}

		@Override
		public String toString() {
			return string;
		}
	}

	public static final String OPERATION_DESC = "Compare Strings";

	/**
	 * Always reported as the single result, unlike the other string operations, where the result
	 * can be empty.
	 */
	private NumberVariable resultVariable;

	public CompareStringsConfig(GAppBean bean) {
		super();
		createResultVariables(bean);
	}
	
	@Override
	public void createResultVariables(GAppBean owner) { 
		resultVariable = new NumberVariable(owner, "Result", "Result", 0);
	}

	/**
	 * Defaults are Equals, matchCase off and trim on.
	 */
	private CompareType compareType = CompareType.Equals;
	public CompareType getCompareType() {
		return compareType;
	}
	public void setCompareType(CompareType compareType) {
		this.compareType = compareType;
	}

	private String rightStringVariable = "";
	public String getRightStringVariable() {
		return rightStringVariable;
	}
	public void setRightStringVariable(String rightStringVariable) {
		this.rightStringVariable = rightStringVariable;
	}

	private String leftStringVariable = "";
	public String getLeftStringVariable() {
		return leftStringVariable;
	}
	public void setLeftStringVariable(String leftStringVariable) {
		this.leftStringVariable = leftStringVariable;
	}

	private boolean matchCase = false;
	public boolean isMatchCase() {
		return matchCase;
	}
	public void setMatchCase(boolean matchCase) {
		this.matchCase = matchCase;
	}

	private boolean trim = true;
	public boolean isTrim() {
		return trim;
	}
	public void setTrim(boolean trim) {
		this.trim = trim;
	}

	/**
	 * Transient, so they are null after deserialization and are resolved again on the next
	 * performOperation.
	 */
	private transient IResolvedStringVariable resolvedLeftVariable;
	private transient IResolvedStringVariable resolvedRightVariable;
	
	@Override
	public DesignVariable[] getResultVariables() {
		return new DesignVariable[] { resultVariable };
	}

	@Override
	public boolean performOperation(Design design) throws Exception {
		// Each side is resolved and cached on its own, so one cached side is not resolved again.
		if (resolvedLeftVariable == null) {
			resolvedLeftVariable = design.resolveStringVariable(leftStringVariable);
		}
		if (resolvedRightVariable == null) {
			resolvedRightVariable = design.resolveStringVariable(rightStringVariable);
		}
		// status 0 is valid, 2 is invalid
		if (resolvedLeftVariable.getStatus() != 0 || resolvedRightVariable.getStatus() != 0) {
			// Result is forced to 0 and marked invalid, so a stale 1 from an earlier run cannot
			// remain.
			resultVariable.setIntValue(0);
			resultVariable.setStatus(2);
			return false;
		}
		String left = resolvedLeftVariable.getStringValue();
		String right = resolvedRightVariable.getStringValue();
		// Trimming needs both values non-null, and the null case is rejected just below.
		if (trim && left != null && right != null) {
			left = left.trim();
			right = right.trim();
		}
		if (left == null || right == null) {
			resultVariable.setIntValue(0);
			resultVariable.setStatus(2);
			return false;
		}
		
		
		// Example: left "Hello World", right "hello", StartsWith with matchCase off lowercases
		// both, and "hello world" starts with "hello", so Result is 1; with matchCase on it is 0.
		switch (compareType) {
		case Equals:
			if (matchCase) {
				resultVariable.setIntValue(left.equals(right) ? 1 : 0);
			} else {
				resultVariable.setIntValue(left.equalsIgnoreCase(right) ? 1 : 0);
			}
			break;
		case StartsWith:
			if (matchCase) {
				resultVariable.setIntValue(left.startsWith(right) ? 1 : 0);
			} else {
				resultVariable.setIntValue(left.toLowerCase().startsWith(right.toLowerCase()) ? 1 : 0);
			}
			break;
		case EndsWith:
			if (matchCase) {
				resultVariable.setIntValue(left.endsWith(right) ? 1 : 0);
			} else {
				resultVariable.setIntValue(left.toLowerCase().endsWith(right.toLowerCase()) ? 1 : 0);
			}
			break;
		case Contains:
			if (matchCase) {
				resultVariable.setIntValue(left.contains(right) ? 1 : 0);
			} else {
				resultVariable.setIntValue(left.toLowerCase().contains(right.toLowerCase()) ? 1 : 0);
			}
			break;

		}
		// Status 0 is set only after a comparison has written Result, so a valid status always
		// goes with a 0 or 1 value.
		resultVariable.setStatus(0);

		// Derived from Result itself, so the return value and the stored number always agree.
		return resultVariable.getIntValue() == 1;
	}

	@Override
	public boolean isConfigurationValid(Design design) {
		return true;
	}

	@Override
	public String[] getOutputPortNames() {
		return new String[] { "Matches", "No match or failure" };
	}

	@Override
	public String getOperationDescription() {
		return OPERATION_DESC;
	}

	@Override
	public void designComponentNameChanged(String oldName, String newName) {
		// Both operand names are rewritten so that references to the renamed component still
		// resolve.
		rightStringVariable = VariableUtilities.updateVariableComponentName(rightStringVariable, oldName, newName);
		leftStringVariable = VariableUtilities.updateVariableComponentName(leftStringVariable, oldName, newName);
	}

	@Override
	public AbstractStringOpConfigEditor getEditor() {
		return new CompareStringsConfigEditor(this);
	}

}
