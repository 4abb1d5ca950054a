/*
 * Holds one comparison: an operator and a right-hand variable reference that a left-hand number is
 * tested against. evaluate looks up the right-hand value in the given Design on every call, so a
 * change to that variable affects the next test, and then picks the DoubleMath comparison that
 * matches the operator. designComponentNameChanged keeps the reference in step when a component is
 * renamed, and isConfigured reports whether the reference names a valid number variable. A new
 * instance defaults to EQUAL_TO with an empty reference.
 */
package com.norsavia.components.statestatistics;

import com.norsavia.design.Design;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;

public class StateCondition implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The set of operators a condition can apply; toString gives the label shown for each one.
	 */
	public enum ConditionType {
		GREATER_THAN, LESS_THAN, EQUAL_TO, NOT_EQUAL_TO, GREATER_THAN_OR_EQUAL_TO, LESS_THAN_OR_EQUAL_TO, BITWISE_AND, BITWISE_OR;
		
		@Override
		public String toString() {
			switch (this) {
			case GREATER_THAN: return "Greater than";
			case LESS_THAN: return "Less than";
			case EQUAL_TO: return "Equal to";
			case NOT_EQUAL_TO: return "Not Equal to";
			case GREATER_THAN_OR_EQUAL_TO: return "Greater or Equal To";
			case LESS_THAN_OR_EQUAL_TO: return "Less or Equal To";
			case BITWISE_AND: return "Bitwise AND not zero";
			case BITWISE_OR: return "Bitwise OR not zero";
			default: return "ERROR";
			}
		}
	};
	
	public StateCondition() {}
	
	/**
	 * Sets both the operator and the right-hand reference at once, without checking that the
	 * reference resolves in any design.
	 */
	public StateCondition(ConditionType type, String rightHandValue) {
		this.type = type;
		this.rightHandValue = rightHandValue;
	}
	
	// condition type
	protected ConditionType type = ConditionType.EQUAL_TO;
	
	public ConditionType getType() {
		return type;
	}
	public void setType(ConditionType type) {
		this.type = type;
	}
	
	// right hand comparison value
	protected String rightHandValue = "";
	
	public String getRightHandValue() {
		return rightHandValue;
	}
	public void setRightHandValue(String rightHandValue) {
		this.rightHandValue = rightHandValue;
	}
	
	/**
	 * Rewrites the right-hand reference so that it still points at the same variable after a
	 * component is renamed from oldName to newName.
	 */
	public void designComponentNameChanged(String oldName, String newName) {
		rightHandValue = VariableUtilities.updateVariableComponentName(rightHandValue, oldName, newName);
	}
	
	/**
	 * Returns true when the left-hand value satisfies the operator against the current right-hand
	 * value. A reference that cannot be resolved makes the Design lookup fail, and that failure
	 * reaches the caller.
	 */
	public boolean evaluate(Design design, double leftHandValue) throws Exception {
		// The right-hand value is resolved again on every call, not cached, so it always reflects
		// the variable's present value.
		double rightDoubleValue = design.getNumberVariableValue(rightHandValue).getDoubleValue();
		
		switch (type) {
		case GREATER_THAN:
			return DoubleMath.GreaterThan(leftHandValue, rightDoubleValue);
		case LESS_THAN:
			return DoubleMath.LessThan(leftHandValue, rightDoubleValue);
		case EQUAL_TO:
			return DoubleMath.EqualTo(leftHandValue, rightDoubleValue);
		case NOT_EQUAL_TO:
			return DoubleMath.NotEqualTo(leftHandValue, rightDoubleValue);
		case GREATER_THAN_OR_EQUAL_TO:
			return DoubleMath.GreaterOrEqualTo(leftHandValue, rightDoubleValue);
		case LESS_THAN_OR_EQUAL_TO:
			return DoubleMath.LessOrEqualTo(leftHandValue, rightDoubleValue);
		// The two bitwise cases test that the AND or OR of the two numbers is not zero, as their
		// labels say; the work is done in DoubleMath.
		case BITWISE_AND:
			return DoubleMath.BitwiseAnd(leftHandValue, rightDoubleValue);
		case BITWISE_OR:
			return DoubleMath.BitwiseOr(leftHandValue, rightDoubleValue);
		default:
			throw new Exception("Unknown condition type"+type);
		}
	}
	
	/**
	 * Only the right-hand reference is checked here; the operator always has a value.
	 */
	public boolean isConfigured(Design design) {
		return design.isValidNumberVariable(rightHandValue);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof StateCondition)) {
			return false;
		}
		
		StateCondition oth = (StateCondition) obj;
		
		// Conditions are equal only when both the right-hand reference and the operator match.
		return TextUtils.equals(this.rightHandValue, oth.rightHandValue) && this.type == oth.type;
	}
}
