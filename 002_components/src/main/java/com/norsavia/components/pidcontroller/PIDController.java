package com.norsavia.components.pidcontroller;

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
import com.norsavia.design.runtime.RuntimeApp;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.design.variables.IResolvedNumberVariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * A PID Controller
 * 
 */
public class PIDController extends AbstractGAppBean implements IProvideLiveDisplayVariables
{
	private static final long serialVersionUID = 1L;
	private static final String ERROR_VAR = "ControlError"; 
	public static final String CONTROL_OUTPUT_VAR = "ControlOutput"; 
	private static final String PROP_VAR = "PropValue";
	private static final String INT_VAR = "IntValue";
	private static final String DER_VAR = "DerValue";
	
	private String resultName = CONTROL_OUTPUT_VAR;
	
	private String processValue = "";
	private String targetValue = "";
	/**
	 * Boxed so readResolve can tell a field missing from the serialized form (null) and default it
	 * to true.
	 */
	private Boolean useProp = true;
	private Boolean useInt = true;
	private Boolean useDer = true;
	private String propGain = "";
	private String intGain = "";
	private String derGain = "";
	private String controlMin = "";
	private String controlMax = "";
	private boolean freezeInt = true;
	private boolean reverseActing = true;
	private String timeFactor = "1";	// Scaling for the time unit used in integral and derivative calculation - default is sec
	
	private transient TransitioningControlValue propGainVal;
	private transient TransitioningControlValue intGainVal;	// intermediate value for the intGain to use for transitioning
	private transient TransitioningControlValue derGainVal;
	
	/**
	 * Not transient, so the accumulated integral is serialized with the bean.
	 */
	double intVal;
	double lastIntVal = 0.0;
	private transient double lastIntTransVal = Double.NaN;
	private transient long timeIntValToZero = 0L;
	private transient boolean intValToZero = false;
	/**
	 * Overwritten from transitionTimeVar on every trigger, and used by readResolve when
	 * transitionTimeStr is absent.
	 */
	private double transitionTime = 0.0;
	private String transitionTimeStr = "0";	// variable-resolvable version

	long lastCalcTime;	// zero until the first calculation, so the first pass has no elapsed time
	double lastErrorVal;	// +Inf means there is no previous error, so the first iteration has no derivative component
	transient String oldResultName;
	
	
	transient IResolvedNumberVariable setpointValVar;
	transient IResolvedNumberVariable processValVar;
	transient IResolvedNumberVariable propGainVar;
	transient IResolvedNumberVariable intGainVar;
	transient IResolvedNumberVariable derGainVar;
	transient IResolvedNumberVariable controlMinVar;
	transient IResolvedNumberVariable controlMaxVar;
	transient IResolvedNumberVariable timeFactorVar;
	transient IResolvedNumberVariable resolvedOutputVariable;
	transient IResolvedNumberVariable transitionTimeVar;
	
	/**
	 * Transient, so a deserialized instance resolves its variables again on the first trigger.
	 */
	transient boolean variablesResolved;
	
	public PIDController()
	{
		// Output order matters: triggerIn fires index 0 on success and index 1 on failure.
		TriggerInput inPort = new TriggerInput("PID controller", this, "triggerIn");
		TriggerOutput goodPort = new TriggerOutput("Success");
		TriggerOutput badPort = new TriggerOutput("Failure");
		
		setTriggerInputs(new TriggerInput[] {inPort});
		setTriggerOutputs(new TriggerOutput[] {goodPort, badPort});

		// Relies on resultName already being set by its initializer to decide whether
		// ControlOutput is created.
		updateDesignVariables();

		intVal = 0.0;
		lastCalcTime = 0;
		lastErrorVal = Double.POSITIVE_INFINITY;
	}


    
    public void triggerIn(TriggerContext context) throws Exception
    {
    	try
    	{
    		if (!variablesResolved) {
    			resolveVariables();
    		}
    		
    		// This runs before any state changes, so a bad input leaves the integral and last
    		// error untouched and fires Failure.
    		checkBadValues();
    		// These holders are transient, so they are null after deserialization unless copied
    		// from a previous instance.
    		if (propGainVal == null) propGainVal = new TransitioningControlValue(0.0, 0.0);
    		if (intGainVal == null) intGainVal = new TransitioningControlValue(0.0, 0.0);
    		if (derGainVal == null) derGainVal = new TransitioningControlValue(0.0, 0.0);
    		
    		// Error is process minus setpoint, and reverse acting negates it. Example: setpoint
    		// 50, process 45, reverse acting gives +5.
    		double currentError = processValVar.getNumberValue().getDoubleValue() - 
    				setpointValVar.getNumberValue().getDoubleValue();
    		if (reverseActing) currentError = -currentError;
    		
    		// Calculate the time since the last calculation in seconds
    		double timeElapsed = 0.0;
    		// Elapsed time is seconds times timeFactor, so 30 s with a factor of 1/60 gives 0.5.
    		// It stays zero on the first pass.
    		if (lastCalcTime != 0) {
    			timeElapsed = ((System.nanoTime() - lastCalcTime) / 1E9) * 
    				timeFactorVar.getNumberValue().getDoubleValue();
    		}
    			
    		// This is read every pass before the gain updates, so a changed transition time also
    		// affects a ramp already in progress. It is in seconds and is not scaled by
    		// timeFactor.
    		transitionTime = transitionTimeVar.getNumberValue().getDoubleValue();
    		propGainVal.setTransitionTime(transitionTime);
    		intGainVal.setTransitionTime(transitionTime);
    		derGainVal.setTransitionTime(transitionTime);

			// A disabled term requests gain zero, so turning it off ramps like any other gain
			// change.
			propGainVal.update(useProp ? propGainVar.getNumberValue().getDoubleValue() : 0.0);
			intGainVal.update(useInt ? intGainVar.getNumberValue().getDoubleValue() : 0.0);
			derGainVal.update(useDer ? derGainVar.getNumberValue().getDoubleValue() : 0.0);
			
    		// calculate the derivative term
    		double derVal = 0.0;
    		// The derivative acts on the error, so a setpoint step also changes it. It is skipped
    		// on the first pass (no previous error) and when no time has elapsed. Example: error 5
    		// to 3 over 0.5 s with gain 1 gives −4.
    		if (timeElapsed > 0.0 && lastErrorVal < Double.POSITIVE_INFINITY)
    		{
	    		derVal = ((currentError - lastErrorVal) / timeElapsed) * derGainVal.getCurrentValue();
    		}
    		
    			
			// Now calculate the prop and int components
			
			// get the control value on the last cycle; need this to freeze the integral when saturated
			double controlVal;
	    	// The previous output is needed for the anti-windup check. It is read from wherever
	    	// the last pass wrote it, and an external output variable is resolved on first use and
	    	// cached.
	    	if (resultName.equals(CONTROL_OUTPUT_VAR))
	    	{
	    		controlVal = ((NumberVariable)getDesignVariable(CONTROL_OUTPUT_VAR)).getDoubleValue();
	    	}
	    	else
	    	{
	    		if (resolvedOutputVariable == null) resolvedOutputVariable = getDesign().resolveNumberVariable(resultName);
	    		controlVal = resolvedOutputVariable.getNumberValue().getDoubleValue();	
	    	}

	    	// Determine integral value
	    	if (!useInt || intGainVal.getCurrentReqValue() == 0.0) {
	    		// Capture the integral and the start time only on the first zero pass after a
	    		// nonzero gain. This must happen before intValToZero is set below.
	    		if (!intValToZero && intGainVal.getLastReqValue() != 0.0) {
	    			// record the start of the transition to zero
	    			timeIntValToZero = System.nanoTime();
	    			lastIntVal = intVal;	// capture the value when the gain changes to zero.
	    		}
	    		
	    		// Calculate the value as it transitions to zero
	    		if (intValToZero || transitionTime == 0.0) {
	    			double timeSinceChange = (System.nanoTime() - timeIntValToZero) / 1e9;	// convert time to seconds
	    			double transitionFraction = 1.0;
	    			if (transitionTime != 0.0) {
	    				transitionFraction = Math.min(Math.max(0.0, timeSinceChange / transitionTime), 1.0);
	    			} 
	    			if (transitionFraction < 1.0) {	// if there is transition still to occur
	    				intVal = lastIntVal * (1-transitionFraction);
	    			} else {
	    				intVal = 0.0;	
	    				lastIntVal = 0.0;
	    			}
	    		}
	    		
	    		// record that the last execution used a zero gain
	    		intValToZero = true;
	    		
	    	} else if (intValToZero) {
				lastIntVal = intVal;
				intValToZero = false;
	    	} else {
	    		intValToZero = false;
	    	}
	    	
	    	// Determine whether the integral component is added on this cycle based on whether the control
	    	// value is saturated and whether we are freezing the integral when that occurs
	    	double tmp = (currentError * intGainVal.getCurrentValue() * timeElapsed);
	    	boolean useIntComponent = true;
	    	if (timeElapsed == 0.0) useIntComponent = false;	// can't integrate over zero time!
	    	// With freezeInt, the increment is dropped only when last cycle's output sits exactly
	    	// at a limit and the increment would push further past it. Increments back toward the
	    	// range still apply. Exact equality can match because the output written below is the
	    	// clamped limit value itself.
	    	if (freezeInt && controlVal == controlMinVar.getNumberValue().getDoubleValue() && 
	    			tmp < 0.0) useIntComponent = false;
	    	if (freezeInt && controlVal == controlMaxVar.getNumberValue().getDoubleValue()	&& 
	    			tmp > 0.0) useIntComponent = false;
	    	
    		// Now determine current integral component based on whether we're transitioning up or to zero from there
    		if (useIntComponent && useInt && !intValToZero) {
    			intVal += tmp;
    		}
    			
    		// calculate the prop term
			double propVal = currentError * propGainVal.getCurrentValue();
	    	
			// Now total up the outputs
    		double calcControlOutput = (propVal + intVal + derVal);
	    	
    		// limit the output to max and min value
    		calcControlOutput = Math.min(Math.max(calcControlOutput, controlMinVar.getNumberValue().getDoubleValue()),
    			controlMaxVar.getNumberValue().getDoubleValue());
	    
    		// store the values to the variables
    		((NumberVariable)getDesignVariable(ERROR_VAR)).setDoubleValue(
    				reverseActing ? -currentError : currentError);
    		((NumberVariable)getDesignVariable(PROP_VAR)).setDoubleValue(propVal);
    		((NumberVariable)getDesignVariable(INT_VAR)).setDoubleValue(intVal);
    		((NumberVariable)getDesignVariable(DER_VAR)).setDoubleValue(derVal);
    		
    		synchronized(this) {	// set the value atomically
    			if (resultName.equals(CONTROL_OUTPUT_VAR))
    			{
    	    		((NumberVariable)getDesignVariable(CONTROL_OUTPUT_VAR)).setDoubleValue(calcControlOutput);
    	    		((NumberVariable)getDesignVariable(CONTROL_OUTPUT_VAR)).setStatus(0);
    			}
    			else
    			{
    				// If this fails, it will end up in the catch block
    				resolvedOutputVariable.setNumberValue(new Data(System.currentTimeMillis(), calcControlOutput, 0));
    			}
    		}
    		
    		//Update the last iteration time and error for the next pass
    		lastCalcTime = System.nanoTime();
    		lastErrorVal = currentError;
    		
			// Output 0 is Success and 1 is Failure, as set in the constructor. An exception from
			// the Success chain is caught below and also fires Failure.
			getTriggerOutputs()[0].processTrigger(this, context);
		}
		catch (Exception ex)
		{
			// Log the error and fire the failure output
			context.getLogger().error("error in PID controller {}", name, ex);
			getTriggerOutputs()[1].processTrigger(this, context);
		}
    }

    /**
     * If any of the variables are bad, throw an exception, so bad values are addressed 
     * immediately and not integrated
     * @throws Exception 
     */
	private void checkBadValues() throws Exception
	{
		// NaN is tested only for the three gains; the other inputs rely on their bad flag.
		if (propGainVar.getNumberValue().isBad() ||
				intGainVar.getNumberValue().isBad() ||
				derGainVar.getNumberValue().isBad() ||
				setpointValVar.getNumberValue().isBad() ||
				processValVar.getNumberValue().isBad() ||
				controlMinVar.getNumberValue().isBad() ||
				controlMaxVar.getNumberValue().isBad() ||
				timeFactorVar.getNumberValue().isBad() ||
				Double.isNaN(propGainVar.getNumberValue().getDoubleValue()) ||
				Double.isNaN(intGainVar.getNumberValue().getDoubleValue()) ||
				Double.isNaN(derGainVar.getNumberValue().getDoubleValue()))
		{
			// Restart the timer so the next good pass does not integrate over the period of bad
			// values.
			lastCalcTime = System.nanoTime();
			throw new Exception("Bad value encountered for PID Controller " + this.getName());
		}
	}
	
	@Override
	public void designComponentNameChanged(String oldName, String newName)
	{
		this.targetValue = VariableUtilities.updateVariableComponentName(this.targetValue, oldName, newName);
		this.processValue = VariableUtilities.updateVariableComponentName(this.processValue, oldName, newName);
		this.propGain = VariableUtilities.updateVariableComponentName(this.propGain, oldName, newName);
		this.intGain = VariableUtilities.updateVariableComponentName(this.intGain, oldName, newName);
		this.derGain = VariableUtilities.updateVariableComponentName(this.derGain, oldName, newName);
		this.controlMin = VariableUtilities.updateVariableComponentName(this.controlMin, oldName, newName);
		this.controlMax = VariableUtilities.updateVariableComponentName(this.controlMax, oldName, newName);
		this.timeFactor = VariableUtilities.updateVariableComponentName(this.timeFactor, oldName, newName);
		this.transitionTimeStr = VariableUtilities.updateVariableComponentName(this.transitionTimeStr, oldName, newName);
		if (!this.resultName.equals(CONTROL_OUTPUT_VAR)) {
			this.resultName = VariableUtilities.updateVariableComponentName(this.resultName, oldName, newName);
		}
	}
	
	@Override
	public String[] getSearchKeywords()
	{
		ArrayList<String> words = new ArrayList<String>();
		words.addAll(Arrays.asList(super.getSearchKeywords()));
		words.add(getProcessValue());
		words.add(getTargetValue());
		words.add(getPropGain());
		words.add(getIntGain());
		words.add(getDerGain());
		words.add(getControlMin());
		words.add(getControlMax());
		words.add(getTimeFactor());
		words.add(getResultName());
		return words.toArray(new String[0]);
	}
			

	@Override
	public void copyTransientProperties(GAppBean bean)
	{
		// Runtime state is carried over from the instance being replaced so control continues from
		// where it was. The gain holders are shared by reference.
		PIDController from = (PIDController)bean;
		int numVars = getDesignVariables().length;

		lastCalcTime = from.getLastCalcTime();
		lastErrorVal = from.getLastErrorVal();
		intVal = from.getIntVal();
		lastIntVal = from.getLastIntVal();
		propGainVal = from.getPropGainVal();
		intGainVal = from.getIntGainVal();
		derGainVal = from.getDerGainVal();
		lastIntTransVal = from.getLastIntTransVal();
		
		for (int i = 0; i < numVars; i++) {
			// Own variables are matched to the old ones by name. Unmatched ones are left as they
			// are, and failures are ignored.
			INumberVariable toVar = (INumberVariable)getDesignVariables(i);
			for (DesignVariable fromDesignVariable : from.getDesignVariables())
			{
				if (fromDesignVariable instanceof INumberVariable)
				{
					try
					{
						INumberVariable fromVar = (INumberVariable)fromDesignVariable;
						if (fromVar.getName().equals(toVar.getName()))
						{
							if (debug) RuntimeApp.getRunningApp().getLogger().debug("Refresh: {}.{} value will retained at {}", name, fromVar.getName(), fromVar.getDoubleValue());
							toVar.setDoubleValue(fromVar.getDoubleValue());
							break;
						}
					} catch (Exception e) {}; // ignore
				}
			}
		}
	}
	
	/**
	 * @return the processValue
	 */
	public String getProcessValue()
	{
		return processValue;
	}


	/**
	 * @param processValue the processValue to set
	 */
	public void setProcessValue(String processValue)
	{
		this.processValue = processValue;
	}


	/**
	 * @return the targetValue
	 */
	public String getTargetValue()
	{
		return targetValue;
	}


	/**
	 * @param targetValue the targetValue to set
	 */
	public void setTargetValue(String targetValue)
	{
		this.targetValue = targetValue;
	}


	/**
	 * @return the propGain
	 */
	public String getPropGain()
	{
		return propGain;
	}


	/**
	 * @param propGain the propGain to set
	 */
	public void setPropGain(String propGain)
	{
		this.propGain = propGain;
	}


	/**
	 * @return the lastCalcTime
	 */
	public long getLastCalcTime()
	{
		return lastCalcTime;
	}


	/**
	 * @return the lastErrorVal
	 */
	public double getLastErrorVal()
	{
		return lastErrorVal;
	}


	/**
	 * @return the intVal
	 */
	public double getIntVal()
	{
		return intVal;
	}


	/**
	 * @return the useProp
	 */
	public boolean isUseProp()
	{
		return useProp;
	}


	/**
	 * @param useProp the useProp to set
	 */
	public void setUseProp(boolean useProp)
	{
		this.useProp = useProp;
	}


	/**
	 * @return the useInt
	 */
	public boolean isUseInt()
	{
		return useInt;
	}


	/**
	 * @param useInt the useInt to set
	 */
	public void setUseInt(boolean useInt)
	{
		this.useInt = useInt;
	}



	/**
	 * @return the lastIntVal
	 */
	public double getLastIntVal()
	{
		return lastIntVal;
	}


	/**
	 * @param lastIntVal the lastIntVal to set
	 */
	public void setLastIntVal(double lastIntVal)
	{
		this.lastIntVal = lastIntVal;
	}


	/**
	 * @return the useDer
	 */
	public boolean isUseDer()
	{
		return useDer;
	}


	/**
	 * @param useDer the useDer to set
	 */
	public void setUseDer(boolean useDer)
	{
		this.useDer = useDer;
	}


	/**
	 * @return the intGain
	 */
	public String getIntGain()
	{
		return intGain;
	}


	/**
	 * @param intGain the intGain to set
	 */
	public void setIntGain(String intGain)
	{
		this.intGain = intGain;
	}


	/**
	 * @return the derGain
	 */
	public String getDerGain()
	{
		return derGain;
	}


	/**
	 * @param derGain the derGain to set
	 */
	public void setDerGain(String derGain)
	{
		this.derGain = derGain;
	}


	/**
	 * @return the lastIntTransVal
	 */
	public double getLastIntTransVal()
	{
		return lastIntTransVal;
	}


	/**
	 * @return the controlMin
	 */
	public String getControlMin()
	{
		return controlMin;
	}


	/**
	 * @param controlMin the controlMin to set
	 */
	public void setControlMin(String controlMin)
	{
		this.controlMin = controlMin;
	}


	/**
	 * @return the controlMax
	 */
	public String getControlMax()
	{
		return controlMax;
	}


	/**
	 * @param controlMax the controlMax to set
	 */
	public void setControlMax(String controlMax)
	{
		this.controlMax = controlMax;
	}


	/**
	 * @return the freezeInt
	 */
	public boolean getFreezeInt()
	{
		return freezeInt;
	}


	/**
	 * @param freezeInt the freezeInt to set
	 */
	public void setFreezeInt(boolean freezeInt)
	{
		this.freezeInt = freezeInt;
	}


	/**
	 * @return the reverseActing
	 */
	public boolean getReverseActing()
	{
		return reverseActing;
	}


	/**
	 * @param reverseActing the reverseActing to set
	 */
	public void setReverseActing(boolean reverseActing)
	{
		this.reverseActing = reverseActing;
	}


	/**
	 * @return the timeFactor
	 */
	public String getTimeFactor()
	{
		return timeFactor;
	}


	/**
	 * @param timeFactor the timeFactor to set
	 */
	public void setTimeFactor(String timeFactor)
	{
		this.timeFactor = timeFactor;
	}

	
    /** A nested class to handle the transitioning from one gain to another when in a PID control loop. This 
     * prevents bumps when the gains change on the fly. This is like a slowly changing variable.
     *
     */
    private class TransitioningControlValue {

        /**
         * lastReqValue is the start of the ramp. A new request sets it to the current, possibly
         * mid-ramp, value. Example: ramping 2 to 4 over 10 s, at 5 s the value is 3; a new request
         * of 6 then ramps from 3 to 6.
         */
        private long lastChangeTime = 0L;
        private double lastReqValue = 0.0;
        private double currentReqValue = 0.0;
        private double currentValue = 0.0;
        private double transitionTime = 0.0;
        private boolean initialized = false;

		public TransitioningControlValue(double currentValue, double transitionTime) {
			lastReqValue = currentValue;
			this.currentReqValue = currentValue;
			this.currentValue = currentValue;
			this.transitionTime = transitionTime;
		}
		
		public double update(double newValue) {
			setCurrentReqValue(newValue);
			
			// Interpolate & return the new current value
			double interpFrac = (System.nanoTime() - lastChangeTime) / (1e09*transitionTime);
			interpFrac = Math.min(Math.max(interpFrac, 0), 1);

			if (transitionTime > 0 && interpFrac < 1.0) {
				currentValue = lastReqValue + (currentReqValue - lastReqValue) * interpFrac;
			} else {
				currentValue = currentReqValue;
			}
			// A request made before the first update does not count as a change.
			initialized = true;
			
			return currentValue;
		}

		public double getCurrentValue() {
			return currentValue;
		}
		/**
		 * @return the lastChangeTime
		 */
		public long getLastChangeTime()
		{
			return lastChangeTime;
		}
		/**
		 * @param lastChangeTime the lastChangeTime to set
		 */
		public void setLastChangeTime(long lastChangeTime)
		{
			this.lastChangeTime = lastChangeTime;
		}
		/**
		 * @return the currentReqValue
		 */
		public double getCurrentReqValue()
		{
			return currentReqValue;
		}
		
		
		/**
		 * @param newValue the currentReqValue to set
		 */
		public void setCurrentReqValue(double newValue)
		{
			// Only a different request restarts the ramp; repeating the same value keeps its
			// timing.
			if (initialized && newValue != currentReqValue) {
				lastChangeTime = System.nanoTime();
				lastReqValue = currentValue;	// remember the last actual value not the last requested value
			}
			
			currentReqValue = newValue;
		}
		
		
		
		/**
		 * @return the lastReqValue
		 */
		public double getLastReqValue()
		{
			return lastReqValue;
		}
		/**
		 * @param lastReqValue the lastReqValue to set
		 */
		public void setLastReqValue(double lastReqValue)
		{
			this.lastReqValue = lastReqValue;
		}
		/**
		 * @return the transitionTime
		 */
		public double getTransitionTime()
		{
			return transitionTime;
		}
		/**
		 * @param transitionTime the transitionTime to set
		 */
		public void setTransitionTime(double transitionTime)
		{
			this.transitionTime = transitionTime;

		}
		
		 
    	
    }

	/**
	 * @return the propGainVal
	 */
	public TransitioningControlValue getPropGainVal()
	{
		return propGainVal;
	}


	/**
	 * @param propGainVal the propGainVal to set
	 */
	public void setPropGainVal(TransitioningControlValue propGainVal)
	{
		this.propGainVal = propGainVal;
	}


	/**
	 * @return the intGainVal
	 */
	public TransitioningControlValue getIntGainVal()
	{
		return intGainVal;
	}


	/**
	 * @param intGainVal the intGainVal to set
	 */
	public void setIntGainVal(TransitioningControlValue intGainVal)
	{
		this.intGainVal = intGainVal;
	}


	/**
	 * @return the derGainVal
	 */
	public TransitioningControlValue getDerGainVal()
	{
		return derGainVal;
	}


	/**
	 * @param derGainVal the derGainVal to set
	 */
	public void setDerGainVal(TransitioningControlValue derGainVal)
	{
		this.derGainVal = derGainVal;
	}


	/**
	 * @return the resultName
	 */
	public String getResultName()
	{
		return resultName;
	}


	/**
	 * @param newResultName the resultName to set
	 */
	public void setResultName(String newResultName)
	{
		// Rebuilding the design variables resets their values to 0.
		oldResultName = this.resultName;
		this.resultName = newResultName;
		updateDesignVariables();
	    propertyChangeSupport.firePropertyChange("resultName", oldResultName, resultName);
	}


	/**
	 * ControlOutput exists only while the result is this component's own variable; otherwise the
	 * named external variable is written instead. Every call replaces all own variables with new
	 * ones valued 0.
	 */
	public void updateDesignVariables()
	{
		resolvedOutputVariable = null;
		NumberVariable controlOutput = new NumberVariable(this, CONTROL_OUTPUT_VAR, "control output", 0.0);
		NumberVariable errorValue = new NumberVariable(this, ERROR_VAR, "control error", 0.0);
		NumberVariable propValue = new NumberVariable(this, PROP_VAR, "proportional value", 0.0);
		NumberVariable intValue = new NumberVariable(this, INT_VAR, "integral value", 0.0);
		NumberVariable derValue = new NumberVariable(this, DER_VAR, "derivative value", 0.0);
		
		if (resultName.equals(CONTROL_OUTPUT_VAR)) {
			setDesignVariables(new DesignVariable[] {controlOutput, errorValue, propValue, intValue, 
					derValue});
		} else {
			setDesignVariables(new DesignVariable[] {errorValue, propValue, intValue, 
					derValue});
		}
	}

	public void postPropertiesUpdate()
	{
		// This pairs with prePropertiesUpdate; the variables are rebuilt only when the result name
		// actually changed.
		if (!Objects.equals(oldResultName, resultName)) {
			updateDesignVariables();
			propertyChangeSupport.firePropertyChange("resultName", oldResultName, resultName);
		}
	}

	public void prePropertiesUpdate()
	{
		oldResultName = resultName;
	}

	/**
	 * @return the transitionTime
	 */
	@Deprecated
	public double getTransitionTime()
	{
		return transitionTime;
	}

	/**
	 * @param transitionTime the transitionTime to set
	 */
	@Deprecated
	public void setTransitionTime(double transitionTime)
	{
		this.transitionTime = transitionTime;
	}

	public String getTransitionTimeStr() {
		return transitionTimeStr;
	}

	public void setTransitionTimeStr(String transitionTimeStr) {
		this.transitionTimeStr = transitionTimeStr;
	}

	public String[] getLiveDisplayVariableNames()
	{
		int ext = 1;
		if(resultName.equals(CONTROL_OUTPUT_VAR)){
			ext = 0;
		}
		// An external result variable is not among the own design variables, so its name is
		// appended last.
		String[] retval = new String[getDesignVariables().length + ext];
		for (int i = 0; i < getDesignVariables().length; i++) {
			retval[i] = getDesignVariables()[i].getUniqueName();
		}
		if (ext == 1) {
			retval[retval.length-1] = resultName;
		}
		return retval;
	}
	
	/**
	 * Variables are resolved once and cached. The flag is set only after all nine resolve, so a
	 * failure is retried on the next trigger.
	 */
	private void resolveVariables() throws Exception {
		setpointValVar = getDesign().resolveNumberVariable(targetValue);
		processValVar = getDesign().resolveNumberVariable(processValue);
		propGainVar = getDesign().resolveNumberVariable(propGain);
		intGainVar = getDesign().resolveNumberVariable(intGain);
		derGainVar = getDesign().resolveNumberVariable(derGain);
		controlMinVar = getDesign().resolveNumberVariable(controlMin);
		controlMaxVar = getDesign().resolveNumberVariable(controlMax);
		timeFactorVar = getDesign().resolveNumberVariable(timeFactor);
		transitionTimeVar = getDesign().resolveNumberVariable(transitionTimeStr);
		variablesResolved = true;
	}

	public boolean isConfigured()
	{
		// All nine inputs must be valid number variables; the result name is not checked.
		return 	getDesign().isValidNumberVariable(propGain) &&
				getDesign().isValidNumberVariable(intGain) &&
				getDesign().isValidNumberVariable(derGain) &&
				getDesign().isValidNumberVariable(targetValue) &&
				getDesign().isValidNumberVariable(processValue) &&
				getDesign().isValidNumberVariable(controlMin) &&
				getDesign().isValidNumberVariable(controlMax) &&
				getDesign().isValidNumberVariable(timeFactor) &&
				getDesign().isValidNumberVariable(transitionTimeStr);
	}
	
	public String[] getReferencedVariables() {
		return new String[] {propGain, intGain, derGain, targetValue, processValue, controlMin, controlMax,
				timeFactor, transitionTimeStr};
	}
	
    /**
     * This fills fields that are null after deserializing a form without them. transitionTimeStr
     * is built from the numeric field, so 5.0 becomes "5.0".
     */
    private Object readResolve()
    {
    	if (resultName == null) resultName = CONTROL_OUTPUT_VAR;
    	if (transitionTimeStr == null) transitionTimeStr = ""+transitionTime;
    	lastCalcTime = 0L;	// a saved nanoTime value has no meaning in this process
    	if (useProp == null) useProp = true;
    	if (useInt == null) useInt = true;
    	if (useDer == null) useDer = true;
        return this;
    }

}
