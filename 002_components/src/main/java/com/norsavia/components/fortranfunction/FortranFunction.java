/*
 * Component that, when its input trigger fires, calls a named function in a native library through
 * a generated JNA wrapper, stores the double result and then fires its single Continue output.
 * callFunction compiles the wrapper lazily and caches it until the library name, function name,
 * return type or argument types change. Argument values are read from the design number variables
 * named in argumentValues. The result goes to a local NumberVariable built by
 * updateDesignVariables, or to a design variable when resultName names another component.
 * prePropertiesUpdate and postPropertiesUpdate bracket property edits, so that variable is rebuilt
 * only when the name changed.
 */
package com.norsavia.components.fortranfunction;

import com.norsavia.common.Data;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.IProvideLiveDisplayVariables;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.runtime.RuntimeApp;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.dyncompiler.DynamicCompilerException;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * Make a function call to a FORTRAN compiled DLL
 * 
 */
public class FortranFunction extends AbstractGAppBean implements IProvideLiveDisplayVariables, Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	public static final String RESULT_VARIABLE_NAME = "Result";
	
	/**
	 * Fortran types for the return value and the arguments; each constant carries a fixed integer
	 * code exposed by getValue.
	 */
	public static enum DataType {
		LOGICAL(0),
		CHARACTER(1),
		REAL_4(2),
		REAL_8(3),
		INTEGER_4(4),
		INTEGER_8(5)
		;
		
		private final int value;
		
		private DataType(int val) {
			value = val;
		}
		
		public int getValue() {
			return value;
		}
	}
	
	private String dllName = "";
	private String functionName = "";
	private String resultName = RESULT_VARIABLE_NAME;
	private DataType[] argumentTypes = new DataType[0];
	private String[] argumentValues = new String[0];
	private DataType returnType = DataType.REAL_8;
	
	/** The following transient is used to pass the old name of the result variable forward when processing editing of properties. */
	transient String oldResultName;

	public FortranFunction() {
		// Configure inputs and outputs
		TriggerInput inPort = new TriggerInput("Call Function", this, "triggerIn");
		TriggerOutput outPort = new TriggerOutput("Continue");
		setTriggerInputs(new TriggerInput[] { inPort });
		setTriggerOutputs(new TriggerOutput[] { outPort });
		
		// The default name "Result" has no dot, so a new bean starts with one local result
		// variable called Result.
		updateDesignVariables();
	}
	
	public DataType[] getArgumentTypes() {
		return argumentTypes;
	}
	
	public String getDllName() {
		return dllName;
	}
	
	public void setArgumentTypes(DataType[] argumentTypes) {
		this.argumentTypes = argumentTypes;
	}

	public void setArgumentValues(String[] argumentValues) {
		this.argumentValues = argumentValues;
	}
	
	public void setDllName(String dllName) {
		this.dllName = dllName;
	}
	
	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}
	
	public void setReturnType(DataType returnType) {
		this.returnType = returnType;
	}
	
	public String getFunctionName() {
		return functionName;
	}
	
	public DataType getReturnType() {
		return returnType;
	}
	
	public String[] getArgumentValues() {
		return argumentValues;
	}

	public void triggerIn(TriggerContext context) throws Exception {
		// Status 0 marks a good result and 2 marks a value that DoubleMath reports as bad; the
		// status is stored together with the value.
		int status = 0;
		double result = callFunction();
		if (DoubleMath.IsBad(result)) {
			status = 2;
		}

		// Write the result to a variable
		synchronized (this) {
			if (getDesignVariables().length > 0) {
				((NumberVariable) getDesignVariables()[0]).setDoubleValue(result, status);
			} else {
				// The output is a global variable of the design (result name contains a .)
				getDesign().setNumberVariableValue(resultName, result, status);
			}
		}

		// Trigger an output
		getTriggerOutputs()[0].processTrigger(this, context);
	}

	public String getResultName() {
		return resultName;
	}

	public void setResultName(String result) {
		// Records the previous name before updateDesignVariables can rewrite resultName, so the
		// change event carries the old name and the sanitized new one.
		oldResultName = resultName;
		resultName = result;
		updateDesignVariables();
		propertyChangeSupport.firePropertyChange("resultName", oldResultName, resultName);
	}

	public void postPropertiesUpdate() {
		// Fires only when the edit changed the name, and needs prePropertiesUpdate to have run
		// first to capture oldResultName.
		if (!Objects.equals(oldResultName, resultName)) {
			updateDesignVariables();
			propertyChangeSupport.firePropertyChange("resultName", oldResultName, resultName);
		}
	}

	public void prePropertiesUpdate() {
		oldResultName = resultName;
	}

	/**
	 * Worked cases with component name Calc1: "calc1.Out Val" matches the prefix
	 * case-insensitively and becomes the local variable "Out_Val". "Other.X" or "Calc1." leaves no
	 * local variable, so the result targets a design variable by that full name. "my result" has
	 * no dot and becomes the local variable "my_result". A leading dot at index 0 takes the no-dot
	 * branch.
	 */
	public void updateDesignVariables() {
		int dotIndex = resultName.indexOf('.');
		if (dotIndex > 0) {
			String compName = resultName.substring(0, dotIndex);
			if (compName.equalsIgnoreCase(name) && dotIndex < (resultName.length() - 1)) {
				String varName = resultName.substring(dotIndex + 1);
				resultName = varName.replaceAll("[^a-zA-Z0-9]", "_");
				setDesignVariables(new DesignVariable[] { new NumberVariable(this, resultName, "Calculation Result", 0d) });
			} else {
				setDesignVariables(new DesignVariable[] {});
			}
		} else {
			resultName = resultName.replaceAll("[^a-zA-Z0-9]", "_");
			setDesignVariables(new DesignVariable[] { new NumberVariable(this, resultName, "Calculation Result", 0d) });
		}
	}

	/**
	 * Returns exactly one name: the local variable's unique name, or the raw resultName when the
	 * result goes to a design variable.
	 */
	public String[] getLiveDisplayVariableNames() {
		String[] retval = new String[1];
		if (getDesignVariables().length > 0) {
			retval[0] = getDesignVariables()[0].getUniqueName();
		} else {
			retval[0] = getResultName();
		}
		return retval;
	}
	
	/**
	 * Compiled wrapper cached across calls. It is rebuilt when the dll name, function name,
	 * returnType or argumentTypes change.
	 */
	transient JNAFortranFunctionCall compiledJNA = null;
	transient DataType compiledReturnType = null;
	transient DataType[] compiledArgumentTypes = null;

	private double callFunction() throws Exception {
		// See if we need to compile the DLL wrapper
		if (compiledJNA == null ||
				!compiledJNA.getDllName().equals(dllName) ||
				!compiledJNA.getFunctionName().equals(functionName) ||
				compiledReturnType != returnType ||
				!Arrays.equals(compiledArgumentTypes, argumentTypes)) {
			
			compiledJNA = new JNAFortranFunctionCall(getDesign(), getName(), dllName, functionName, returnType, argumentTypes);
			compiledReturnType = returnType;
			// A copy is kept so that in-place edits to argumentTypes still differ under
			// Arrays.equals and force a rebuild.
			compiledArgumentTypes = argumentTypes == null ? null : argumentTypes.clone();
			try {
				compiledJNA.compile();
			} catch (DynamicCompilerException compileFailedEx) {
				// The generated source is logged only when a runtime app is running, and the
				// exception is rethrown so triggerIn fails.
				if (RuntimeApp.getRunningApp() != null) {
					RuntimeApp.getRunningApp().getLogger().error("Failed to compile source : {}", compiledJNA.getSourceCode());
				}
				throw compileFailedEx;
			}
		}
		
		// Grab the input values
		double[] argValues = new double[argumentValues.length];
		boolean badInputs = false;
		// Each entry names a design number variable, and the loop stops at the first one with
		// status 2.
		for (int i = 0; i < argumentValues.length; i++) {
			Data val = getDesign().getNumberVariableValue(argumentValues[i]);
			argValues[i] = val.getDoubleValue();
			if (val.getStatus() == 2) {
				badInputs = true;
				break;
			}
		}
		
		if (badInputs) {
			// Any inputs with bad values, barf out
			return -99999d;
		}
		
		// All inputs are OK, call the function
		return compiledJNA.callFunction(argValues);
	}


	/**
	 * Copies the result value and status from another instance when both have a local variable;
	 * any failure, such as a bean of another class, is printed and ignored.
	 */
	@Override
	public void copyTransientProperties(GAppBean bean) {
		try {
			FortranFunction fromCalc = (FortranFunction) bean;
			// Copy design variable (i.e. result) value
			if (getDesignVariables().length > 0 && fromCalc.getDesignVariables().length > 0) {
				((NumberVariable) getDesignVariables()[0]).setDoubleValue(
						((NumberVariable) fromCalc.getDesignVariables()[0]).getDoubleValue(), 
						((NumberVariable) fromCalc.getDesignVariables()[0]).getStatus());
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
		}
	}

	/**
	 * Requires non-empty library and function names; without a local result variable, resultName
	 * must also name a valid design number variable.
	 */
	public boolean isConfigured() {
		// Check to see if we have enough configuration loaded
		boolean configOK = validateConfig();

		// Check to see if result variables are OK
		if (getDesignVariables().length < 1) {
			configOK = configOK && getDesign().isValidNumberVariable(resultName);
		}

		return configOK;
	}

	/**
	 * A result written to a design variable is reported as an external reference; a local result
	 * variable is not.
	 */
	public String[] getReferencedVariables() {
		if (getDesignVariables().length < 1) {
			return new String[] { resultName };
		}
		return new String[0];
	}
	
	private boolean validateConfig() {
		if (dllName.equals("") || functionName.equals("")) {
			return false;
		}
		return true;
	}

	
	/**
	 * Adds the result name and every argument variable name, so a search for a variable finds this
	 * bean.
	 */
	@Override
	public String[] getSearchKeywords() {
		// Start with the keywords of the base bean
		final var words = new ArrayList<String>();
		words.addAll(Arrays.asList(super.getSearchKeywords()));
		
		// Find everywhere the associated variable is used
		words.add(getResultName());
		
		// Include the variables passed as arguments
		words.addAll(Arrays.asList(argumentValues));
		
		return words.toArray(new String[words.size()]);
	}

	
	/**
	 * Compares every configured field plus the base configuration; other must be a
	 * FortranFunction, or the cast throws ClassCastException.
	 */
	@Override
	public boolean hasSameConfiguration(GAppBean other) {
		final var oth = (FortranFunction) other;
		
		return 
				TextUtils.equals(argumentTypes, oth.argumentTypes) &&
				TextUtils.equals(argumentValues, oth.argumentValues) &&
				TextUtils.equals(dllName, oth.dllName) &&
				TextUtils.equals(functionName, oth.functionName) &&
				TextUtils.equals(resultName, oth.resultName) &&
				returnType==oth.returnType &&
				super.hasSameConfiguration(other);
	}

}
