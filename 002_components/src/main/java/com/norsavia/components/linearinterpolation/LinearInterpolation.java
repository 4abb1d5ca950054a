/*
 * Computes y = y1 + (x - x1) / (x2 - x1) · (y2 - y1) from five named number variables each time
 * its input is triggered, then passes the trigger on through its single output. The names are
 * resolved to live variables on the first trigger, and again after any name setter or a component
 * rename clears the resolved flag. When the result name is the default, the result goes to a
 * design variable the component owns; otherwise it goes to an external variable looked up by name
 * and cached. A limits option chooses whether an out-of-range result is clamped, extrapolated or
 * marked bad, and errors write a bad sentinel value instead of halting the flow.
 */
package com.norsavia.components.linearinterpolation;

import com.norsavia.common.Data;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.INumberVariable;
import com.norsavia.design.IProvideLiveDisplayVariables;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.design.variables.IResolvedNumberVariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class LinearInterpolation extends AbstractGAppBean implements IProvideLiveDisplayVariables {

	private static final long serialVersionUID = 1L;
	public static final String RESULT_VARIABLE_NAME = "InterpolatedValue";
	/**
	 * LIMIT clamps the result to the y range. EXTRAPOLATE leaves it as computed. SET_BAD keeps the
	 * computed value but gives it status 2 when x lies outside the x range.
	 */
	public static final int LIMIT = 0;
	public static final int EXTRAPOLATE = 1;
	public static final int SET_BAD = 2;

	/**
	 * These hold names of number variables in the design, not numbers; they stay empty until
	 * configured.
	 */
	private String x1 = "";
	private String x2 = "";
	private String y1 = "";
	private String y2 = "";
	private String xInterp = "";
	private String resultName = RESULT_VARIABLE_NAME;
	private int limitsOption = LIMIT;

	/**
	 * Holds the result name from before a properties edit, so postPropertiesUpdate can tell
	 * whether the design variables must be rebuilt.
	 */
	transient String oldResultName;

	/**
	 * Live variables resolved from the names above. Being transient, they are null after
	 * deserialization, and because variablesResolved is also transient and so false, they are
	 * looked up again on the next trigger.
	 */
	transient IResolvedNumberVariable x1ValVar;
	transient IResolvedNumberVariable x2ValVar;
	transient IResolvedNumberVariable y1ValVar;
	transient IResolvedNumberVariable y2ValVar;
	transient IResolvedNumberVariable xInterpValVar;

	public LinearInterpolation() {
		TriggerInput inPort = new TriggerInput("Linear Interpolation", this, "triggerIn");
		TriggerOutput goodPort = new TriggerOutput("Continue");
		setTriggerInputs(new TriggerInput[] { inPort });
		setTriggerOutputs(new TriggerOutput[] { goodPort });

		// resultName starts as the default, so this creates the owned output variable.
		updateDesignVariables();
	}

	// perform post-deserialization fixup
	private Object readResolve() {
		if (resultName == null)
			resultName = RESULT_VARIABLE_NAME;
		// Trims a deserialized instance with several outputs down to the first one, which is the
		// only port triggerIn fires.
		if (getTriggerOutputs().length > 1)
			setTriggerOutputs(new TriggerOutput[] { getTriggerOutputs()[0] });
		return this;
	}

	/**
	 * Caches the output variable written by triggerIn. It is null until first use and is reset
	 * whenever the result name, the design variables or a component name change.
	 */
	transient IResolvedNumberVariable resolvedOutputVariable = null;
	transient boolean variablesResolved;
	
	public void triggerIn(TriggerContext context) throws Exception {
		try {
			if (!variablesResolved)
				resolveVariables();
			// A bad status on any input jumps to the catch block, so the output receives the bad
			// sentinel rather than a computed value.
			if (x1ValVar.getNumberValue().isBad() || x2ValVar.getNumberValue().isBad() || y1ValVar.getNumberValue().isBad()
					|| y2ValVar.getNumberValue().isBad() || xInterpValVar.getNumberValue().isBad())
				throw new Exception("Bad value encountered for Linear Interpolation " + getName());
			double x1Val = x1ValVar.getNumberValue().getDoubleValue();
			double x2Val = x2ValVar.getNumberValue().getDoubleValue();
			double y1Val = y1ValVar.getNumberValue().getDoubleValue();
			double y2Val = y2ValVar.getNumberValue().getDoubleValue();
			double xInterpVal = xInterpValVar.getNumberValue().getDoubleValue();
			// Equal x values would divide by zero, so they are handled as an error too.
			if (x2Val == x1Val)
				throw new Exception("Equal x values for Linear Interpolation " + getName());
			int status = 0;
			// Example: x1=0, x2=10, y1=100, y2=200 and x=15 give 100 + 1.5 · 100 = 250.
			double yInterp = y1Val + (xInterpVal - x1Val) / (x2Val - x1Val) * (y2Val - y1Val);
			switch (limitsOption) {
			// In the example, LIMIT returns 200. Using min and max means a falling line (y1 > y2)
			// is clamped the same way.
			case LIMIT:
				double min = Math.min(y1Val, y2Val);
				double max = Math.max(y1Val, y2Val);
				yInterp = Math.min(Math.max(yInterp, min), max);
				break;
			case SET_BAD:
				// In the example, 15 lies outside 0..10, so 250 is kept with status 2.
				// EXTRAPOLATE, and any other option value, falls through with status 0 and the raw
				// value.
				if (xInterpVal < Math.min(x1Val, x2Val) || xInterpVal > Math.max(x1Val, x2Val))
					status = 2;
				break;
			}
			// The owned variable exists only while resultName is the default. Otherwise the named
			// external variable is written, with the current time as its timestamp.
			synchronized (this) {
				if (getDesignVariables().length > 0)
					((NumberVariable) getDesignVariables()[0]).setDoubleValue(yInterp, status);
				else {
					if (resolvedOutputVariable ==  null)
						resolvedOutputVariable = getDesign().resolveNumberVariable(resultName);
					resolvedOutputVariable.setNumberValue(new Data(System.currentTimeMillis(), yInterp, status));
				}
			}
		} catch (Exception ex) {
			// Any failure, including a name that cannot be resolved, is logged, and the output
			// receives -99999.0 with status 2.
			context.getLogger().error("error in Linear Interpolation {}", name, ex);
			if (resolvedOutputVariable ==  null)
				resolvedOutputVariable = getDesign().resolveNumberVariable(getDesignVariables().length > 0 ? getDesignVariables()[0].getUniqueName() : resultName);
			resolvedOutputVariable.setNumberValue(new Data(System.currentTimeMillis(), -99999.0, 2));
		}

		// Reached after both a computed result and a handled error, so the flow continues in
		// either case.
		getTriggerOutputs()[0].processTrigger(this, context);
	}

	/**
	 * Rewrites references to a renamed component in all six variable names. It then drops the
	 * resolved and cached variables so the next trigger looks up the new names.
	 */
	public void designComponentNameChanged(String oldName, String newName) {
		x1 = VariableUtilities.updateVariableComponentName(x1, oldName, newName);
		x2 = VariableUtilities.updateVariableComponentName(x2, oldName, newName);
		y1 = VariableUtilities.updateVariableComponentName(y1, oldName, newName);
		y2 = VariableUtilities.updateVariableComponentName(y2, oldName, newName);
		xInterp = VariableUtilities.updateVariableComponentName(xInterp, oldName, newName);
		resultName = VariableUtilities.updateVariableComponentName(resultName, oldName, newName);
		variablesResolved = false;
		resolvedOutputVariable = null;
	}

	@Override
	public String[] getSearchKeywords() {
		ArrayList<String> words = new ArrayList<String>();
		words.addAll(Arrays.asList(super.getSearchKeywords()));
		words.add(getX2());
		words.add(getX1());
		words.add(getY1());
		words.add(getY2());
		words.add(getXInterp());

		return words.toArray(new String[words.size()]);
	}
	
	/**
	 * Copies the current value of the owned result variable from another instance. It does nothing
	 * when this instance writes to an external variable, and a failed copy is ignored.
	 */
	@Override
	public void copyTransientProperties(GAppBean bean)
	{
		LinearInterpolation from = (LinearInterpolation) bean;
		if (getDesignVariables().length > 0) {
			INumberVariable toVar = (INumberVariable) getDesignVariables(0);
			INumberVariable fromVar = (INumberVariable) from.getDesignVariables(0);
			try {
				toVar.setDoubleValue(fromVar.getDoubleValue());
			} catch (Exception e1) {
				// ignore this...
			}
		}
	}

	/**
	 * @return the x1
	 */
	public String getX1() {
		return x1;
	}

	/**
	 * @param x1
	 *            the x1 to set
	 */
	public void setX1(String x1) {
		this.x1 = x1;
		// Forces the next trigger to resolve the new name; the other input setters do the same.
		variablesResolved = false;
	}

	/**
	 * @return the x2
	 */
	public String getX2() {
		return x2;
	}

	/**
	 * @param x2
	 *            the x2 to set
	 */
	public void setX2(String x2) {
		this.x2 = x2;
		variablesResolved = false;
	}

	/**
	 * @return the y1
	 */
	public String getY1() {
		return y1;
	}

	/**
	 * @param y1
	 *            the y1 to set
	 */
	public void setY1(String y1) {
		this.y1 = y1;
		variablesResolved = false;
	}

	/**
	 * @return the y2
	 */
	public String getY2() {
		return y2;
	}

	/**
	 * @param y2
	 *            the y2 to set
	 */
	public void setY2(String y2) {
		this.y2 = y2;
		variablesResolved = false;
	}

	/**
	 * @return the xInterp
	 */
	public String getXInterp() {
		return xInterp;
	}

	/**
	 * @param xInterp
	 *            the xInterp to set
	 */
	public void setXInterp(String xInterp) {
		this.xInterp = xInterp;
		variablesResolved = false;
	}

	/**
	 * @return the resultName
	 */
	public String getResultName() {
		return resultName;
	}

	/**
	 * @param newResultName
	 *            the resultName to set
	 */
	public void setResultName(String newResultName) {
		// Rebuilds the design variables immediately and notifies listeners, unlike a bulk edit,
		// which defers this to postPropertiesUpdate.
		oldResultName = resultName;
		resultName = newResultName;
		updateDesignVariables();
		propertyChangeSupport.firePropertyChange("resultName", oldResultName, resultName);
	}

	/**
	 * Only the default name gets an owned NumberVariable starting at 0.0. Any other name means the
	 * result lives in another variable, so the component declares none.
	 */
	public void updateDesignVariables() {
		resolvedOutputVariable = null;
		if (resultName.equals(RESULT_VARIABLE_NAME))
			setDesignVariables(new DesignVariable[] { new NumberVariable(this, resultName, "Interpolated Result", 0.0) });
		else
			setDesignVariables(new DesignVariable[0]);
	}
	
	/**
	 * Works together with prePropertiesUpdate. If a bulk edit changed resultName (for example from
	 * the default to "Level"), the variables are rebuilt and a change is fired; an unchanged name
	 * does nothing.
	 */
	public void postPropertiesUpdate() {
		if (!Objects.equals(oldResultName, resultName)) {
			updateDesignVariables();
			propertyChangeSupport.firePropertyChange("resultName", oldResultName, resultName);
		}
	}
	
	public void prePropertiesUpdate() {
		oldResultName = resultName;
	}

	/**
	 * @return the limitsOption
	 */
	public int getLimitsOption() {
		return limitsOption;
	}

	/**
	 * @param option
	 *            the limitsOption to set
	 */
	public void setLimitsOption(int option) {
		// The value is not validated; anything other than the three constants behaves like
		// EXTRAPOLATE.
		this.limitsOption = option;

	}

	@Override
	public String[] getLiveDisplayVariableNames() {
		// Always returns one name: the owned variable's unique name, or the external result name.
		String[] retval = new String[1];
		if (getDesignVariables().length > 0)
			retval[0] = getDesignVariables()[0].getUniqueName();
		else
			retval[0] = getResultName();
		return retval;
	}

	/**
	 * All five inputs must be valid number variables. The result is acceptable either as the
	 * default name or as a valid external variable.
	 */
	public boolean isConfigured() {
		return 
				getDesign().isValidNumberVariable(x1) 
				&& getDesign().isValidNumberVariable(x2)
				&& getDesign().isValidNumberVariable(y1) 
				&& getDesign().isValidNumberVariable(y2)
				&& getDesign().isValidNumberVariable(xInterp)
				&& (getResultName().equals(RESULT_VARIABLE_NAME) || getDesign().isValidNumberVariable(resultName));
	}

	/**
	 * The default result is owned by this component, so it is listed as a reference only when it
	 * is external.
	 */
	public String [] getReferencedVariables() {
		if (getResultName().equals(RESULT_VARIABLE_NAME))
			return new String[] { x1, x2, y1, y2, xInterp };
		else
			return new String[] { x1, x2, y1, y2, xInterp, resultName };
	}

	/**
	 * Any lookup may throw, which leaves the flag false so the next trigger retries all five
	 * lookups.
	 */
	private void resolveVariables() throws Exception {
		x1ValVar = getDesign().resolveNumberVariable(x1);
		x2ValVar = getDesign().resolveNumberVariable(x2);
		y1ValVar = getDesign().resolveNumberVariable(y1);
		y2ValVar = getDesign().resolveNumberVariable(y2);
		xInterpValVar = getDesign().resolveNumberVariable(xInterp);
		variablesResolved = true;
	}


}
