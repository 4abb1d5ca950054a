/*
 * Holds one controlled variable's name and its objective, kept as three variable references into a
 * Design: the objective type, a first parameter and a second parameter. resolveVariables turns the
 * non-blank references into resolved number handles. The value getters prefer those handles and
 * fall back to a lookup by name through the Design when no handle exists. The handles are
 * transient and are not copied, so after deserialization or copying they are null until
 * resolveVariables runs again. designComponentNameChanged keeps the stored references in step when
 * a component is renamed.
 */
package com.norsavia.components.mpc;

import com.norsavia.design.Design;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.design.variables.IResolvedNumberVariable;

import java.io.Serializable;

public class ControlledVariable implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Integer codes for the objective; each one equals the index of its display name in
     * OBJECTIVE_NAMES, which ObjectiveTypeIndex relies on.
     */
    public static final int OBJECTIVE_TYPE_NONE = 0;
    public static final int OBJECTIVE_TYPE_MAXIMIZE = 1;
    public static final int OBJECTIVE_TYPE_MINIMIZE = 2;
    public static final int OBJECTIVE_TYPE_SETPOINT = 3;
    public static final int OBJECTIVE_TYPE_RANGE = 4;
    
    public static final String OBJECTIVE_NAMES[] = 
    {
        "None", "Maximize", "Minimize", "Setpoint", "Range"
    };
    
    /**
     * Maps a display name to its code by a case-insensitive scan, so "setpoint" gives 3. An
     * unknown name falls back to 0, and so does null, since equalsIgnoreCase(null) is false.
     */
    public static int ObjectiveTypeIndex(String objectiveName)
    {
        for (int i = 0; i < OBJECTIVE_NAMES.length; i++)
        {
            if (OBJECTIVE_NAMES[i].equalsIgnoreCase(objectiveName)) return i;
        }
        return 0;
    }
    
    public ControlledVariable(String name)
    {
        this.name = name;
    }
    
    /**
     * Copies the four stored strings only; the resolved handles of cv are not carried over.
     */
    public ControlledVariable(ControlledVariable cv)
    {
        this.name = cv.name;
        this.objectiveType = cv.objectiveType;
        this.objectiveParameter = cv.objectiveParameter;
        this.objectiveSecondParameter = cv.objectiveSecondParameter;
    }
    
    protected String name;
    public String getName()
    {
        return name;
    }
    public void setName(String name)
    {
        this.name = name;
    }
    
    
    /**
     * Variable whose value is the objective type. 
     * Allowed values are enumerated by OBJECTIVE_TYPE_NONE ... OBJECTIVE_TYPE_RANGE
     */
    protected String objectiveType = "" + OBJECTIVE_TYPE_NONE;
    public String getObjectiveType()
    {
        return objectiveType;
    }
    public void setObjectiveType(String objectiveType)
    {
        this.objectiveType = objectiveType;
    }
    /**
     * Always evaluates objectiveType through a Design lookup and truncates it to an int; it does
     * not consult resolvedObjectiveType.
     */
    public int getObjectiveType(Design design) throws Exception
    {
        return design.getNumberVariableValue(objectiveType).getIntValue();
    }
    
    /**
     * First parameter for the objective. 
     * The meaning depends on the value of the objective type - 
     * 0=none, 1=max, 2=min, 3=setpoint, 4=range
     */
    protected String objectiveParameter;
    
    public String getObjectiveParameter()
    {
        return objectiveParameter;
    }
    public void setObjectiveParameter(String objectiveParameter)
    {
        this.objectiveParameter = objectiveParameter;
    }
    
    /**
     * Second parameter for the objective. The meaning depends on the value of the 
     * objective type - 0=none, 1=max, 2=min, 3=setpoint, 4=range
     */
    protected String objectiveSecondParameter = "";
    /**
     * Cached handles set by resolveVariables; being transient, they are dropped on serialization.
     */
    transient IResolvedNumberVariable resolvedObjectiveType;
    transient IResolvedNumberVariable resolvedObjectiveParameter;
    transient IResolvedNumberVariable resolvedObjectiveSecondParameter;
    
    public String getObjectiveSecondParameter()
    {
        return objectiveSecondParameter;
    }
    public void setObjectiveSecondParameter(String objectiveSecondParameter)
    {
        this.objectiveSecondParameter = objectiveSecondParameter;
    }
    
    
    /**
     * Uses the resolved handle when present; otherwise it looks objectiveParameter up by name on
     * each call.
     */
    public double getObjectiveParameterValue(Design design) throws Exception
    {
        if (resolvedObjectiveParameter != null)
            return resolvedObjectiveParameter.getNumberValue().getDoubleValue();
        return design.getNumberVariableValue(objectiveParameter).getDoubleValue();
    }
    
    public double getObjectiveSecondParameterValue(Design design) throws Exception
    {
        if (resolvedObjectiveSecondParameter != null)
            return resolvedObjectiveSecondParameter.getNumberValue().getDoubleValue();
        return design.getNumberVariableValue(objectiveSecondParameter).getDoubleValue();
    }
    
    /**
     * Rewrites the component name inside all three references; the name field itself is left
     * alone.
     */
    public void designComponentNameChanged(String oldName, String newName)
    {
        objectiveType = 
                VariableUtilities.updateVariableComponentName(objectiveType, oldName, newName);
        objectiveParameter = 
                VariableUtilities.updateVariableComponentName(objectiveParameter, oldName, newName);
        objectiveSecondParameter = 
                VariableUtilities.updateVariableComponentName(objectiveSecondParameter, oldName, newName);
    }
    
    /**
     * A null or blank reference is skipped, and in that case any existing handle is left as it was
     * rather than cleared.
     */
    public void resolveVariables(Design design) throws Exception
    {
        if (objectiveType != null && !objectiveType.trim().equals("")) 
            resolvedObjectiveType = design.resolveNumberVariable(objectiveType);
        if (objectiveParameter != null && !objectiveParameter.trim().equals("")) 
            resolvedObjectiveParameter = design.resolveNumberVariable(objectiveParameter);
        if (objectiveSecondParameter != null && !objectiveSecondParameter.trim().equals("")) 
            resolvedObjectiveSecondParameter = design.resolveNumberVariable(objectiveSecondParameter);
    }
}
