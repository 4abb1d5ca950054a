/*
 * A design component runs a particle-swarm optimization over a trained model when its "Optimize"
 * trigger fires. It reads the configured input constraints and output targets, and it writes the
 * optimized inputs, the model outputs at those inputs and the final cost into its own design
 * variables. It then fires "Continue", or it fires "Failure" after any exception.
 * updateDesignVariables fixes the variable layout: one slot per constraint, then one per target,
 * then the optimized-inputs array, then the final cost. triggerIn, copyTransientProperties and
 * getLiveDisplayVariableNames all depend on those positions. Variable references are resolved on
 * the first trigger and kept in transient fields, and the last inputs and results are kept so that
 * a run with no significant input change can reuse them. In Pareto mode each optimizing run also
 * writes the front to a CSV in the design's runtime folder, and that path is handed to the runtime
 * view panel.
 */
package com.norsavia.components.optimizer;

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
import com.norsavia.design.runtime.data.IAppRuntimeData;
import com.norsavia.design.runtime.ui.ILinkListener;
import com.norsavia.design.runtime.ui.IRuntimeView;
import com.norsavia.design.runtime.ui.RuntimeViewPanel;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.models.IModel;
import com.norsavia.models.ModelCache;
import com.norsavia.models.compoundneural.CompoundNeuralModel;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.optimizers.pso.MOSwarm;
import com.norsavia.optimizers.pso.PSOSettings;
import com.norsavia.optimizers.pso.ParetoMember;
import com.norsavia.utils.text.TextUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.logging.log4j.Logger;

/**
 * Optimizes Constrained Model Preditive Control
 *
 * @GIPARSER.STANDARD
 */
public class Optimizer extends AbstractGAppBean implements IProvideLiveDisplayVariables, Serializable, Cloneable, IRuntimeView {

    private static final long serialVersionUID = 1L;

    /**
     * Initial position of the last real optimization run, which checkSignificantInputChange
     * compares against. Being transient, it is null after deserialization, so the first trigger
     * after loading always optimizes.
     */
    private transient double[] previousInputs; 
    /**
     * Result of the last real optimization, returned again when a trigger is skipped because
     * inputs barely moved.
     */
    private transient double[] previousOptimizedInputs;
    /**
     * Slot of the NumberArrayVariable, set by updateDesignVariables to the variable count minus
     * two. With 3 constraints and 2 targets there are 7 variables, so this is 5 and finalCostIndex
     * is 6. Not transient, so it stays consistent with the serialized variables.
     */
    private int optimizedInputsIndex; 
    private int finalCostIndex;



    /**
     * One trigger input dispatches to triggerIn by method name. Outputs are positional: index 0 is
     * Continue and index 1 is Failure, and triggerIn fires them by those indices.
     */
    public Optimizer() {
        TriggerInput inPort = new TriggerInput("Optimize", this, "triggerIn");
        TriggerOutput outPort = new TriggerOutput("Continue");
        TriggerOutput failPort = new TriggerOutput("Failure");

        this.setTriggerInputs(new TriggerInput[]{inPort});
        this.setTriggerOutputs(new TriggerOutput[]{outPort, failPort});


    }

    /**
     * Serialization hook run after an instance is read back. Field initializers do not run then,
     * so each null or blank check restores the same default the declaration gives. Returning this
     * keeps the deserialized instance.
     */
    private Object readResolve() {
        // some of the keywords we added have not been backwards
        // compatible, so check those defaults and prevent nulls
        TriggerInput inPort = this.getTriggerInputs(0);
        if (inPort.getTriggerMethodName() == null) {
            inPort.setTriggerMethodName("triggerIn");
        }
        // A single-output array gets a Failure port appended, so that index 1 exists when
        // triggerIn's catch block fires it.
        if (this.getTriggerOutputs().length == 1) {
            TriggerOutput outPort = this.getTriggerOutputs(0);
            TriggerOutput failPort = new TriggerOutput("Failure");
            this.setTriggerOutputs(new TriggerOutput[]{outPort, failPort});
        }
        // A blank flag becomes "0". That value is still resolvable, and triggerIn treats anything
        // other than 1 as no distance penalty.
        if (distancePenaltyFlag == null || distancePenaltyFlag.trim().equals("")) {
            distancePenaltyFlag = "0";
        }
        if (psoSettings == null) {
            psoSettings = new PSOSettings();
        }
        if (paretoTarget1 == null) {
            paretoTarget1 = "";
        }
        if (paretoTarget2 == null) {
            paretoTarget2 = "";
        }
        if (paretoTargetEmphasisVariable == null) {
            paretoTargetEmphasisVariable = "";
        }
        if (paretoTargetEmphasisIndexVariable == null) {
            paretoTargetEmphasisIndexVariable = "";
        }
        // The boxed fields can come back null, and their getters unbox to primitives, which would
        // throw a NullPointerException.
        if (paretoTargetEmphasis == null) {
            paretoTargetEmphasis = 0.5;
        }
        if (paretoTargetEmphasisIndex == null) {
            paretoTargetEmphasisIndex = 0;
        }
        return this;
    }

    /**
     * Rebuilds every design variable from the current constraints and targets, each with value 0,
     * so any values shown before are reset. Returns without change until both arrays are set, so
     * setting only one of them keeps the old layout.
     */
    public void updateDesignVariables() {
        if (constraints == null || targets == null) {
            return;
        }
        // The two extra slots at the end hold the optimized-inputs array and the final cost.
        DesignVariable[] newVars = new DesignVariable[constraints.length + targets.length + 2];
        for (int i = 0; i < constraints.length; ++i) {
            newVars[i] = new NumberVariable(this, constraints[i].getName(), "Optimized input " + constraints[i].getName(), 0.0);
        }
        for (int i = 0; i < targets.length; ++i) {
            newVars[i + constraints.length] = new NumberVariable(this, targets[i].getName(), "Optimized value for " + targets[i].getName(), 0.0);
        }

        //Optimized values Array 
        optimizedInputsIndex = newVars.length - 2;
        finalCostIndex = newVars.length - 1;

        // Array default is one zero per constraint, matching the length of the optimizer's result.
        double[] defaultValues = new double[constraints.length];
        newVars[optimizedInputsIndex] = new NumberArrayVariable(this, "OptimizedInputs", "Array of optimized inputs", defaultValues);
        newVars[finalCostIndex] = new NumberVariable(this, "FinalCost", "Final best cost from swarm optimization", 0.0);
        this.setDesignVariables(newVars);
    }

    /**
     * Exceptions are printed rather than rethrown, so a failed rebuild leaves the previous
     * variable set in place.
     */
    public void postPropertiesUpdate() {
        try {
            updateDesignVariables();
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Forwards the rename to each constraint and target so the variable references they hold can
     * follow it. Null arrays are skipped.
     */
    @Override
    public void designComponentNameChanged(String oldName, String newName) {
        if (constraints != null) {
            for (InputConstraint cons : constraints) {
                cons.designComponentNameChanged(oldName, newName);
            }
        }
        if (targets != null) {
            for (OutputTarget tar : targets) {
                tar.designComponentNameChanged(oldName, newName);
            }
        }
    }
    /**
     * Set once resolveVariables succeeds and not cleared anywhere in this class, so resolution
     * happens once per instance. Because the field is transient, resolution runs again after
     * deserialization.
     */
    private transient boolean variablesResolved = false;
    private transient IResolvedNumberVariable resolvedDistancePenaltyFlag;
    private transient IResolvedNumberVariable resolvedTargetEmphasis;
    private transient IResolvedNumberVariable resolvedTargetEmphasisIndex;

    /**
     * Resolves the variable references of every constraint and target, plus the distance-penalty
     * flag, against the owning design. The emphasis variables are resolved only when live emphasis
     * is on, which is the only case in which triggerIn reads them.
     */
    private void resolveVariables() throws Exception {
        Design design = getDesign();
        for (InputConstraint constraint : constraints) {
            constraint.resolveVariables(design);
        }
        for (OutputTarget target : targets) {
            target.resolveVariables(design);
        }

        resolvedDistancePenaltyFlag = design.resolveNumberVariable(distancePenaltyFlag);
        if (liveTargetEmphasis) {
            resolvedTargetEmphasis = design.resolveNumberVariable(paretoTargetEmphasisVariable);
            resolvedTargetEmphasisIndex = design.resolveNumberVariable(paretoTargetEmphasisIndexVariable);
        }
        variablesResolved = true;
    }

    /**
     * Runs one optimization cycle in fixed order. It resolves variables, validates the live
     * values, compiles any custom code, loads and checks the model, builds the context, then
     * either reuses the last result or optimizes, publishes the variables and fires Continue. Any
     * exception along the way, including one thrown by a downstream trigger, ends in the catch
     * block and fires Failure.
     */
    public void triggerIn(TriggerContext context) throws Exception {
        try {
            // Stored in the field so that getModel and writeParetoRuntimeData can log during this
            // run.
            logger = context.getLogger();

            if (!variablesResolved) {
                resolveVariables();
            }

            // A bad live value becomes an exception, which routes the run to the Failure output.
            if (resolvedDistancePenaltyFlag.getNumberValue().isBad()) {
                throw new Exception("bad distance penalty encountered for " + getName());
            }
            if (paretoMode && liveTargetEmphasis) {
                if (resolvedTargetEmphasis.getNumberValue().isBad()) {
                    throw new Exception("bad target emphasis encountered for " + getName());
                }
                if (resolvedTargetEmphasisIndex.getNumberValue().isBad()) {
                    throw new Exception("bad target index encountered for " + getName());
                }
                // Live values overwrite the stored emphasis fields, so the Pareto file and the
                // display data built later in this run use them.
                paretoTargetEmphasis = resolvedTargetEmphasis.getNumberValue().getDoubleValue();
                paretoTargetEmphasisIndex = resolvedTargetEmphasisIndex.getNumberValue().getIntValue();
            }

            // Only an integer value of exactly 1 enables the penalty; 0 or 2, for example, both
            // leave it off.
            boolean useDistancePenalty = resolvedDistancePenaltyFlag.getNumberValue().getIntValue() == 1;

            // Compiled once and cached. If compiling fails, the error is logged, the field stays
            // null and the optimization runs without a custom constraint. The next trigger then
            // tries to compile again.
            if (isEnableCustomConstraint() && customConstraint == null) {
                try {
                    customConstraint = new CustomConstraint(getDesign(), getName(), customConstraintCode, getModel().getInputNames());
                } catch (Exception ex) {
                    logger.error("Error compiling custom constraint: {}", ex.getMessage(), ex);
                }
            }

            // Handled the same way as the custom constraint: a compile failure is logged and the
            // run continues with a null cost function.
            if (isEnableCustomCost() && customCostFunction == null) {
                try {
                    customCostFunction = new CustomCost(getDesign(), getName(), customCostCode,
                        getModel().getInputNames(), getModel().getOutputNames());
                } catch (Exception ex) {
                    logger.error("Error compiling custom cost: {}", ex.getMessage(), ex);
                }
            }

            // getModel throws when the model cannot be loaded or is not trained, which sends the
            // run to Failure.
            IModel mdl = getModel();
            
            // Check the max model error set for NN or NN in the compound.
            if (maximumTestErrorForNeuralModel > 0.0){
                if (mdl instanceof NeuralNetModel) {
                    double[] errs = ((NeuralNetModel) mdl).getTestErrors();
                    for (double err : errs) {
                        if (err > maximumTestErrorForNeuralModel) {
                            throw new Exception(getName() + " : Neural Network " + mdl.getName() + " has test error " + err + " > " + maximumTestErrorForNeuralModel);
                        }
                    }
                } else if (mdl instanceof CompoundNeuralModel) {
                    double[] errs = ((CompoundNeuralModel) mdl).getDefaultNeuralModel().getTestErrors();
                    for (double err : errs) {
                        if (err > maximumTestErrorForNeuralModel) {
                            throw new Exception(getName() + " : Default model of Compound Neural Model " + mdl.getName() + " has test error " + err + " > " + maximumTestErrorForNeuralModel);
                        }
                    }
        
                 //Set max model test error to the model    
                    ((CompoundNeuralModel) mdl).setMaximumModelErrorForConsult(maximumTestErrorForNeuralModel);
                }
            }

            // Works on a new PSOSettings built from the configured one, so restoreDefaults is
            // applied to that object rather than to psoSettings.
            PSOSettings finalSettings = new PSOSettings(psoSettings);
            if (autoParams) {
                finalSettings.restoreDefaults(paretoMode);
            }
            OptimizationContext optimizerContext = new OptimizationContext(getDesign(), mdl, constraints, customConstraint,
                    targets, customCostFunction, finalSettings, useDistancePenalty, logger);

            // Pareto setup receives the emphasis index and weight, both target names and whether
            // to log the front.
            if (paretoMode) {
                optimizerContext.initParetoMode(paretoTargetEmphasisIndex, paretoTargetEmphasis,
                        paretoTarget1, paretoTarget2, logParetoFront);
            }
            // Defaults to optimizing. The significance check runs only when the option is on and
            // an earlier run has recorded its inputs.
            boolean needOptimization = true;
            //Checking the change in Input value and comparing against the Inputs mentioned in the Constraints module
            if (isOptimizeOnlyInputChanges() && previousInputs != null) {
                needOptimization = optimizerContext.checkSignificantInputChange(previousInputs);
            }
            double[] optimizedInputs;
            //Skip the optimization if the inputs have not changed significantly
            if (!needOptimization && previousOptimizedInputs != null) {
                if (debug) {
                    context.getLogger().debug("Input change less than Min. % Change. Skipping Optimization and usign previous optimized values");
                }

                optimizedInputs = previousOptimizedInputs;
            } else {
                // Recorded before optimizing, so the next significance check compares against the
                // position this run started from.
                previousInputs = optimizerContext.getInitialPosition();
                optimizedInputs = optimizerContext.optimize();
                previousOptimizedInputs = optimizedInputs;

                finalCost = optimizerContext.getFinalCost();

                //Final Cost 
                ((NumberVariable) (getDesignVariables(finalCostIndex))).setDoubleValue(finalCost);




                // Reads the model field, which getModel filled earlier in this run. Output i is
                // written to the variable of target i, so targets are matched to model outputs by
                // position.
                double[] optimizedOutputs = model.consult(optimizedInputs, logger);

                for (int i = 0; i < targets.length; ++i) {
                    ((NumberVariable) (getDesignVariables(constraints.length + i))).setDoubleValue(optimizedOutputs[i], 0);
                }

                if (optimizerContext.isParetoMode()) {
                    writeParetoRuntimeData(optimizerContext);

                    // The literal array maps index 0 to an empty label, 1 to paretoTarget1 and 2
                    // to paretoTarget2; an index of 2 labels paretoTarget2. Any other index throws
                    // ArrayIndexOutOfBoundsException, which leads to Failure.
                    paretoDisplayData = new ParetoDisplayData(optimizerContext, useDistancePenalty, customCostFunction != null,
                            paretoTargetEmphasisIndex,
                            paretoTargetEmphasis,
                            new String[]{"", paretoTarget1, paretoTarget2}[paretoTargetEmphasisIndex]);
                } else {
                    paretoDisplayData = null;
                }
            }



            // Both paths reach this point. Each optimized input goes into its constraint slot with
            // status 0, and the whole vector goes into the array variable with all statuses 0.
            double[] optimizedValues = new double[optimizedInputs.length];
            int[] optimizedValuesStat = new int[optimizedInputs.length];
            for (int i = 0; i < optimizedInputs.length; ++i) {
                ((NumberVariable) (getDesignVariables(i))).setDoubleValue(optimizedInputs[i], 0);
                optimizedValues[i] = optimizedInputs[i];
                optimizedValuesStat[i] = 0;
            }

            //Updating the dedsign variable - Optimized Input array with final optimized values
            ((NumberArrayVariable) (getDesignVariables(optimizedInputsIndex))).setDoubleValue(optimizedValues, optimizedValuesStat);
            // Continue fires only after every variable is written, so downstream components see a
            // complete result.
            this.getTriggerOutputs()[0].processTrigger(this, context);


        } catch (Exception ex) {
            try 
            {
                // The nested try keeps a second error, raised while marking statuses, from
                // escaping, so Failure still fires below. Target outputs get status 2 and
                // constraint inputs status 0.
                context.getLogger().error("{} : {}", name, ex.getMessage(), ex);
                // outputs are marked bad, inputs good
                for (int i = 0; i < targets.length; ++i) 
                {
                    ((NumberVariable) (getDesignVariables(constraints.length + i))).setStatus(2);
                }
                for (int i = 0; i < constraints.length; ++i) 
                {
                    ((NumberVariable) (getDesignVariables(i))).setStatus(0);
                }
            } catch (Exception x) {  context.getLogger().error("{} : {}", this.name, x.getMessage(), x); }
            // Failure output at index 1, which the constructor and readResolve both guarantee
            // exists.
            this.getTriggerOutputs()[1].processTrigger(this, context);
        }
    }
    /*
     * Default model 
     */
    protected String modelFileName;

    /*
     * constraints
     */
    protected InputConstraint[] constraints;
    /*
     * Targets
     */
    protected OutputTarget[] targets;

    /*
     * @return the modelFileName
     */
    public String getModelFileName() {
        return modelFileName;
    }

    /**
     * @param modelFileName the modelFileName to set
     *
     * @GenerateAsUIType com.norsavia.designer.gui.controls.ModelFileChooser
     * @GenerateAsUIEditorName com.norsavia.designer.gui.controls.ModelFileChooserEditor
     */
    public void setModelFileName(String modelFileName) {
        this.modelFileName = modelFileName;
    }

    /**
     * @return the constraints
     */
    public InputConstraint[] getConstraints() {
        return constraints;
    }

    /**
     * Sentinel value held until the first real optimization. Being transient, it returns to 0.0
     * after deserialization, because the initializer does not run then.
     */
    private transient double finalCost = -999999.0;

    /**
     * @param constraints the constraints to set
     */
    public void setConstraints(InputConstraint[] constraints) {
        // Assigning a whole array rebuilds the variables so their names and count follow the new
        // constraints.
        this.constraints = constraints;
        try 
        {
            updateDesignVariables();
        } catch (Exception ex) { ex.printStackTrace(System.err); }
    }

    /**
     * @param index the constraint index
     * @return an Input Constraint
     * @GenerateAsDynamicArrayElement
     */
    public InputConstraint getConstraints(int index) {
        return constraints[index];
    }

    /**
     * @param index the constraint index
     * @param newConstraints the constraint to set
     * @GenerateAsDynamicArrayElement
     */
    public void setConstraints(int index, InputConstraint newConstraints) {
        // Replaces one element in place without rebuilding the variables, so variable names follow
        // only after a whole-array set or postPropertiesUpdate.
        this.constraints[index] = newConstraints;
    }

    /**
     * @return the targets
     */
    public OutputTarget[] getTargets() {
        return targets;
    }

    /**
     * @param targets the targets to set
     */
    public void setTargets(OutputTarget[] targets) {
        this.targets = targets;

        try {
            updateDesignVariables();
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
    }

    /**
     * @param index the target index
     * @return an Output Target
     * @GenerateAsDynamicArrayElement
     */
    public OutputTarget getTargets(int index) {
        return targets[index];
    }

    /**
     * @param index the target index
     * @param newTargets the target to set
     * @GenerateAsDynamicArrayElement
     */
    public void setTargets(int index, OutputTarget newTargets) {
        this.targets[index] = newTargets;
    }

    
    /**
     * When true, triggerIn skips the swarm if checkSignificantInputChange reports no significant
     * change since the last run.
     */
    protected boolean optimizeOnlyInputChanges = false;

    public boolean isOptimizeOnlyInputChanges() {
        return optimizeOnlyInputChanges;
    }

    public void setOptimizeOnlyInputChanges(boolean optimizeOnlyInputChanges) {
        this.optimizeOnlyInputChanges = optimizeOnlyInputChanges;
    }

    /**
     * Holds a number or a variable name. resolveVariables resolves it on the first trigger, and
     * the live value 1 turns the distance penalty on.
     */
    private String distancePenaltyFlag = "0";

    public String getDistancePenaltyFlag() {
        return distancePenaltyFlag;
    }

    /**
     * @param distancePenaltyFlag the distancePenaltyFlag to set
     *
     * @ValidationConstraint ("0" | "1" | "$self != \"\"")
     */
    public void setDistancePenaltyFlag(String distancePenaltyFlag) {
        this.distancePenaltyFlag = distancePenaltyFlag;
    }

    /**
     * When true, the default values from restoreDefaults replace the configured PSO settings for
     * each run, on a separate settings object.
     */
    boolean autoParams = true;

    /**
     * Enables multi-objective setup, the Pareto CSV output and the runtime view.
     */
    private boolean paretoMode;

    private boolean disableParetoDisplay;

    /**
     * @return the autoParams
     */
    public boolean isAutoParams() {
        return autoParams;
    }

    /**
     * @param autoParams the autoParams to set
     */
    public void setAutoParams(boolean autoParams) {
        this.autoParams = autoParams;
    }

    public boolean isParetoMode() {
        return paretoMode;
    }

    public void setParetoMode(boolean paretoMode) {
        this.paretoMode = paretoMode;
    }

    /**
     * @return the disableParetoDisplay
     */
    public boolean isDisableParetoDisplay() {
        return disableParetoDisplay;
    }

    /**
     * @param disableParetoDisplay the disableParetoDisplay to set
     */
    public void setDisableParetoDisplay(boolean disableParetoDisplay) {
        this.disableParetoDisplay = disableParetoDisplay;
    }
    /**
     * Passed to initParetoMode on every Pareto run.
     */
    private boolean logParetoFront = true;

    /**
     * When true in Pareto mode, emphasis weight and index are read from design variables on every
     * trigger instead of from the stored fields.
     */
    private boolean liveTargetEmphasis;

    /**
     * @return the logParetoFront
     */
    public boolean isLogParetoFront() {
        return logParetoFront;
    }

    /**
     * @param logParetoFront the logParetoFront to set
     */
    public void setLogParetoFront(boolean logParetoFront) {
        this.logParetoFront = logParetoFront;
    }

    public boolean isLiveTargetEmphasis() {
        return liveTargetEmphasis;
    }

    public void setLiveTargetEmphasis(boolean liveTargetEmphasis) {
        this.liveTargetEmphasis = liveTargetEmphasis;
    }

    /**
     * Boxed so that readResolve can detect a missing value and restore 0.5.
     */
    private Double paretoTargetEmphasis = 0.5;

    /**
     * @return the paretoTargetEmphasis
     */
    public double getParetoTargetEmphasis() {
        return paretoTargetEmphasis;
    }

    /**
     * @param paretoTargetEmphasis the paretoTargetEmphasis to set
     */
    public void setParetoTargetEmphasis(double paretoTargetEmphasis) {
        this.paretoTargetEmphasis = paretoTargetEmphasis;
    }

    private String paretoTargetEmphasisVariable = "";

    /**
     * @return the paretoTargetEmphasisVariable
     */
    public String getParetoTargetEmphasisVariable() {
        return paretoTargetEmphasisVariable;
    }

    /**
     * @param paretoTargetEmphasisVariable the paretoTargetEmphasisVariable to
     * set
     */
    public void setParetoTargetEmphasisVariable(String paretoTargetEmphasisVariable) {
        this.paretoTargetEmphasisVariable = paretoTargetEmphasisVariable;
    }

    /**
     * 0 selects the archive's balanced solution, while 1 or 2 weights toward paretoTarget1 or
     * paretoTarget2. writeParetoRuntimeData passes index minus one to the archive.
     */
    private Integer paretoTargetEmphasisIndex = 0;

    /**
     * @return the paretoTargetEmphasisIndex
     */
    public int getParetoTargetEmphasisIndex() {
        return paretoTargetEmphasisIndex;
    }

    /**
     * @param paretoTargetEmphasisIndex the
     * paretoTargetEmphasisIndex to set
     */
    public void setParetoTargetEmphasisIndex(int paretoTargetEmphasisIndex) {
        this.paretoTargetEmphasisIndex = paretoTargetEmphasisIndex;
    }

    private String paretoTargetEmphasisIndexVariable = "";

    /**
     * @return the paretoTargetEmphasisIndexVariable
     */
    public String getParetoTargetEmphasisIndexVariable() {
        return paretoTargetEmphasisIndexVariable;
    }

    /**
     * @param paretoTargetEmphasisIndexVariable the
     * paretoTargetEmphasisIndexVariable to set
     */
    public void setParetoTargetEmphasisIndexVariable(String paretoTargetEmphasisIndexVariable) {
        this.paretoTargetEmphasisIndexVariable = paretoTargetEmphasisIndexVariable;
    }

    private String paretoTarget1 = "";

    /**
     * @return the paretoTarget1
     */
    public String getParetoTarget1() {
        return paretoTarget1;
    }

    /**
     * @param paretoTarget1 the paretoTarget1 to set
     */
    public void setParetoTarget1(String paretoTarget1) {
        this.paretoTarget1 = paretoTarget1;
    }

    private String paretoTarget2 = "";

    /**
     * @return the paretoTarget2
     */
    public String getParetoTarget2() {
        return paretoTarget2;
    }

    /**
     * @param paretoTarget2 the paretoTarget2 to set
     */
    public void setParetoTarget2(String paretoTarget2) {
        this.paretoTarget2 = paretoTarget2;
    }
    /**
     * Zero disables the neural-model test-error check in triggerIn.
     */
    private double maximumTestErrorForNeuralModel=0; // max error for the model.

    /**
     * 
     * @return the maximum test error allowed for a neural model submitted to this Optimizer
     */
    public double getMaximumTestErrorForNeuralModel() {
        return maximumTestErrorForNeuralModel;
    }
    
    /**
     * @param maximumTestErrorForNeuralModel the maximum test error allowed for a neural model submitted to this Optimizer
     *
     * @ValidationConstraint ($self >= 0)
     * @GenerateAsUIEditorVariableType com.norsavia.designer.gui.editors.VariableTextEditor
     */
    public void setMaximumTestErrorForNeuralModel (double maximumTestErrorForNeuralModel){
        this.maximumTestErrorForNeuralModel=maximumTestErrorForNeuralModel;
    }
 
 private boolean enableCustomConstraint = false;

    /**
     * @return whether the custom constraint is enabled
     */
    public boolean isEnableCustomConstraint() {
        return enableCustomConstraint;
    }

    /**
     * @param enableCustomConstraint whether the custom constraint is enabled
     *
     */
    public void setEnableCustomConstraint(boolean enableCustomConstraint) {
        this.enableCustomConstraint = enableCustomConstraint;
    }

    private String customConstraintCode = "";

    /**
     * @return the customConstraintCode
     */
    public String getCustomConstraintCode() {
        return customConstraintCode;
    }

    /**
     * @param customConstraintCode the custom constraint code
     * @GenerateAsUIType com.norsavia.designer.gui.controls.GappTextArea
     * @GenerateAsUIEditorName com.norsavia.designer.gui.editors.GappTextAreaCodeEditor
     */
    public void setCustomConstraintCode(String customConstraintCode) {
        this.customConstraintCode = customConstraintCode;
    }

    private boolean enableCustomCost = false;

    /**
     * @return whether the custom cost is enabled
     */
    public boolean isEnableCustomCost() {
        return enableCustomCost;
    }

    /**
     * @param enableCustomCost whether the custom cost is enabled
     */
    public void setEnableCustomCost(boolean enableCustomCost) {
        this.enableCustomCost = enableCustomCost;
    }

    private String customCostCode = "";

    /**
     * @return the customCostCode
     */
    public String getCustomCostCode() {
        return customCostCode;
    }

    /**
     * @param customCostCode the custom cost code
     * @GenerateAsUIType com.norsavia.designer.gui.controls.GappTextArea
     * @GenerateAsUIEditorName com.norsavia.designer.gui.editors.GappTextAreaCodeEditor
     */
    public void setCustomCostCode(String customCostCode) {
        this.customCostCode = customCostCode;
    }
    
     /**
      * Base settings for each run. triggerIn never changes this object directly and builds a new
      * one from it every time.
      */
     private PSOSettings psoSettings = new PSOSettings();
    
    /**
     * @return the psoSettings
     */
    public PSOSettings getPSOSettings() {
       return psoSettings;
    }
    
    /**
     * @param psoSettings the psoSettings to set
     * @GenerateAsUIType com.norsavia.optimizer.gui.controls.AdvancedOptimizationControlsGenerator
     * @GenerateAsUIEditorVariableType com.norsavia.optimizer.gui.controls.AdvancedOptimizationControlsGenerator
     */
    public void setPSOSettings(PSOSettings psoSettings) {
       this.psoSettings = psoSettings;
    }        
    
    /**
     * Copies run values from another instance by variable name, not by position, so values land in
     * the right slot even if the layout moved. Any slot that is not a NumberVariable is handled as
     * the optimized-inputs array and copied element by element up to the shorter length; a source
     * of 4 into a target of 3 copies 3. Afterwards the model is cleared, so the next getModel
     * loads it again.
     */
    @Override
    public void copyTransientProperties(GAppBean bean) {
        Optimizer from = (Optimizer) bean;
        // Skips copying when either instance has no variables yet, but the model is still cleared.
        if(getDesignVariables().length != 0 && from.getDesignVariables().length != 0) {
           
            int numVars = getDesignVariables().length;
            for(int i=0;i<numVars;++i) {
                if(getDesignVariables(i) instanceof NumberVariable) {
                    for(int j=0;j<from.getDesignVariables().length;++j) {
                        if(from.getDesignVariables(j) instanceof NumberVariable && from.getDesignVariables(j).getName().equals(getDesignVariables(i).getName())) {
                            try {
                                ((NumberVariable) getDesignVariables(i)).setDoubleValue(((NumberVariable) from.getDesignVariables(j)).getDoubleValue(), 0);
                            } catch (Exception ex) {
                                if (logger != null) logger.error("Error copying transient properties for Optimizer component", ex);
                            }
                        }
                    }
                }else {
                    // Both arrays are taken from each instance's own optimizedInputsIndex, since
                    // the two layouts can differ in size.
                    NumberArrayVariable fromArr = (NumberArrayVariable) from.getDesignVariables(from.optimizedInputsIndex);
                    NumberArrayVariable thisArr = (NumberArrayVariable) getDesignVariables(optimizedInputsIndex);
                    try {                      
                        for (int j = 0; j < Math.min(fromArr.getArraySize(), thisArr.getArraySize()); j++) {
                            thisArr.setDoubleValue(fromArr.getDoubleValue(j), j);
                            thisArr.setStatus(fromArr.getStatus(j), j);
                        }
                    } catch (Exception ex) {
                       if(RuntimeApp.getRunningApp()!=null) RuntimeApp.getRunningApp().getLogger().error("Optimizer copytrainsientValues", ex);
                    }
           
                   
            }
            
            
               
          }
        }
        
        //force model reload.
        model=null;
    }
   
    /**
     * Built on first use in triggerIn. Being transient, it is null after deserialization, so the
     * code is compiled again.
     */
    transient CustomConstraint customConstraint;

    transient CustomCost customCostFunction;

    transient Logger logger = null;
    transient IModel model = null;
    /**
     * Rebuilt on each optimizing Pareto run and set to null on each optimizing non-Pareto run. A
     * skipped run leaves it unchanged.
     */
    public ParetoDisplayData paretoDisplayData;
    
    /**
     * Drops a stale model and loads it again through ModelCache. A load error is logged and
     * rethrown with the file name. Every call rejects a model that is not valid, even one already
     * held.
     */
    private IModel getModel() throws Exception {
        if (model != null && model.isStale()) {
            model = null;
        }

        
        
        if (model == null) {
            try {
                
                   model = ModelCache.getModel(modelFileName);
                
            } catch (Exception ex) {
                if (logger != null) 
                    logger.error(ex.getMessage(), ex);
                throw new Exception("Unable to load model from " + modelFileName, ex);
            }
        }

        if (!model.isModelValid()) {
            throw new Exception("model \"" + model.getName() + "\" is not trained");
        }

        return model;
    }
    transient boolean modelExists = false;
    transient boolean modelExistanceChecked = false;

    /**
     * Checks that the file PlatformSettings maps the model name to exists on disk, and stores the
     * answer in modelExists.
     */
    private boolean isModelExists() {
        if (!modelExistanceChecked) {
            File modelPath = PlatformSettings.GetModelFileFromName(this.modelFileName);
            modelExists =  modelPath.exists();
        }
        return modelExists;
    }

    /**
     * @return the configured
     */
    public boolean isConfigured() 
    {
        // Every constraint and target field must name a valid number or variable, with two
        // exceptions. A blank fixed value is allowed, and the current value is required only when
        // the fixed value is blank. The distance flag, any live emphasis variables and the model
        // file must also check out.
        if (constraints != null) 
        {
            for (InputConstraint constraint : constraints) 
            {
                // The last term groups as an invalid current value combined with a blank fixed
                // value. A fixed value "" with an invalid current value fails, while a fixed value
                // "5" skips the current-value check.
                if (!getDesign().isValidNumberVariable(constraint.getMin())
                        || !getDesign().isValidNumberVariable(constraint.getMax())
                        || !getDesign().isValidNumberVariable(constraint.getInputFixed())
                        || (!getDesign().isValidNumberVariable(constraint.getFixedValue()) && !constraint.getFixedValue().equals(""))
                        || !getDesign().isValidNumberVariable(constraint.getMinPercentChangeForSignificance())
                        || (!getDesign().isValidNumberVariable(constraint.getCurrentValue())) && constraint.getFixedValue().equals("")) 
                {
                    return false;
                }
            }
        }
        if (targets != null) 
        {
            for (OutputTarget target : targets) 
            {
                if (!getDesign().isValidNumberVariable(target.getObjectiveType())
                        || !getDesign().isValidNumberVariable(target.getObjectiveWeight())) 
                {
                    return false;
                }
                try 
                {
                    // Type 3 needs one extra parameter and type 4 needs two. If the type does not
                    // parse as an integer, these checks are skipped, since validity was already
                    // checked above.
                    int objectiveType = Integer.parseInt(target.getObjectiveType().trim());
                    if (objectiveType == 3 || objectiveType == 4)
                    {
                        if (!getDesign().isValidNumberVariable(target.getObjectiveParameter())) 
                        {
                            return false;
                        }
                    }
                    if (objectiveType == 4)
                    {
                        if (!getDesign().isValidNumberVariable(target.getObjectiveSecondParameter())) 
                        {
                            return false;
                        }
                    }
                } 
                catch (NumberFormatException e) 
                { }
            }
        }

        if (!getDesign().isValidNumberVariable(distancePenaltyFlag)) 
        {
            return false;
        }
        
        if (paretoMode && liveTargetEmphasis) 
        {

            if (!getDesign().isValidNumberVariable(paretoTargetEmphasisVariable)) 
            {
                return false;
            }
            if (!getDesign().isValidNumberVariable(paretoTargetEmphasisIndexVariable)) 
            {
                return false;
            }
        }
        
        // Even when every variable check passes, both arrays must be set and the model file must
        // exist.
        return (constraints != null) && (targets != null) && isModelExists();
    }

    /**
     * Collects the names this component reads, following the rules of isConfigured. Blank fixed
     * and current values are left out, and objective parameters are added only for types 3 and 4.
     * The emphasis variables are not listed.
     */
    public String[] getReferencedVariables() {
        ArrayList<String> retlist = new ArrayList<String>();
        if (constraints != null) {
            for (InputConstraint constraint : constraints) {
                retlist.add(constraint.getMin());
                retlist.add(constraint.getMax());
                retlist.add(constraint.getInputFixed());
                retlist.add(constraint.getMinPercentChangeForSignificance());
                if (!constraint.getFixedValue().trim().equals("")) {
                    retlist.add(constraint.getFixedValue());
                }
                if (!constraint.getCurrentValue().trim().equals("")) {
                    retlist.add(constraint.getCurrentValue());
                }
            }
        }
        if (targets != null) {
            for (OutputTarget target : targets) {
                retlist.add(target.getObjectiveType());
                retlist.add(target.getObjectiveWeight());
                try {
                    int objectiveType = Integer.parseInt(target.getObjectiveType().trim());
                    if (objectiveType == 3 || objectiveType == 4) {
                        retlist.add(target.getObjectiveParameter());
                    }

                    if (objectiveType == 4) {
                        retlist.add(target.getObjectiveSecondParameter());
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
        retlist.add(distancePenaltyFlag);
        return retlist.toArray(new String[retlist.size()]);
    }

    /**
     * Provides the variables for live display at runtime; the optimized
     * inputs array variable is left out.
     *
     * @return the set of Variables (as String) for display
     */
    public String[] getLiveDisplayVariableNames() {
        // Returns one name fewer than the variable count, leaving out the optimized-inputs array.
        // With 7 variables, entries 0 to 4 come from variables 0 to 4, and the last entry comes
        // from variable 6, the final cost.
        if (this.getDesignVariables().length == 0) {
            return new String[0];
        }
        String[] retval = new String[this.getDesignVariables().length - 1];
        for (int i = 0; i < retval.length - 1; ++i) {
            retval[i] = this.getDesignVariables(i).getUniqueName();
        }
        retval[retval.length - 1] = this.getDesignVariables(this.getDesignVariables().length - 1).getUniqueName();
        return retval;
    }

    @Override
    public String[] getSearchKeywords() {
        ArrayList<String> words = new ArrayList<String>();

        words.addAll(Arrays.asList(super.getSearchKeywords()));
        words.add(distancePenaltyFlag);

        words.add(paretoTargetEmphasisVariable);
        words.add(paretoTargetEmphasisIndexVariable);

        words.add(modelFileName);

        if (constraints != null) {
            for (InputConstraint ic : constraints) {
                words.addAll(ic.getSearchKeywords());
            }
        }
        if (targets != null) {
            for (OutputTarget tg : targets) {
                words.add(tg.getName());
            }
        }

        if (enableCustomConstraint) {
            words.add(customConstraintCode);
        }
        if (enableCustomCost) {
            words.add(customCostCode);
        }

        return words.toArray(new String[words.size()]);
    }

    /**
     * Compares only the fields listed here plus the base class. Pareto options, PSO settings, the
     * distance flag, autoParams and the model error limit are not part of the comparison.
     */
    @Override
    public boolean hasSameConfiguration(GAppBean other) {
        Optimizer oth = (Optimizer) other;
        return TextUtils.deepEquals(this.constraints, oth.constraints)
                && TextUtils.equals(this.modelFileName, oth.modelFileName)
                && this.optimizeOnlyInputChanges == oth.optimizeOnlyInputChanges
                && TextUtils.deepEquals(this.targets, oth.targets)
                && this.enableCustomConstraint == oth.enableCustomConstraint
                && this.enableCustomCost == oth.enableCustomCost
                && TextUtils.equals(this.customConstraintCode, oth.customConstraintCode)
                && TextUtils.equals(this.customCostCode, oth.customCostCode)
                && super.hasSameConfiguration(other);
    }

    /**
     * The view is offered only for a configured component in Pareto mode with the display not
     * disabled.
     */
    public boolean isRuntimeViewEnabled() {
        return isConfigured() && paretoMode && !disableParetoDisplay;
    }

    /**
     * The panel receives the CSV path that writeParetoRuntimeData writes, together with the two
     * target names used as labels.
     */
    public RuntimeViewPanel getRuntimeViewPanel(IAppRuntimeData data, ILinkListener linkListener) {
        return new ParetoDisplay(getPersistFile(), paretoTarget1, paretoTarget2);
    }

    /**
     * Overwrites the CSV on each optimizing Pareto run. The first row holds the Pareto target
     * names, and each following row holds the costs of one archive member, with the chosen best
     * solution appended last. With names "a" and "b", the header is "a,b". Errors while opening
     * the file propagate to triggerIn and lead to Failure.
     */
    private void writeParetoRuntimeData(OptimizationContext ctx) throws IOException {
        File outFile = getPersistFile();
        File parentDir = outFile.getParentFile();
        if (ctx.isParetoMode() && parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outFile))) {
            int numCols = ctx.getParetoTargetNames().length;

            for (int i = 0; i < numCols; ++i) {
                writer.write(ctx.getParetoTargetNames()[i] + ((i < numCols - 1) ? "," : ""));
            }
            writer.newLine();

            try {
                if (ctx.isParetoMode()) {
                    // Clones the member list so that appending the best solution does not change
                    // the archive's own list.
                    ArrayList<ParetoMember> members = (ArrayList<ParetoMember>) ((MOSwarm) ctx.getSwarm()).getArchive().getMembers().clone();
                    ParetoMember best;
                    // The stored index is 1-based for the targets, so an index of 2 asks the
                    // archive for its target 1.
                    if (paretoTargetEmphasisIndex > 0) {
                        best = ((MOSwarm) ctx.getSwarm()).getArchive().getManuallyDefinedSolution(paretoTargetEmphasis, paretoTargetEmphasisIndex - 1);
                    } else {
                        best = ((MOSwarm) ctx.getSwarm()).getArchive().getBalancedSolution();
                    }

                    members.add(best);

                    for (ParetoMember member : members) {
                        // Each member's costs come from the context, one value per target column,
                        // separated by commas with no trailing comma.
                        double[] costs = ctx.populateParetoCosts(member);
                        for (int i = 0; i < numCols; ++i) {
                            writer.write(costs[i] + ((i < numCols - 1) ? "," : ""));
                        }
                        writer.newLine();
                    }
                }
            } catch (IOException ex) {
                logger.error("error writing Pareto optimization results:", ex);
            }
        }
    }

    private File getPersistFile() {
        // The file is named after the component inside the design's runtime folder, so renaming
        // the component changes the path.
        return new File(getDesign().getRuntimeFolder(), getName() + ".csv");
    }    
}
