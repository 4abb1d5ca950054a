/*
 * Turns a numeric variable, scalar or array, into a 0/1 "in state" flag and a rolling percentage
 * of time spent in that state. Each "Check State" trigger runs triggerIn: getStates resolves the
 * variable and tests each value against the StateConditions, which are combined with AND or OR.
 * The result is written to design variable 0. updateHistoryAndPercents then stores the result in a
 * ring buffer of numCyclesForPercentCalc rows and writes the per-element percentages to design
 * variable 1, after which "Continue" fires. updateDesignVariables must have built outputs of the
 * same kind as the input, because both methods cast to that kind. Changing the variable or the
 * cycle count empties the history.
 */
package com.norsavia.components.statestatistics;

import com.norsavia.common.Data;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.INumberArrayVariable;
import com.norsavia.design.INumberVariable;
import com.norsavia.design.IProvideLiveDisplayVariables;
import com.norsavia.design.NumberArrayVariable;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.design.variables.IResolvedNumberArrayVariable;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class StateStatistics extends AbstractGAppBean implements IProvideLiveDisplayVariables, Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	public StateStatistics() {
		newHistoryIndex = 0;
		validHistorySize = 0;
		
		TriggerInput inPort = new TriggerInput("Check State", this, "triggerIn");
		TriggerOutput continuePort = new TriggerOutput("Continue");
		
		setTriggerInputs(new TriggerInput[] { inPort });
		setTriggerOutputs(new TriggerOutput[] { continuePort });
	}
	
	/**
	 * Runs on deserialization, when the transient history counters come back as zero. With a size
	 * of zero, the next trigger reallocates stateHistory; this also restores the trigger method
	 * name if the stored port has none.
	 */
	private Object readResolve() {
		newHistoryIndex = 0;
		validHistorySize = 0;
		
		TriggerInput inPort = getTriggerInputs(0);
		if (inPort.getTriggerMethodName() == null) {
			inPort.setTriggerMethodName("triggerIn");
		}
		
		return this;
	}
	
	@Override
	public void designComponentNameChanged(String oldName, String newName) {
		variable = VariableUtilities.updateVariableComponentName(variable, oldName, newName);
		
		if (stateConditions != null) {
			for (StateCondition cond : stateConditions) {
				cond.designComponentNameChanged(oldName, newName);
			}
		}
	}
	
	/**
	 * The values combineLogic can hold. evaluate treats any value other than
	 * COMBINE_CONDITIONS_AND as OR.
	 */
	public static int COMBINE_CONDITIONS_AND = 0;
	public static int COMBINE_CONDITIONS_OR = 1;
	
	//
	// state data
	//
	
	// state history data to be averaged to create the output
	private transient int stateHistory[][] = null;
	/**
	 * Index of the next ring slot to write. It wraps to 0 when it reaches numCyclesForPercentCalc.
	 */
	private transient int newHistoryIndex;
	/**
	 * Number of filled slots, which stops growing at numCyclesForPercentCalc. Zero means the
	 * history is empty and will be reallocated.
	 */
	private transient int validHistorySize;
	
	// state conditions
	protected StateCondition[] stateConditions;
	
	// variable to check
	protected String variable;
	
	public void triggerIn(TriggerContext context) throws Exception {
		int states[] = getStates();
		updateHistoryAndPercents(states);
		
		getTriggerOutputs()[0].processTrigger(this, context);
	}
	
	/**
	 * Resolves the variable only once, on first use; setVariable clears both resolved references
	 * so that a new name is resolved again. Each input element gives 0 or 1, and that value is
	 * also copied into the matching element of output variable 0.
	 */
	private int[] getStates() throws Exception {
		if (resolvedVariable == null && resolvedArrayVariable == null) {
			resolveVariables();
		}
		if (resolvedVariable != null) {
			double varValue = resolvedVariable.getNumberValue().getDoubleValue();
			int result = evaluate(varValue);
			((NumberVariable) getDesignVariables()[0]).setIntValue(result);
			
			return new int[] { result };
		}
		else if (resolvedArrayVariable != null) {
			Data[] varValue = resolvedArrayVariable.getNumberArray();
			int[] result = new int[varValue.length];
			
			for (int i = 0; i < varValue.length; i++) {
				result[i] = evaluate(varValue[i].getDoubleValue());
				((NumberArrayVariable) getDesignVariables()[0]).setIntValue(result[i], i);
			}
				
			return result;
		}
		else {
			// Reached when the name is neither a valid scalar nor a valid array variable in the
			// design.
			throw new Exception(getName() + " : Invalid variable " + variable);
		}
	}
	
	private void updateHistoryAndPercents(int[] result) throws Exception {
		// An empty history is reallocated at the current cycle count. This keeps newHistoryIndex
		// within the array after a reset or after deserialization.
		if (validHistorySize == 0) {
			stateHistory = new int[numCyclesForPercentCalc][];
		}
		double[] percents = new double[result.length];
		
		stateHistory[newHistoryIndex] = result;
		newHistoryIndex++;
		if (validHistorySize < numCyclesForPercentCalc) {
			validHistorySize++;
		}
		if (newHistoryIndex >= numCyclesForPercentCalc) {
			newHistoryIndex = 0;
		}
		
		// update percents
		for (int i = 0; i < percents.length; i++) {
			int sum = 0;
			// Sums only the filled slots. Filling always starts at slot 0 after a reset, so slots
			// 0 to validHistorySize-1 are the valid ones. For example, with 10 cycles and results
			// 1,0,1,1 so far, the sum is 3 and the size is 4, giving 75%.
			for (int j = 0; j < validHistorySize; j++) {
				sum += stateHistory[j][i];
			}
			if (validHistorySize > 0) {
				percents[i] = (double) sum / (double) validHistorySize * 100.0;
			}
			else {
				percents[i] = 0;
			}
		}
		
		// send percents to output
		if (getDesign().isValidNumberArrayVariable(variable)) {
			for (int i = 0; i < percents.length; i++) {
				((INumberArrayVariable) getDesignVariables()[1]).setDoubleValue(percents[i], i);
			}
		}
		else {
			((INumberVariable) getDesignVariables()[1]).setDoubleValue(percents[0]);
		}
	}
	
	/**
	 * The first condition's result seeds the combined value, and each later condition is folded in
	 * with AND or OR. With no conditions the loop does not run and the result is 0.
	 */
	private int evaluate(double varValue) throws Exception {
		boolean combinedResult = false;
		for (int i = 0; i < stateConditions.length; i++) {
			boolean conditionResult = stateConditions[i].evaluate(getDesign(), varValue);
			
			if (i == 0) {
				combinedResult = conditionResult;
			}
			else {
				if (combineLogic == COMBINE_CONDITIONS_AND) {
					combinedResult &= conditionResult;
				}
				else {
					combinedResult |= conditionResult;
				}
			}
		}
		
		return combinedResult ? 1 : 0;
	}
	
	//
	// property methods
	//
	
	public String getVariable() {
		return variable;
	}
	/**
	 * A different name invalidates the cached resolution and the history; setting the same name
	 * again keeps them. The output variables are rebuilt in either case.
	 */
	public void setVariable(String variable) {
		if (!TextUtils.equals(this.variable, variable)) {
			resolvedVariable = null;
			resolvedArrayVariable = null;
			validHistorySize = 0;
			newHistoryIndex = 0;
		}
		this.variable = variable;
		try {
			updateDesignVariables();
		}
		catch (Exception ex) {
			ex.printStackTrace(System.err);
		}
	}
	
	@Override
	public void postPropertiesUpdate() {
		try {
			updateDesignVariables();
		}
		catch (Exception ex) {
			ex.printStackTrace(System.err);
		}
	}
	
	/**
	 * Clears the cached live display names so they are rebuilt for the new outputs. A scalar input
	 * gets scalar outputs, and an array input gets two arrays of the same size, filled with zeros.
	 * An unresolvable variable leaves no outputs, and any exception thrown here is swallowed.
	 */
	public void updateDesignVariables() {
		try {
			this.liveDisplayVariableNames = null;
			
			if (getDesign().isValidNumberVariable(variable)) {
				DesignVariable result = new NumberVariable(this, "ControlInState", "Control In State Result (1 = true, 0 false)",0);
				DesignVariable statePercent = new NumberVariable(this, "ControlInStatePercent", "Percent times control in state over a configured period", 0);
				
				this.setDesignVariables(new DesignVariable[] { result, statePercent });
			}
			else if (getDesign().isValidNumberArrayVariable(variable)) {
				int arraySize = getDesign().getNumberArrayVariableSize(variable);
				double[] inControlVals = new double[arraySize];
				double[] percentVals = new double[arraySize];
				for (int i = 0; i < inControlVals.length; i++) {
					inControlVals[i] = 0; percentVals[i] = 0;
				}
				DesignVariable result = new NumberArrayVariable(this, "ControlInState", "Control In State Result (1 = true, 0 false)", inControlVals);
				DesignVariable statePercent = new NumberArrayVariable(this, "ControlInStatePercent", "Percent times control in state over a configured period", percentVals);
				
				this.setDesignVariables(new DesignVariable[] { result, statePercent });
			}
			else {
				this.setDesignVariables(new DesignVariable[] { });
			}
		}
		catch (Exception ex) {}
	}
	
	protected int numCyclesForPercentCalc = 10;
	
	public int getNumCyclesForPercentCalc() {
		return numCyclesForPercentCalc;
	}
	/**
	 * Changing the cycle count empties the history. This is required because the ring buffer is
	 * sized by this value only when it is reallocated.
	 */
	public void setNumCyclesForPercentCalc(int numCyclesForPercentCalc) {
		if (this.numCyclesForPercentCalc != numCyclesForPercentCalc) {
			newHistoryIndex = 0;
			validHistorySize = 0;
		}
		this.numCyclesForPercentCalc = numCyclesForPercentCalc;
	}
	
	public StateCondition[] getStateConditions() {
		return stateConditions;
	}
	public void setStateConditions(StateCondition[] stateConditions) {
		this.stateConditions = stateConditions;
		
		try {
			updateDesignVariables();
		}
		catch (Exception ex) {
			ex.printStackTrace(System.err);
		}
	}
	
	public StateCondition getStateConditions(int index) {
		return stateConditions[index];
	}
	public void setStateConditions(int index, StateCondition newStateConditions) {
		
		this.stateConditions[index] = newStateConditions;
	}
	
	protected int combineLogic = COMBINE_CONDITIONS_AND;
	
	public int getCombineLogic() {
		return combineLogic;
	}
	public void setCombineLogic(int combineLogic) {
		this.combineLogic = combineLogic;
	}
	
	@Override
	public boolean isConfigured() {
		// Needs a valid scalar or array variable, at least one condition, and every condition's
		// right-hand reference to be valid.
		if (!(getDesign().isValidNumberVariable(variable)) && !(getDesign().isValidNumberArrayVariable(variable))) {
			return false;
		}
		if (stateConditions == null || stateConditions.length < 1) {
			return false;
		}
		for (StateCondition stateCondition : stateConditions) {
			if (!stateCondition.isConfigured(getDesign())) {
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public String[] getReferencedVariables() {
		ArrayList<String> retval = new ArrayList<String>();
		retval.add(variable);
		
		if (stateConditions != null) {
			for (StateCondition stateCondition : stateConditions) {
				retval.add(stateCondition.getRightHandValue());
			}
		}
		return retval.toArray(new String[retval.size()]);
	} 
	
	@Override
	public void copyTransientProperties(GAppBean bean) throws Exception {
		StateStatistics from =  (StateStatistics) bean;
		
		if (from == null || from.getVariable() == null || this.getVariable() == null) {
			// nothing to copy
			return;
		}
		if (!this.getVariable().equals(from.getVariable())) {
			// different variable;
			return;
		}
		
		int arraySize = 1;
		boolean arrayType = false;
		
		if (getDesign().isValidNumberArrayVariable(variable)) {
			if (!from.getDesign().isValidNumberArrayVariable(from.variable)) {
				// to is an array, from is not
				return;
			}
			else if (
						getDesign().getNumberArrayVariableSize(variable) !=
						from.getDesign().getNumberArrayVariableSize(from.variable)
					) {
				// arrays are not equal in size
				return;
			}
			arraySize = from.getDesign().getNumberArrayVariableSize(from.variable);
			arrayType = true;
		}
		else if (getDesign().isValidNumberVariable(variable)) {
			if (!from.getDesign().isValidNumberVariable(from.variable)) {
				// to is a scalar, from is not
				return;
			}
		}
		
		ArrayList<int[]> fromSamples = new ArrayList<int[]>();
		int sampleNumber = from.validHistorySize;
		int fromIndex = from.newHistoryIndex - 1;

		// Walks backwards from the newest source sample, wrapping at the source buffer's own
		// length. For example, with source size 3 and next index 3, it collects the samples in
		// slots 2, 1 and 0. An empty source collects nothing.
		while (sampleNumber > 0 && fromSamples.size() <= this.numCyclesForPercentCalc) {
			if (fromIndex < 0) {
				fromIndex = from.stateHistory.length - 1;
			}
			
			fromSamples.add(from.stateHistory[fromIndex]);
			fromIndex--;
			sampleNumber--;
		}
		
		// reverse order
		this.stateHistory = new int[numCyclesForPercentCalc][];
		this.newHistoryIndex = 0;
		this.validHistorySize = 0;
		
		// Replays the samples oldest first, so the newest ones are written last. If more samples
		// were collected than this buffer holds, the wrap overwrites the oldest, leaving the
		// newest numCyclesForPercentCalc.
		for (int i = fromSamples.size() - 1; i >= 0; i--) {
			this.stateHistory[newHistoryIndex] = fromSamples.get(i);
			newHistoryIndex++;
			if (this.validHistorySize < numCyclesForPercentCalc) {
				this.validHistorySize++;
			}
			if (newHistoryIndex >= numCyclesForPercentCalc) {
				newHistoryIndex = 0;
			}
		}
	}
	
	//
	// transient variable stuff
	//
	private transient String[] liveDisplayVariableNames;
	
	@Override
	public String[] getLiveDisplayVariableNames() {
		// The names are built lazily and cached until updateDesignVariables clears them. For an
		// array of 3 they interleave as state[0], percent[0], state[1], and so on, giving 6 names.
		if (liveDisplayVariableNames == null) {
			liveDisplayVariableNames = new String[0];

			if (getDesignVariables().length > 0) {
				if (getDesignVariables(0) instanceof INumberVariable) {
					liveDisplayVariableNames = new String[] { getDesignVariables(0).getUniqueName(), getDesignVariables(1).getUniqueName() };
				}
				else if (getDesignVariables(0) instanceof INumberArrayVariable) {
					INumberArrayVariable stateArr = (INumberArrayVariable) getDesignVariables(0);
					INumberArrayVariable percentArr = (INumberArrayVariable) getDesignVariables(1);
					
					liveDisplayVariableNames = new String[stateArr.getArraySize() * 2];
					
					for (int i = 0; i < stateArr.getArraySize(); i++) {
						liveDisplayVariableNames[i*2] = stateArr.getUniqueName() + "[" + i + "]";
						liveDisplayVariableNames[i*2 + 1] = percentArr.getUniqueName() + "[" + i + "]";
					}
				} 
			}
		}
		
		return liveDisplayVariableNames;
	}
	
	transient IResolvedNumberVariable resolvedVariable;
	transient IResolvedNumberArrayVariable resolvedArrayVariable;
	
	/**
	 * Sets at most one of the two references. If neither is valid both stay null, and getStates
	 * then throws.
	 */
	private void resolveVariables() throws Exception {
		if (getDesign().isValidNumberVariable(variable)) {
			resolvedVariable = getDesign().resolveNumberVariable(variable);
		}
		else if (getDesign().isValidNumberArrayVariable(variable)) {
			resolvedArrayVariable = getDesign().resolveNumberArrayVariable(variable);
		}
	}
	
	@Override
	public String[] getSearchKeywords() {
		ArrayList<String> keywords = new ArrayList<String>();
		// Adds the watched variable name to the inherited keywords, so that searching by that name
		// finds this component.
		Collections.addAll(keywords, super.getSearchKeywords());
	
		if (variable != null) {
			keywords.add(variable);
		}
		
		return keywords.toArray(new String[keywords.size()]);
	}
	
	@Override
	public boolean hasSameConfiguration(GAppBean other) {
		StateStatistics oth = (StateStatistics) other;
		
		// Compares the variable, the conditions element by element, the combine mode and the cycle
		// count before deferring to the inherited comparison.
		if (!(TextUtils.equals(this.variable, oth.variable) && TextUtils.deepEquals(this.stateConditions, oth.stateConditions) &&
			this.combineLogic == oth.combineLogic && this.numCyclesForPercentCalc == oth.numCyclesForPercentCalc)) {
			return false;
		}
		
		return super.hasSameConfiguration(other);
	}
}
