/*
 * A trigger bean that evaluates its CheckItem array against the owning design on each incoming
 * trigger, then fires either the True or the False output. Variables are resolved on the first
 * trigger, and that step is retried on later triggers until it succeeds. The flag that records
 * success is transient, so a loaded bean resolves again. The result type chooses whether items are
 * combined by AND or by OR, and the other methods serve the design tools: validity, referenced and
 * searchable names, renames and configuration comparison.
 */
package com.norsavia.components.checklist;

import com.norsavia.common.serialization.RebuiltOnLoad;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.Design;
import com.norsavia.design.GAppBean;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A bean that evaluates a list of checks and triggers the True or False output.
 **/
public class CheckList extends AbstractGAppBean implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	/**
	 * These values match the indexes of RESULT_TYPE_STRINGS and of the customizer's combo box,
	 * whose selected index is stored directly.
	 */
	public static int ALL_TRUE_RESULT_TYPE = 0;
	public static int ATLEAST_ONE_TRUE_RESULT_TYPE = 1;
	public static String[] RESULT_TYPE_STRINGS = {
		"All are true",
		"At least one is true"
	};

	// the same objects as output ports 0 and 1, which the app file holds
	@RebuiltOnLoad
	TriggerOutput trueOutput;
	@RebuiltOnLoad
	TriggerOutput falseOutput;

	/**
	 * The input is registered under the name of triggerIn below, and the outputs are ordered True
	 * then False.
	 */
	public CheckList() {
		TriggerInput input = new TriggerInput("Input", this, "triggerIn");
		this.setTriggerInputs((new TriggerInput[]{ input}));
		
		trueOutput = new TriggerOutput("True");
		falseOutput = new TriggerOutput("False");
		this.setTriggerOutputs(new TriggerOutput[]{ trueOutput, falseOutput});
	}

	/**
	 * Ensure that the input has its proper method name.
	 */
	private Object readResolve() {
		// Runs after deserialization; a stored input whose method name is null gets "triggerIn"
		// again.
		TriggerInput inPort = getTriggerInputs(0);
		if (inPort.getTriggerMethodName() == null) inPort.setTriggerMethodName("triggerIn");
		// Return self
		return this;
	}

	@Override
	public void designComponentNameChanged(String theOldDesignComponentName,
			String theNewDesignComponentName) {
		if (checkItems == null) return;
		for (CheckItem item : checkItems) {
			item.designComponentNameChanged(theOldDesignComponentName, theNewDesignComponentName);
		}
	}

	transient boolean variablesResolved = false;
	public void triggerIn(TriggerContext context) throws Exception {
		boolean result = false;
		try {
			if (!variablesResolved) {
				try {
					for (int i=0; i< checkItems.length; i++) {
						checkItems[i].resolveVariables(getDesign());
					}
					variablesResolved = true;
				} catch (Exception ex) {
					// Resolution is retried on the next trigger
				}
			}
			// Every item is evaluated, because &= and |= do not short-circuit. With items giving
			// true, false, true, the result is false for ALL_TRUE_RESULT_TYPE and true for the
			// other type. An empty array leaves result false.
			for (int i=0; i<checkItems.length; i++) {
				if (i == 0)	result = checkItems[i].evaluate(getDesign()); // Use first entry as the decider
				else if (resultType == ALL_TRUE_RESULT_TYPE) result &= checkItems[i].evaluate(getDesign()); // And'ing
				else result |= checkItems[i].evaluate(getDesign()); // Or'ing
			}		
		} catch (Exception ex) {
			// Any exception, including one from a null item array, is only logged. result keeps
			// the value it held at that point, so an error on the first item sends the trigger to
			// False.
			context.getLogger().error("{} : Error evaluating checklist.", name, ex);
		}
		if (result) {
			trueOutput.processTrigger(this, context);
		}
		else {
			falseOutput.processTrigger(this, context);
		}
	}

	protected int resultType = ALL_TRUE_RESULT_TYPE;
	protected CheckItem[] checkItems;
	/**
	 * @return the resultType
	 */
	public int getResultType() {
		return resultType;
	}
	/**
	 * @param approvalType the resultType to set
	 */
	public void setResultType(int approvalType) {
		this.resultType = approvalType;
	}
	/**
	 * @return the checkItems
	 */
	public CheckItem[] getCheckItems() {
		return checkItems;
	}
	/**
	 * @param checkItems the checkItems to set
	 */
	public void setCheckItems(CheckItem[] checkItems) {
		this.checkItems = checkItems;
	}

	/**
	 * Requires at least one item, and both sides of every item must be valid number variables in
	 * the design.
	 */
	public boolean isConfigured() {
		if ((checkItems == null) || (checkItems.length <= 0)) return false;
		Design design = getDesign();
		for (CheckItem item: checkItems) {
			if (!design.isValidNumberVariable(item.getLeftVariable()) || !design.isValidNumberVariable(item.getRightVariable())) return false;
		}
		return true;
	}

	/**
	 * Returns two names per item, left then right, in item order, with duplicates kept; a null or
	 * empty item array gives an empty array.
	 */
	public String[] getReferencedVariables() {
		ArrayList<String> retlist = new ArrayList<String>();
		if ((checkItems != null) && (checkItems.length > 0)) {
			getDesign();
			for (CheckItem item: checkItems) {
				retlist.add(item.getLeftVariable());
				retlist.add(item.getRightVariable());
			}
		}
		return retlist.toArray(new String[retlist.size()]);
	}

	/* (non-Javadoc)
	 * @see com.norsavia.design.AbstractGAppBean#getSearchKeywords()
	 */
	@Override
	public String[] getSearchKeywords() {
		ArrayList<String> words = new ArrayList<String>();
		words.addAll(Arrays.asList(super.getSearchKeywords()));
		if (checkItems != null) {
			for (CheckItem item: checkItems) {
				if (item.getLeftVariable() != null) words.add(item.getLeftVariable());
				if (item.getRightVariable() != null) words.add(item.getRightVariable());
			}
		}
		return words.toArray(new String[words.size()]);
	}

	/* (non-Javadoc)
	 * @see com.norsavia.design.AbstractGAppBean#hasSameConfiguration(com.norsavia.design.GAppBean)
	 */
	@Override
	public boolean hasSameConfiguration(GAppBean other) {
		// The cast assumes other is a CheckList; any other bean throws ClassCastException.
		CheckList otherList = (CheckList)other;
		if (resultType != otherList.resultType) return false;
		return TextUtils.deepEquals(checkItems, otherList.checkItems);
	}
}
