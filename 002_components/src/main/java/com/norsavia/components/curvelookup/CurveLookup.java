package com.norsavia.components.curvelookup;

import com.norsavia.common.Data;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.IProvideLiveDisplayVariables;
import com.norsavia.design.NumberArrayVariable;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.variables.IResolvedNumberArrayVariable;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.utils.text.TextUtils;

import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Maps an input X through a Curve and clamps the result to [minY, maxY]. It fires Continue on
 * success and Failure otherwise.
 */
public class CurveLookup extends AbstractGAppBean
	implements Serializable, Cloneable, IProvideLiveDisplayVariables {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so after deserialization these are null and get rebuilt lazily by triggerIn.
	 */
	private transient Curve curve;
	private transient IResolvedNumberVariable resolvedLookupX;
	private transient IResolvedNumberArrayVariable resolvedLookupXArray;
	private transient IResolvedNumberVariable resolvedMinX;
	private transient IResolvedNumberVariable resolvedMaxX;
	private transient IResolvedNumberVariable resolvedMinY;
	private transient IResolvedNumberVariable resolvedMaxY;
	private transient IResolvedNumberArrayVariable resolvedXArray;
	private transient IResolvedNumberArrayVariable resolvedYArray;
	
	public CurveLookup() {
        //declare the trigger inputs for the bean
        TriggerInput inPort = new TriggerInput("Lookup Curve", this, "triggerIn");

        //declare the trigger outputs for the bean
        TriggerOutput goodPort = new TriggerOutput("Continue");
        TriggerOutput badPort = new TriggerOutput("Failure");

        //add the port definitions to the bean
        setTriggerInputs(new TriggerInput[] {inPort});
        // Order matters: triggerIn fires index 0 as Continue and index 1 as Failure.
        setTriggerOutputs(new TriggerOutput[] {goodPort, badPort});
        
        try {
			// getDesign() can still be null here, which yields the scalar Y output.
			updateDesignVariables();
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
		}
	}
	
	/**
	 * The output kind follows x. An array x gives an array output sized like x; anything else, or
	 * a sizing error, gives a scalar Y. triggerIn casts getDesignVariables()[0] to match whichever
	 * x resolved to.
	 */
	public void updateDesignVariables() {
		if ( getDesign() != null && getDesign().isValidNumberArrayVariable(x) ) {
			try {
				int arrSize = getDesign().getNumberArrayVariableSize(x);
				setDesignVariables(new DesignVariable[] {
					new NumberArrayVariable(this, "YArray", "Curve Lookup Value Array",
						new double[arrSize])
				});
			} catch (Exception ex) {
				setDesignVariables(new DesignVariable[] {
					new NumberVariable(this, "Y", "Curve Lookup Value", 0)
				});
			}
		} else {
			setDesignVariables(new DesignVariable[] {
				new NumberVariable(this, "Y", "Curve Lookup Value", 0)
			});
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
	 * The scalar test runs first, so a name valid as both resolves as a scalar. Neither throws,
	 * and triggerIn turns that into Failure.
	 */
	private void resolveVariables() throws Exception {
		//resolve the design variables
		if (getDesign().isValidNumberVariable(x)) {
			resolvedLookupX = getDesign().resolveNumberVariable(x);
		} else if (getDesign().isValidNumberArrayVariable(x)) {
			resolvedLookupXArray = getDesign().resolveNumberArrayVariable(x);
		} else {
			throw new Exception("Invalid lookup variable " + x);
		}
		resolvedMinX = getDesign().resolveNumberVariable(minX);
		resolvedMaxX = getDesign().resolveNumberVariable(maxX);
		resolvedMinY = getDesign().resolveNumberVariable(minY);
		resolvedMaxY = getDesign().resolveNumberVariable(maxY);
	}
	
	private void resolveArrayVariables() throws Exception {
		resolvedXArray = getDesign().resolveNumberArrayVariable(xArrayVariable);
		resolvedYArray = getDesign().resolveNumberArrayVariable(yArrayVariable);
	}
	
	/**
     * The inputs and outputs of the method take multiple forms and always have to be
     * wrapped in a TriggerContext class.
     *
     * @param context contains the input source, design, value and trigger output
     */
    @SuppressWarnings("unused")
	public void triggerIn(TriggerContext context) throws Exception {

        try {
        	// Resolved references are cached and only filled here, never reset. Later renames of
        	// the property strings don't re-resolve on this instance.
        	if (resolvedLookupX == null && resolvedLookupXArray == null) resolveVariables();
        	
        	// With fixed samples the curve is built once and kept. With array samples it is
        	// rebuilt only when the values differ from the last build.
        	if (isUseArrayForSamples()) {
        		if (resolvedXArray == null || resolvedYArray == null) resolveArrayVariables();
        		
        		Data[] xVals = resolvedXArray.getNumberArray();
        		Data[] yVals = resolvedYArray.getNumberArray();
        		
        		// The shorter array wins, e.g. 5 x values and 3 y values give 3 samples.
        		int arrSize = xVals.length < yVals.length ? xVals.length : yVals.length;
        		
        		boolean badValues = false;
        		
        		Point2D.Double[] arrSamples = new Point2D.Double[arrSize];
        		for (int i = 0; i < arrSize; i++) {
        			// One BAD sample aborts the whole trigger through the catch below.
        			if (xVals[i].isBad() || yVals[i].isBad()) {
        				badValues = true;
        				break;
        			}
        			
        			arrSamples[i] = new Point2D.Double(xVals[i].getDoubleValue(), yVals[i].getDoubleValue());
        		}
        		
        		if (badValues) {
        			throw new Exception("BAD values encountered in array");
        		}
        		
        		//check if samples are new so we don't recreate everytime
        		if (curve == null || !curve.isSameSamples(arrSamples))
        			//>> update the curve samples if need be
        			curve = new Curve(curveType, arrSamples);
        	} else {
            	//lazy set curve in case it has not been created yet
            	if (curve == null) curve = new Curve(curveType, samples);
        	}
        	            
        	Data xMin = resolvedMinX.getNumberValue();
        	Data xMax = resolvedMaxX.getNumberValue();
        	Data yMin = resolvedMinY.getNumberValue();
        	Data yMax = resolvedMaxY.getNumberValue();
        	
        	if (xMin.isBad() || xMax.isBad() || yMin.isBad() || yMax.isBad()) {
        		context.getLogger().warn("CurveLookup - {}: bad value encountered for min max values", name);
        		getTriggerOutputs()[1].processTrigger(this, context);
    			return;
        	}
        	
        	if (resolvedLookupX != null) {
	        	//fetch input from design
	        	Data xVal = resolvedLookupX.getNumberValue();

	            // The negated comparisons also reject NaN, since NaN >= min is false. Bounds are
	            // inclusive: min 0, max 10 accepts 10.
	            if (xVal.isBad() || !(xVal.getDoubleValue() >= xMin.getDoubleValue()) || 
	                !(xVal.getDoubleValue() <= xMax.getDoubleValue())) {
	                //chirp the failure port
	                context.getLogger().warn("bad value encountered in curve lookup {}", name);
	                getTriggerOutputs()[1].processTrigger(this, context);
	                return;
	            }
	            
	            //lookup the value in the curve
	            double yVal = curve.lookup(xVal.getDoubleValue());
	            // If yMin > yMax, a low value clamps to yMin and a high one to yMax.
	            if (yVal < yMin.getDoubleValue()) yVal = yMin.getDoubleValue();
	            else if (yVal > yMax.getDoubleValue()) yVal = yMax.getDoubleValue();
	            
	            //set the output value in the design
	            ((NumberVariable) getDesignVariables()[0]).setDoubleValue(yVal);
	            
	            //chirp the continue port
	            getTriggerOutputs()[0].processTrigger(this, context);
        	} else if (resolvedLookupXArray != null) {
        		// Stays true for an empty input array, which then goes to Failure.
        		boolean allBad = true;
        		
        		Data[] xVal = resolvedLookupXArray.getNumberArray();
        		
        		double[] yVal = new double[xVal.length];
        		int[] yStat = new int[xVal.length];
        		
        		// Elements are not checked against minX/maxX here, only clamped on output. An
        		// interpolated curve then throws for an out-of-span element, and the whole trigger
        		// fails.
        		for (int i = 0; i < xVal.length; i++) {
        			if (!xVal[i].isBad()) {
        				allBad = false;

	        			//lookup the value in the curve
	        			yVal[i] = curve.lookup(xVal[i].getDoubleValue());
	        			if (yVal[i] < yMin.getDoubleValue()) yVal[i] = yMin.getDoubleValue();
	           			else if (yVal[i] > yMax.getDoubleValue()) yVal[i] = yMax.getDoubleValue();
	        			yStat[i] = 0;
        			} else {
        				//bad value
	        			yVal[i] = -99999;
	        			// BAD inputs don't fail the trigger. They get -99999 with status 2, and
	        			// only an all-BAD array fires Failure.
	        			yStat[i] = 2;
        			}
	            }
        		
        		//set the output value in the design
        		NumberArrayVariable result = ((NumberArrayVariable) getDesignVariables()[0]);      
                // Resized first because the runtime input length can differ from the size chosen
                // when the design variables were built.
                result.setArraySize(yVal.length);
                result.setDoubleValue(yVal, yStat);
        		
	            if (!allBad) {
	            	//chirp the continue port
	            	getTriggerOutputs()[0].processTrigger(this, context);
	            } else {
	            	//chirp the failure port
	            	getTriggerOutputs()[1].processTrigger(this, context);
	            }
        	}
        } catch (Exception ex) {
        	// Every exception ends here unlogged: resolution errors, BAD samples, fit or
        	// interpolation errors, cast errors.
        	getTriggerOutputs()[1].processTrigger(this, context);
        	return;
        }
    }

    private String x = "";
    public String getX() {
        return x;
    }
    /**
     * Rebuilds the output because switching between a scalar and an array x changes its kind.
     */
    public void setX(String x) {
        this.x = x;

        try {
			updateDesignVariables();
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
		}
    }
    
    private int curveType = Curve.LINEAR_INTERP_TYPE;
    public int getCurveType() {
    	return curveType;
    }
    public void setCurveType(int curveType) {
    	this.curveType = curveType;
    }

    private String minX = "";
    public String getMinX() {
    	return minX;
    }
    public void setMinX(String minX) {
    	this.minX = minX;
    }
    
    private String maxX = "";
     
    public String getMaxX() {
		return maxX;
	}
	public void setMaxX(String maxX) {
		this.maxX = maxX;
	}
	
	private Point2D.Double[] samples;
	public Point2D.Double[] getSamples() {
		return samples;
	}
	public void setSamples(Point2D.Double[] samples) {
		// Stores the caller's array itself; later edits to it show through.
		this.samples = samples;
	}
	
	private String minY = "";
	public String getMinY() {
		return minY;
	}
	public void setMinY(String minY) {
		this.minY = minY;
	}
	
	private String maxY = "";
	public String getMaxY() {
		return maxY;
	}
	public void setMaxY(String maxY) {
		this.maxY = maxY;
	}
	
	private boolean useArrayForSamples = false;
	public boolean isUseArrayForSamples() {
		return useArrayForSamples;
	}
	public void setUseArrayForSamples(boolean useArrayForSamples) {
		this.useArrayForSamples = useArrayForSamples;
	}
	
	private String xArrayVariable = "";
	public String getXArrayVariable() {
		return xArrayVariable;
	}
	public void setXArrayVariable(String xArrayVariable) {
		this.xArrayVariable = xArrayVariable;
	}
	
	private String yArrayVariable = "";
	public String getYArrayVariable() {
		return yArrayVariable;
	}
	public void setYArrayVariable(String yArrayVariable) {
		this.yArrayVariable = yArrayVariable;
	}
	
	/**
	 * Component names may be changed from the editor and the editor calls this
	 * method when that is done. Every gApp component should override this method
	 * and correct all references to other components that contain the oldName value
	 * with the newName value before returning.
	 *
	 * @param oldName The component name that currently exists in various property values
	 * @param newName The name that is replacing the old value
	 */
	@Override
	public void designComponentNameChanged(String oldName, String newName) {
	    // Matching is case-insensitive. The new name replaces everything before the first '.',
	    // e.g. "Tank1.Level" with tank1 -> Tank2 becomes "Tank2.Level".
	    oldName = oldName.toLowerCase();

	    if (this.x.toLowerCase().startsWith(oldName + ".")) this.x = newName + this.x.substring(this.x.indexOf('.'));
	    if (this.minX.toLowerCase().startsWith(oldName + ".")) this.minX = newName + this.minX.substring(this.minX.indexOf('.'));
	    if (this.maxX.toLowerCase().startsWith(oldName + ".")) this.maxX = newName + this.maxX.substring(this.maxX.indexOf('.'));
	    if (this.minY.toLowerCase().startsWith(oldName + ".")) this.minY = newName + this.minY.substring(this.minY.indexOf('.'));
	    if (this.maxY.toLowerCase().startsWith(oldName + ".")) this.maxY = newName + this.maxY.substring(this.maxY.indexOf('.'));
	    if (this.xArrayVariable.toLowerCase().startsWith(oldName + ".")) this.xArrayVariable = newName + this.xArrayVariable.substring(this.xArrayVariable.indexOf('.'));
	    if (this.yArrayVariable.toLowerCase().startsWith(oldName + ".")) this.yArrayVariable = newName + this.yArrayVariable.substring(this.yArrayVariable.indexOf('.'));
	}

	/**
     * The framework calls each bean to verify that it is properly configured prior
     * to allow the execution of the application
     * @return true if the bean is properly configured, false otherwise
     */
    public boolean isConfigured() {
    	// With useArrayForSamples both sample arrays must be valid, else at least two fixed
    	// samples are required.
    	boolean verifyResult = 
    		(getDesign().isValidNumberVariable(x) || getDesign().isValidNumberArrayVariable(x)) &&
    		getDesign().isValidNumberVariable(minX) &&
    		getDesign().isValidNumberVariable(maxX) &&
    		getDesign().isValidNumberVariable(minY) &&
    		getDesign().isValidNumberVariable(maxY) &&
    		(useArrayForSamples ? getDesign().isValidNumberArrayVariable(xArrayVariable) && getDesign().isValidNumberArrayVariable(yArrayVariable)
    				: samples != null && samples.length > 1);

    	return verifyResult;
    }

    /**
     * Gets a list of all variables that are being referenced within the component.
     * @return an array containing all referenced variables
     */
    public String[] getReferencedVariables() {
        // Fixed order: x, minX, maxX, minY, maxY.
        String retval[] = new String[5];
        retval[0] = x;
        retval[1] = minX;
        retval[2] = maxX;
    	retval[3] = minY;
        retval[4] = maxY;
        
        return retval;
    }

    @Override
    public String[] getSearchKeywords() {
        ArrayList<String> words = new ArrayList<>();

        words.addAll(Arrays.asList(super.getSearchKeywords()));
        words.add(x);
        words.add(minX);
        words.add(maxX);
        words.add(minY);
        words.add(maxY);

        return words.toArray(new String[words.size()]);
    }

    public String[] getLiveDisplayVariableNames() {
    	return new String[] {getDesignVariables()[0].getUniqueName()};
    }

	@Override
	public boolean hasSameConfiguration(GAppBean other) {
		// Throws ClassCastException if other is not a CurveLookup.
		CurveLookup otherCurve = (CurveLookup)other;
		return
			TextUtils.equals(this.x, otherCurve.x) &&
			TextUtils.equals(this.minX, otherCurve.minX) &&
			TextUtils.equals(this.maxX, otherCurve.maxX) &&
	    	TextUtils.equals(this.minY, otherCurve.minY) &&
	        TextUtils.equals(this.maxY, otherCurve.maxY) &&
	        TextUtils.deepEquals(this.samples, otherCurve.samples);
	}
}
