/*
 * A flow component that, once triggered on its single input, fires its "Repeat" output once per
 * pass and then fires its "Continue" output once. The range of passes comes from one of four
 * modes: a count, a start/stop pair, a numeric comparison checked before each pass, or the size of
 * a referenced number or string array. Settings are kept as variable-reference strings, and
 * triggerIn resolves them lazily through the design into transient handles, so they are resolved
 * again after deserialization. The current index is published in the single design variable
 * "RepeatIndex" and read back after each pass, so logic on the Repeat path can move it to skip
 * ahead or end the loop.
 */
package com.norsavia.components.repeater;

import com.norsavia.common.Data;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.InvalidDesignArgument;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.design.variables.IProvideArrayIndexVariable;
import com.norsavia.design.variables.IResolvedNumberArrayVariable;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.design.variables.IResolvedStringArrayVariable;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class Repeater extends AbstractGAppBean implements
		IProvideArrayIndexVariable, Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/**
	 * Mode codes held in repeatType; triggerIn, isConfigured, getReferencedVariables and
	 * resolveVariables all switch on these values.
	 */
	public static final int REPEAT_TYPE_COUNT = 0;
	public static final int REPEAT_TYPE_START_STOP = 1;
	public static final int REPEAT_TYPE_CONDITION = 2;
	public static final int REPEAT_TYPE_ARRAY_SIZE = 3;

	public static final String REPEAT_COUNT_VARIABLE_NAME = "RepeatIndex";
	/**
	 * Reference used in count mode and read as an int, so a value of 3 yields indices 0, 1 and 2.
	 */
	private String repeatTimes = "1";

	/**
	 * The order of the outputs matters: triggerIn addresses Repeat as index 0 and Continue as
	 * index 1.
	 */
	public Repeater() {
		TriggerInput inPort = new TriggerInput("In", this, "triggerIn");
		TriggerOutput repeatPort = new TriggerOutput("Repeat");
		TriggerOutput continuePort = new TriggerOutput("Continue");
		setTriggerInputs(new TriggerInput[] { inPort });
		setTriggerOutputs(new TriggerOutput[] { repeatPort, continuePort });
		updateDesignVariables();
	}

	/**
	 * Replaces the design variables with a single index variable starting at 0; triggerIn reads
	 * and writes it at position 0, so it must stay first.
	 */
	public void updateDesignVariables() {
		NumberVariable indexVar = new NumberVariable(this,
				REPEAT_COUNT_VARIABLE_NAME,
				"Current Repeat Index (0 based index)", 0.0);
		setDesignVariables(new DesignVariable[] { indexVar });
	}

	/**
	 * Deserialization hook: restores the input port's trigger method name when the stored form
	 * lacks it, so triggerIn is still called, and reapplies the default caption rule.
	 */
	private Object readResolve() {

		TriggerInput inPort = getTriggerInputs(0);

		if (inPort.getTriggerMethodName() == null)
			inPort.setTriggerMethodName("triggerIn");
		updateComment();
		return this;

	}

	/**
	 * Uses conditionComparisonType as an index into the operator list below; a bad value on either
	 * side, or a type outside 0 to 5, yields false, which stops the condition loop.
	 */
	private boolean evaluateCondition() throws Exception {
		Data lhs = resolvedCondLhs.getNumberValue();
		Data rhs = resolvedCondRhs.getNumberValue();
		if (lhs.isBad() || rhs.isBad())
			return false;

		switch (conditionComparisonType) {
		// "==", "!=", ">", "<", ">=", "<="
		case 0:
			return lhs.getDoubleValue() == rhs.getDoubleValue();
		case 1:
			return lhs.getDoubleValue() != rhs.getDoubleValue();
		case 2:
			return lhs.getDoubleValue() > rhs.getDoubleValue();
		case 3:
			return lhs.getDoubleValue() < rhs.getDoubleValue();
		case 4:
			return lhs.getDoubleValue() >= rhs.getDoubleValue();
		case 5:
			return lhs.getDoubleValue() <= rhs.getDoubleValue();
		}

		return false;
	}

	/**
	 * Runs synchronously: each Repeat trigger finishes before the index advances, and Continue
	 * fires exactly once, either after the loop or at once when there is nothing to repeat.
	 */
	public void triggerIn(TriggerContext context) throws Exception {
		int repeatStartIndex = 0;
		int repeatEndIndex = 0;

		if (!variablesResolved)
			resolveVariables();

		// In condition and array modes both handles stay null, so resolution runs again on every
		// trigger.
		if (resolvedTimes == null && resolvedStart == null)
			resolveVariables();

		// A missing handle in count, start/stop or array mode skips the loop and goes straight to
		// Continue; && binds tighter than ||, so each null check applies only to its own mode.
		if ((resolvedTimes == null && repeatType == REPEAT_TYPE_COUNT)
				|| (resolvedStart == null || resolvedEnd == null)
				&& repeatType == REPEAT_TYPE_START_STOP
				|| (resolvedReferenceNumberArray == null && resolvedReferenceStringArray == null)
				&& repeatType == REPEAT_TYPE_ARRAY_SIZE) {
			getTriggerOutputs()[1].processTrigger(this, context);
			return;
		}

		int currentIndex = 0, stepSize;

		switch (repeatType) {
		case REPEAT_TYPE_COUNT:
			repeatStartIndex = 0;
			// The count becomes an inclusive end index: a count of 3 gives end 2, and a count of 0
			// gives -1, which goes to Continue.
			repeatEndIndex = resolvedTimes.getNumberValue().getIntValue() - 1;
			if (repeatEndIndex < 0) {
				getTriggerOutputs()[1].processTrigger(this, context);
				return;
			}
			break;
		case REPEAT_TYPE_START_STOP:
			// Both bounds are inclusive and may run in either direction; for example, start 5 and
			// stop 1 visits 5, 4, 3, 2, 1.
			repeatStartIndex = resolvedStart.getNumberValue().getIntValue();
			repeatEndIndex = resolvedEnd.getNumberValue().getIntValue();
			break;
		case REPEAT_TYPE_ARRAY_SIZE:
			repeatStartIndex = 0;

			if (resolvedReferenceNumberArray != null)
				repeatEndIndex = resolvedReferenceNumberArray
						.getArraySize() - 1;
			else if (resolvedReferenceStringArray != null)
				repeatEndIndex = resolvedReferenceStringArray.getArraySize()
						- 1;
			else
				repeatEndIndex = -1;
			// Empty array: nothing to repeat, go straight on
			if (repeatEndIndex == -1) {
				getTriggerOutputs()[1].processTrigger(this, context);
				return;
			}

		}

		// The index is published before the step is chosen, so it holds the start value even when
		// the loop body never runs.
		currentIndex = repeatStartIndex;
		((NumberVariable) getDesignVariables(0)).setIntValue(currentIndex);
		stepSize = 1;
		if (repeatEndIndex < repeatStartIndex)
			stepSize = -1;

		// A configured step keeps its size, but its sign is forced to match the bounds: start 0,
		// stop 10 and step -2 becomes 2 and visits 0, 2, 4, 6, 8, 10. Outside condition mode a
		// step of 0 runs neither loop, so only Continue fires.
		if (useStepSize) {
			stepSize = resolvedStep.getNumberValue().getIntValue();
			if (repeatEndIndex < repeatStartIndex && stepSize > 0)
				stepSize = -stepSize;
			if (repeatEndIndex > repeatStartIndex && stepSize < 0)
				stepSize = -stepSize;
		}

		// Condition mode has no bounds: it starts at index 0 and repeats until the comparison
		// turns false or a compared value turns bad.
		if (repeatType == REPEAT_TYPE_CONDITION) {
			while (evaluateCondition()) {
				((NumberVariable) getDesignVariables(0))
						.setIntValue(currentIndex);
				getTriggerOutputs()[0].processTrigger(this, context);
				// Reading the index back lets the Repeat path move it; the step is then added to
				// whatever value that path left.
				currentIndex = ((NumberVariable) getDesignVariables(0))
						.getIntValue();
				currentIndex += stepSize;
			}
		} else if (stepSize > 0) {
			// The update clause reloads the index variable before adding the step, for the same
			// reason as in condition mode.
			for (currentIndex = repeatStartIndex; currentIndex <= repeatEndIndex; currentIndex = ((NumberVariable) getDesignVariables(0))
					.getIntValue(), currentIndex += stepSize) {
				((NumberVariable) getDesignVariables(0))
						.setIntValue(currentIndex);
				getTriggerOutputs()[0].processTrigger(this, context);
			}
		} else if (stepSize < 0)
			for (currentIndex = repeatStartIndex; currentIndex >= repeatEndIndex; currentIndex = ((NumberVariable) getDesignVariables(0))
					.getIntValue(), currentIndex += stepSize) {
				((NumberVariable) getDesignVariables(0))
						.setIntValue(currentIndex);
				getTriggerOutputs()[0].processTrigger(this, context);
			}

		getTriggerOutputs()[1].processTrigger(this, context);

	}

	public String getRepeatTimes() {
		return repeatTimes;
	}

	public void setRepeatTimes(String value) {
		// Only this setter notifies property listeners; the other setters change their field
		// silently.
		String oldValue = repeatTimes;
		repeatTimes = value;
		propertyChangeSupport.firePropertyChange("repeatTimes", oldValue,
				repeatTimes);
	}

	protected int repeatType = REPEAT_TYPE_COUNT;

	public int getRepeatType() {
		return repeatType;
	}

	public void setRepeatType(int repeatType) {
		this.repeatType = repeatType;
	}

	protected String repeatIndexStart = "";

	public String getRepeatIndexStart() {
		return repeatIndexStart;
	}

	public void setRepeatIndexStart(String repeatIndexStart) {
		this.repeatIndexStart = repeatIndexStart;
	}

	protected String repeatIndexStop = "";

	public String getRepeatIndexStop() {
		return repeatIndexStop;
	}

	public void setRepeatIndexStop(String repeatIndexStop) {
		this.repeatIndexStop = repeatIndexStop;
	}

	private boolean useStepSize = false;

	public boolean isUseStepSize() {
		return useStepSize;
	}

	public void setUseStepSize(boolean useStepSize) {
		this.useStepSize = useStepSize;
	}

	// This is stored as string so we can use variables to define the step size.
	private String stepSizeVar = "";

	public String getStepSizeVar() {
		return stepSizeVar;
	}

	public void setStepSizeVar(String stepSizeVar) {
		this.stepSizeVar = stepSizeVar;
	}

	private String conditionLhsVariable = "";

	public String getConditionLhsVariable() {
		return conditionLhsVariable;
	}

	public void setConditionLhsVariable(String conditionLhsVariable) {
		this.conditionLhsVariable = conditionLhsVariable;
	}

	private String conditionRhsVariable = "";

	public String getConditionRhsVariable() {
		return conditionRhsVariable;
	}

	public void setConditionRhsVariable(String conditionRhsVariable) {
		this.conditionRhsVariable = conditionRhsVariable;
	}

	/**
	 * Index into the operator list used by evaluateCondition; values outside 0 to 5 make the
	 * condition false.
	 */
	private int conditionComparisonType = 0;

	public int getConditionComparisonType() {
		return conditionComparisonType;
	}

	public void setConditionComparisonType(int conditionComparisonType) {
		this.conditionComparisonType = conditionComparisonType;
	}

	/**
	 * May stay null; every use checks for null first.
	 */
	private String referenceArray;

	public String getReferenceArray() {
		return referenceArray;
	}

	public void setReferenceArray(String referenceArray) {
		this.referenceArray = referenceArray;
	}

	/**
	 * Checks only the references the current mode reads, and the step size reference is not among
	 * them. An array reference counts as configured if it names either a number array or a string
	 * array.
	 */
	public boolean isConfigured() {
		switch (repeatType) {
		case REPEAT_TYPE_COUNT:
			return getDesign().isValidNumberVariable(repeatTimes);
		case REPEAT_TYPE_START_STOP:
			return getDesign().isValidNumberVariable(repeatIndexStart)
					&& getDesign().isValidNumberVariable(repeatIndexStop);

		case REPEAT_TYPE_CONDITION:
			return getDesign().isValidNumberVariable(conditionRhsVariable)
					&& getDesign().isValidNumberVariable(conditionLhsVariable);
		case REPEAT_TYPE_ARRAY_SIZE:
			return referenceArray != null
					&& (getDesign().isValidNumberArrayVariable(
							referenceArray) || getDesign()
							.isValidStringArrayVariable(referenceArray));
		}
		return false;
	}

	/**
	 * Returns the references of the current mode, chosen per mode as in isConfigured; an unknown
	 * mode yields an empty array.
	 */
	public String[] getReferencedVariables() {
		switch (repeatType) {
		case REPEAT_TYPE_COUNT:
			return new String[] { repeatTimes };
		case REPEAT_TYPE_START_STOP:
			return new String[] { repeatIndexStart, repeatIndexStop };
		case REPEAT_TYPE_CONDITION:
			return new String[] { conditionRhsVariable, conditionLhsVariable };
		case REPEAT_TYPE_ARRAY_SIZE:
			return new String[] { referenceArray };
		}
		return new String[0];
	}

	@Override
	public void setName(String name) throws InvalidDesignArgument {
		super.setName(name);
		updateComment();

	}

	@Override
	public String[] getSearchKeywords() {
		// The condition and array fields are skipped when null; the count and index fields are
		// added as they are.
		ArrayList<String> words = new ArrayList<String>();

		words.addAll(Arrays.asList(super.getSearchKeywords()));

		words.add(repeatTimes);

		words.add(repeatIndexStart);

		words.add(repeatIndexStop);

		if (conditionLhsVariable != null)
			words.add(conditionLhsVariable);

		if (conditionRhsVariable != null)
			words.add(conditionRhsVariable);

		if (referenceArray != null)
			words.add(referenceArray);

		return words.toArray(new String[words.size()]);

	}

	/**
	 * An empty caption, or one of the form Repeater followed by an integer such as Repeater12, is
	 * replaced by the component name, so a default caption follows renames while a hand-written
	 * one stays.
	 */
	private void updateComment() {
		if (caption == null || caption.trim().isEmpty()
				|| isDefaultComment(caption.trim()))
			caption = getName();

	}

	private boolean isDefaultComment(String commentTxt) {
		if (commentTxt.startsWith("Repeater")) {

			try {
				// Skips the eight characters of the prefix; any parse failure means the caption
				// was written by hand.
				Integer.parseInt(commentTxt.substring(8));
			} catch (Exception ex) {
				return false;
			}
			return true;
		}

		return false;
	}

	@Override
	public void designComponentNameChanged(String oldName, String newName) {
		// Rewrites every stored reference that names the renamed component, including the step
		// size reference, which is updated even when useStepSize is off.
		repeatTimes = VariableUtilities.updateVariableComponentName(
				repeatTimes, oldName, newName);
		repeatIndexStart = VariableUtilities.updateVariableComponentName(
				repeatIndexStart, oldName, newName);
		repeatIndexStop = VariableUtilities.updateVariableComponentName(
				repeatIndexStop, oldName, newName);

		if (conditionLhsVariable != null)
			conditionLhsVariable = VariableUtilities
					.updateVariableComponentName(conditionLhsVariable, oldName,
							newName);
		if (conditionRhsVariable != null)
			conditionRhsVariable = VariableUtilities
					.updateVariableComponentName(conditionRhsVariable, oldName,
							newName);

		if (referenceArray != null)
			referenceArray = VariableUtilities.updateVariableComponentName(
					referenceArray, oldName, newName);

		stepSizeVar = VariableUtilities.updateVariableComponentName(stepSizeVar,
				oldName, newName);
	}

	@Override
	public boolean hasSameConfiguration(GAppBean other) {
		// Assumes other is a Repeater; any other type throws ClassCastException.
		Repeater oth = (Repeater) other;

		if (!TextUtils.equals(repeatIndexStart, oth.repeatIndexStart)
				|| !TextUtils.equals(repeatIndexStop, oth.repeatIndexStop)
				|| !TextUtils.equals(repeatTimes, oth.repeatTimes)
				|| repeatType != oth.repeatType)
			return false;

		if (!TextUtils.equals(stepSizeVar, oth.stepSizeVar)
				|| useStepSize != oth.useStepSize)
			return false;

		if (conditionLhsVariable == null) {
			if (oth.conditionLhsVariable != null)
				return false;
		} else {
			if (!conditionLhsVariable.equals(oth.conditionLhsVariable))
				return false;
		}

		if (conditionRhsVariable == null) {
			if (oth.conditionRhsVariable != null)
				return false;
		} else {
			if (!conditionRhsVariable.equals(oth.conditionRhsVariable))
				return false;
		}

		if (!Objects.equals(referenceArray, oth.referenceArray))
			return false;

		return super.hasSameConfiguration(other);
	}

	/**
	 * Handles filled by resolveVariables for the current mode only; they are transient, so after
	 * deserialization they are null and variablesResolved is false until the next trigger.
	 */
	transient IResolvedNumberVariable resolvedTimes;
	transient IResolvedNumberVariable resolvedStart;
	transient IResolvedNumberVariable resolvedEnd;
	transient IResolvedNumberVariable resolvedStep;
	transient IResolvedNumberVariable resolvedCondRhs;
	transient IResolvedNumberVariable resolvedCondLhs;
	transient IResolvedNumberArrayVariable resolvedReferenceNumberArray;
	transient IResolvedStringArrayVariable resolvedReferenceStringArray;



	transient boolean variablesResolved = false;

	/**
	 * Resolves the current mode's references plus the step size when it is enabled. An array
	 * reference that is neither a number array nor a string array leaves both array handles null,
	 * which sends triggerIn straight to Continue.
	 */
	void resolveVariables() throws Exception {
		switch (repeatType) {
		case REPEAT_TYPE_COUNT:
			resolvedTimes = getDesign().resolveNumberVariable(repeatTimes);
			break;
		case REPEAT_TYPE_START_STOP:
			resolvedStart = getDesign().resolveNumberVariable(repeatIndexStart);
			resolvedEnd = getDesign().resolveNumberVariable(repeatIndexStop);
			break;

		case REPEAT_TYPE_CONDITION:
			resolvedCondRhs = getDesign()
					.resolveNumberVariable(conditionRhsVariable);
			resolvedCondLhs = getDesign().resolveNumberVariable(conditionLhsVariable);
			break;
		case REPEAT_TYPE_ARRAY_SIZE:
			if(referenceArray!=null){
			if(getDesign()
			.isValidNumberArrayVariable(referenceArray))
				resolvedReferenceNumberArray = getDesign().resolveNumberArrayVariable(referenceArray);
			else if(getDesign()
			.isValidStringArrayVariable(referenceArray))
				resolvedReferenceStringArray = getDesign().resolveStringArrayVariable(referenceArray);
			}
			break;
		}

		if (useStepSize)
			resolvedStep = getDesign().resolveNumberVariable(
					stepSizeVar);

		variablesResolved = true;
	}

}
