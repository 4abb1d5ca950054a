/*
 * Evaluates a user-entered arithmetic expression over design number variables when triggered,
 * stores the result, then fires its single Continue output. The expression becomes a
 * CompiledCalculator, compiled ahead of time in applicationStarting and rebuilt lazily in compute
 * whenever the expression text changes; its argument names are resolved to design variables once
 * and cached. The result goes either to a NumberVariable owned by this bean or, when resultName
 * names another component's variable, to that resolved variable, as chosen by
 * updateDesignVariables. Editors call prePropertiesUpdate before and postPropertiesUpdate after
 * editing so events fire only for what changed.
 */
package com.norsavia.components.calculator;

import com.norsavia.common.Data;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.Design;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.IPrecompilable;
import com.norsavia.design.IProvideLiveDisplayVariables;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.dyncompiler.DynamicCompilerException;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;

/**
 * This calculator uses Java compilation to do the actual calculation.
 *
 */
public class Calculator 
	extends AbstractGAppBean 
	implements IProvideLiveDisplayVariables, IPrecompilable, Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;
    
	public static final String RESULT_VARIABLE_NAME = "Result";
    
	private String expression = "";
	private String resultName = RESULT_VARIABLE_NAME;
	
	/**
	 * Snapshots of the previous values, used by the setters and postPropertiesUpdate as the old
	 * value in change events.
	 */
	transient String oldResultName;
	transient String oldExpression;
	
	public Calculator()
	{
		TriggerInput inPort = new TriggerInput("Calculate", this, "triggerIn");
		TriggerOutput outPort = new TriggerOutput("Continue");

		setTriggerInputs(new TriggerInput[] {inPort});
		setTriggerOutputs(new TriggerOutput[] {outPort});
		updateDesignVariables();
	}
	
	/**
	 * Fills in the trigger method name for deserialized beans
	 * that don't have one.
	 * 
	 * @return A readResolved Calculator.
	 */
	private Object readResolve()
	{
		TriggerInput inPort = getTriggerInputs(0);
		if ( inPort.getTriggerMethodName() == null )
		{
			inPort.setTriggerMethodName("triggerIn");
		}
		return this;
	}
	
	public void triggerIn(TriggerContext context)
		throws Exception
	{
		try
		{
			// A result that DoubleMath flags as bad is stored with status 2, the same status
			// compute treats as a bad input.
			double result = compute();
			int status = 0;
			if ( DoubleMath.IsBad(result) )
			{
				status = 2;
			}
			// Synchronized on the bean so concurrent triggerIn calls do not write the result or
			// fill the cached target at the same time.
			synchronized (this)
			{
				if ( getDesignVariables().length > 0 )
				{
					((NumberVariable)getDesignVariables()[0]).setDoubleValue(result, status);
				}
				else
				{
					//So, a design variable.
					if ( resolvedResultVariable == null )
					{
						// Resolved once and cached; updateDesignVariables clears the cache so a
						// changed result target is resolved again.
						resolvedResultVariable = getDesign().resolveNumberVariable(resultName);
					}
					resolvedResultVariable.setNumberValue(new Data(System.currentTimeMillis(), result, status));
				}
			}
		}
		catch ( Exception ex )
		{
			// Errors are only logged, so the Continue output below still fires when the
			// calculation or storage fails.
			context.getLogger().error("Error in calculator {}:{}", name, ex.getMessage(), ex);
		}
		getTriggerOutputs()[0].processTrigger(this, context);
	}
	
	public String getResultName()
	{
		return resultName;
	}
	
	public void setResultName(String result)
	{
		// The old name is kept before assigning so the change event and a later
		// postPropertiesUpdate compare against it.
		oldResultName = resultName;
		resultName = result;
		updateDesignVariables();
		propertyChangeSupport.firePropertyChange("resultName", oldResultName, resultName);
	}
	
	
	public void updateDesignVariables()
	{
		// Decides where the result lives and clears the cached target. With this bean named Calc1,
		// Calc1.Total becomes an owned variable Total, and Other.Total leaves no owned variables,
		// so triggerIn writes to that component's variable. A name without a dot, such as My
		// Result, becomes an owned variable My_Result.
		resolvedResultVariable = null;
		int dotIndex = resultName.indexOf('.');
		// A leading dot gives index 0, so .x is treated as a plain name and becomes _x.
		if ( dotIndex > 0 )
    	{
			String compName = resultName.substring(0, dotIndex);
    		// The component name match ignores case, and a trailing dot as in Calc1. fails the
    		// length check and falls to the branch with no owned variables.
    		if ( compName.equalsIgnoreCase(name) && dotIndex < resultName.length()-1 )
    		{
    			//Belongs to me. Strip out our name.
    			String varName = resultName.substring(dotIndex+1);
    			// Every character outside letters and digits becomes an underscore, and the
    			// sanitized name replaces resultName itself.
    			resultName = varName.replaceAll("[^a-zA-Z0-9]", "_");
    			setDesignVariables(new DesignVariable[] {
                    new NumberVariable(this, resultName, "Calculation Result", 0.0)
                });
    		}
    		else
    		{
    			setDesignVariables(new DesignVariable[0]);
    		}
    	}
		else
		{
			resultName = resultName.replaceAll("[^a-zA-Z0-9]", "_");
			setDesignVariables(new DesignVariable[] {
                new NumberVariable(this, resultName, "Calculation Result", 0.0)
        	});
		}
	}
	
	public String getExpression()
	{
		return expression;
	}
	
	public void setExpression(String expr)
	{
		oldExpression = expression;
		expression = expr;
		// The event fires immediately here; postPropertiesUpdate may fire it again if the snapshot
		// differs.
		propertyChangeSupport.firePropertyChange("expression", oldExpression, expression);
	}
	
	
	/**
	 * Relies on prePropertiesUpdate having taken the snapshot; only values changed since then fire
	 * events, and only a changed result name rebuilds the design variables.
	 */
	public void postPropertiesUpdate()
	{
		if ( !Objects.equals(oldExpression, expression) )
		{
			propertyChangeSupport.firePropertyChange("expression", oldExpression, expression);
		}
		if ( !Objects.equals(oldResultName, resultName))
		{
			updateDesignVariables();
			propertyChangeSupport.firePropertyChange("resultName", oldResultName, resultName);
		}
	}
	
	public void prePropertiesUpdate()
	{
		oldResultName = resultName;
		oldExpression = expression;
	}
	
	
	/**
	 * Checks in order: the expression is not blank, has no unknown keywords, every argument is a
	 * valid number variable, and, only when diagOut is given, it compiles fully. With diagOut null
	 * the check stops at the first invalid argument and skips compiling, which is how isConfigured
	 * uses it.
	 */
	public boolean checkSyntax(String expr, StringWriter diagOut)
	{
		try
		{
			if ( expr == null || expr.trim().equals("") )
			{
				return false;
			}
			CompiledCalculator cmpCalc = new CompiledCalculator(getDesign(), getName(), expr);
			if ( cmpCalc.getUnknownKeywords().length > 0 )
			{
				if ( diagOut != null )
				{
    				for ( String val : cmpCalc.getUnknownKeywords() )
    				{
    					diagOut.write("Unknown keyword " + val + "\n");
    				}
				}
				return false;
			}
			String[] args = cmpCalc.getArguments();
			Design design = getDesign();
			boolean invalidVariables = false;
			for ( String arg : args )
			{
				if ( !design.isValidNumberVariable(arg) )
				{
					invalidVariables = true;
					if ( diagOut == null )
					{
						break;
					}
					diagOut.write("Invalid variable "+ arg + "\n");
				}
			}
			if ( invalidVariables )
			{
				return false;
			}
			if ( diagOut != null )
			{
    			//get it to compile now. If there are resolution problems,
    			//it will break.
    			cmpCalc.compile();
			}
		}
		catch ( DynamicCompilerException ex )
		{
			// A failed check discards the cached compiled calculator so compute rebuilds it on the
			// next trigger.
			compiledCalc = null;
			if ( diagOut != null )
			{
				diagOut.write(ex.getDiagnostics());
			}
			return false;
		}
		catch ( Exception ex )
		{
			compiledCalc = null;
			if ( diagOut != null )
			{
				diagOut.write(ex.getMessage());
			}
			return false;
		}
		return true;
	}
	
	
	public String[] getLiveDisplayVariableNames()
	{
		// Always a single name: the owned variable's unique name, or the external result name when
		// none is owned.
		String[] retval = new String[1];
		if ( getDesignVariables().length > 0 )
		{
			retval[0] = getDesignVariables()[0].getUniqueName();
		}
		else
		{
			retval[0] = getResultName();
		}
		return retval;
	}
	
    /**
     * Compiled state and resolved variables are transient and are rebuilt lazily after
     * deserialization or a change.
     */
    transient CompiledCalculator compiledCalc = null;
    transient IResolvedNumberVariable[] resolvedArguments = null;
    transient IResolvedNumberVariable resolvedResultVariable = null;
    
    @Override
    public void applicationStarting()
        throws Exception
    {
        super.applicationStarting();
        // Compilation failures are logged rather than thrown and leave compiledCalc null, so the
        // first compute retries and triggerIn logs any error then.
        try
        {
            compiledCalc = new CompiledCalculator(getDesign(), getName(), expression);
            compiledCalc.compile();
        }
        catch ( DynamicCompilerException ex )
        {
            GriffinLogger.error("Error compiling calculator " + name + ": " + ex.getDiagnostics());
            compiledCalc = null;
        }
        catch ( Exception ex )
        {
            GriffinLogger.error("Error compiling calculator " + name + ": " + ex.getMessage());
            compiledCalc = null;
        }
    }
    
    public Map<String,String> getSourceToCompile() 
    {
        try
        {
            CompiledCalculator calc = new CompiledCalculator(getDesign(), getName(), expression);
            // One entry mapping the generated class name to its source; any failure yields an
            // empty map.
            return Collections.singletonMap(calc.getClassName(), calc.getSourceCode());
        }
        catch(Exception ex)
        {
            return Collections.emptyMap();
        }
    }

    
    private double compute()
        throws Exception
    {
        // The trimmed texts are compared, so an edit that only adds or removes leading or trailing
        // whitespace does not cause a recompile.
        if ( compiledCalc == null || 
                !compiledCalc.getExpression().trim().equals(expression.trim()) )
        {
            compiledCalc = new CompiledCalculator(getDesign(), getName(), expression);
            compiledCalc.compile();
            // The arguments of a changed expression are resolved again.
            resolvedArguments = null;
        }
        if ( resolvedArguments == null )
        {
            // Resolved variables are indexed in getArguments order, which is also the order
            // calculate receives the values in.
            String[] args = compiledCalc.getArguments();
            resolvedArguments = new IResolvedNumberVariable[args.length];
            for ( int i=0; i<args.length; i++)
            {
                resolvedArguments[i] = getDesign().resolveNumberVariable(args[i]);
            }
        }
        double[] argValues = new double[resolvedArguments.length];
        boolean badInputs = false;
        for ( int i=0; i<resolvedArguments.length; i++ )
        {
            // Entries that are still null are resolved again on each call.
            if ( resolvedArguments[i] == null )
            {
                String[] args = compiledCalc.getArguments();
                resolvedArguments[i] = getDesign().resolveNumberVariable(args[i]);
            }
            Data val = resolvedArguments[i].getNumberValue();
            argValues[i] = val.getDoubleValue();
            // Stops at the first argument with status 2 and returns -99999.0 without calling
            // calculate; with arguments a and b, a bad a means b is never read.
            if ( val.getStatus() == 2 )
            {
                //Silently fail if we've got a bad value for this one.
                badInputs = true;
                break;
            }
        }
        if ( badInputs )
        {
            return -99999.0;
        }
        return compiledCalc.calculate(argValues);
    }
    
    @Override
    public void designComponentNameChanged(String oldName, String newName)
    {
        //Change name on keywords
        if ( expression != null && expression.contains(oldName) )
        {
            //There's something in there to worry about.
            StringBuilder buffer = new StringBuilder();
            // Delimiters are returned as tokens, so the rebuilt expression keeps its operators and
            // spacing while each token is passed through the rename.
            StringTokenizer tokenizer = new StringTokenizer(expression, CompiledCalculator.DELIMITERS, true);
            while ( tokenizer.hasMoreTokens() )
            {
                String token = tokenizer.nextToken();
                buffer.append(VariableUtilities.updateVariableComponentName(token, oldName, newName));
            }
            // No property change event fires for this rename.
            expression = buffer.toString(); //cheeky, not using a setter
        }
        
        //Change the result variable.
        if ( getDesignVariables().length == 0 )
        {
            //We have no dedicated output variable, so change the result name directly.
            resultName = VariableUtilities.updateVariableComponentName(resultName, oldName, newName);
        }
    }

    
    @Override
    public void copyTransientProperties(GAppBean bean)
    {
        try
        {
            // Expects bean to be a Calculator; any other type ends in the catch, where the stack
            // trace is only printed.
            Calculator fromCalc = (Calculator)bean;
            if ( getDesignVariables().length > 0 && fromCalc.getDesignVariables().length > 0 )
            {
                //Copy the display variable showing the last calculation result immediately.
                ((NumberVariable)getDesignVariables()[0]).setDoubleValue(
                        ((NumberVariable)fromCalc.getDesignVariables()[0]).getDoubleValue(), 
                        ((NumberVariable)fromCalc.getDesignVariables()[0]).getStatus());
            }
        }
        catch ( Exception ex )
        {
            ex.printStackTrace(System.err);
        }
    }
    
    public boolean isConfigured()
    {
        boolean correctSyntax = checkSyntax(expression, null);
        // When the result goes to another component's variable, that variable must also be valid
        // for the bean to count as configured.
        if ( ( getDesignVariables().length < 1 ) && 
                !getDesign().isValidNumberVariable(resultName) )
        {
            correctSyntax = false;
        }
        return correctSyntax;
    }

    
    public String[] getReferencedVariables()
    {
        try
        {
            // A blank expression and a parse failure both yield an empty array.
            if ( expression == null || expression.trim().equals("") )
            {
                return new String[0];
            }
            CompiledCalculator cmpCalc = new CompiledCalculator(getDesign(), getName(), expression);
            return cmpCalc.getArguments();
        }
        catch ( Exception ex )
        {
            return new String[0];
        }
    }
    
    @Override
    public String[] getSearchKeywords()
    {
        //Add the result name and the tokens of the expression
        ArrayList<String> words = new ArrayList<String>();
        words.addAll(Arrays.asList(super.getSearchKeywords()));
        words.add(getResultName());
        // Unlike in the rename, delimiters are dropped here, so only the tokens between them
        // become keywords.
        StringTokenizer tokenizer = new StringTokenizer(expression, CompiledCalculator.DELIMITERS);
        while ( tokenizer.hasMoreTokens() )
        {
            words.add(tokenizer.nextToken());
        }
        return words.toArray(new String[words.size()]);
    }
    
    @Override
    public boolean hasSameConfiguration(GAppBean other)
    {
        // Assumes other is a Calculator; expression and result name must both match before the
        // superclass comparison runs.
        if( !TextUtils.equals(expression, ((Calculator)other).expression) || 
                !TextUtils.equals(resultName, ((Calculator)other).resultName) )
        {
            return false;
        }
        return super.hasSameConfiguration(other);
    }
    
    public String[] getConfigurationReport()
    {
        // Two report lines: the expression, then the result variable.
        String[] retval = new String[2];
        retval[0] = "Expression: " + getExpression();
        retval[1] = "Result Variable: " + getResultName();
        return retval;
    }
}
