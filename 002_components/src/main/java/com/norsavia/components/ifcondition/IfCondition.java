/*
 * Compares two named number variables each time its single trigger input fires, then passes the
 * trigger on to one of two outputs. triggerIn resolves the left and right names through the owning
 * design and caches each handle in a transient field. It reads both values as doubles and applies
 * the operator held in compareType. A true result fires output 0, named True, and a false result
 * fires output 1, named False.
 */
package com.norsavia.components.ifcondition;

import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.GAppBean;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A branch/condition checking device that allows comparison
 * between number inputs. Different trigger paths can
 * be called if the condition is true or false.
 */
public class IfCondition extends AbstractGAppBean implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * Operator codes double as indexes into CONDITION_STRINGS, so 0 pairs with "==" and 5 with
	 * "<="; the customizer relies on this order when it maps combo indexes to compareType.
	 */
	public static final int EQUAL_CONDITION = 0;
	public static final int NOT_EQUAL_CONDITION = 1;
	public static final int GREATER_CONDITION = 2;
	public static final int LESS_CONDITION = 3;
	public static final int GREATER_OR_EQUAL_CONDITION = 4;
	public static final int LESS_OR_EQUAL_CONDITION = 5;
	public static final String[] CONDITION_STRINGS = {"==", "!=", ">", "<", ">=", "<="};

	/**
	 * The outputs are stored in the order True, False, and triggerIn picks them by index, so that
	 * order must not change.
	 */
	public IfCondition() {
		TriggerInput trig = new TriggerInput("Check If", this, "triggerIn");
		TriggerOutput trigTrue = new TriggerOutput("True");
		TriggerOutput trigFalse = new TriggerOutput("False");
		
		setTriggerInputs(new TriggerInput[] {trig});
		setTriggerOutputs(new TriggerOutput[] {trigTrue, trigFalse});
	}

	/**
	 * Supports deserialization
	 */
	private Object readResolve() {
		// older saved instances may have no trigger method name
		TriggerInput trig = getTriggerInputs(0);
		// Restores the method name the constructor gives this input, so a deserialized instance
		// still reaches triggerIn.
		if (trig.getTriggerMethodName() == null)
			trig.setTriggerMethodName("triggerIn");

		return this;
	}

	/**
	 * Resolved handles are filled on the first trigger and reused after that; being transient,
	 * they are null after deserialization and get resolved again.
	 */
	transient IResolvedNumberVariable lhsResolved = null;
	transient IResolvedNumberVariable rhsResolved = null;
	
	@Override
	public void designComponentNameChanged(String oldComponentName, String newComponentName) {
		lhsVariable = VariableUtilities.updateVariableComponentName(lhsVariable, oldComponentName, newComponentName);
		rhsVariable = VariableUtilities.updateVariableComponentName(rhsVariable, oldComponentName, newComponentName);
	}
	
	public void triggerIn(TriggerContext ctx) throws Exception {
		// the left hand and right hand side numbers
		// are retrieved in order to perform the comparison
		
		if (lhsResolved == null)
			lhsResolved = getDesign().resolveNumberVariable(lhsVariable);
		
		if (rhsResolved == null)
			rhsResolved = getDesign().resolveNumberVariable(rhsVariable);
		
		// Values are compared as doubles, so under Java rules a NaN on either side makes every
		// operator false except !=.
		double lhs = lhsResolved.getNumberValue().getDoubleValue();
		double rhs = rhsResolved.getNumberValue().getDoubleValue();

		boolean result = false;
		
		// A compareType outside 0 to 5 matches no case and leaves result false, so the False
		// output fires; for example, lhs 3 and rhs 5 with GREATER_CONDITION also gives false and
		// goes to output 1.
		switch (compareType) {
			case EQUAL_CONDITION:
				result = (lhs == rhs);
				break;
			case NOT_EQUAL_CONDITION:
				result = (lhs != rhs);
				break;
			case GREATER_CONDITION:
				result = (lhs > rhs);
				break;
			case LESS_CONDITION:
				result = (lhs < rhs);
				break;
			case GREATER_OR_EQUAL_CONDITION:
				result = (lhs >= rhs);
				break;
			case LESS_OR_EQUAL_CONDITION:
				result = (lhs <= rhs);
				break;
		}
		
		if (result) {
			getTriggerOutputs()[0].processTrigger(this, ctx);
		}
		else {
			getTriggerOutputs()[1].processTrigger(this, ctx);
		}
	}

	protected String lhsVariable = ""; 
	
	public String getLhsVariable() {
		return lhsVariable;
	}

	public void setLhsVariable(String lhsVariable) {
		this.lhsVariable = lhsVariable;
	}

	protected String rhsVariable = "";

	public String getRhsVariable() {
		return rhsVariable;
	}

	public void setRhsVariable(String rhsVariable) {
		this.rhsVariable = rhsVariable;
	}
	
	protected int compareType = EQUAL_CONDITION;

	public int getCompareType() {
		return compareType;
	}

	public void setCompareType(int compareType) {
		this.compareType = compareType;
	}

	/**
	 * This method is called to ensure that all needed
	 * settings have been entered.
	 * @return True if both the left and right hand side
	 *         variables are valid number variables
	 */
	public boolean isConfigured() {
		return getDesign().isValidNumberVariable(lhsVariable) && getDesign().isValidNumberVariable(rhsVariable);
	}

	public String[] getReferencedVariables() {
		return new String[] { lhsVariable, rhsVariable };
	}
	
	@Override
	public String[] getSearchKeywords() {
		ArrayList<String> searchWords = new ArrayList<String>();
		searchWords.addAll(Arrays.asList(super.getSearchKeywords()));
		
		if (rhsVariable != null)
			searchWords.add(rhsVariable);
		if (lhsVariable != null)
			searchWords.add(lhsVariable);
		
		return searchWords.toArray(new String[searchWords.size()]);
	}

	@Override
	public boolean hasSameConfiguration(GAppBean other) {
		// The cast requires other to be an IfCondition; the base class check runs only once the
		// operator and both names match under TextUtils.equals.
		IfCondition oth = (IfCondition) other;

		if (!(
			compareType == oth.compareType &&
			TextUtils.equals(lhsVariable, oth.lhsVariable) &&
			TextUtils.equals(rhsVariable, oth.rhsVariable)
		))
			return false;
		
		return super.hasSameConfiguration(other);
	}
}
