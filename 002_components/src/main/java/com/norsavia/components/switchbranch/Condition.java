/*
 * Holds one numeric comparison between two design variables, named by strings, using a comparison
 * operator, and evaluates it against a Design. isConfigured checks that both names are valid
 * number variables in the design, and evaluate then reads their values as doubles and applies the
 * operator. designComponentNameChanged rewrites both names when a component is renamed. clone and
 * equals both work on the same three fields: the two names and the operator.
 */
package com.norsavia.components.switchbranch;

import com.norsavia.design.Design;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;

/**
 * Describes a branching condition.
 */
public class Condition implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;



	public static enum ComparisonOperator
	{
		/** ==   */
		EqualTo(0),

		/** !=   */
		NotEqualTo(1),

		/** >   */	
		GreaterThan(2),

		/** <   */
		LessThan(3),

		/** >=   */
		GreaterThanOrEqualTo(4),

		/** <=   */
		LessThanOrEqualTo(5);
		
		/**
		 * Position of the operator, 0 to 5, following declaration order; the customizer uses it to
		 * look up the operator's symbol, so EqualTo maps to "==" and LessThanOrEqualTo maps to
		 * "<=".
		 */
		private final int index;

		ComparisonOperator(int index)
		{
			this.index = index;
		}

		public int index()
		{
			return index;
		}
	};



	/**
	 * Creates a new instance of Condition
	 */
	public Condition() {
	}

	public Condition(String lhs, String rhs, ComparisonOperator op)
	{
		lhsVariable = lhs;
		rhsVariable = rhs;
		compareOp = op;
	}







	public void designComponentNameChanged(String oldName, String newName)
	{
		lhsVariable = VariableUtilities.updateVariableComponentName(lhsVariable, oldName, newName);
		rhsVariable = VariableUtilities.updateVariableComponentName(rhsVariable, oldName, newName);
	}








	private String lhsVariable = "";
	public String getLhsVariable()
	{
		return lhsVariable;
	}
	public void setLhsVariable(String lhsVariable)
	{
		this.lhsVariable = lhsVariable;
	}



	private String rhsVariable = "";
	public String getRhsVariable()
	{
		return rhsVariable;
	}
	public void setRhsVariable(String rhsVariable)
	{
		this.rhsVariable = rhsVariable;
	}








	/**
	 * Defaults to EqualTo, so a Condition created with the no-argument constructor compares for
	 * equality until set otherwise.
	 */
	private ComparisonOperator compareOp = ComparisonOperator.EqualTo;


	public ComparisonOperator getCompareOp() {
		return compareOp;
	}


	public void setCompareOp(ComparisonOperator val) {
		compareOp = val;
	}





	public boolean isConfigured(Design design) {

		return design.isValidNumberVariable(lhsVariable) && design.isValidNumberVariable(rhsVariable);
		
	}


	public boolean evaluate(Design design) throws Exception {

		// Any exception thrown by the variable lookup passes straight to the caller, and no
		// comparison is made.
		double lhsValue = design.getNumberVariableValue(lhsVariable).getDoubleValue();
		double rhsValue = design.getNumberVariableValue(rhsVariable).getDoubleValue();
		boolean result = false;

		// Comparisons are on doubles, so NaN on either side makes every case false except
		// NotEqualTo, which is true.
		switch (compareOp)
		{
			case EqualTo:
				// Exact double equality: a value computed as 0.1 + 0.2 does not equal 0.3 here.
				result = (lhsValue == rhsValue);
				break;
			case NotEqualTo:
				result = (lhsValue != rhsValue);
				break;
			case GreaterThan:
				result = (lhsValue > rhsValue);
				break;
			case LessThan:
				result = (lhsValue < rhsValue);
				break;
			case GreaterThanOrEqualTo:
				result = (lhsValue >= rhsValue);
				break;
			case LessThanOrEqualTo:
				result = (lhsValue <= rhsValue);
				break;
		}



		return result;
	}



	@Override
	public Object clone() {
		// Builds a new Condition from the same names and operator; Strings and enum constants are
		// immutable, so sharing them leaves the copy independent.
		return new Condition(lhsVariable, rhsVariable, compareOp);
	}


	@Override
	public boolean equals(Object obj) {

		if (obj instanceof Condition == false)
		{
			return false;
		}

		Condition oth = (Condition)obj;

		// The operator is compared by identity, which is enough for enum constants.
		return TextUtils.equals(lhsVariable, oth.lhsVariable) && TextUtils.equals(rhsVariable, oth.rhsVariable) && compareOp == oth.compareOp;
		
	}



}
