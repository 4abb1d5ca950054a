/*
 * Implements a design component that, on each input trigger, reads a set of number and
 * number-array variables and fires its True output when every value passes the chosen status test,
 * otherwise its False output. Variable names are resolved against the design lazily on the first
 * trigger and cached in transient fields, so a deserialized instance resolves them again.
 * getAllVariableValues flattens scalars and array elements into one list and marks values whose
 * double is bad before triggerIn applies the test. An exception during resolution or checking is
 * logged and routes to False.
 */
package com.norsavia.components.dataqualitycheck;

import com.norsavia.common.Data;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.Design;
import com.norsavia.design.GAppBean;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.design.variables.IResolvedNumberArrayVariable;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class DataQualityCheck extends AbstractGAppBean
        implements Serializable, Cloneable{


    private static final long serialVersionUID = 1L;
    
    /**
     * Values for setCheckType; triggerIn compares checkType against these, and a value matching
     * none leaves the result true, so the True output fires.
     */
    public static int CHECK_FOR_GOOD_STATUS = 1;
    public static int CHECK_FOR_GOOD_OR_WARNING_STATUS = 2;
    public static int CHECK_FOR_WARNING_STATUS = 3;
    public static int CHECK_FOR_BAD_STATUS = 4;
  
    
    /** Creates a new instance of DataQualityCheck */
    public DataQualityCheck()
    {
        // The port calls triggerIn by this name; readResolve restores the name on deserialized
        // instances whose port has none.
        TriggerInput inTrigger = new TriggerInput("Input", this, "triggerIn");
        setTriggerInputs(new TriggerInput[]{inTrigger});

        TriggerOutput trueOut = new TriggerOutput("True");
        TriggerOutput falseOut = new TriggerOutput("False");
        
        
        // Output order matters: triggerIn fires index 0 when the check passes and index 1 when it
        // fails.
        setTriggerOutputs(new TriggerOutput[]{trueOut, falseOut});


    }

    /**
     * Serialization hook run after an instance is read back; it fills in the input port's trigger
     * method name when the stored port lacks one, so triggers still reach triggerIn.
     */
    private Object readResolve()
    {
        TriggerInput inPort = getTriggerInputs(0);


        if(inPort.getTriggerMethodName() == null)
        {
            inPort.setTriggerMethodName("triggerIn");
        }
        return this;

    }
    public void triggerIn(TriggerContext context) throws Exception
    {
        // Starts true so an empty variable list passes; each loop below stops at the first failing
        // value because result is part of its condition.
        boolean result = true;
        
        try
        {
            if(!variablesResolved)resolveVariables();
            Data[] varValues = getAllVariableValues();
            if(checkType == CHECK_FOR_GOOD_OR_WARNING_STATUS)
            {
               for(int i=0; i<varValues.length && result; i++)
               {
                   // A NaN value fails the good and warning tests whatever its status; the bad
                   // test below does not look at NaN.
                   result = (!varValues[i].isNaN()) && (varValues[i].isGood() || varValues[i].isWarning());
               }
            }
            else if(checkType == CHECK_FOR_GOOD_STATUS)
            {
               for(int i=0; i<varValues.length && result; i++)
               {
                   result =  (!varValues[i].isNaN()) && varValues[i].isGood();
               }
            }
            else if(checkType == CHECK_FOR_WARNING_STATUS)
            {
               for(int i=0; i<varValues.length && result; i++)
               {
                   result = (!varValues[i].isNaN()) && varValues[i].isWarning();
               }
            }
            else if(checkType == CHECK_FOR_BAD_STATUS)
            {
               for(int i=0; i<varValues.length && result; i++)
               {
                   result = varValues[i].isBad();
               }
            }
            
            
            
        }
        catch(Exception ex)
        {
            context.getLogger().error("{} : Error checking status", name, ex);
            result = false;
        }
        if(result)
        {
            getTriggerOutputs()[0].processTrigger(this, context);
        }
        else
        {
            getTriggerOutputs()[1].processTrigger(this, context);
        }


    }

    transient IResolvedNumberVariable[] resolvedVariables = null;
    transient IResolvedNumberArrayVariable[] resolvedArrayVariables = null;
    private transient boolean variablesResolved = false;
    /**
     * Array variables are tested first, so a name valid as both kinds resolves as an array. A name
     * valid as neither throws, leaving variablesResolved false so the next trigger tries again.
     */
    private void resolveVariables() throws Exception
    {
        ArrayList<IResolvedNumberVariable> vars = new ArrayList<IResolvedNumberVariable>();

            ArrayList<IResolvedNumberArrayVariable> arrVars = new ArrayList<IResolvedNumberArrayVariable>();
            Design dsg = getDesign();

            for(int i=0; i<this.variables.length; i++)
            {
                if(dsg.isValidNumberArrayVariable(variables[i]))
                {
                    arrVars.add(dsg.resolveNumberArrayVariable(variables[i]));
                }
                else if(dsg.isValidNumberVariable(variables[i]))
                {
                    vars.add(dsg.resolveNumberVariable(variables[i]));
                }
                else
                {
                    throw new Exception("Invalid variable " + variables[i]);
                }
            }

            resolvedVariables = vars.toArray(new IResolvedNumberVariable[vars.size()]);
            resolvedArrayVariables = arrVars.toArray(new IResolvedNumberArrayVariable[arrVars.size()]);
            variablesResolved = true;



    }

    /**
     * Rewrites the component name inside the variable references when a design component is
     * renamed, so later resolution still finds them.
     */
    @Override
       public void designComponentNameChanged(String oldName, String newName)
       {
            VariableUtilities.updateVariableComponentName(variables, oldName, newName);
       }
    /**
     * Returns scalar values first, then each array's elements in order; one scalar and a
     * three-element array give four entries.
     */
    private Data[] getAllVariableValues() throws Exception
    {
        ArrayList<Data> data = new ArrayList<Data>();
        if(resolvedVariables == null)resolveVariables();
        for(IResolvedNumberVariable resolvedVariable : resolvedVariables)
        {
            data.add(resolvedVariable.getNumberValue());
        }

        for(IResolvedNumberArrayVariable resolvedArrayVariable : resolvedArrayVariables)
        {
            data.addAll(Arrays.asList(resolvedArrayVariable.getNumberArray()));
        }


        Data[] retval = data.toArray(new Data[data.size()]);
        //Override the status of values whose number is bad
        for(Data val: retval)
        {
            // DoubleMath.IsBad on the double value decides the override, so a value can reach
            // triggerIn with status 2 even if its variable reported another status.
            if(DoubleMath.IsBad(val.getDoubleValue()))val.setStatus(2);
        }
        return retval;

    }

    @Override
    public void copyTransientProperties(GAppBean bean) {
    }

    
    
    /**
     * Defaults to accepting values that are good or warning.
     */
    protected int checkType = CHECK_FOR_GOOD_OR_WARNING_STATUS;
    protected String[] variables;


    
    public int getCheckType() {
        return checkType;
    }

    
    public void setCheckType(int checkType) {
        this.checkType = checkType;
    }

    
    public String[] getVariables() {
        return variables;
    }

    
    public void setVariables(String[] variables) {
        this.variables = variables;
    }

    public String getVariables(int index)
    {
        return variables[index];
    }
    /**
     * Writes into the existing array, so variables must already hold an array long enough for
     * index.
     */
    public void setVariables(int index, String newVariables)
    {
        variables[index] = newVariables;
    }
    

    /**
     * Adds each configured variable name that is not already among the inherited keywords, so a
     * search can find this component by variable.
     */
    @Override
	public String[] getSearchKeywords()
	{
		ArrayList<String> words = new ArrayList<String>();
		words.addAll(Arrays.asList(super.getSearchKeywords()));
		String[] vars = getVariables();
		if(vars != null)
		{
			for(String varName: vars)
			{
				if(!words.contains(varName))words.add(varName);
			}
		}
		return words.toArray(new String[words.size()]);
	}


    /**
     * Configured only when at least one variable is set and every name is a valid number or
     * number-array variable in the design; a null or empty list counts as unconfigured.
     */
    public boolean isConfigured()
    {
        boolean variablesValid = true;
        if( variables != null  && variables.length > 0)
        {
            for(String variable: variables)
            {
                if(!this.getDesign().isValidNumberVariable(variable) &&
                        !this.getDesign().isValidNumberArrayVariable(variable))
                {
                    variablesValid = false;
                    break;
                }
            }
        }
        else
        {
            variablesValid = false;
        }
        return variablesValid ;
    }

    public String[] getReferencedVariables()
    {
        return variables;
    }
    
    /**
     * The argument is cast without a type test, so it must be a DataQualityCheck. Equal check
     * types and variable arrays that TextUtils.deepEquals accepts defer to the superclass
     * comparison; anything else gives false.
     */
    @Override
    public boolean hasSameConfiguration(GAppBean other) {
        DataQualityCheck oth = (DataQualityCheck)other;
        if( !(this.checkType != oth.checkType || !TextUtils.deepEquals(variables, oth.variables)))
        {
            return super.hasSameConfiguration(other);
        }
        else
        {
            return false;
        }

        
    }
}
