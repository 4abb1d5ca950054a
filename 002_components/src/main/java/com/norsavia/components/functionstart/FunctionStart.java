/*
 * Defines the entry point of a user-defined function in a design: a bean with one trigger output
 * and an ordered list of typed arguments. Each argument is mirrored as a proxy design variable, a
 * number or a string proxy depending on its type. The constructor and setFunctionArguments both
 * rebuild those variables through updateDesignVariables. At call time, callFunction binds each
 * passed string to the proxy at the same index as that proxy's target variable name, then fires
 * the single output. The argument list also feeds the search keywords and the configuration
 * comparison.
 */
package com.norsavia.components.functionstart;

import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.ProxyNumberVariable;
import com.norsavia.design.ProxyStringVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerOutput;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class FunctionStart
	extends AbstractGAppBean
	implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * Plain holder for one argument's name, type code and description; the no-argument constructor
	 * leaves all three unset.
	 */
	public static class FunctionArgument	
		implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public String name;
		public int type;
		public String description;

		public FunctionArgument() {

		}

		public FunctionArgument(String name, int type, String description) {
			this.name = name;
			this.type = type;
			this.description = description;
		}

	}
	/**
	 * Argument list in order; each index matches the index of the design variable built from it,
	 * which callFunction relies on when binding arguments.
	 */
	private FunctionArgument[] functionArguments;


	@Override
	public void copyTransientProperties(GAppBean bean) throws Exception {		
	}

	public FunctionStart() {
		// The output array has exactly one entry, and callFunction fires index 0.
		TriggerOutput[] outputs = new TriggerOutput[1];
		outputs[0] = new TriggerOutput( "Function start" );
		setTriggerOutputs(outputs);
		functionArguments = new FunctionArgument[0];
		updateDesignVariables();
	}

	public void updateDesignVariables() {
		// A null array is rebuilt from the design variables the bean already holds, so those
		// variables are regenerated from themselves rather than cleared.
		if (functionArguments == null) {
			functionArguments = argumentsFromLoadedVariables();
		}
		DesignVariable[] designVariables = new DesignVariable[functionArguments.length];
		for (int i = 0; i < functionArguments.length; i++) {
			FunctionArgument arg = functionArguments[i];
			// type 1 is a number argument, anything else is handled as a string
			if (arg.type == 1) {
				designVariables[i] = new ProxyNumberVariable(this,arg.name,null,arg.description);
			} else {
				designVariables[i] = new ProxyStringVariable(this,arg.name,null,arg.description);
			}
		}
		setDesignVariables(designVariables);
	}

	private FunctionArgument[] argumentsFromLoadedVariables() {
		DesignVariable[] loadedVars = getDesignVariables();
		// No variables, or an empty array, give an empty argument list, so updateDesignVariables
		// then sets an empty variable array.
		if (loadedVars == null || loadedVars.length == 0)
			return new FunctionArgument[0];
		FunctionArgument[] result = new FunctionArgument[loadedVars.length];
		for (int i = 0; i < loadedVars.length; i++) {
			result[i] = new FunctionArgument(loadedVars[i].getName(),
											 loadedVars[i].getType(),
											 loadedVars[i].getDescription());
		}
		return result;
	}

	/**
	 * @return the functionArguments
	 */
	public FunctionArgument[] getFunctionArguments() {
		// Null is reported as an empty array; otherwise the stored array itself is returned, so
		// callers share it.
		if (functionArguments == null)
			return new FunctionArgument[0];
		return functionArguments;
	}

	/**
	 * @param functionArguments the functionArguments to set
	 */
	public void setFunctionArguments(FunctionArgument[] functionArguments) {
		this.functionArguments = functionArguments;
		updateDesignVariables();
	}

	public boolean isConfigured() {
		return true;
	}
	
	public int[] getArgumentTypes() {
		FunctionArgument[] args = getFunctionArguments();
		int[] types = new int[args.length];
		for (int i = 0; i < args.length; i++)
			types[i] = args[i].type;
		return types;
	}

	public String[] getArgumentNames() {
		FunctionArgument[] args = getFunctionArguments();
		String[] names = new String[args.length];
		for (int i = 0; i < args.length; i++)
			names[i] = args[i].name;
		return names;
	}

	public void callFunction(TriggerContext triggerContext, String[] arguments) throws Exception	{
		// With no design variables, the arguments are ignored and the output fires directly.
		// Otherwise the count must match exactly: with two variables and {"x"}, the method returns
		// without firing.
		if (getDesignVariables() != null && getDesignVariables().length > 0) {
			if (arguments == null || arguments.length != getDesignVariables().length) {
				return;
			}
			for (int i = 0; i < getDesignVariables().length; i++) {
				// Each passed string names the variable that the proxy at the same index will
				// point to; type codes other than 1 and 2 are left unbound.
				if (getDesignVariables(i).getType() == 1) {
					((ProxyNumberVariable)getDesignVariables(i)).setTargetVariableName(arguments[i]);
				} else if (getDesignVariables(i).getType() == 2) {
					((ProxyStringVariable)getDesignVariables(i)).setTargetVariableName(arguments[i]);
				}
			}
		}
		getTriggerOutputs()[0].processTrigger(this, triggerContext);
	}

	public String getFunctionName() {
		return name;
	}

	public GAppBean getBean() {
		return this;
	}

	@Override
	public String[] getSearchKeywords() {
		ArrayList<String> kw = new ArrayList<String>();
		// The keywords are the inherited ones, then the bean name if set, then every argument
		// name.
		kw.addAll(Arrays.asList(super.getSearchKeywords()));
		if (name != null)
			kw.add(name);
		String[] argNames = getArgumentNames();
		kw.addAll(Arrays.asList(argNames));
		return kw.toArray( new String[kw.size()]);
	}

	@Override
	public boolean hasSameConfiguration(GAppBean b) {
		// Arguments are compared first, in order; the inherited check runs only if they match.
		FunctionStart other = (FunctionStart)b;
		if (!sameFunctionArguments(functionArguments,other.functionArguments))
			return false;
		return super.hasSameConfiguration(b);
	}

	private static boolean sameFunctionArguments(FunctionArgument[] a, FunctionArgument[] b) {
		// The same reference, including both null, counts as equal, while one null does not. Names
		// and descriptions are compared through TextUtils.equals and types by value.
		if (a == b) return true;
		if (a == null || b == null) return false;
		if (a.length != b.length) return false;
		for (int i = 0; i < a.length; i++) {
			if (!TextUtils.equals(a[i].name, b[i].name))
				return false;
			if (a[i].type != b[i].type)
				return false;
			if (!TextUtils.equals(a[i].description, b[i].description))
				return false;
		}
		return true;
	}
}
