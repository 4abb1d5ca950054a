/*
 * Holds one manipulated variable: a name plus four references into a Design for its minimum,
 * maximum, rate of change and current value. resolveVariables caches handles for the non-blank
 * references. Each value getter reads through the handle when present, or looks the reference up
 * by name otherwise. It then throws if the resulting Data has status 2 or a bad double. The
 * references also feed getSearchKeywords and are rewritten by designComponentNameChanged when a
 * component is renamed.
 */
package com.norsavia.components.mpc;

import com.norsavia.common.Data;
import com.norsavia.design.Design;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.utils.DoubleMath;

import java.io.Serializable;
import java.util.ArrayList;

public class ManipulatedVariable implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Stores the numeric bounds as text, so (name, 0, 100) keeps min "0.0" and max "100.0"; rate
     * of change and current value start empty.
     */
    public ManipulatedVariable(String name, double min, double max)
    {
        this.name = name;
        this.min = "" + min;
        this.max = "" + max;
        currentValue = "";
    }
    
    /**
     * Copies the five strings but not the transient handles, so the copy needs resolveVariables
     * before its getters can use handles.
     */
    public ManipulatedVariable(ManipulatedVariable from)
    {
        this.name = from.name;
        this.min = from.min;
        this.max = from.max;
        this.rateOfChange = from.rateOfChange;
        this.currentValue = from.currentValue;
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
    
    protected String min;
    public String getMin()
    {
        return min;
    }
    public void setMin(String min)
    {
        this.min = min;
    }
    
    protected String max;
    public String getMax()
    {
        return max;
    }
    public void setMax(String max)
    {
        this.max = max;
    }
    
    protected String currentValue = "";

    public String getCurrentValue()
    {
        return currentValue;
    }

    public void setCurrentValue(String currentValue)
    {
        this.currentValue = currentValue;
    }
    
    /**
     * Handles filled by resolveVariables. Being transient, they are null after deserialization,
     * which makes the getters fall back to name lookups.
     */
    private String rateOfChange = "";
    transient IResolvedNumberVariable resolvedMin;
    transient IResolvedNumberVariable resolvedMax;
    transient IResolvedNumberVariable resolvedRateOfChange;
    transient IResolvedNumberVariable resolvedCurrentValue;

    public String getRateOfChange()
    {
        return rateOfChange;
    }

    public void setRateOfChange(String rateOfChange)
    {
        this.rateOfChange = rateOfChange;
    }
    
    /**
     * Only the four references are rewritten; name is kept as it is.
     */
    public void designComponentNameChanged(String oldName, String newName)
    {
        min = VariableUtilities.updateVariableComponentName(min, oldName, newName);
        max = VariableUtilities.updateVariableComponentName(max, oldName, newName);
        currentValue = VariableUtilities.updateVariableComponentName(currentValue, oldName, newName);
        rateOfChange = VariableUtilities.updateVariableComponentName(rateOfChange, oldName, newName);
    }
    
    /**
     * A null or blank reference is skipped, and its handle keeps whatever value it had.
     */
    public void resolveVariables(Design design) throws Exception
    {
        if (min != null && !min.trim().equals(""))
            resolvedMin = design.resolveNumberVariable(min);
        if (max != null && !max.trim().equals(""))
            resolvedMax = design.resolveNumberVariable(max);
        if (rateOfChange != null && !rateOfChange.trim().equals(""))
            resolvedRateOfChange = design.resolveNumberVariable(rateOfChange);
        if (currentValue != null && !currentValue.trim().equals(""))
            resolvedCurrentValue = design.resolveNumberVariable(currentValue);
    }
    
    /**
     * The check runs on the Data from either source, and the exception message quotes the stored
     * reference text. The max, rate of change and current value getters follow this same pattern.
     */
    public double getMinDoubleValue(Design design) throws Exception
    {
        Data retval;
        if (resolvedMin != null) retval = resolvedMin.getNumberValue();
        else retval = design.getNumberVariableValue(min);
        
        // A status of 2 or a double rejected by DoubleMath.IsBad raises an exception instead of
        // returning a value.
        if (retval.getStatus() == 2 || DoubleMath.IsBad(retval.getDoubleValue()))
            throw new Exception("Variable " + min + " is bad.");
        return retval.getDoubleValue();
    }
    
    public double getMaxDoubleValue(Design design) throws Exception
    {
        Data retval;
        if (resolvedMax != null) retval = resolvedMax.getNumberValue();
        else retval = design.getNumberVariableValue(max);
        
        if (retval.getStatus() == 2 || DoubleMath.IsBad(retval.getDoubleValue()))
            throw new Exception("Variable " + max + " is bad.");
        return retval.getDoubleValue();
    }
    
    public double getRateOfChangeValue(Design design) throws Exception
    {
        Data retval;
        if (resolvedRateOfChange != null) retval = resolvedRateOfChange.getNumberValue();
        else retval = design.getNumberVariableValue(rateOfChange);
        
        if (retval.getStatus() == 2 || DoubleMath.IsBad(retval.getDoubleValue()))
            throw new Exception("Variable " + rateOfChange + " is bad.");
        return retval.getDoubleValue();
    }
    
    public double getCurrentValue(Design design) throws Exception
    {
        Data retval;
        if (resolvedCurrentValue != null) retval = resolvedCurrentValue.getNumberValue();
        else retval = design.getNumberVariableValue(currentValue);
        
        if (retval.getStatus() == 2 || DoubleMath.IsBad(retval.getDoubleValue()))
            throw new Exception("Variable " + currentValue + " is bad.");
        return retval.getDoubleValue();
    }
    
    /**
     * Returns name first, then each non-blank reference in the order current value, rate of
     * change, min, max. Name is added even when it is null or empty.
     */
    public ArrayList<String> getSearchKeywords()
    {
        ArrayList<String> retval = new ArrayList<String>();
        retval.add(name);
        
        if (currentValue != null && !currentValue.trim().equals(""))
            retval.add(currentValue);
        if (rateOfChange != null && !rateOfChange.trim().equals(""))
            retval.add(rateOfChange);
        if (min != null && !min.trim().equals(""))
            retval.add(min);
        if (max != null && !max.trim().equals(""))
            retval.add(max);
        return retval;
    }
}
