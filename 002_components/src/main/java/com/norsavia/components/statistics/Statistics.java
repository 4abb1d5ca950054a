/*
 * Evaluates a number or number-array variable against a set of state conditions each time it is
 * triggered, turning each value into 1 or 0. It keeps the last numCyclesForPercentCalc results in
 * a ring and publishes the percentage of those samples that were 1. Design variable 0 receives the
 * 0/1 state and design variable 1 the percentage, both rebuilt by updateDesignVariables whenever
 * the variable or the conditions change. The history is transient: it is cleared on
 * deserialization, on a variable change or on a cycle-count change, and copyTransientProperties
 * can carry it over from another instance watching the same variable.
 */
package com.norsavia.components.statistics;

import com.norsavia.common.Data;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.INumberArrayVariable;
import com.norsavia.design.INumberVariable;
import com.norsavia.design.IProvideLiveDisplayVariables;
import com.norsavia.design.InvalidDesignArgument;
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

public class Statistics extends AbstractGAppBean implements IProvideLiveDisplayVariables, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;
	/**
	 * evaluate compares combineLogic only against the AND value, so any other value combines the
	 * conditions with OR.
	 */
	public static int COMBINE_CONDITIONS_AND = 0;
	public static int COMBINE_CONDITIONS_OR = 1;
	
	public Statistics() {
		newHistoryIndex = 0;
		validHistorySize = 0;
		TriggerInput inPort = new TriggerInput("Check State", this, "triggerIn");
		TriggerOutput continuePort = new TriggerOutput("Continue");
        setTriggerInputs(new TriggerInput[]{inPort});
        setTriggerOutputs(new TriggerOutput[]{continuePort});
	}
	
	/**
	 * Runs on deserialization and starts with no history, so the next trigger allocates a fresh
	 * ring.
	 */
	private Object readResolve() {
        newHistoryIndex = 0;
		validHistorySize = 0;
		// default the trigger method name when the input does not specify one
        TriggerInput inPort = getTriggerInputs(0);
        if (inPort.getTriggerMethodName() == null) {
            inPort.setTriggerMethodName("triggerIn");
        }
        return this;
    }
	
	/**
	 * Ring of per-trigger result arrays: newHistoryIndex is the slot for the next write, and
	 * validHistorySize counts filled slots, capped at numCyclesForPercentCalc.
	 */
	private transient int[][] stateHistory = null; 
    private transient int newHistoryIndex;
	private transient int validHistorySize;
    protected StateCondition[] stateConditions;
    protected String variable;
    
	/**
	 * The state is computed and written to design variable 0 before the percentage goes to
	 * variable 1; only then does the output port fire.
	 */
	public void triggerIn(TriggerContext context) throws Exception {
		int[] states = getStates();
		
		updateHistoryAndPercents(states);
		
		getTriggerOutputs()[0].processTrigger(this, context);
	}

	/**
	 * Resolves the variable on the first call, or after setVariable cleared the references. A
	 * scalar gives a one-element array and an array gives one 0/1 entry per element, each also
	 * written into the matching slot of design variable 0.
	 */
	private int[] getStates() throws Exception{
		if (resolvedVariable == null && resolvedArrayVariable == null) {
			resolveVariables();
		}
		
		if (resolvedVariable != null) {
            double varValue = resolvedVariable.getNumberValue().getDoubleValue();

            int result = evaluate(varValue);
            ((NumberVariable) getDesignVariables()[0]).setIntValue(result);
            
            return new int[] {result};
		}
		
		if (resolvedArrayVariable != null) {
			Data[] arrValue = resolvedArrayVariable.getNumberArray();
	        
			int[] result = new int[arrValue.length];
			
			for (int i = 0; i < arrValue.length; i++) {
				double varValue = arrValue[i].getDoubleValue();

				result[i] = evaluate(varValue);
				((NumberArrayVariable) getDesignVariables()[0]).setIntValue(result[i], i);
			}
			
			return result;
		}
		
		// Reached when the variable resolves to neither a number nor a number array.
		throw(new Exception(getName() + " : Invalid variable " + variable));
	}
	
	/**
	 * Each result array fills one ring slot, and the percentage for element i is the mean of that
	 * element over the filled slots. Example with 10 cycles: results 1, 0, 1, 1 give sum 3 over 4
	 * slots, so 75.
	 */
	private void updateHistoryAndPercents(int[] result) throws Exception{
		// The ring is sized from numCyclesForPercentCalc only here, when no history is held yet
		// (fresh bean, after readResolve or after the cycle count changes).
		if (validHistorySize == 0) {
			// The ring length is fixed here, so numCyclesForPercentCalc must stay at least 1 while
			// history is being collected.
			stateHistory = new int[numCyclesForPercentCalc][];
		}
		
		double[] percents = new double[result.length];
		
		stateHistory[newHistoryIndex] = result;
		newHistoryIndex++;
		
		if(validHistorySize < numCyclesForPercentCalc) {
			validHistorySize++;
		}
		// Wraps the write position, so once the ring is full each new sample overwrites the oldest
		// one.
		if (newHistoryIndex >= numCyclesForPercentCalc) {
			newHistoryIndex = 0;
		}
		
		for (int i = 0; i < percents.length; i++) {
			int sum = 0;
			
			// Slots 0 to validHistorySize-1 are exactly the filled ones: before the first wrap
			// they were written in order, and after it validHistorySize equals the ring length.
			for (int j = 0; j < validHistorySize; j++) {
				sum += stateHistory[j][i];
			}
			
			if (validHistorySize > 0) {
				percents[i] = ((double) sum / (double) validHistorySize) * 100;
			} else {
				percents[i] = 0; 
			}
		}
		
		// The shape of design variable 1 decides the write: arrays get one percentage per element,
		// while a scalar takes only percents[0].
		if (getDesignVariables()[1] instanceof INumberArrayVariable) {
			for (int i = 0; i < percents.length; i++) {
				((INumberArrayVariable) getDesignVariables()[1]).setDoubleValue(percents[i], i);
			}
		} else {
			((INumberVariable) getDesignVariables()[1]).setDoubleValue(percents[0]);
		}
	}
	/**
	 * The first condition seeds the result and later ones are folded in with AND or OR. Example:
	 * true then false gives 0 under AND and 1 under OR. With no conditions the result stays false,
	 * giving 0, and the int form lets the history be summed.
	 */
	private int evaluate(double varValue) throws Exception {
		boolean result = false;
		//Evaluate the state conditions and combine them
		for (int i = 0; i < stateConditions.length; i++) {
		    boolean conditionResult = stateConditions[i].evaluate(getDesign(), varValue);
		    if (i == 0) {
		        result = conditionResult;
		    } else {
		    	if (combineLogic == COMBINE_CONDITIONS_AND) {
		    		result &= conditionResult;
		        } else {
		        	result |= conditionResult;
		        }
		    }
		}

		return result ? 1 : 0;
	}
	
	/**
	 * Keeps the watched variable and every condition's references pointing at a renamed component.
	 */
	@Override
	public void designComponentNameChanged(String oldName, String newName) {
		variable = VariableUtilities.updateVariableComponentName(variable, oldName, newName);
	
		if (stateConditions != null) {
			for (StateCondition cond : stateConditions) {
				cond.designComponentNameChanged(oldName, newName);
			}
		}
	}

	public String getVariable() {
		return variable;
	}

	/**
	 * A different name drops the resolved references, so getStates resolves again, and clears the
	 * history, since old samples describe the previous variable.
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
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
		}
	}
	
	public void postPropertiesUpdate() {
		try {
			updateDesignVariables();
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
		}
	}

	/**
	 * Rebuilds the two outputs to match the variable: two scalars for a number variable, two
	 * arrays of the variable's size for an array variable, and none otherwise. Exceptions are
	 * swallowed, and the live-display name cache is cleared so it is rebuilt from the new outputs.
	 */
	public void updateDesignVariables() {
		try {
			liveDisplayVariableNames = null;
			
			if (getDesign().isValidNumberVariable(variable)) {
				DesignVariable result = new NumberVariable(this, "ControlInState", "Control In State Result (1 = true, 0 false)", 0);
				DesignVariable statePercent = new NumberVariable(this, "ControlInStatePercent", "Percent times control in state over a configured period", 0);
				
				setDesignVariables(new DesignVariable[] {result, statePercent});
			} else if (getDesign().isValidNumberArrayVariable(variable)) {
				int arraySize = getDesign().getNumberArrayVariableSize(variable);
				
				double[] inControlVals = new double[arraySize];
				double[] percentVals = new double[arraySize];
				for (int i = 0; i < inControlVals.length; i ++) {
					inControlVals[i] = 0.0;
					percentVals[i] = 0.0;
				}
				
				DesignVariable result = new NumberArrayVariable(this, "ControlInState", "Control In State Result (1 = true, 0 false)", inControlVals);
				DesignVariable statePercent = new NumberArrayVariable(this, "ControlInStatePercent", "Percent times control in state over a configured period", percentVals);
				
				setDesignVariables(new DesignVariable[] {result, statePercent});
			} else {
				setDesignVariables(new DesignVariable[0]);
			}
		} catch (Exception e) { }
	}
	
	protected int numCyclesForPercentCalc = 10;
	public int getNumCyclesForPercentCalc() {
		return numCyclesForPercentCalc;
	}

	/**
	 * A changed value clears the held history, so the ring is reallocated at the new size on the next trigger.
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
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
		}
	}

	public StateCondition getStateConditions(int index) {
		return stateConditions[index];
	}

	public void setStateConditions(int index, StateCondition newStateConditions) {
		stateConditions[index] = newStateConditions;
	}

	protected int combineLogic = COMBINE_CONDITIONS_AND;
	public int getCombineLogic() {
		return combineLogic;
	}

	public void setCombineLogic(int combineLogic) {
		this.combineLogic = combineLogic;
	}

	/**
	 * A configuration is complete only with a valid number or number-array variable, at least one
	 * condition, and every condition reporting itself configured.
	 */
	public boolean isConfigured() {
		if (!getDesign().isValidNumberVariable(variable) && !getDesign().isValidNumberArrayVariable(variable)) {
			return false;
		}
		
		if (stateConditions == null || stateConditions.length < 1) {
			return false;
		}

		for (int i = 0; i < stateConditions.length; i++) {
			if (!stateConditions[i].isConfigured(getDesign())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Lists the watched variable followed by each condition's right-hand value, added as they are,
	 * without filtering.
	 */
	public String[] getReferencedVariables() {
		ArrayList<String> retval = new ArrayList<String>();

		retval.add(variable);
		
		if (stateConditions != null) {
			for(StateCondition state : stateConditions) {
				retval.add(state.getRightHandValue());
			}
		}
		return retval.toArray(new String [retval.size()]);
	}
	
	@Override
	public void copyTransientProperties(GAppBean bean) throws Exception {
		Statistics from = (Statistics) bean;
		
		// transient properties are equivalent, ensure internal parameters are in place so continuous calcs able to be made

		// # of historical states
		// this means we will transfer history so old data is included...
		
		if (from != null && from.getVariable() != null && getVariable() != null && getVariable().equals(from.getVariable())) {
			int arraySize = 1;
			boolean arrayType = false;
			
			if (this.getDesign().isValidNumberArrayVariable(variable)) {
				if (!from.getDesign().isValidNumberArrayVariable(from.variable)) {
					return;
				}
				
				if (this.getDesign().getNumberArrayVariableSize(variable) != from.getDesign().getNumberArrayVariableSize(from.variable)) {
					return;
				}
				
				arraySize = from.getDesign().getNumberArrayVariableSize(from.variable);
				arrayType = true;
			} else if (!from.getDesign().isValidNumberVariable(from.variable)) {
				return;
			}
			
			// source may contain more historical percentages than I would keep
			// so reuse source's code and copy from source into reverse order local array (so I can maintain size easily)
			ArrayList<int[]> fromSamples = new ArrayList<int[]>();
			int sampleNumber = from.validHistorySize;
			// Starts at the source's newest sample and walks backwards, wrapping from slot 0 to
			// the end of the source ring. Example: a full 10-slot ring with newHistoryIndex 3 is
			// read from slots 2, 1, 0, 9, 8 and so on.
			int fromIndex = from.newHistoryIndex - 1;
			
			while (sampleNumber > 0) {
				// Stops once more than numCyclesForPercentCalc samples are gathered; any surplus
				// is the oldest and is overwritten during the replay below.
				if (fromSamples.size() > numCyclesForPercentCalc) {
					break;
				}
				
				if (fromIndex < 0) {
					fromIndex = from.stateHistory.length - 1;
				}
				
				fromSamples.add(from.stateHistory[fromIndex]);
				fromIndex--;
				sampleNumber--;
			}
			
			// clear old state
			stateHistory = new int[numCyclesForPercentCalc][];
			newHistoryIndex = 0;
			validHistorySize = 0;
			
			// used reverse iterator to load in reverse order...from old mem position --> new mem position
			for (int i = fromSamples.size() - 1; i >= 0; i--) {
				stateHistory[newHistoryIndex] = fromSamples.get(i);
				newHistoryIndex++;
				
				if(validHistorySize < numCyclesForPercentCalc) {
					validHistorySize++;
				}
				if (newHistoryIndex >= numCyclesForPercentCalc) {
					newHistoryIndex = 0;
				}
			}
		}		
	}

	/**
	 * Cached names, cleared by setName and updateDesignVariables so they follow the current
	 * outputs.
	 */
	private transient String[] liveDisplayVariableNames;
	
	/**
	 * resolveVariables sets at most one of these two, chosen by the kind of the variable.
	 */
	transient IResolvedNumberVariable resolvedVariable;
	transient IResolvedNumberArrayVariable resolvedArrayVariable;

	@Override
	public void setName(String name) throws InvalidDesignArgument {
		super.setName(name);

		liveDisplayVariableNames = null;
	}

	/**
	 * A scalar output gives two names, state then percent. Array outputs give interleaved entries
	 * per element; for size 2 that is state[0], percent[0], state[1], percent[1]. With no design
	 * variables the result is empty.
	 */
	public String[] getLiveDisplayVariableNames() {
		if (liveDisplayVariableNames == null) {
			liveDisplayVariableNames = new String[0];
			
			if (getDesignVariables().length > 0) {
				if (getDesignVariables(0) instanceof NumberVariable) {
					liveDisplayVariableNames = new String[] {getDesignVariables(0).getUniqueName(), getDesignVariables(1).getUniqueName()};
				} else if (getDesignVariables(0) instanceof NumberArrayVariable) {
					NumberArrayVariable stateArr = (NumberArrayVariable) getDesignVariables(0);
					NumberArrayVariable percentArr = (NumberArrayVariable) getDesignVariables(1);
					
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

	/**
	 * Adds the watched variable name to the superclass keywords when one is set.
	 */
	@Override
	public String[] getSearchKeywords() {
		ArrayList<String> keywords = new ArrayList<String>();
		Collections.addAll(keywords, super.getSearchKeywords());

		if (variable != null) {
			keywords.add(variable);
	    }
		
	    return keywords.toArray(new String[keywords.size()]);
	}

	/**
	 * Compares combine mode, cycle count, conditions element by element and the variable name
	 * before the inherited settings; the argument is cast to Statistics.
	 */
	@Override
	public boolean hasSameConfiguration(GAppBean y) {
		Statistics oth = (Statistics) y;
				
		return combineLogic == oth.combineLogic &&
				numCyclesForPercentCalc == oth.numCyclesForPercentCalc &&
				TextUtils.deepEquals(stateConditions, oth.stateConditions) &&
				TextUtils.equals(variable, oth.variable) &&
				super.hasSameConfiguration(y);
	}

	/**
	 * Checks for a scalar variable first; if neither kind matches, both references stay null and
	 * getStates throws.
	 */
	private void resolveVariables() throws Exception {
		if (getDesign().isValidNumberVariable(variable)) {
			resolvedVariable = getDesign().resolveNumberVariable(variable);
		}
		
		else if (getDesign().isValidNumberArrayVariable(variable)) {
			resolvedArrayVariable = getDesign().resolveNumberArrayVariable(variable);
		}
	}
}
