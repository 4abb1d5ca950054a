/*
 * Runs a configured model as a flow component. Each trigger resolves the consult input names to
 * number variables, reads their values, passes them to a model loaded through ModelCache, and
 * writes the results into this component's design variables before firing Continue (output 0) or
 * Error (output 1). The design variables are rebuilt from the model's output names whenever the
 * model file name is set or properties are updated. Resolved inputs and the loaded model are
 * transient caches: input setters clear the first, and staleness or copyTransientProperties clears
 * the second.
 */
package com.norsavia.components.modelconsult;

import com.norsavia.common.Data;
import com.norsavia.common.PlatformSettings;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.Design;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.INumberVariable;
import com.norsavia.design.IProvideLiveDisplayVariables;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.runtime.RuntimeApp;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.models.IModel;
import com.norsavia.models.ModelCache;
import com.norsavia.models.ModelFile;
import com.norsavia.utils.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.logging.log4j.Logger;

/**
 * Consult a model with inputs and outputs predicted values.
 */
public class ModelConsult extends AbstractGAppBean implements Serializable, Cloneable, IProvideLiveDisplayVariables {

    private static final long serialVersionUID = 1L;
    protected String modelFileName;
    protected String[] consultInputs;

    /**
     * Creates a new instance of ModelConsult
     */
    public ModelConsult() {
        super();

        // The port's method name ties this input to triggerIn below. The outputs are built in a
        // fixed order because triggerIn fires them by position: index 0 is Continue and index 1 is
        // Error.
        TriggerInput inPort = new TriggerInput("Consult Model", this, "triggerIn");
        TriggerOutput outPort = new TriggerOutput("Continue");
        TriggerOutput errPort = new TriggerOutput("Error");
        this.setTriggerInputs(new TriggerInput[]{inPort});
        this.setTriggerOutputs(new TriggerOutput[]{outPort, errPort});
    }

    /**
     * Called after deserialization. It restores a missing trigger method name and appends an Error
     * output when the stored instance had only one output, so that index 1 always exists when
     * triggerIn fires Error.
     */
    private Object readResolve() {
        TriggerInput inPort = this.getTriggerInputs(0);
        if (inPort.getTriggerMethodName() == null) {
            inPort.setTriggerMethodName("triggerIn");
        }
        if (this.getTriggerOutputs().length == 1) {
            TriggerOutput outPort = this.getTriggerOutputs()[0];
            TriggerOutput errPort = new TriggerOutput("Error");
            this.setTriggerOutputs(new TriggerOutput[]{outPort, errPort});
        }
        return this;
    }

    /**
     * Rebuilds the design variables from the model outputs.
     */
    public void updateDesignVariables() {
        try {
            if (modelFileName == null || modelFileName.trim().equals("")) {
                return;
            }
            // Asks for cached output names first so the model does not need to be loaded. Only
            // when that returns null is the model fetched through getModel to read its output
            // names.
            String[] outputNames = ModelFile.cachedOutputNames(modelFileName);
            if (outputNames != null) {
                buildDesignVariables(outputNames);
            } else {
                IModel mdl = getModel();
                if (mdl != null) {
                    buildDesignVariables(mdl.getOutputNames());
                }
            }
        } catch (FileNotFoundException fx) {
            // A missing model file is logged as a one-line message without a stack trace. It goes
            // to the running app's logger when there is one, otherwise to stderr.
            String errMsg = "Model not found : " + modelFileName;
            if (RuntimeApp.getRunningApp() != null) {
                RuntimeApp.getRunningApp().getLogger().error(errMsg);
            } else {
                System.err.println(errMsg);
            }
        } catch (Exception ex) {
            if (RuntimeApp.getRunningApp() != null) {
                RuntimeApp.getRunningApp().getLogger().error("Error loading model " + modelFileName, ex);
            } else {
                ex.printStackTrace(System.err);
            }
        }
    }

    /**
     * Replaces every existing design variable with a new NumberVariable initialised to 0.0, one
     * per output name and in the same order. A null array leaves the current variables untouched.
     */
    private void buildDesignVariables(String[] modelOutputs) {
        if (modelOutputs == null) {
            return;
        }
        DesignVariable[] newVars = new DesignVariable[modelOutputs.length];
        for (int i = 0; i < newVars.length; i++) {
            newVars[i] = new NumberVariable(this, modelOutputs[i], "Consult value for " + modelOutputs[i], 0.0);
        }
        this.setDesignVariables(newVars);
    }

    /**
     * Returns the model file name.
     *
     * @return file name
     */
    public String getModelFileName() {
        return modelFileName;
    }

    /**
     * Sets the model file name.
     *
     * @param name name
     */
    public void setModelFileName(String name) {
        modelFileName = name;
        try {
            updateDesignVariables();
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }

    }

    /**
     * Sets the model outputs.
     *
     * @param outputs outputs
     */
    public void setModelOutputs(String[] outputs) {
        if (outputs == null) {
            return;
        }
        DesignVariable[] newVars = new DesignVariable[outputs.length];
        for (int i = 0; i < newVars.length; i++) {
            // Builds the same shape as buildDesignVariables, but the descriptions read "Predicted"
            // instead of "Consult value for".
            newVars[i] = new NumberVariable(this, outputs[i], "Predicted " + outputs[i], 0.0);
        }
        this.setDesignVariables(newVars);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void postPropertiesUpdate() {
        try {
            updateDesignVariables();
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Returns the inputs for consultation.
     *
     * @return consult inputs
     */
    public String[] getConsultInputs() {
        return consultInputs;
    }

    /**
     * Sets the inputs for consultation.
     *
     * @param inputs inputs
     */
    public void setConsultInputs(String[] inputs) {
        consultInputs = inputs;
        // Clearing the resolved cache makes the next triggerIn resolve the new names again.
        resolvedInputs = null;
    }

    /**
     * Returns the input for consultation at the given index.
     *
     * @param index index
     * @return input
     */
    public String getConsultInputs(int index) {
        return consultInputs[index];
    }

    /**
     * Sets the new input at the index.
     *
     * @param index index
     * @param newInput new input
     */
    public void setConsultInputs(int index, String newInput) {
        // The index must lie inside the current array, which is never grown here. The resolved
        // cache is cleared so the changed name takes effect on the next trigger.
        consultInputs[index] = newInput;
        resolvedInputs = null;
    }

    /**
     * Transient, so it is null after deserialization. It is filled lazily by triggerIn in the same
     * order as consultInputs.
     */
    transient IResolvedNumberVariable[] resolvedInputs = null;

    /**
     * Handles component name changes (i.e. update variables).
     *
     * @param oldName old name
     * @param newName new name
     */
    @Override
    public void designComponentNameChanged(String oldName, String newName) {
        //update consult variables
        VariableUtilities.updateVariableComponentName(consultInputs, oldName, newName);
        //outputs are already the variables themselves
    }

    /**
     * Performs the consultation.
     *
     * @param context context
     * @throws Exception error
     */
    public void triggerIn(TriggerContext context) throws Exception {
        // Kept so that getModel and copyTransientProperties can log later.
        this.logger = context.getLogger();

        //perform the consultation
        try {
            //do a consult
            double[] inputVals = new double[consultInputs.length];
            // Resolves names only once per set of inputs. After that, every trigger reuses the
            // resolved variables.
            if (resolvedInputs == null) {
                resolvedInputs = new IResolvedNumberVariable[consultInputs.length];
                for (int i = 0; i < consultInputs.length; i++) {
                    resolvedInputs[i] = this.getDesign().resolveNumberVariable(consultInputs[i]);
                }
            }
            // One invalid input invalidates the whole consult. For example, inputs with statuses
            // 0, 2, 0 give status 2, so the model is not consulted and every output becomes
            // -99999.0 with status 2.
            int status = 0;
            for (int i = 0; i < inputVals.length; i++) {
                Data val = resolvedInputs[i].getNumberValue();
                inputVals[i] = val.getDoubleValue();
                if (val.getStatus() == 2) { //invalid
                    status = 2;
                }
            }
            if (status == 0) {
                // If getModel returned null, this throws inside the try, and the handler below
                // fires Error.
                double[] outputVals = getModel().consult(inputVals, context.getLogger());
                // When the model returns more values than there are variables, the variables are
                // rebuilt from its output names so that getDesignVariables(i) stays in range. With
                // fewer values, the extra variables keep their previous values.
                if (outputVals.length > getDesignVariables().length) {
                    //more outputs than design variables, rebuild them
                    this.buildDesignVariables(getModel().getOutputNames());
                }
                for (int i = 0; i < outputVals.length; i++) {
                    ((NumberVariable) getDesignVariables(i)).setDoubleValue(outputVals[i], status);
                }
            } else { //invalid, must bad the outputs
                for (int i = 0; i < this.getDesignVariables().length; i++) {
                    ((NumberVariable) getDesignVariables(i)).setDoubleValue(-99999.0, status);
                }
            }
        } catch (Exception ex) {
            //if an exception occured, log the event and fire the error output
            logger.error("{} : Error doing consult", name, ex);
            // Fires Error (index 1), then returns so that Continue is not fired as well.
            getTriggerOutputs()[1].processTrigger(this, context);
            return;
        }
        // This call is outside the try, so an exception thrown downstream of Continue does not
        // fire Error.
        getTriggerOutputs()[0].processTrigger(this, context);
    }

    /**
     * Performs minimal checks if the component is configured properly for
     * running. Quick and basic checks only, no reference models or other
     * configuration checks are performed.
     *
     * @return true if configured properly
     */
    @Override
    public boolean isConfigured() {
        // The model file must exist on disk and every input name must be a valid number variable
        // in the design. An empty input array passes this check.
        if (modelFileName == null || !PlatformSettings.GetModelFileFromName(modelFileName).exists()) {
            return false;
        }
        if (consultInputs == null) {
            return false;
        }
        Design design = this.getDesign();
        for (String consultInput : consultInputs) {
            if (!design.isValidNumberVariable(consultInput)) {
                return false;
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getReferencedVariables() {
        // Returns the live consultInputs array itself, so callers see the same names triggerIn
        // uses.
        return consultInputs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getLiveDisplayVariableNames() {
        // Unique names are listed in design-variable order, which matches the order of the model
        // outputs.
        String[] names = new String[this.getDesignVariables().length];
        for (int i = 0; i < this.getDesignVariables().length; i++) {
            names[i] = getDesignVariables()[i].getUniqueName();
        }
        return names;
    }

    @Override
    public void copyTransientProperties(GAppBean bean) {
        // Copies the current values from the other bean by matching variable names. Each variable
        // here is checked against every variable there, so a name present on only one side is
        // simply skipped. A failed cast or read is logged when a logger is set, and the loop
        // carries on.
        ModelConsult fromModel = (ModelConsult) bean;
        if (getDesignVariables().length > 0 && getDesignVariables().length > 0) {
            for (int i = 0; i < getDesignVariables().length; i++) {
                for (DesignVariable designVariable : fromModel.getDesignVariables()) {
                    if (getDesignVariables()[i].getName().equals(designVariable.getName())) {
                        try {
                            INumberVariable val = (NumberVariable) designVariable;
                            ((NumberVariable) getDesignVariables(i)).setDoubleValue(val.getDoubleValue(), val.getStatus());
                        } catch (Exception ex) {
                            if (logger != null) {
                                logger.error(ex.getMessage(), ex);
                            }
                        }
                    }
                }
            }
        }
        // Dropping the model makes the next getModel call load it again from ModelCache.
        model = null; //force the model to be reloaded
    }

    //transient data
    transient Logger logger = null;
    /**
     * Transient cache, replaced when stale or cleared by copyTransientProperties.
     */
    transient IModel model = null;

    /**
     * Returns the cached model unless it reports itself stale. A load failure is logged when a
     * logger exists and leaves the result null.
     */
    private IModel getModel() {
        if (this.model != null) {
            if (model.isStale()) {
                this.model = null;
            }
        }
        if (this.model == null) {
            try {
                this.model = ModelCache.getModel(this.modelFileName);
            } catch (Exception ex) {
                if (logger != null) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        }
        return this.model;
    }

    @Override
    public String[] getSearchKeywords() {
        // Adds the model file name to the inherited keywords so searches can find components by
        // model.
        ArrayList<String> words = new ArrayList<>();
        words.addAll(Arrays.asList(super.getSearchKeywords()));
        //models
        if (modelFileName != null) {
            words.add(this.modelFileName);
        }
        return words.toArray(new String[words.size()]);
    }

    @Override
    public boolean hasSameConfiguration(GAppBean other) {
        //check stored properties
        ModelConsult oth = (ModelConsult) other;
        // Two components are configured alike only when their input names and model file name are
        // both equal and the inherited checks also pass.
        if (!TextUtils.deepEquals(this.consultInputs, oth.consultInputs)) {
            return false;
        }
        if (!TextUtils.equals(this.modelFileName, oth.modelFileName)) {
            return false;
        }
        return super.hasSameConfiguration(other);
    }
}
