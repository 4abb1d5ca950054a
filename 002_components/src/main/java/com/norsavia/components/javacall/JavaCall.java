/*
 * A design component that, when triggered, calls a named Java function held by a CustomClass and
 * copies the named return values into result variables. The argument values are resolved against
 * the design before the call. The CustomClass is read from a design property, or created and
 * stored there if absent, so JavaCall beans in one design resolve to the same instance.
 * setMethodName and postPropertiesUpdate rebuild the results and the published design variables
 * from the function's return parameters. triggerIn fires the first output on success and the
 * second on any Throwable.
 */
package com.norsavia.components.javacall;

import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.IProvideLiveDisplayVariables;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.extcall.CallParameter;
import com.norsavia.design.extcall.ReturnResult;
import com.norsavia.extcall.CallParamInfo;
import com.norsavia.extcall.ReturnParamInfo;
import com.norsavia.extcall.java.CustomClass;
import com.norsavia.extcall.java.JavaMethod;
import com.norsavia.utils.GriffinLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class JavaCall extends AbstractGAppBean implements IProvideLiveDisplayVariables, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Key under which the shared CustomClass is stored among the design's properties.
	 */
	private static final String CUSTOM_CLASS_PROPERTY_NAME = "com.norsavia.components.javacall.CustomClasses";

	/**
	 * Cached lookup of methodName; setMethodName clears it so the next trigger looks the method up
	 * again, and being transient it is also null after deserialization.
	 */
	transient JavaMethod javaMethod;
	transient CallParamInfo[] callParamInfos;
	transient CustomClass customClass;

	/**
	 * Port order matters: triggerIn fires output index 0 (Continue) on success and index 1 (Error)
	 * on failure.
	 */
	public JavaCall() {
		TriggerInput inPort = new TriggerInput("Call Java Function", this, "triggerIn");
		TriggerOutput continuePort = new TriggerOutput("Continue");
		TriggerOutput errorPort = new TriggerOutput("Error");
		setTriggerInputs(new TriggerInput[] { inPort });
		setTriggerOutputs(new TriggerOutput[] { continuePort, errorPort });
	}

	/**
	 * Requires getDesign() to be non-null; the first caller in a design with no stored CustomClass
	 * creates an empty one and stores it, so later lookups get that same object.
	 */
	public CustomClass getCustomClass() {
		if (customClass == null) {
			customClass = ((CustomClass) getDesign().getDesignProperty(CUSTOM_CLASS_PROPERTY_NAME));
			if (customClass == null) {
				customClass = new CustomClass();
				getDesign().setDesignProperty(CUSTOM_CLASS_PROPERTY_NAME, customClass);
			}
		}
		return customClass;
	}

	public void triggerIn(TriggerContext context) throws Exception {
		try {
			// Looked up once per method name; later triggers reuse the cached method.
			if (javaMethod == null) {
				javaMethod = getCustomClass().getMethod(methodName);
			}
			// Covers a methodName that the CustomClass does not define.
			if (javaMethod == null)
				throw new Exception(name + ": Java Function " + methodName + " not defined.");

			callParamInfos = javaMethod.getCallParameters();

			// Only the count is checked here, not the types; for example a function with 2
			// parameters and 3 configured arguments throws, and the catch below routes it to the
			// Error port.
			if (callParamInfos.length != arguments.length) {
				throw new Exception(name + ": Arguments doesn't match function " + methodName + " definition");
			}

			// set up the arguments
			Object[] values = new Object[arguments.length];
			for (int i = 0; i < arguments.length; i++) {
				// Values are resolved against the design at each trigger, in argument order, which
				// must line up with the call parameter order.
				values[i] = arguments[i].getValue(getDesign());
			}
			// The call goes through the CustomClass by name rather than through the cached
			// javaMethod; the returned map is keyed by return parameter name.
			HashMap<String, Object> retVals = getCustomClass().callMethod(methodName, values);

			// Each result looks up its own name in the map and casts to the type its value type
			// implies; a name absent from the map yields null, and a value of the wrong type
			// throws ClassCastException, which the catch below turns into an Error trigger.
			for (ReturnResult result : results) {
				switch (result.getValueType()) {
					case BOOLEAN:
						result.updateResultValue((Boolean) retVals.get(result.getName()));
						break;
					case BOOLEAN_ARRAY:
						result.updateResultValue((Boolean[]) retVals.get(result.getName()));
						break;
					case DOUBLE:
						result.updateResultValue((Double) retVals.get(result.getName()));
						break;
					case DOUBLE_ARRAY:
					// List-of-double results are carried as the same Double[] as plain double
					// arrays.
					case LIST_OF_DOUBLE:
						result.updateResultValue((Double[]) retVals.get(result.getName()));
						break;
					case LONG:
						result.updateResultValue((Long) retVals.get(result.getName()));
						break;
					case LONG_ARRAY:
						result.updateResultValue((Long[]) retVals.get(result.getName()));
						break;
					case DOUBLE_MATRIX:
					case LIST_OF_DOUBLE_ARRAY:
						result.updateResultValue((Double[][]) retVals.get(result.getName()));
						break;
					case OPEN_FILE_PATH:
					case OPEN_FOLDER_PATH:
					case SAVE_FILE_PATH:
					case SAVE_FOLDER_PATH:
					case STRING:
						result.updateResultValue((String) retVals.get(result.getName()));
						break;
					case LIST_OF_STRING:
					case STRING_ARRAY:
						result.updateResultValue((String[]) retVals.get(result.getName()));
						break;
					// Results of this type are left unchanged by the call.
					case MULTI_DIMENSIONAL_DATA:
						break;
					default:
						// Any value type not handled above fails the trigger through the catch
						// below.
						throw new AssertionError(result.getValueType().name());

				}
			}
			// Continue fires only after every result has been updated.
			getTriggerOutputs()[0].processTrigger(this, context);
		} catch (Throwable ex) {
			GriffinLogger.error(name + ": " + ex.getMessage(), ex);
			getTriggerOutputs()[1].processTrigger(this, context);
		}
	}

	private String methodName = "";

	public String getMethodName() {
		return methodName;
	}

	/**
	 * A name the CustomClass does not define is ignored and the old name kept; on success the
	 * cached method is dropped and all results are replaced, so previous ReturnResult objects are
	 * discarded.
	 */
	public void setMethodName(String methodName) {
		if (getCustomClass().getMethod(methodName) != null) {
			this.methodName = methodName;
			javaMethod = null;
			updateResults(getCustomClass().getMethod(methodName).getReturnParameters());
		}
	}

	/**
	 * Re-reads the return parameters so changes to the function's definition show up in the
	 * results; does nothing when the method is not found.
	 */
	public void postPropertiesUpdate() {
		// update the results with the latest
		if (getCustomClass().getMethod(methodName) != null) {
			updateResults(getCustomClass().getMethod(methodName).getReturnParameters());
		}
	}

	private CallParameter[] arguments = new CallParameter[0];

	public CallParameter[] getArguments() {
		return arguments;
	}

	public void setArguments(CallParameter[] arguments) {
		this.arguments = arguments;
	}

	private ReturnResult[] results = new ReturnResult[0];

	/**
	 * One new ReturnResult per return parameter, in the same order, then the design variables are
	 * republished from them.
	 */
	public void updateResults(ReturnParamInfo[] returnParams) {
		results = new ReturnResult[returnParams.length];
		for (int i = 0; i < results.length; i++) {
			results[i] = new ReturnResult(this, returnParams[i]);
		}
		updateDesignVariables();
	}

	/**
	 * Each result is re-bound to this bean and its variable re-created before being published, in
	 * results order.
	 */
	public void updateDesignVariables() {
		if (results == null) {
			this.setDesignVariables(new DesignVariable[0]);
			return;
		}
		DesignVariable[] vars = new DesignVariable[results.length];
		for (int i = 0; i < vars.length; i++) {
			results[i].setBean(this);
			results[i].createResultVariable();
			vars[i] = results[i].getResultVariable();
		}
		setDesignVariables(vars);
	}

	/**
	 * True only when the method exists, the argument count matches and each argument's value type
	 * equals the parameter's at the same position; any exception counts as not configured.
	 */
	public boolean isConfigured() {
		try {
			JavaMethod meth = getCustomClass().getMethod(methodName);
			if (meth == null)
				return false;

			CallParamInfo[] params = meth.getCallParameters();
			if (arguments.length != params.length)
				return false;
			for (int i = 0; i < arguments.length; i++) {
				if (arguments[i].getValueType() != params[i].getValueType())
					return false;
			}
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	@Override
	public void designComponentNameChanged(String oldName, String newName) {
		for (CallParameter arg : arguments) {
			arg.designComponentNameChanged(oldName, newName);
		}
	}

	// IProvideLiveDisplayVariables implementation
	public String[] getReferencedVariables() {
		// Collects, in argument order, the value string of each argument that uses a variable;
		// literal arguments are skipped.
		ArrayList<String> retlist = new ArrayList<String>();
		for (CallParameter arg : arguments) {
			if (arg.isUseVariable()) {
				retlist.add(arg.getValue());
			}
		}
		return retlist.toArray(new String[retlist.size()]);
	}
}
