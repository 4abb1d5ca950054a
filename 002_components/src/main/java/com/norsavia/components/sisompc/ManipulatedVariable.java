/*
 * Holds a manipulated variable's limits and state as text expressions that a Design resolves: min,
 * max, maximum rate of change, current value and deadband. resolveVariables caches a handle for
 * each non-blank expression. Each numeric getter reads that handle when it is set and otherwise
 * looks the text up through the Design. It throws when the result has status 2 or DoubleMath.IsBad
 * flags its value. designComponentNameChanged, isConfigured, getSearchKeywords and equals each go
 * over the same text fields.
 */
package com.norsavia.components.sisompc;

import com.norsavia.common.Data;
import com.norsavia.design.Design;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class ManipulatedVariable implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	protected String name;
	protected String min;
	protected String max;

    /**
     * The name of this variable, and the range of values it can take on.
     *
     * @param name name of the variable
     * @param min minimum allowed value for the variable
     * @param max maximum allowed value for the variable
     */
    public ManipulatedVariable(String name, double min, double max) {
        this.name = name;
        // The numeric limits are stored as their decimal text, so 0 and 100 become "0.0" and
        // "100.0". They are then resolved through the same expression path as references.
        // maxRateOfChange keeps its "" default.
        this.min = "" + min;
        this.max = "" + max;
		this.currentValue = "";
		this.deadband = "";
    }

	/**
	 * Copies all six text fields but no resolved handles, so the copy must be resolved again
	 * before the getters can skip lookups.
	 */
	public ManipulatedVariable( ManipulatedVariable from )
	{
        this.name = from.name;
        this.min = from.min;
        this.max = from.max;
		this.maxRateOfChange = from.maxRateOfChange;
		this.deadband = from.deadband;
		this.currentValue = from.currentValue;
	}

	
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMin() {
        return min;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public String getMax() {
        return max;
    }

    public void setMax(String max) {
        this.max = max;
    }


	
	
	protected String currentValue = "";

	public String getCurrentValue() {
		return currentValue;
	}

	public void setCurrentValue(String currentValue) {
		this.currentValue = currentValue;
	}



	private String maxRateOfChange = "";

	public String getMaxRateOfChange() {
		return maxRateOfChange;
	}

	public void setMaxRateOfChange(String maxRateOfChange) {
		this.maxRateOfChange = maxRateOfChange;
	}

	
	
	private String deadband = "";

	public String getDeadband() {
		return deadband;
	}
	
	public void setDeadband( String deadband) {
		this.deadband = deadband;
	}

	/**
	 * Transient handles are set only by resolveVariables. They are null after construction or
	 * deserialization, and in that state the getters look the text up through the Design instead.
	 */
	transient IResolvedNumberVariable resolvedMin;
	transient IResolvedNumberVariable resolvedMax;
	transient IResolvedNumberVariable resolvedMaxRateOfChange;
	transient IResolvedNumberVariable resolvedCurrentValue;
	transient IResolvedNumberVariable resolvedDeadband;
	
	/**
	 * Rewrites each of the five expressions so references to a renamed component follow the new
	 * name; name is not changed.
	 */
	public void designComponentNameChanged(String oldName, String newName) {
		min = VariableUtilities.updateVariableComponentName( min, oldName, newName );
		max = VariableUtilities.updateVariableComponentName( max, oldName, newName );
		currentValue = VariableUtilities.updateVariableComponentName( currentValue, oldName, newName );
		maxRateOfChange = VariableUtilities.updateVariableComponentName( maxRateOfChange, oldName, newName );
		deadband = VariableUtilities.updateVariableComponentName( deadband, oldName, newName );
	}
	
	/**
	 * All five expressions must be valid number variables. The first one that fails makes the
	 * result false, and the rest are not checked.
	 */
	public boolean isConfigured(Design design) {
		if ( !design.isValidNumberVariable( getMin() ) ) return false;
		if ( !design.isValidNumberVariable( getMax() ) ) return false;
		if ( !design.isValidNumberVariable( getMaxRateOfChange() ) ) return false;
		if ( !design.isValidNumberVariable( getCurrentValue() ) ) return false;
		if ( !design.isValidNumberVariable( getDeadband() ) ) return false;	
		return true;
	}

	// Pre-resolve the variables so the value getters can use them directly
	public void resolveVariables( Design design ) throws Exception
	{
		// Null or blank expressions get no handle, and handles from an earlier call are not
		// cleared, so their getters keep using the old handle.
		if ( min != null && !min.trim().equals(""))
			resolvedMin = design.resolveNumberVariable( min );

		if ( max != null && !max.trim().equals(""))
			resolvedMax = design.resolveNumberVariable( max );
		
		if ( maxRateOfChange != null && !maxRateOfChange.trim().equals(""))
			resolvedMaxRateOfChange = design.resolveNumberVariable( maxRateOfChange );
		
		if ( currentValue != null && !currentValue.trim().equals(""))
			resolvedCurrentValue = design.resolveNumberVariable( currentValue );

		if ( deadband != null && !deadband.trim().equals(""))
			resolvedDeadband = design.resolveNumberVariable( deadband );
	}

	/**
	 * Takes the cached handle or a fresh lookup of min. It throws an exception naming the
	 * expression text instead of returning an unusable number.
	 */
	public double getMinDoubleValue(Design design) throws Exception {
		Data retval;
		if ( resolvedMin != null )
			retval = resolvedMin.getNumberValue(); 
		else
			retval = design.getNumberVariableValue( min );
		
		// Rejects a status of 2 and any double that DoubleMath.IsBad flags. The caller therefore
		// gets either a usable limit or an exception.
		if ( retval.getStatus() == 2 || DoubleMath.IsBad( retval.getDoubleValue() ) )
			throw new Exception("Variable " + min +" is bad.");
		
		return retval.getDoubleValue();
	}

	public double getMaxDoubleValue(Design design) throws Exception {
		Data retval;
		if ( resolvedMax != null )
			retval = resolvedMax.getNumberValue();
		else
			retval = design.getNumberVariableValue( max );
			
		if ( retval.getStatus() == 2 || DoubleMath.IsBad( retval.getDoubleValue() ) )
			throw new Exception("Variable " + max +" is bad.");
		
		return retval.getDoubleValue();
	}

	/**
	 * Overloads the String getter of the same name: this one evaluates the expression and applies
	 * the same status and bad-value checks.
	 */
	public double getMaxRateOfChange(Design design) throws Exception {
		Data retval;
		if ( resolvedMaxRateOfChange != null )
			retval = resolvedMaxRateOfChange.getNumberValue(); 
		else
			retval = design.getNumberVariableValue( maxRateOfChange );
		
		if ( retval.getStatus() == 2 || DoubleMath.IsBad( retval.getDoubleValue() ) )
			throw new Exception("Variable " + maxRateOfChange +" is bad.");
		
		return retval.getDoubleValue();
	}

	/**
	 * Like the other numeric getters, this prefers the cached handle and throws with the
	 * expression text when the value is flagged.
	 */
	public double getCurrentValue(Design design) throws Exception {
		Data retval;
		if ( resolvedCurrentValue != null )
			retval = resolvedCurrentValue.getNumberValue(); 
		else
			retval = design.getNumberVariableValue( currentValue );
		
		if ( retval.getStatus() == 2 || DoubleMath.IsBad( retval.getDoubleValue() ) )
			throw new Exception("Variable " + currentValue +" is bad.");
		
		return retval.getDoubleValue();
	}

	public double getDeadbandValue(Design design) throws Exception {
		Data retval;
		if ( resolvedDeadband != null )
			retval = resolvedDeadband.getNumberValue(); 
		else
			retval = design.getNumberVariableValue( deadband );
		
		if ( retval.getStatus() == 2 || DoubleMath.IsBad( retval.getDoubleValue() ) )
			throw new Exception("Variable " + deadband +" is bad.");
		
		return retval.getDoubleValue();
	}

	/**
	 * The name always comes first, even when null. It is followed by each non-blank expression in
	 * this order: current value, deadband, maximum rate of change, min, max.
	 */
	public ArrayList<String> getSearchKeywords() {
		ArrayList<String> retval = new ArrayList<String>();
		
		retval.add( name );
		if ( currentValue != null && !currentValue.trim().equals("") )
			retval.add( currentValue );
		if ( deadband != null && !deadband.trim().equals("") )
			retval.add( deadband );
		if ( maxRateOfChange != null && !maxRateOfChange.trim().equals("") )
			retval.add( maxRateOfChange );
		if ( min != null && !min.trim().equals("") )
			retval.add( min );
		if ( max != null && !max.trim().equals("") )
			retval.add( max );
		
		return retval;
	}
	
	/**
	 * Compares the six text fields with TextUtils.equals and ignores the transient handles, so
	 * resolved and unresolved instances with the same text compare equal.
	 */
	@Override
	public boolean equals( Object oth ) {
		if ( oth instanceof ManipulatedVariable )
		{
			ManipulatedVariable mv = (ManipulatedVariable) oth;
			return TextUtils.equals( name, mv.name ) && TextUtils.equals( currentValue, mv.currentValue ) && 
					TextUtils.equals( deadband, mv.deadband ) && TextUtils.equals( maxRateOfChange, mv.maxRateOfChange ) &&
					TextUtils.equals( min, mv.min ) &&
					TextUtils.equals( max, mv.max ); 
		}
		return false;
	}
	
}
