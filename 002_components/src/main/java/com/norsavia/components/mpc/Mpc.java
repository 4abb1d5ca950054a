/*
 * Mpc is a design component that holds a model name, arrays of manipulated (MV) and controlled
 * (CV) variables, and a prediction horizon in seconds. It exposes one output array variable for
 * each MV and CV, and that set is rebuilt whenever either array is replaced or the configuration
 * window closes. When its "Optimize" input fires, it resolves every MV and CV against the design
 * once, until the arrays change again. It then fires "Continue", or it logs any exception and
 * fires "Failure". Its configuration check requires that the referenced names are valid design
 * variables and that the model file exists.
 */
package com.norsavia.components.mpc;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.Design;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.IProvideLiveDisplayVariables;
import com.norsavia.design.NumberArrayVariable;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.runtime.RuntimeApp;
import com.norsavia.utils.text.TextUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import org.apache.logging.log4j.Logger;

public class Mpc extends AbstractGAppBean implements IProvideLiveDisplayVariables, Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    // triggered when the model predictive control is ready to perform optimization
    // triggered when the MPC fails for some reason, such as model failure or missing input values
    public Mpc() {
        super();

        // The string "triggerIn" matches the handler method defined below.
        TriggerInput inPort = new TriggerInput("Optimize", this, "triggerIn");

        TriggerOutput outPort = new TriggerOutput("Continue");
        TriggerOutput failPort = new TriggerOutput("Failure");

        setTriggerInputs(new TriggerInput[]{inPort});
        // Output order matters: triggerIn fires index 0 ("Continue") on success and index 1
        // ("Failure") on error.
        setTriggerOutputs(new TriggerOutput[]{outPort, failPort});
    }

    //updates the design variables available to the MPC
    public void updateDesignVariables() {
        // Both arrays are needed, so if either is null the previous design variables stay as they
        // are.
        if (mv == null || cv == null) {

            return;
        }
        // MV outputs fill indices 0 to mv.length-1 and CV outputs follow them. With 2 MVs and 3
        // CVs there are 5 variables, and CV 0 sits at index 2. Each output starts as an empty
        // array.
        DesignVariable[] newVars = new DesignVariable[mv.length + cv.length];
        for (int i = 0; i < mv.length; i++) {
            newVars[i] = new NumberArrayVariable(this, mv[i].getName(), "Optimized MV Horizon for "
                    + mv[i].getName(), new double[0]);
        }
        for (int i = 0; i < cv.length; i++) {
            newVars[i + mv.length] = new NumberArrayVariable(this, cv[i].getName(), "Optimized CV trajectory for "
                    + cv[i].getName(), new double[0]);
        }
        setDesignVariables(newVars);
    }

    //called after mpc config window is closed
    @Override
    public void postPropertiesUpdate() {
        try {
            // Any exception is printed to standard error and not rethrown to the caller.
            updateDesignVariables();
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Updates the referenced model Number Variable's wrapper with the new name.
     * This method is called when the name of a design component is changed.
     *
     * @param oldName
     * @param newName
     */
    @Override
    public void designComponentNameChanged(String oldName, String newName) {
        // Each MV and CV updates its own stored references; null arrays are skipped.
        if (mv != null) {
            for (ManipulatedVariable mvItem:mv)
                mvItem.designComponentNameChanged(oldName, newName);
        }

        if (cv != null) {
            for (ControlledVariable cvItem:cv)
                cvItem.designComponentNameChanged(oldName, newName);
        }
    }



    //fields

    transient boolean variablesResolved = false;

    protected String modelName;

    protected ManipulatedVariable[] mv;

    protected ControlledVariable[] cv;

    /**
     * Both arrays must be non-null here, or the loops throw a NullPointerException; triggerIn then
     * routes that to "Failure". The flag is set only after every item resolves, so a partial
     * failure retries resolution on the next trigger.
     */
    private void resolveVariables() throws Exception {
        Design design = this.getDesign();

        for (ManipulatedVariable mvItem:mv){
            mvItem.resolveVariables(design);
        }

        for (ControlledVariable cvItem:cv){
            cvItem.resolveVariables(design);
        }

        variablesResolved = true;
    }

    @SuppressWarnings("unused")
    public void triggerIn(TriggerContext context) throws Exception {
        try {
            logger = context.getLogger();
             // The flag is transient and is reset by setMVs and setCVs. A deserialized or
             // reconfigured instance therefore resolves again on its first trigger.
             if (!variablesResolved)
                resolveVariables();
            getTriggerOutputs()[0].processTrigger(this, context);

        } catch (Exception ex) {
            context.getLogger().error(ex.getMessage(), ex);
            // Any exception from resolving or from the downstream "Continue" chain is logged with
            // the context's logger and sent to "Failure".
            getTriggerOutputs()[1].processTrigger(this, context);
        }

    }

    /**
     *
     * @return the model name for the MPC
     */
    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    /**
     *
     * @return array of MVs
     */
    public ManipulatedVariable[] getMVs() {
        return mv;
    }

    public void setMVs(ManipulatedVariable[] mv) {
        this.mv = mv;
        // Clearing the flag forces the new MVs to be resolved on the next trigger.
        variablesResolved = false;
        try {
            updateDesignVariables();
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
    }

    /**
     *
     * @return array of CVs
     */
    public ControlledVariable[] getCVs() {
        return cv;
    }

    public void setCVs(ControlledVariable[] cv) {
        this.cv = cv;
        // Clearing the flag forces the new CVs to be resolved on the next trigger.
        variablesResolved = false;
        try {
            updateDesignVariables();
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
    }

    /**
     * How far into the future (in seconds) the prediction for the MVs will be.
     */
    private int predictionTimeHorizonSeconds = 200;

    /**
     *
     * @return The prediction time horizon in seconds
     */
    public int getPredictionTimeHorizonSeconds() {
        return predictionTimeHorizonSeconds;
    }

    /**
     *
     * @param timeHorizon Sets the future time horizon in seconds.
     */
    public void setPredictionTimeHorizonSeconds(int timeHorizon) {
        this.predictionTimeHorizonSeconds = timeHorizon;
    }

    /**
     * Copies the values and statuses of the design variables from the given instance into the
     * matching design variables of this instance.
     *
     * @param bean
     *            instance to copy the variable values from
     */
    @Override
    public void copyTransientProperties(GAppBean bean) {
        // The bean must be an Mpc, or the cast throws ClassCastException.
        Mpc from = (Mpc) bean;
        for (DesignVariable fromVar : from.getDesignVariables()) {
            // Variables are matched by name; those with no counterpart in this instance are
            // skipped.
            DesignVariable thisVar = this.getDesignVariable(fromVar.getName());
            if (thisVar == null){
                continue;
            }

            try {
                // A scalar is copied into index 0. Arrays are copied element by element, value and
                // status, over the source array's size.
                if (fromVar instanceof NumberVariable && thisVar instanceof NumberVariable){
                    ((NumberVariable) thisVar).setDoubleValue(((NumberVariable) fromVar).getDoubleValue(), 0);
                } else if (fromVar instanceof NumberArrayVariable && thisVar instanceof NumberArrayVariable){
                    NumberArrayVariable fromArr = (NumberArrayVariable) fromVar;
                    NumberArrayVariable thisArr = (NumberArrayVariable) thisVar;

                    for (int j=0;j<fromArr.getArraySize();j++){
                        thisArr.setDoubleValue(fromArr.getDoubleValue(j), j);
                        thisArr.setStatus(fromArr.getStatus(j), j);
                    }
                }
            } catch (Exception ex){
                // A failure on one variable is logged only while an app is running. The loop then
                // continues with the remaining variables.
                if (RuntimeApp.getRunningApp() != null){
                    RuntimeApp.getRunningApp().getLogger().error("Mpc copyTransientProperties", ex);
                }
            }
        }
    }

    //Methods for publicly accessible information about the MPC

    transient Logger logger = null;
    transient boolean modelExists = false;
    transient boolean modelExistanceChecked = false;

    private boolean isModelExists() {
        if (!modelExistanceChecked) {
            // The model file is looked up from modelName through the platform settings, and
            // existence is decided by the file system.
            File modelPath = PlatformSettings.GetModelFileFromName(modelName);
            modelExists = modelPath.exists();
        }

        return modelExists;
    }

    /**
     * Each MV needs valid min, max, rate-of-change and current-value references, and each CV needs
     * a valid objective type. Null arrays pass the loops but fail the final check.
     */
    public boolean isConfigured() {
        if (mv != null) {
            for (ManipulatedVariable mvItem:mv) {
                if (!getDesign().isValidNumberVariable(mvItem.getMin())
                    || !getDesign().isValidNumberVariable(mvItem.getMax())
                    || !getDesign().isValidNumberVariable(mvItem.getRateOfChange())
                    || !getDesign().isValidNumberVariable(mvItem.getCurrentValue())){
                    return false;
                }
            }
        }

        if (cv != null) {
            for (ControlledVariable cvItem : cv) {
                if (!getDesign().isValidNumberVariable(cvItem.getObjectiveType())){
                    return false;
                }

                try {
                    // The type is trimmed before parsing, so " 4 " counts as 4 and requires both
                    // parameters. A type of 3 requires only the first parameter.
                    int objectiveType = Integer.parseInt(cvItem.getObjectiveType().trim());
                    if ((objectiveType == 3 || objectiveType == 4) && !getDesign().isValidNumberVariable(cvItem.getObjectiveParameter())){
                        return false;
                    } else if (objectiveType == 4 && !getDesign().isValidNumberVariable(cvItem.getObjectiveSecondParameter())){
                        return false;
                    }
                } catch (NumberFormatException e) {
                    // a non-numeric objective type skips the parameter checks
                }
            }
        }

        return (mv != null && cv != null && isModelExists());
    }

    @Override
    public String[] getReferencedVariables() {
        // Four names are listed per MV, in the order min, max, rate of change, current value. The
        // result is null when there are no MVs.
        if (mv != null) {
            ArrayList<String> retval = new ArrayList<String>();
            for (ManipulatedVariable mvItem:mv) {
                retval.add(mvItem.getMin());
                retval.add(mvItem.getMax());
                retval.add(mvItem.getRateOfChange());
                retval.add(mvItem.getCurrentValue());
            }
            return retval.toArray(new String[retval.size()]);
        }
        return null;
    }

    @Override
    public String[] getLiveDisplayVariableNames() {
        // Names follow design-variable order, which is MVs first and then CVs when built by
        // updateDesignVariables.
        DesignVariable[] variables = getDesignVariables();
        String[] retval = new String[variables.length];
        for (int i=0;i<variables.length;i++) {
            retval[i] = variables[i].getUniqueName();
        }
        return retval;
    }

    @Override
    public String[] getSearchKeywords() {
        ArrayList<String> words = new ArrayList<String>();
        words.addAll(Arrays.asList(super.getSearchKeywords()));
        // The model name is added even when it is null. MVs contribute their own keyword lists,
        // while CVs contribute only their names.
        words.add(modelName);
        if (mv != null) {
            for (ManipulatedVariable mvItem:mv)
                words.addAll(mvItem.getSearchKeywords());
        }
        if (cv != null) {
            for (ControlledVariable cvItem:cv)
                words.add(cvItem.getName());
        }
        return words.toArray(new String[words.size()]);
    }

    @Override
    public boolean hasSameConfiguration(GAppBean other) {
        Mpc oth = (Mpc) other;
        // The model name is compared null-safely and the arrays element by element. The base
        // comparison is consulted only when all three match. The prediction horizon is not part of
        // this comparison.
        if (Objects.equals(this.modelName, oth.modelName) && TextUtils.<ManipulatedVariable>deepEquals(this.mv, oth.mv) && TextUtils.<ControlledVariable>deepEquals(this.cv, oth.cv)) {
            return super.hasSameConfiguration(other);
        }
        return false;
    }
}
