/*
 * Builds Java source for an ICustomConstraint from user-written constraint code, compiles it at
 * run time and wraps the result with the design variables that code refers to. Model input names,
 * their "initial_" forms and design variable names in the code are rewritten into indexes into
 * three arrays passed to the compiled method. The constructor resolves each variable once;
 * updateVariableValues or setVariableValues fills the cached values, and applyCustomConstraints
 * passes inputs, those values and initial inputs to the compiled code. Until one of the fill
 * methods runs, every variable value is 0.0.
 */
package com.norsavia.components.optimizer;

import com.norsavia.design.Design;
import com.norsavia.design.utils.DesignUtils;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.utils.dyncompiler.DynamicCompiler;
import com.norsavia.utils.dyncompiler.DynamicCompilerException;
import com.norsavia.utils.text.TextUtils;

import java.util.HashMap;

public class CustomConstraint
{
    ICustomConstraint constraint;
    String[] variableNames;
    IResolvedNumberVariable[] variables;
    double[] variableValues;

    /**
     * variableNames comes from the compiled class's getVariables, which lists names in the same
     * order as their _variables indexes, so variables[i] and variableValues[i] line up with
     * _variables[i].
     */
    public CustomConstraint(Design design, String componentName, String code, String[] modelInputs) throws InstantiationException, IllegalAccessException, Exception
    {
        constraint = getCustomConstraint(design, componentName, code, modelInputs);
        variableNames = constraint.getVariables();
        variables = new IResolvedNumberVariable[variableNames.length];
        for (int i = 0; i < variableNames.length; i++)
        {
            variables[i] = design.resolveNumberVariable(variableNames[i]);
        }
        variableValues = new double[variableNames.length];
    }

    public void updateVariableValues() throws Exception
    {
        for (int i = 0; i < variables.length; i++)
        {
            variableValues[i] = variables[i].getNumberValue().getDoubleValue();
        }
    }

    public String[] getVariableNames()
    {
        return variableNames;
    }

    /**
     * vals may be shorter than the variable count but not longer, or arraycopy throws an
     * IndexOutOfBoundsException; entries past vals.length keep their old values.
     */
    public void setVariableValues(double[] vals)
    {
        System.arraycopy(vals, 0, variableValues, 0, vals.length);
    }

    public void applyCustomConstraints(double[] inputs, double[] initialInputs)
    {
        constraint.applyCustomConstraint(inputs, variableValues, initialInputs);
    }

    public static ICustomConstraint getCustomConstraint(Design design, String componentName, String code, String[] modelInputs) throws DynamicCompilerException, InstantiationException, IllegalAccessException, ClassNotFoundException
    {
        // The component name becomes part of the class name, so it has to form a valid Java
        // identifier for the source to compile.
        String className = "CustomConstraint_" + componentName;
        HashMap<String, String> tokenMap = new HashMap<String, String>();

        // With model inputs {"x", "y"}, x maps to _inputs[0], initial_x to _initialInputs[0] and y
        // to _inputs[1].
        for (int i = 0; i < modelInputs.length; i++)
        {
            tokenMap.put(modelInputs[i], "_inputs[" + i + "]");
            tokenMap.put("initial_" + modelInputs[i], "_initialInputs[" + i + "]");
        }

        // Variables are put after inputs, so a variable named like an input overwrites that entry
        // and maps to _variables.
        String[] vars = DesignUtils.extractVariablesFromCode(code, design);
        for (int i = 0; i < vars.length; i++)
        {
            tokenMap.put(vars[i], "_variables[" + i + "]");
        }

        StringBuilder buffer = new StringBuilder();
        buffer.append("import com.norsavia.components.optimizer.*;\n");
        buffer.append("public class ").append(className).append(" implements ICustomConstraint\n");
        buffer.append("{\n");
        buffer.append("     public ").append(className).append("(){};\n");
        buffer.append("     public void applyCustomConstraint(double[] _inputs, double[] _variables, double[] _initialInputs)\n");
        buffer.append("     {\n");
        // The user's code becomes the method body after token replacement, so it works directly on
        // the three arrays and can change _inputs in place.
        buffer.append(TextUtils.replaceTokensInJavaCode(code, tokenMap)).append("\n");
        buffer.append("     }\n");
        buffer.append("     public String[] getVariables()\n");
        buffer.append("     {\n");
        buffer.append("         return new String[]\n");
        buffer.append("         {\n");
        for (String variableName : vars)
        {
            // Each name gets a trailing comma, which a Java array initializer accepts, so no
            // last-element special case is needed.
            buffer.append("             \"").append(variableName).append("\",\n");
        }
        buffer.append("         };\n");
        buffer.append("     }\n");
        buffer.append("}\n");

        Class<ICustomConstraint> compiledClass = (Class<ICustomConstraint>) DynamicCompiler.compile(className, buffer.toString());

        // newInstance relies on the public no-argument constructor emitted into the generated
        // source.
        return compiledClass.newInstance();
    }
}
