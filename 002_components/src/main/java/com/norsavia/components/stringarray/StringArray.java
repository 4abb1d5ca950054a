/*
 * Keeps an array of strings as a design component and shows it to the designer as two design
 * variables: the values at index 0 and the array length at index 1. The constructor,
 * setArrayValues and postPropertiesUpdate all go through updateDesignVariables, so the published
 * variables follow the field. A null field is refilled from the Values variable already published.
 */
package com.norsavia.components.stringarray;

import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.StringArrayVariable;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;

/**
 * StringArray Bean component
 * This is a component for working with Strings
 */
public class StringArray extends AbstractGAppBean implements  Serializable, Cloneable {
    private static final long serialVersionUID = 5376207705358347453L;

    String[] arrayValues=new String[0];

    //constructors
    public StringArray(){
        updateDesignVariables();
    }

    public void updateDesignVariables(){

        // A null field, as after setArrayValues(null), takes its array from the previous Values
        // variable, or an empty one if that cannot be read.
        if (arrayValues == null) {
            arrayValues = valuesFromLoadedVariable();
        }
        // Values must stay first, because valuesFromLoadedVariable and isConfigured both read
        // index 0 as a StringArrayVariable.
        setDesignVariables(
                new DesignVariable[]{
                        new StringArrayVariable(this, "Values", "String Array Values", arrayValues),
                        new NumberVariable(this, "ArraySize", "Array size", arrayValues.length)

                }
        );

    }

    /**
     * Gives an empty array when nothing is published, when index 0 is another variable type, or
     * when reading it throws.
     */
    private String[] valuesFromLoadedVariable() {
        DesignVariable[] loaded = getDesignVariables();
        if (loaded == null || loaded.length==0) {
            return new String[0];
        }
        if (loaded[0] instanceof StringArrayVariable) {
            StringArrayVariable arrayVariable = (StringArrayVariable) loaded[0];
            try {
                return arrayVariable.getStringValue();
            } catch (Exception ex) {
                return new String[0];
            }
        }
        return new String[0];
    }

    //sets
    /**
     * *Set* the array values.
     * @param values
     */
    public void setArrayValues(String[] values){
        this.arrayValues = values;
        updateDesignVariables();
    }

    //gets
    /**
     * *Get* the currently defined array values.
     * @return The array values.
     * @throws Exception
     */
    public String[] getArrayValues() throws Exception {
        return arrayValues;
    }

    public void postPropertiesUpdate() {
        updateDesignVariables();
    }

    public boolean isVariableValueConfigurable(String variable) {
        return isValidStringVariable(variable);
    }

    public void setStringVariableConfigurableValue(String variable, String value) throws Exception {
        setStringVariableValue(variable, value);
    }

    public boolean isConfigured() {
        // True only when a Values variable is published and its array holds at least one entry, so
        // an empty array counts as unconfigured.
        return getDesignVariables() != null && getDesignVariables().length>0 && ((StringArrayVariable) getDesignVariables(0)).getArraySize()>0;
    }


    @Override
    public boolean hasSameConfiguration(GAppBean other) {
        StringArray oth = (StringArray) other;
        try{
            // Differing arrays decide at once; equal arrays, or an exception while reading, leave
            // the answer to the superclass comparison.
            if (!TextUtils.deepEquals(getArrayValues(), oth.getArrayValues())){
                return false;
            }
        }catch (Exception ex){

        }
        return super.hasSameConfiguration(other);
    }
}
