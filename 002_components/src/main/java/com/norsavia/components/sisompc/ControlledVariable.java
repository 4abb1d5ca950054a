/*
 * Holds one controlled variable's settings as text expressions that a Design turns into numbers:
 * current value, deadband, objective type and up to two objective parameters. resolveVariables
 * stores a resolved handle for each non-blank expression. The value getters use that handle when
 * it is set and otherwise look the expression up through the Design on every call, so resolving
 * first saves repeated lookups. designComponentNameChanged, isConfigured, getSearchKeywords and
 * equals all work over the same text fields.
 */
package com.norsavia.components.sisompc;

import com.norsavia.design.Design;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class ControlledVariable implements Serializable, Cloneable  {
	private static final long serialVersionUID = 1L;

	public static final int OBJECTIVE_TYPE_NONE = 0;
	public static final int OBJECTIVE_TYPE_MAXIMIZE = 1;
	public static final int OBJECTIVE_TYPE_MINIMIZE = 2;
	public static final int OBJECTIVE_TYPE_SETPOINT = 3;	
	public static final int OBJECTIVE_TYPE_RANGE = 4;
	/**
	 * Each name sits at the index equal to its OBJECTIVE_TYPE_ constant, so a constant can index
	 * this array and ObjectiveTypeIndex can map back.
	 */
	public static final String[] OBJECTIVE_NAMES = {"None", "Maximize", "Minimize", "Setpoint", "Range"};


    /**
     * Case-insensitive linear search: "setpoint" gives 3. Any unmatched name, including null,
     * gives 0, the same index as "None".
     */
    public static int ObjectiveTypeIndex(String objectiveName)
    {
        for(int i = 0; i < OBJECTIVE_NAMES.length; i++)
        {
            if(OBJECTIVE_NAMES[i].equalsIgnoreCase(objectiveName))
            {
                return i;
            }
        }
        return 0;
    }
	
	protected String name;



    /**
     * The name of this variable.
     *
     * @param name name of the variable
     */
    public ControlledVariable(String name) {
        this.name = name;
    }

    /**
     * Copies the name and the three objective fields only; currentValue and deadband keep their ""
     * defaults, and no resolved handles are carried over.
     */
    public ControlledVariable(ControlledVariable cv)
	{
		this.name = cv.name;
		this.objectiveType = cv.objectiveType;
		this.objectiveParameter = cv.objectiveParameter;
		this.objectiveSecondParameter = cv.objectiveSecondParameter;
	}

    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;

    }



	protected String currentValue = "";
	
	public String getCurrentValue()
	{
		return currentValue;
	}
	
	public void setCurrentValue( String currentValue )
	{
		this.currentValue = currentValue;
	}
	
	private String deadband = "";
	
	public String getDeadband()
	{
		return deadband;
	}
	
	public void setDeadband( String deadband )
	{
		this.deadband = deadband;
	}
	
	
	
	/**
	 * Stored as an expression like the other fields; isConfigured parses it as an integer when it
	 * is a plain literal, and the default "0" parses to OBJECTIVE_TYPE_NONE.
	 */
	protected String objectiveType = "0";
	protected String objectiveParameter;
	
	public String getObjectiveType()
	{
		return objectiveType;
	}
	
	public void setObjectiveType( String objectiveType )
	{
		this.objectiveType = objectiveType;
	}

	/**
	 * Always evaluates the text through the Design, without using resolvedObjectiveType, and
	 * returns its integer value; Design exceptions propagate.
	 */
	public int getObjectiveType( Design design ) throws Exception {
		return design.getNumberVariableValue( objectiveType ).getIntValue();
	}
	
	public String getObjectiveParameter()
	{
		return objectiveParameter;
	}
	
	public void setObjectiveParameter( String objectiveParameter )
	{
		this.objectiveParameter = objectiveParameter;
	}
	
	
	protected String objectiveSecondParameter = "";
		
	public String getObjectiveSecondParameter()
	{
		return objectiveSecondParameter;
	}
	
	public void setObjectiveSecondParameter( String objectiveSecondParameter )
	{
		this.objectiveSecondParameter = objectiveSecondParameter;
	}

	
	
	/**
	 * Set by resolveVariables, but none of the getters here reads it.
	 */
	transient IResolvedNumberVariable resolvedObjectiveType;
	/**
	 * Prefers the handle cached by resolveVariables; without it, objectiveParameter is looked up
	 * by text on each call.
	 */
	public double getObjectiveParameterValue( Design design ) throws Exception
	{
		if ( resolvedObjectiveParameter != null )
			return resolvedObjectiveParameter.getNumberValue().getDoubleValue();

		return design.getNumberVariableValue( objectiveParameter ).getDoubleValue();
	}
	
	public double getObjectiveSecondParameterValue( Design design ) throws Exception
	{
		if ( resolvedObjectiveSecondParameter != null )
			return resolvedObjectiveSecondParameter.getNumberValue().getDoubleValue();
		
		return design.getNumberVariableValue( objectiveSecondParameter ).getDoubleValue();
	}
	
	/**
	 * Transient handles are not serialized, so after deserialization they are null and the getters
	 * fall back to lookups until resolveVariables runs again.
	 */
	transient IResolvedNumberVariable resolvedObjectiveParameter;
	transient IResolvedNumberVariable resolvedObjectiveSecondParameter;
	transient IResolvedNumberVariable resolvedCurrentValue;

	public double getResolvedCurrentValue(Design design) throws Exception {
		if ( resolvedCurrentValue != null )
			return resolvedCurrentValue.getNumberValue().getDoubleValue();

		return design.getNumberVariableValue( currentValue ).getDoubleValue();
	}
	
	transient IResolvedNumberVariable resolvedDeadband;
	public double getDeadbandValue(Design design) throws Exception {
		if ( resolvedDeadband != null )
			return resolvedDeadband.getNumberValue().getDoubleValue();

		return design.getNumberVariableValue( deadband ).getDoubleValue();
	}
	
	/**
	 * Rewrites every expression field so references to the renamed component follow the new name;
	 * the variable's own name is left untouched.
	 */
	public void designComponentNameChanged( String oldName, String newName ) {
		objectiveType = VariableUtilities.updateVariableComponentName( objectiveType, oldName, newName );
		objectiveParameter = VariableUtilities.updateVariableComponentName( objectiveParameter, oldName, newName );
		objectiveSecondParameter = VariableUtilities.updateVariableComponentName( objectiveSecondParameter, oldName, newName );
		currentValue = VariableUtilities.updateVariableComponentName( currentValue, oldName, newName );
		deadband = VariableUtilities.updateVariableComponentName( deadband, oldName, newName );
	}
	
	// Pre-resolve the variables so the value getters can use them directly
	public void resolveVariables( Design design ) throws Exception
	{
		// Null or blank expressions get no handle, and a handle from an earlier call is not
		// cleared, so the getter for that field keeps using it.
		if ( objectiveType != null && !objectiveType.trim().equals(""))
			resolvedObjectiveType = design.resolveNumberVariable( objectiveType );

		if ( objectiveParameter != null && !objectiveParameter.trim().equals("") )
			resolvedObjectiveParameter = design.resolveNumberVariable( objectiveParameter );
		
		if ( objectiveSecondParameter != null && !objectiveSecondParameter.trim().equals(""))
			resolvedObjectiveSecondParameter = design.resolveNumberVariable( objectiveSecondParameter );
		
		if ( currentValue != null && !currentValue.trim().equals("") )
			resolvedCurrentValue = design.resolveNumberVariable( currentValue );

		if ( deadband != null && !deadband.trim().equals(""))
			resolvedDeadband = design.resolveNumberVariable( deadband );
	}
	
	/**
	 * The objective type must be a valid number variable. When it parses as an integer, Setpoint
	 * and Range also need a valid first parameter, and Range a valid second.
	 */
	public boolean isConfigured(Design design) {
		if ( !design.isValidNumberVariable( getObjectiveType() ) ) return false;

		try {
			int objT = Integer.parseInt(getObjectiveType().trim());
			
			if ( objT == OBJECTIVE_TYPE_SETPOINT || objT == OBJECTIVE_TYPE_RANGE ) { 
				if ( !design.isValidNumberVariable( getObjectiveParameter() ) ) return false;
			}
	
			if ( objT ==  OBJECTIVE_TYPE_RANGE ) {
				if ( !design.isValidNumberVariable( getObjectiveSecondParameter() ) ) return false;
			}
		} catch ( NumberFormatException e ) { return true; }

		return true;
	}
		
	/**
	 * The name always comes first, even when null. It is followed by each non-blank expression in
	 * this order: current value, deadband, objective type, first parameter, second parameter.
	 */
	public ArrayList<String> getSearchKeywords() {
		ArrayList<String> retval = new ArrayList<String>();
		
		retval.add( name );
		
		if ( currentValue != null && !currentValue.trim().equals("") )
			retval.add( currentValue );
		
		if ( deadband != null && !deadband.trim().equals("") )
			retval.add( deadband );
		
		if ( objectiveType != null && !objectiveType.trim().equals("") )
			retval.add( objectiveType );
		
		if ( objectiveParameter != null && !objectiveParameter.trim().equals("") )
			retval.add( objectiveParameter );

		if ( objectiveSecondParameter != null && !objectiveSecondParameter.trim().equals("") )
			retval.add( objectiveSecondParameter );

		
		return retval;
		
	}

	/**
	 * Compares the six text fields with TextUtils.equals and ignores the transient handles, so two
	 * instances with the same text are equal whether or not they have been resolved.
	 */
	@Override
	public boolean equals( Object oth ) {
		if ( oth instanceof ControlledVariable )
		{
			ControlledVariable cv = (ControlledVariable) oth;
			return TextUtils.equals( name, cv.name ) && TextUtils.equals( currentValue, cv.currentValue ) && 
					TextUtils.equals( deadband, cv.deadband ) && TextUtils.equals( objectiveType, cv.objectiveType ) &&
					TextUtils.equals( objectiveParameter, cv.objectiveParameter ) && TextUtils.equals( objectiveSecondParameter, cv.objectiveSecondParameter );
		}
		return false;
	}

}
