package com.norsavia.components.switchbranch;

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
 * A single trigger input and can have one of more output trigger line each with it's own condition. The conditions are checked
 * in the order they are specified and the first one that is valid will be triggered. If no condition is valid, the default
 * output is triggered.
 */
public class SwitchBranch extends AbstractGAppBean implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;




	/**
	 * The default port is always the last output. With no conditions yet, it is the only one.
	 */
	public SwitchBranch() {

		//Create ports
		TriggerInput inPort = new com.norsavia.design.TriggerInput("Trigger In", this, "triggerIn");
		TriggerOutput defaultPort = new com.norsavia.design.TriggerOutput("Default Out");

		setTriggerInputs(new TriggerInput[] { inPort });
		setTriggerOutputs(new TriggerOutput[] { defaultPort });

	}




	/** Called when a trigger is received on it's input */
	public void triggerIn(TriggerContext context) throws Exception {

		// There are conditions.length + 1 outputs. Condition i drives output i, and the last
		// output is the default.
		TriggerOutput[] outPorts = getTriggerOutputs();

		//See if we need to trigger one of the conditional outputs
		for (int i = 0; i < outPorts.length; i++)
		{
			if (i < conditions.length)
			{
				// The first true condition wins and later conditions are never evaluated. An
				// exception here aborts without firing any output.
				if (conditions[i].evaluate(getDesign()) == true)
				{
					//Trigger output
					outPorts[i].processTrigger(this, context);

					//All done here
					return;
				}
			}
			else
			{
				//No more conditions left, so trigger the default port
				outPorts[i].processTrigger(this, context);
			}


		}

	}






	private Condition[] conditions = new Condition[] {};
	public Condition[] getConditions() {
		return conditions;
	}
	/**
	 * The array is stored before the outputs are resized. A null array throws at
	 * conditions.length.
	 */
	public void setConditions(Condition[] conditions) {
		this.conditions = conditions;
		updateNumBranches(conditions.length);
	}



	/**
	 * Keeps existing ports so their links survive. Going from 2 conditions to 1, old outputs [c1,
	 * c2, def] become [c1, def] and c2's link is removed. Going from 1 condition to 3, [c1, def]
	 * becomes [c1, "Conditional Out 2", "Conditional Out 3", def].
	 */
	private void updateNumBranches(int numConditions) {
		TriggerOutput [] newSet = new TriggerOutput[numConditions + 1];
		TriggerOutput [] oldSet = getTriggerOutputs();



		//Copy/create conditional outputs
		for (int i = 0; i < numConditions; i++)
		{
			//If we already have the given port, just re-use it, otherwise create a new one	
			if (i < (oldSet.length - 1))
			{
				newSet[i] = oldSet[i];
			}
			else
			{
				newSet[i] = new TriggerOutput("Conditional Out " + (i + 1));
			}
		}


		//Copy default 
		newSet[numConditions] = oldSet[oldSet.length-1];


		//Remove any links associated with any extra trigger outputs if the number of conditions has decreased
		Design design = getDesign();
		if (numConditions < (oldSet.length-1))
		{
			for (int i = numConditions; i < (oldSet.length-1); i++)
			{
				if (oldSet[i].getConnectedTo() != null)
				{
					design.removeLink(oldSet[i]);
				}
			}
		}




		setTriggerOutputs(newSet);
	}






	/**
	 * This method is called whenever a component's name changes. This allows this component to update any internal settings
	 * that may need updating as a result of the change.
	 */
	@Override
	public void designComponentNameChanged(String oldName, String newName)
	{
		super.designComponentNameChanged(oldName, newName);

		for (Condition cond : conditions)
		{
			cond.designComponentNameChanged(oldName, newName);
		}

	}





	/**
	 * Returns an array of string keywords that are relevant to this component.
	 */
	@Override
	public String[] getSearchKeywords()
	{
		ArrayList<String> words = new ArrayList<String>();

		words.addAll(Arrays.asList(super.getSearchKeywords()));

		// Both variable names of every condition become searchable.
		for(Condition cond : conditions)
		{
			words.add(cond.getLhsVariable());
			words.add(cond.getRhsVariable());
		}

		return words.toArray(new String[0]);
	}





	/**
	 * Returns true if this component has been configured properly and can be run.
	 */
	public boolean isConfigured()
	{
		Design design = getDesign();
		// An empty condition set counts as configured.
		for (Condition condition : conditions)
		{
			if (condition.isConfigured(design) == false)
			{
				return false;
			}
		}
		return true;
	}

	

	/**
	 * Returns true if the given component has the same configuration (settings) as this one.
	 */
	@Override
	public boolean hasSameConfiguration(GAppBean other)
	{
		// The cast throws ClassCastException if other is not a SwitchBranch.
		SwitchBranch oth = (SwitchBranch)other;

		if (!TextUtils.deepEquals(conditions, oth.conditions))
		{
			return false;
		}

		return super.hasSameConfiguration(other);
	}




}
