package com.norsavia.components.variablearray;

import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.NumberArrayVariable;
import com.norsavia.design.NumberVariable;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A bean that contains an array of values ({@link com.norsavia.design.NumberArrayVariable})
 */
public class VariableArray extends AbstractGAppBean implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    
    private static final String ARRAY_VALUES_VARIABLE_NAME = "Value";
    private static final String ARRAY_SIZE_VARIABLE_NAME = "Size";
    
    private double [] initialValues = new double [0];
    
    public VariableArray () {
        updateDesignVariables ();
    }
    
    /**
     * The array variable must stay at index 0 and the size variable at index 1, because every
     * reader below fetches index 0 as the NumberArrayVariable.
     */
    public void updateDesignVariables () {
        
        // A null here rebuilds the values from the design variables the bean currently holds.
        if (initialValues == null) {
            // get the current values from the loaded variable
            initialValues = valuesFromLoadedVariable ();
        }
        
        // create the number array variable and the size variable
        setDesignVariables (new DesignVariable[] { 
                new NumberArrayVariable (this, ARRAY_VALUES_VARIABLE_NAME, "Array Values", initialValues),
                new NumberVariable (this, ARRAY_SIZE_VARIABLE_NAME, "Array Size", initialValues.length) });
    }
    
    // get the double array from the saved variable array
    private double [] valuesFromLoadedVariable () {
        DesignVariable [] loaded = getDesignVariables ();
        // Missing variables, or a first variable of another type, give an empty array instead of
        // an error.
        if (loaded == null || loaded.length == 0 || !(loaded[0] instanceof NumberArrayVariable))
            return new double [0];
        
        NumberArrayVariable arrayVariable = (NumberArrayVariable)loaded[0];
        // Any failure while reading discards the partial result and also yields an empty array.
        try {
            double [] retval = new double [arrayVariable.getArraySize ()];
            for (int i = 0; i < retval.length; i++) {
                retval[i] = arrayVariable.getDoubleValue (i);
            }
            return retval;
        } catch (Exception ex) {
            return new double [0];
        }
    }
    
    public boolean isConfigured () {
        return (((NumberArrayVariable)getDesignVariables (0)).getArraySize () > 0);
    }
    
    /**
     * Get the defined array size
     */
    public int getArraySize () {
        return ((NumberArrayVariable)getDesignVariables (0)).getArraySize ();
    }
    
    /**
     * Set the size of this array
     */
    public void setArraySize (int newSize) throws Exception {
        // get the list of old values so we don't lose any
        double [] oldValues = getArrayValues ();
        // create the new array, padding with zeros
        double [] newValues = new double [newSize];
        // Existing values keep their positions: growing {1, 2, 3} to 5 gives {1, 2, 3, 0, 0}, and
        // shrinking it to 2 gives {1, 2}. A negative size throws NegativeArraySizeException.
        for (int idx = 0; idx < newSize; idx++) {
            if (idx < oldValues.length)
                newValues [idx] = oldValues[idx];
            else
                newValues[idx] = 0.0;
        }
        
        setArrayValues (newValues);
    }

    /**
     * Get the values that are defined in this array
     */
    public double [] getArrayValues () throws Exception {
        double [] retval = new double [getArraySize ()];
        for (int i = 0; i < retval.length; i++) {
            retval[i] = ((NumberArrayVariable)getDesignVariables (0)).getDoubleValue (i);
        }
        
        return retval;
    }
    
    /**
     * Set the values that are defined in this array
     */
    public void setArrayValues (double [] values) {
        // Both design variables are rebuilt, so Size always equals the new length.
        initialValues = values;
        updateDesignVariables ();
    }
    
    /**
     * Copy transient property values to this bean
     * 
     * @param bean The GApp that contains the values with the transient properties
     */
    @Override
    public void copyTransientProperties (GAppBean bean) {
        try {
            VariableArray source = (VariableArray)bean;
            NumberArrayVariable arrayVariable = (NumberArrayVariable)getDesignVariables (0);
            for (int i = 0; i < arrayVariable.getArraySize (); i++) {
                double value = ((NumberArrayVariable)source.getDesignVariables (0)).getDoubleValue (i);
                arrayVariable.setDoubleValue (value, i);
            }
        } catch (Exception ex) {
            // A bean that is not a VariableArray, or a failed read or write, is only reported on
            // standard error.
            ex.printStackTrace (System.err);
        }
    }    

    /**
     * Determine if the configuration of the bean is the same as another bean.  The standard
     * implementation will compare all of the design variables and return false if one
     * is different to the comparison bean's configuration.  Override this method if there
     * are other elements to the configuration besides the design variables.
     *
     * @param other The other bean to see if the configuration is equal
     * @return true if the beans have the same design time configuration
     */
    @Override
    public boolean hasSameConfiguration (GAppBean other) {
        // The cast is outside the try, so another bean type throws ClassCastException.
        VariableArray otherArray = (VariableArray)other;
        
        try {
            double[] values1 = this.getArrayValues ();
            double[] values2 = otherArray.getArrayValues ();
            // Arrays.equals compares doubles as Double.equals does: NaN matches NaN, but 0.0 and
            // -0.0 differ.
            if (!Arrays.equals (values1, values2))
                return false;
        } catch (Exception ex) {
            // if there's an exception, let the standard hasSameConfiguration handle
        }
        
        // Equal values are not enough; the base comparison of the design variables still decides.
        return super.hasSameConfiguration (other);
    }

}
