/*
 * Compiles user-written cost code into a class implementing ICustomCostFunction, then resolves
 * each design variable that code refers to. In the code, model input, output and variable names
 * are rewritten as array accesses. Callers construct the object, then fill variableValues with
 * updateVariableValues or setVariableValues before calling getCost, because the array starts as
 * all zeros.
 */
package com.norsavia.components.optimizer;

import com.norsavia.design.Design;
import com.norsavia.design.utils.DesignUtils;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.utils.dyncompiler.DynamicCompiler;
import com.norsavia.utils.dyncompiler.DynamicCompilerException;
import com.norsavia.utils.text.TextUtils;

import java.util.HashMap;

public class CustomCost
{
	ICustomCostFunction costFunc;
	String[] variableNames;
	IResolvedNumberVariable[] variables;
	/**
	 * Index i holds the value seen as _variables[i] in the compiled code, in the same order as
	 * variableNames.
	 */
	double[] variableValues;
	public CustomCost(Design design,
                      String componentName,
                      String code,
                      String[] modelInputs,
                      String[] modelOutputs)
	     throws InstantiationException, IllegalAccessException, Exception
	{
		costFunc = getCustomCostFunction(design, componentName, code, modelInputs, modelOutputs);
		// These names come back in the order given by extractVariablesFromCode, so index i here
		// matches _variables[i].
		variableNames = costFunc.getVariables();
		variables = new IResolvedNumberVariable[variableNames.length];
		for (int i = 0; i < variableNames.length; i++)
		{
			variables[i] = design.resolveNumberVariable(variableNames[i]);
		}
		variableValues = new double[variableNames.length];
	}

	public String[] getVariableNames()
	{
		return variableNames;
	}

	public void setVariableValues(double[] vals)
	{
		// Copies vals.length entries, so a longer array than the variable count throws
		// ArrayIndexOutOfBoundsException.
		System.arraycopy(vals, 0, variableValues, 0, vals.length);
	}

	public void updateVariableValues() throws Exception
	{
		// resolve variable values
		for (int i = 0; i < variables.length; i++)
		{
			variableValues[i] = variables[i].getNumberValue().getDoubleValue();
		}
	}

	public double getCost(double[] inputs, double[] outputs, double[] initialInputs) 
	{		
		return costFunc.cost(inputs, outputs, variableValues, initialInputs);
	}

	public static ICustomCostFunction getCustomCostFunction(
	          Design design,
	          String componentName,
	          String code,
	          String[] modelInputs,
	          String[] modelOutputs)
	       throws DynamicCompilerException, InstantiationException, IllegalAccessException,
	              ClassNotFoundException
	{
		HashMap<String, String> tokenMap = new HashMap<String, String>();
		for (int i = 0; i < modelInputs.length; i++)
		{
			tokenMap.put(modelInputs[i], "_inputs[" + i + "]");
			// For inputs {"x","y"}, "y" becomes "_inputs[1]" and "initial_y" becomes
			// "_initialInputs[1]".
			tokenMap.put("initial_" + modelInputs[i], "_initialInputs[" + i + "]");
		}
		for (int i = 0; i < modelOutputs.length; i++)
		{
			tokenMap.put(modelOutputs[i], "_outputs[" + i + "]");
		}

		String[] vars = DesignUtils.extractVariablesFromCode(code, design);
		for (int i = 0; i < vars.length; i++)
		{
			// Variables are put after inputs and outputs, so a name found in both maps to
			// _variables, since put overwrites.
			tokenMap.put(vars[i], "_variables[" + i + "]");
		}

		// componentName becomes part of the class name, so it must form a valid Java identifier.
		String className = "CustomCost" + componentName;
		StringBuilder buffer = new StringBuilder();
		buffer.append("import com.norsavia.components.optimizer.*;\n");
		buffer.append("public class ").append(className).append(" implements ICustomCostFunction\n");
		buffer.append("{\n");
		buffer.append("     public ").append(className).append("(){};\n");
		buffer.append("     public double cost(double[] _inputs, double[] _outputs, " +
            "double[] _variables, double[] _initialInputs)\n");
		buffer.append("     {\n");
		// The rewritten user code is the whole body of cost, so it must return a double itself.
		buffer.append(TextUtils.replaceTokensInJavaCode(code, tokenMap)).append("\n");
		buffer.append("     }\n");

		buffer.append("     public String[] getVariables()\n");
		buffer.append("     {\n");
		buffer.append("         return new String[]\n");
		buffer.append("         {\n");
		for (String var : vars)
		{
			buffer.append("             \"").append(var).append("\",\n");
		}
		buffer.append("         };\n");
		buffer.append("     }\n");
		buffer.append("}\n");
		Class<ICustomCostFunction> compiledClass =
            (Class<ICustomCostFunction>) DynamicCompiler.compile(className, buffer.toString());
		
		// newInstance calls the generated public no-argument constructor.
		return compiledClass.newInstance();
		
	}
}
