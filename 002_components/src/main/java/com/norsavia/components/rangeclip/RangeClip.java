/*
 * Clips number variables and number-array variables in a design so every value lies within a
 * min/max range, then passes control on through its single output. When the single trigger input
 * fires, triggerIn reads the bounds, reconciles them if min exceeds max, clips each resolved
 * scalar and each array element, and writes the values back. Variable names are turned into
 * resolved handles lazily by resolveVariables and cached in transient fields, so they are rebuilt
 * after deserialization. The remaining methods report configuration validity, referenced names,
 * search keywords and configuration equality for the design tools.
 */
package com.norsavia.components.rangeclip;

import com.norsavia.common.Data;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.Design;
import com.norsavia.design.GAppBean;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.design.variables.IResolvedNumberArrayVariable;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class RangeClip extends AbstractGAppBean implements Serializable, Cloneable {

	private static final long serialVersionUID = -8669977611908959178L;

	/**
	 * Sets up one input labelled "Calculate", whose last argument matches the handler method name
	 * triggerIn, and one output, "Continue", which triggerIn fires as output index 0.
	 */
	public RangeClip() {
		TriggerInput inPort = new TriggerInput("Calculate", this, "triggerIn");
		TriggerOutput outPort = new TriggerOutput("Continue");

		setTriggerInputs(new TriggerInput[] { inPort });
		setTriggerOutputs(new TriggerOutput[] { outPort });
	}

	@Override
	public void designComponentNameChanged(String oldName,String newName) {
		VariableUtilities.updateVariableComponentName(variables, oldName,newName);
		min = VariableUtilities.updateVariableComponentName(min, oldName,newName);
		max = VariableUtilities.updateVariableComponentName(max, oldName,newName);	
	}

	/**
	 * Bounds are read before resolution, so on the first trigger resolvedMin and resolvedMax are
	 * still null and the values come from getNumberVariableValue; later triggers read the cached
	 * handles.
	 */
	public void triggerIn(TriggerContext context) throws Exception {

			double minValue = getMinValue();
			double maxValue = getMaxValue();

			if (!variablesResolved) {
				resolveVariables();
			}
			// With min 50 and max 40: swapping gives min 40 and max 50; updating min gives 40 -
			// 0.4 = 39.6; otherwise max becomes 50 + 0.5 = 50.5. The adjustment is local to this
			// call and the stored min and max strings are not changed.
			if( minValue > maxValue )
			{
				if( !swapMinMaxIfNeeded )
				{
					if( updateMinIfNeeded )
						minValue = maxValue - Math.abs(maxValue * 0.01);						//Update Min
					else
						maxValue = minValue + Math.abs(minValue * 0.01);						//Update Max
				}
				else
				{
					double tmp = maxValue;
					maxValue = minValue;
					minValue = tmp;															//Swap Min and Max

				}
			}
			// Resolves again whenever a cached array is missing, even if the flag says resolution
			// already happened, so the loops below never index a null array.
			if (resolvedArrayVariables == null || resolvedVariables == null) {
				resolveVariables();
			}
			// Each element below min is set to min and each above max to max; values already in
			// range are left as they are.
			for (int i = 0; i < resolvedArrayVariables.length; i++) {
				Data[] arrVal = resolvedArrayVariables[i].getNumberArray();
				for (int j = 0; j < arrVal.length; j++) {
					if (arrVal[j].getDoubleValue() < minValue) {
						arrVal[j].setDoubleValue(minValue);
						if( warnOnClip )
						{
							context
							.getLogger()
							.warn(
									"Variable {}[{}] less than min value {}. Clipping it to the min value.",
									resolvedArrayVariables[i].getName(), j, minValue);
						}
							
					} else if (arrVal[j].getDoubleValue() > maxValue) {
						arrVal[j].setDoubleValue(maxValue);
						if( warnOnClip )
						{
							context
							.getLogger()
							.warn(
									"Variable {}[{}] greater than max value {}. Clipping it to the max value.",
									resolvedArrayVariables[i].getName(), j, maxValue);
						}
							
					}
		        }
				// Writes the clipped array back through the handle so the design sees the new
				// values.
				resolvedArrayVariables[i].setNumberArray(arrVal);
			}
			// Single number variables are clipped with the same bounds as the arrays.
			for (int i = 0; i < resolvedVariables.length; i++) {
				Data var = resolvedVariables[i].getNumberValue();
				if (var.getDoubleValue() < minValue) {
					var.setDoubleValue(minValue);
					if( warnOnClip )
					{
						context
						.getLogger()
						.warn(
								"Variable {} less than min value {} , Clipping it to the min value.",
								VariableUtilities.resolveIndexIfAny(resolvedVariables[i].getName(), getDesign()),
								minValue);
					}
						
				} else if (var.getDoubleValue() > maxValue) {
					var.setDoubleValue(maxValue);
					if( warnOnClip )
					{
						context
						.getLogger()
						.warn(
								"Variable {} greater than max value {} . Clipping it to the max value.",
								VariableUtilities.resolveIndexIfAny(resolvedVariables[i].getName(), getDesign()),
								maxValue);
					}	
				}
				// Writes the clipped value back through its handle.
				resolvedVariables[i].setNumberValue(var);
			}
		// Fires after all clipping is done, so downstream components see only in-range values.
		getTriggerOutputs()[0].processTrigger(this, context);

	}

	/**
	 * Note: All Array Variables and Variables are clipped using the same Max
	 * and Min Range
	 */
	protected String[] variables;

	public String[] getVariables() {
		return variables;
	}

	public void setVariables(String[] variables) {
		this.variables = variables;
	}

	public String getVariables(int index) {
		return variables[index];
	}

	public void setVariables(int index, String newVariables) {
		this.variables[index] = newVariables;
	}

	/**
	 * Can be value or variable
	 */
	protected String min = "0";

	public String getMin() {
		return min;
	}

	public void setMin(String min) {
		this.min = min;
	}

	/**
	 * Can be value or variable
	 */
	protected String max = "100";

	transient IResolvedNumberVariable resolvedMin;

	transient IResolvedNumberVariable resolvedMax;

	transient IResolvedNumberVariable[] resolvedVariables;

	transient IResolvedNumberArrayVariable[] resolvedArrayVariables;

	public String getMax() {
		return max;
	}

	public void setMax(String max) {
		this.max = max;
	}

	/**
	 * Transient, so it reads false after deserialization and the next trigger resolves again.
	 */
	private transient boolean variablesResolved = false;

	/*
	 * This method checks if all the variables and array variables are actually
	 * available and creates and stores the resolved variables for all the
	 * variables
	 */
	private void resolveVariables() throws Exception {
		Design design = getDesign();
		resolvedMin = design.resolveNumberVariable(min);
		resolvedMax = design.resolveNumberVariable(max);
		ArrayList<IResolvedNumberVariable> resVars = new ArrayList<IResolvedNumberVariable>();
		ArrayList<IResolvedNumberArrayVariable> resArrVars = new ArrayList<IResolvedNumberArrayVariable>();
		if (this.variables != null) {
			for (int i = 0; i < variables.length; i++) {
				if (design.isValidNumberArrayVariable(variables[i])) {
					resArrVars.add(design
							.resolveNumberArrayVariable(variables[i]));
				} else if (design.isValidNumberVariable(variables[i])) {
					resVars.add(design.resolveNumberVariable(variables[i]));
				}
			}
		}

		this.resolvedVariables = resVars
				.toArray(new IResolvedNumberVariable[resVars.size()]);
		this.resolvedArrayVariables = resArrVars
				.toArray(new IResolvedNumberArrayVariable[resArrVars.size()]);
		variablesResolved = true;
	}

	/*
	 * Returns the value for the variable min, if it is a variable min is
	 * resolved each time the trigger is called else it is just a value
	 */
	private double getMinValue() throws Exception {
		if (resolvedMin != null) {
			return resolvedMin.getNumberValue().getDoubleValue();
		} else {
			return getDesign().getNumberVariableValue(min).getDoubleValue();
		}
	}

	/*
	 * Returns the value for the variable max, if it is a variable max is
	 * resolved each time the trigger is called else it is just a value
	 */
	private double getMaxValue() throws Exception {
		if (resolvedMax != null) {
			return resolvedMax.getNumberValue().getDoubleValue();
		} else {
			return getDesign().getNumberVariableValue(max).getDoubleValue();
		}
	}
	/*
	 * TRUE: a warning is logged whenever a value is clipped
	 */
	protected boolean warnOnClip = true;

	public boolean isWarnOnClip() {
		return this.warnOnClip;
	}

	public void setWarnOnClip(boolean warnOnClip) {
		this.warnOnClip = warnOnClip;
	}
	protected boolean swapMinMaxIfNeeded = false;				// TRUE: If min is > max; we swap else update the min or max
	public boolean getSwapMinMaxIfNeeded()						//based on the 'updateMinIfNeeded'
	{
		return swapMinMaxIfNeeded;
	}
	public void setSwapMinMaxIfNeeded( boolean swapMinMaxIfNeeded )
	{
		this.swapMinMaxIfNeeded = swapMinMaxIfNeeded; 
	}
	protected boolean updateMinIfNeeded = false;				//TRUE: If min is > max; we update the min by subtracting
	public boolean isUpdateMinIfNeeded()						//1% of max else update the max by adding 1% of min
	{
		return updateMinIfNeeded;
	}
	public void setUpdateMinIfNeeded( boolean updateMinIfNeeded )
	{
		this.updateMinIfNeeded = updateMinIfNeeded;
	}

	/**
	 * Valid only if there is at least one name, every name is a number or number-array variable,
	 * and both min and max pass isValidNumberVariable.
	 */
	public boolean isConfigured() {
		Design design = getDesign();
		boolean configValid = true;
		if (this.variables == null || this.variables.length < 1) {
			configValid = false;
		} else {
			for (String var : this.variables) {
				if (!design.isValidNumberArrayVariable(var)
						&& !design.isValidNumberVariable(var)) {
					configValid = false;
					break;
				}
			}
		}
		if (!design.isValidNumberVariable(min)
				|| !design.isValidNumberVariable(max)) {
			configValid = false;
		}

		return configValid;
	}

	/**
	 * Returns null when no variables are set; otherwise the variable names, then min, then max.
	 */
	public String[] getReferencedVariables() {
		if (this.variables == null || this.variables.length < 1) {
			return null;
		} else {
			ArrayList<String> retval = new ArrayList<String>();
			retval.addAll(Arrays.asList(this.variables));
			retval.add(this.min);
			retval.add(this.max);
			return retval.toArray(new String[retval.size()]);
		}
	}

	/* Overriding this method to consider additional textual content related to this bean */
	@Override
	public String[] getSearchKeywords() {
		ArrayList<String> keywords = new ArrayList<String>();
		Collections.addAll(keywords, super.getSearchKeywords());
		if( variables != null )
			keywords.addAll( Arrays.asList(variables) );
		keywords.add(min);
		keywords.add(max);
		return keywords.toArray(new String[keywords.size()]);
	}

	@Override
	public boolean hasSameConfiguration(GAppBean other) {

		RangeClip oth = (RangeClip) other;

		return TextUtils.equals( max,oth.max) 
		&& TextUtils.equals(min, oth.min)
		&& TextUtils.deepEquals(variables,oth.variables)
		&& swapMinMaxIfNeeded == oth.swapMinMaxIfNeeded
		&& updateMinIfNeeded == oth.updateMinIfNeeded
		&& warnOnClip == oth.warnOnClip
		&& super.hasSameConfiguration(other);
	}
	
}
