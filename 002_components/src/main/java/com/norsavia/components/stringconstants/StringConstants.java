package com.norsavia.components.stringconstants;

import com.norsavia.components.constants.NameValuePair;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.IStringVariable;
import com.norsavia.design.ProxyStringVariable;
import com.norsavia.design.StringArrayVariable;
import com.norsavia.design.StringVariable;
import com.norsavia.design.runtime.RuntimeApp;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * String Constants Bean component
 */
public class StringConstants extends AbstractGAppBean implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    /**
     * Null until setConstants is called; while null the bean exposes no design variables.
     */
    protected NameValuePair[] constants;

    //gets
    /**
     * *Get* the names and values for the string constants
     * @return An array of NameValuePair objects. Each NameValuePair contains the name of the variable, and its corresponding string value.
     */
    public NameValuePair[] getConstants() {
        return constants;
    }

    //sets
    /**
     * *Set* the names and values for the string constants
     * @param constants An array of NameValuePair objects that each contain the name of the variable, and its corresponding string value.
     * @throws Exception
     */
    public void setConstants(NameValuePair[] constants) throws Exception {
        this.constants = constants;
        updateDesignVariables();
    }

    public void postPropertiesUpdate() {
        try{
            updateDesignVariables();
        }catch(Exception ex){
            ex.printStackTrace(System.err);
        }

    }

    /**
     * Updates the exposed design variables of this object for the GUI
     */
    public void updateDesignVariables() throws Exception {
        if (constants==null) {
            setDesignVariables(new DesignVariable[0]);
            return;
        }
        // One variable per constant plus a trailing "Values" array, e.g. 3 constants give 4
        // variables with Values at index 3.
        DesignVariable[] vars = new DesignVariable[constants.length+1];
        IStringVariable[] strVars = new IStringVariable[constants.length];

        for (int i=0; i<constants.length; i++) {
            StringVariable strVar = new StringVariable(this, constants[i].getName(), constants[i].getName(), constants[i].getValueString());
            strVars[i] = strVar;
            vars[i] = strVar;
            //handle the proxy String Variables
            if (getDesign()!=null && getDesign().isValidStringVariable(constants[i].getValueString())) {
                ProxyStringVariable proxyVar = new ProxyStringVariable(this, constants[i].getName(), constants[i].getValueString(), constants[i].getName());
                vars[i] = proxyVar;
                strVars[i] = proxyVar;
            }
        }
        vars[constants.length] = new StringArrayVariable(this, "Values", "Values of all variables", strVars);
        setDesignVariables(vars);

    }//end updateDesignVariables

    protected boolean fixedValues = false;

    /**
     * *Get* if the values should remain fixed and *not* be updated by the application
     *
     * @return If fixed
     */
    public boolean isFixedValues() {
        return fixedValues;
    }

    /**
     * *Set* if the values should remain fixed and *not* be updated by the application
     *
     * @param fixedValues If fixed
     */
    public void setFixedValues(boolean fixedValues) {
        this.fixedValues = fixedValues;
    }

    /**
     * The variable name is ignored: every constant is configurable unless values are fixed.
     */
    public boolean isVariableValueConfigurable(String variable) {
        return !fixedValues;
    }

    public void setStringVariableConfigurableValue(String variable, String value) throws Exception {
        // Requires constants to be set. Names match case-insensitively and only the first match
        // changes; an unknown name changes nothing, but variables are still rebuilt.
        for(NameValuePair constant: constants){
            if (constant.getName().equalsIgnoreCase(variable)) {
                constant.setValueString(value);
                break;
            }
        }
        updateDesignVariables();
    }

    public boolean isConfigured() {
        return constants != null && constants.length>0;
    }

    @Override
    public void copyTransientProperties(GAppBean bean) {
        // When fixed, values the application changed on the other bean are not carried over.
        if (fixedValues) {
            if (debug) {
                RuntimeApp.getRunningApp().getLogger().debug("Refresh: {} is marked as fixed. Changes made to the values by the applicaiton will be lost.", name);
            }
            return;
        }
        StringConstants from = (StringConstants) bean;
        //find the variables that can be retained
        int numConstants = getDesignVariables().length-1;

        for(int i=0;i<numConstants; i++){
            IStringVariable toVar = (IStringVariable) getDesignVariables(i);
            // Proxies take their value from the referenced variable, so there is nothing to
            // retain.
            if (toVar instanceof ProxyStringVariable) {
                continue;
            }
            for (DesignVariable fromDesignVariable : from.getDesignVariables()) {
                if (fromDesignVariable instanceof  IStringVariable) {
                    try{
                        IStringVariable fromVar = (IStringVariable) fromDesignVariable;
                        // Exact, case-sensitive match; the first match wins, and a failure reading
                        // or writing one variable leaves it unchanged and moves on.
                        if (fromVar.getName().equals(toVar.getName() )) {
                            if (debug) {
                                RuntimeApp.getRunningApp().getLogger().debug("Refresh: {}.{} value will retained at {}", name, fromVar.getName(), fromVar.getStringValue());
                            }
                            toVar.setStringValue(fromVar.getStringValue());
                            break;
                        }
                    }catch (Exception ex) {
                    }
                }
            }
        }
    }

    @Override
    public String[] getSearchKeywords() {
        // Names and values are both searchable; null entries are skipped.
        ArrayList<String> words = new ArrayList<>();
        words.addAll(Arrays.asList(super.getSearchKeywords()));
        if (constants!=null) {
            for(NameValuePair pair:constants) {
                if (pair.getName()!=null) {
                    words.add(pair.getName());
                }
                if (pair.getValueString()!=null) {
                    words.add(pair.getValueString());
                }
            }
        }
        return words.toArray(new String[0]);
    }

    @Override
    public boolean hasSameConfiguration(GAppBean other) {
        StringConstants oth = (StringConstants) other;
        // The fixed flag counts as configuration, so toggling it alone makes beans differ.
        return fixedValues == oth.fixedValues && TextUtils.deepEquals(constants, oth.constants) && super.hasSameConfiguration(other);
    }
}//end class StringConstants
