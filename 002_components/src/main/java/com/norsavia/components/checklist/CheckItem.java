/*
 * Holds one numeric comparison between two named design variables and evaluates it. The operator
 * is an int code that indexes CHECK_STRINGS, so toString and the customizer's operator column both
 * rely on the constants keeping that order. Variable names are resolved against a Design and
 * cached in transient fields. evaluate resolves lazily when either cache is empty, which is also
 * the state after deserialization.
 */
package com.norsavia.components.checklist;

import com.norsavia.design.Design;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.utils.DoubleMath;

import java.io.Serializable;

/**
 * Class that holds a single check item.
 */
public class CheckItem implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	public final static int EQUAL_CHECK = 0;
	public final static int NOT_EQUAL_CHECK = 1;
	public final static int GREATER_CHECK = 2;
	public final static int LESS_CHECK = 3;
	public final static int GREATER_OR_EQUAL_CHECK = 4;
	public final static int LESS_OR_EQUAL_CHECK = 5;
	/**
	 * Indexed by the check type constants, so entry 4 is ">=" for GREATER_OR_EQUAL_CHECK;
	 * reordering either side changes what is shown and what is selected.
	 */
	public final static String[] CHECK_STRINGS = {"==", "!=", ">", "<", ">=", "<="};

	public CheckItem() {
		
	}
	public CheckItem(final String leftVariable, final String rightVariable, final int checkType) {
		super();
		this.leftVariable = leftVariable;
		this.rightVariable = rightVariable;
		this.checkType = checkType;
	}
	/**
	 * Copies the names and check type through update; the resolved variables are not copied, so
	 * the copy resolves on its first evaluate.
	 */
	public CheckItem(CheckItem checkItem) {
		update(checkItem);
	}
	/**
	 * @param oldComponentName
	 * @param newComponentName
	 */
	public void designComponentNameChanged(String oldComponentName, String newComponentName) {
		leftVariable = VariableUtilities.updateVariableComponentName(leftVariable, oldComponentName, newComponentName);
		rightVariable = VariableUtilities.updateVariableComponentName(rightVariable, oldComponentName, newComponentName);
	}
	/**
	 * @param checkItem
	 */
	public void update(CheckItem checkItem) {
		this.leftVariable = checkItem.leftVariable;
		this.rightVariable = checkItem.rightVariable;
		this.checkType = checkItem.checkType;
	}
	transient IResolvedNumberVariable leftResolved = null;
	transient IResolvedNumberVariable rightResolved = null;
	/**
	 * Replaces both cached resolutions. After renaming a variable with a setter, call this again,
	 * because evaluate only resolves when a cache is null.
	 */
	public void resolveVariables(Design design) throws Exception {
		leftResolved = design.resolveNumberVariable(leftVariable);
		rightResolved = design.resolveNumberVariable(rightVariable);
	}

	public boolean evaluate(Design design) throws Exception {
		if ((leftResolved == null) || (rightResolved == null)) resolveVariables(design);
		double left = leftResolved.getNumberValue().getDoubleValue();
		double right = rightResolved.getNumberValue().getDoubleValue();
		// A check type outside 0 to 5 matches no case and falls through to false.
		switch (checkType) {
		case EQUAL_CHECK:
			return DoubleMath.EqualTo(left, right);
		case NOT_EQUAL_CHECK:
			return DoubleMath.NotEqualTo(left, right);
		case GREATER_CHECK:
			return DoubleMath.GreaterThan(left, right);
		case LESS_CHECK:
			return DoubleMath.LessThan(left, right);
		case GREATER_OR_EQUAL_CHECK:
			return DoubleMath.GreaterOrEqualTo(left, right);
		case LESS_OR_EQUAL_CHECK:
			return DoubleMath.LessOrEqualTo(left, right);
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return leftVariable + " " + CHECK_STRINGS[checkType] + " " + rightVariable;
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// Equality is by rendered text, ignoring case, so "a > b" equals "A > B".
		return toString().equalsIgnoreCase(obj.toString());
	}
	protected String leftVariable = "";
	/**
	 * @return the leftVariable
	 */
	public String getLeftVariable() {
		return leftVariable;
	}
	/**
	 * @param leftVariable the leftVariable to set
	 */
	public void setLeftVariable(String leftVariable) {
		this.leftVariable = leftVariable;
	}
	/**
	 * @return the rightVariable
	 */
	public String getRightVariable() {
		return rightVariable;
	}
	/**
	 * @param rightVariable the rightVariable to set
	 */
	public void setRightVariable(String rightVariable) {
		this.rightVariable = rightVariable;
	}
	protected String rightVariable = "";
	/**
	 * @return the checkType
	 */
	public int getCheckType() {
		return checkType;
	}
	/**
	 * @param checkType the checkType to set
	 */
	public void setCheckType(int checkType) {
		this.checkType = checkType;
	}
	/**
	 * Defaults to EQUAL_CHECK, so an item made with no arguments renders as " == " with empty
	 * names on both sides.
	 */
	protected int checkType = EQUAL_CHECK;
}
