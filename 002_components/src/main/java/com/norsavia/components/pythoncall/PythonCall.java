package com.norsavia.components.pythoncall;

import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.IProvideLiveDisplayVariables;
import com.norsavia.design.MultiDimensionalDataVariable;
import com.norsavia.design.NumberArrayVariable;
import com.norsavia.design.NumberMatrixVariable;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.StringArrayVariable;
import com.norsavia.design.StringVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.extcall.CallParameter;
import com.norsavia.design.extcall.ReturnResult;
import com.norsavia.extcall.CallParamInfo;
import com.norsavia.extcall.CallParameterValues;
import com.norsavia.extcall.Function;
import com.norsavia.extcall.ReturnParamInfo;
import com.norsavia.extcall.ReturnParameterValues;
import com.norsavia.extcall.python.PythonInterface;
import com.norsavia.extcall.python.PythonInterfaces;
import com.norsavia.utils.GriffinLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * This GAppBean is the main class for the Call Python GApp component. This is a
 * utility component for calling a function defined in a Python script. It
 * allows the configuration of the input variable to use and then the output return values for the
 * Python function. You can configure a location for a specific local python path.
 *
 */
public class PythonCall extends AbstractGAppBean implements IProvideLiveDisplayVariables,
        Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * the key used to hold the Python Path definition in the design file
     */
    public static final String PYTHON_PATH_DESIGN_PROPERTY_KEY = "PYTHON_PATH";
    /**
     * Transient state is not serialized. A null pyInterface after loading makes the first call
     * start or fetch an interface and look up the function again.
     */
    transient PythonInterface pyInterface;
    transient Function pyFunc;
    transient CallParamInfo[] pyParams;
    transient boolean compatibleInterface;
    /**
     * Built once from envVarList on first use and then kept. Replacing envVarList later does not
     * rebuild it.
     */
    private transient Map<String, String> envValues;

    /**
     * Constructor
     */
    public PythonCall() {
        // Output order matters: triggerIn fires index 0 on success and index 1 on error.
        TriggerInput inPort = new TriggerInput("Make Python call", this, "triggerIn");
        TriggerOutput continuePort = new TriggerOutput("Continue");
        TriggerOutput errorPort = new TriggerOutput("Error");
        setTriggerInputs(new TriggerInput[]{inPort});
        setTriggerOutputs(new TriggerOutput[]{continuePort, errorPort});
    }

    /**
     * This method is called to make the Python call.
     *
     * @param context The trigger context for this method.
     * @throws Exception .
     */
    public void triggerIn(TriggerContext context) throws Exception {
        try {
            ReturnParameterValues retVals = null;
            // On a first failure the cached interface for this file is closed and the call is
            // retried once. A second failure goes to the outer catch and fires the Error output.
            try {
                retVals = processPythonCall(context.getLogger());
            } catch (Exception ex) {
                getPythonInterfaces().closePythonInterface(pythonFileName);
                retVals = processPythonCall(context.getLogger());
            }
            // An error string that is null, empty or only whitespace counts as success.
            if (retVals.getError() != null && !retVals.getError().trim().isEmpty()) {
                GriffinLogger.error(name + ": Error calling Python function - " + retVals.getError());
                getTriggerOutputs()[1].processTrigger(this, context);
            } else {
                for (ReturnResult result : results) {
                    result.updateResultValue(retVals);
                }
                getTriggerOutputs()[0].processTrigger(this, context);
            }
            // Runs only after a call that returned, so the next call starts a fresh process that
            // reloads the script.
            if (restartPythonProcess) {
                getPythonInterfaces().closePythonInterface(pythonFileName);
            }
        } catch (Exception ex) {
            context.getLogger().error("{}: {}", name, ex.getMessage(), ex);
            getTriggerOutputs()[1].processTrigger(this, context);
        }
    }

    /**
     * This is the local python path for this component. If one has not been
     * configured, the system environment default will be used.
     *
     * @return local python path for this component, "python" if one has not
     * been configured.
     */
    public String getPythonPath() {
        // When the design has no Python path, the plain "python" command is used, resolved from
        // the system path.
        String pyPath = (String) getDesign().getDesignProperty(PYTHON_PATH_DESIGN_PROPERTY_KEY);
        if (pyPath == null) {
            return "python"; // try to use system default
        }
        return pyPath;
    }

    /**
     * This is the PythonInterface cache to be used for this pythonCall instance,
     * based on the configured Python path.
     *
     * @return The PythonInterface cache to be used for this pythonCall
     * instance.
     */
    public PythonInterfaces getPythonInterfaces() {
        // Interfaces are cached per Python path, so components with the same path share one cache.
        return PythonInterfaces.getPythonInterfaces(getPythonPath());
    }

    private Map<String, String> getEnvValues() {
        if (envValues == null) {
            // With duplicate variable names, the last entry in the list wins, because HashMap.put
            // overwrites.
            envValues = PythonCall.envListToMap(envVarList);
        }
        return envValues;
    }

    /**
     * This converts the list of EnvVar to a Map where the key is the
     * variableName, and the value is the variableValue.
     *
     * @param list List of EnvVar to be converted.
     *
     * @return The map of keys and values for less complicated comparisons.
     */
    public static Map<String, String> envListToMap(List<EnvVar> list) {
        Map<String, String> retval = new HashMap<>();
        if (list != null) {
            for (EnvVar var : list) {
                retval.put(var.getVariableName(), var.getVariableValue());
            }
        }
        return retval;
    }

    private ReturnParameterValues processPythonCall(Logger logger) throws Exception {
        // The flag is cleared first. If the function is not found, it stays false and the call
        // below throws.
        if (pyInterface == null || !pyInterface.isAlive() || pyInterface.isStale()) {
            compatibleInterface = false;
            // try to start a new interface
            pyInterface = getPythonInterfaces().getPythonInterface(pythonFileName, getEnvValues(), logger);
            Function[] funcs = pyInterface.getFunctions();
            for (Function func : funcs) {
                if (func.getName().equals(functionName)) {
                    pyFunc = func;
                    pyParams = func.getCallParameters();
                    compatibleInterface = isFunctionCompatible(pyFunc, false);
                    break;
                }
            }
        }
        if (compatibleInterface) {
            ArrayList<Object> values = new ArrayList<>();
            ArrayList<CallParamInfo> params = new ArrayList<>();
            // arguments[i] must pair with pyParams[i]. A null value skips both together, so params
            // and values stay aligned by position. For example, if argument 1 of 3 is null, two
            // pairs are sent.
            for (int i = 0; i < arguments.length; i++) {
                Object val = arguments[i].getValue(getDesign());
                if (val != null) {
                    params.add(pyParams[i]);
                    values.add(val);
                }
            }
            return pyInterface.callFunction(pyFunc, new CallParameterValues(params.toArray(new CallParamInfo[params.size()]), values.toArray(new Object[values.size()])));
        } else {
            // The exception makes triggerIn close the interface and retry once before taking the
            // Error output.
            String err = name + ": The python function interface has changed and is incompatible.";
            GriffinLogger.error(err);
            throw new Exception(err);
        }
    }
    private String pythonFileName = "";

    /**
     * This is the name of the Python file to be called and it must not be
     * null or empty.
     *
     * @return The name of the Python script file that will be called.
     */
    public String getPythonFileName() {
        return pythonFileName;
    }

    /**
     * Set the Python file name for this component.
     *
     * @param pythonFileName New file name.
     */
    public void setPythonFileName(String pythonFileName) {
        this.pythonFileName = pythonFileName;
    }
    private String functionName = "";

    /**
     * This is the function name in the Python file to be called when the
     * trigger is received and it must not be null or empty.
     *
     * @return The function name that will be called.
     */
    public String getFunctionName() {
        return functionName;
    }

    /**
     * Set the Python function name for this script.
     *
     * @param functionName New function name.
     */
    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }
    private CallParameter[] arguments = {};

    /**
     * This is an array of the arguments for the call.
     *
     * @return An array of the arguments for the call.
     */
    public CallParameter[] getArguments() {
        return arguments;
    }

    /**
     * Set the Python function arguments.
     *
     * @param arguments New arguments.
     */
    public void setArguments(CallParameter[] arguments) {
        this.arguments = arguments;
    }
    private ReturnResult[] results = {};

    /**
     * Set the Python function result.
     *
     * @param pyReturnParams Return parameters to use in the result.
     */
    public void updateResults(ReturnParamInfo[] pyReturnParams) {
        // Results are rebuilt from the function's return parameters, then the design variables are
        // regenerated to match.
        results = new ReturnResult[pyReturnParams.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = new ReturnResult(this, pyReturnParams[i]);
        }
        this.updateDesignVariables();
    }

    /**
     * Update the designVariables.
     */
    public void updateDesignVariables() {
        if (results == null) {
            setDesignVariables(new com.norsavia.design.DesignVariable[0]);
            return;
        }
        com.norsavia.design.DesignVariable[] vars = new com.norsavia.design.DesignVariable[results.length];
        for (int i = 0; i < vars.length; i++) {
            // Points each result at this instance before its variable is recreated.
            results[i].setBean(this); // update references
            results[i].createResultVariable();
            vars[i] = results[i].getResultVariable();
        }
        setDesignVariables(vars);
    }
    private boolean restartPythonProcess = false;

    /**
     * If true then the python child process instance that is created by this
     * component must be terminated after each use. This is used to allow the
     * child process to be forced to reload the configured Python script. Once
     * the call is completed then the Python child process is terminated.
     *
     * @return True if the python child process maintained by this component
     * should be forced to reload and terminated after each use.
     */
    public boolean isRestartPythonProcess() {
        return restartPythonProcess;
    }

    /**
     * Set the restart Python process flag.
     *
     * @param restartPythonProcess New flag.
     */
    public void setRestartPythonProcess(boolean restartPythonProcess) {
        this.restartPythonProcess = restartPythonProcess;
    }
    private ArrayList<EnvVar> envVarList = new ArrayList<>();

    /**
     * This returns the required environment variables to set on the python
     * process.
     *
     * @return The required environment variables for the python process.
     */
    public ArrayList<EnvVar> getEnvVarList() {
        return envVarList;
    }

    /**
     * Set the Python environment variables.
     *
     * @param envVarList New environment variables.
     */
    public void setEnvVarList(ArrayList<EnvVar> envVarList) {
        this.envVarList = envVarList;
    }

    /**
     * This determines whether this component has been completely configured,
     * updating the results to match the Python function if they differ.
     *
     * @return Whether this component has been configured or not.
     */
    public boolean isConfigured() {
        try {
            PythonInterfaces interfaces = getPythonInterfaces();
            // The configured file name must exactly match one of the paths known to the interface
            // cache.
            String[] filePaths = interfaces.getPythonFilePaths();
            boolean fileFound = false;
            for (String file : filePaths) {
                if (file.equals(pythonFileName)) {
                    fileFound = true;
                    break;
                }
            }
            if (!fileFound) {
                return false;
            }

            // Passing true lets a result mismatch be corrected here. An argument mismatch still
            // returns false.
            Function[] functions = interfaces.getPythonFunctions(pythonFileName, getEnvValues());
            for (Function func : functions) {
                if (func.getName().equals(functionName)) {
                    return isFunctionCompatible(func, true);
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }

    /**
     * This method determines whether the function parameters are compatible
     * with what has been configured for the bean. If the update parameter is
     * true, then the bean will be updated, if necessary, to make the bean
     * compatible with the function specified in the argument. This is used to
     * automatically fix any bean config and update the underlying param info.
     *
     * @param func The function to be tested.
     * @param updateResults Whether the bean should be updated if the currently
     * configured parameters do not match.
     * @return Whether the bean is compatible.
     */
    private boolean isFunctionCompatible(Function func, boolean updateResults) {
        // Each function parameter must match the configured argument at the same position by name
        // and value type. Configured arguments beyond the function's parameters are not checked.
        if (func != null) {
            CallParamInfo[] callParams = func.getCallParameters();
            for (int i = 0; i < callParams.length; i++) {
                if (!(callParams[i].getName().equals(arguments[i].getName()) && callParams[i].getValueType() == arguments[i].getValueType())) {
                    // arg has been changed
                    return false;
                }
            }
            ReturnParamInfo[] retParams = func.getReturnParameters();
            // Results can be rebuilt from the function when updateResults is true. Arguments are
            // never rebuilt here.
            if (retParams.length != results.length) {
                // results has been changed
                if (updateResults) {
                    updateResults(retParams);
                    return true;
                }
                return false;
            }
            for (int i = 0; i < retParams.length; i++) {
                if (!(retParams[i].getName().equals(results[i].getName()) && retParams[i].getValueType() == results[i].getValueType())) {
                    // result has been changed
                    if (updateResults) {
                        updateResults(retParams);
                        return true;
                    }
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void copyTransientProperties(GAppBean bean) throws Exception {
        PythonCall from = (PythonCall) bean;
        DesignVariable[] thisVars = getDesignVariables();
        DesignVariable[] fromVars = from.getDesignVariables();
        // make sure to copy current values
        for (DesignVariable thisVar : thisVars) {
            for (DesignVariable fromVar : fromVars) {
                if (thisVar.getName().equals(fromVar.getName())) {
                    if (thisVar instanceof NumberVariable && fromVar instanceof NumberVariable) {
                        ((NumberVariable) thisVar).setData(((NumberVariable) fromVar).getData());
                    } else if (thisVar instanceof StringVariable && fromVar instanceof StringVariable) {
                        ((StringVariable) thisVar).setStringValue(((StringVariable) fromVar).getStringValue());
                    } else if (thisVar instanceof NumberArrayVariable && fromVar instanceof NumberArrayVariable) {
                        ((NumberArrayVariable) thisVar).setData(((NumberArrayVariable) fromVar).getData());
                    } else if (thisVar instanceof StringArrayVariable && fromVar instanceof StringArrayVariable) {
                        ((StringArrayVariable) thisVar).setStringValue(((StringArrayVariable) fromVar).getStringValue());
                    } else if (thisVar instanceof NumberMatrixVariable && fromVar instanceof NumberMatrixVariable) {
                        ((NumberMatrixVariable) thisVar).setData(((NumberMatrixVariable) fromVar).getData());
                    } else if (thisVar instanceof MultiDimensionalDataVariable && fromVar instanceof MultiDimensionalDataVariable) {
                        ((MultiDimensionalDataVariable) thisVar).setMultiDimensionalJsonData(((MultiDimensionalDataVariable) fromVar).getMultiDimensionalJsonData());
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void designComponentNameChanged(String oldName, String newName) {
        // Passes the rename to every argument so that variable references stay valid.
        for (CallParameter arg : arguments) {
            arg.designComponentNameChanged(oldName, newName);
        }
    }

    public String[] getReferencedVariables() {
        ArrayList<String> retlist = new ArrayList<>();
        for (CallParameter arg : arguments) {
            if (arg.isUseVariable()) {
                // For an argument that uses a variable, getValue() holds the referenced variable's
                // name.
                retlist.add(arg.getValue());
            }
        }
        return retlist.toArray(new String[retlist.size()]);
    }
}
