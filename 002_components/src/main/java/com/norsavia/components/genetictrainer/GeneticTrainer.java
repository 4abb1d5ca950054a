package com.norsavia.components.genetictrainer;

import com.norsavia.common.InMemPatternSet;
import com.norsavia.common.PatternSet;
import com.norsavia.common.PlatformSettings;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.IProvideLiveDisplayVariables;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.models.ModelCache;
import com.norsavia.models.ModelFile;
import com.norsavia.models.genetictrainer.GeneticTrainerConfig;
import com.norsavia.models.genetictrainer.TrainerResultItem;
import com.norsavia.models.genetictrainer.runtime.GeneticTrainerApp;
import com.norsavia.models.genetictrainer.runtime.GeneticTrainerResultItemComparator;
import com.norsavia.models.genetictrainer.runtime.SingleTrainTask;
import com.norsavia.models.neuralnet.NeuralNetModel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * This component allows a model to be optimized using a genetic algorithm.
 * It provides a configurable genetic trainer (GeneticTrainerConfig) and runs genetic trainer
 * instances.  When an instance is complete the model is modified in place.
 */
public class GeneticTrainer extends AbstractGAppBean implements IProvideLiveDisplayVariables {

    /**
     * Only the configuration, model name, start time and option flags are serialized; the runtime
     * app and design variables are rebuilt after loading.
     */
    private static final long serialVersionUID = 1L;

    // configuration variables
    private GeneticTrainerConfig config;        // configuration of the GeneticTrainerApp
    private String modelName = "";                // name of the model to replace

    // state and operational variables
    private long timeStarted;           // time in MS when the GeneticTrainerApp was started (used to calculate HoursRunning design variable)
    /**
     * Transient, so it is null after deserialization and the next trigger creates a fresh app. A
     * run in progress does not survive save and reload.
     */
    private transient GeneticTrainerApp trainerApp; // runtime app running trainer instance


    // design variables
    private static final String MODELS_TESTED_VAR = "ModelsTested";
    private static final String TIME_RUNNING_VAR = "HoursRunning";
    /**
     * Transient; readResolve recreates both variables because they come back null after
     * deserialization.
     */
    private transient NumberVariable modelsTested;
    private transient NumberVariable timeRunning;

    /**
     * Initialize.
     */
    public GeneticTrainer() {

        // The output port order matters: triggerIn fires index 0 for Success and index 1 for
        // Failure.
        TriggerInput inPort = new TriggerInput("Genetic Trainer", this, "triggerIn");
        TriggerOutput goodPort = new TriggerOutput("Success");
        TriggerOutput badPort = new TriggerOutput("Failure");
        setTriggerInputs(new TriggerInput[]{inPort});
        setTriggerOutputs(new TriggerOutput[]{goodPort, badPort});

        // Design variables must exist before the first trigger, because triggerIn and
        // getLiveDisplayVariableNames use them without null checks.
        updateDesignVariables();
        createConfig();
    }

    public void updateDesignVariables() {
        // initialize design variables
        modelsTested = new NumberVariable(this, MODELS_TESTED_VAR, "models tested", 0);
        timeRunning = new NumberVariable(this, TIME_RUNNING_VAR, "hours running", 0);
        setDesignVariables(new DesignVariable[]{modelsTested, timeRunning});
    }

    /**
     * {@inheritDoc}
     */
    public String[] getLiveDisplayVariableNames() {
        return new String[]{modelsTested.getUniqueName(), timeRunning.getUniqueName()};
    }

    /**
     * Creates the config with default values
     */
    private void createConfig() {
        // Default configuration with stopping criteria turned on. The customizer replaces it on
        // commit with a copy that has a name.
        config = new GeneticTrainerConfig("");
        config.setUseStoppingCriteria(true);
        config.setStoppingCriteriaOption(1);
        config.setStoppingCriteria(168);
    }

    /**
     * Trigger in method.  If a trainer is not running, a new one is started.
     * If a trainer is running its progress is checked.  If it has finished the newly trained model is saved
     * over the old if new model is an improvement.  Old model can also be backed up.
     * @param context the context
     * @throws Exception
     */
    public void triggerIn(TriggerContext context) throws Exception {
        try {
            // setConfigured(false) is called at the start of every customizer commit, so a failed
            // or cancelled commit routes triggers to Failure here.
            if (!isConfigured()) {
                context.getLogger().info("GeneticTrainer {} not configured", name);
                getTriggerOutputs()[1].processTrigger(this, context);
                return;
            }
            if (!variablesResolved) {
                resolveVariables();
            }

            if (trainerApp == null) {
                trainerApp = new GeneticTrainerApp(config, context.getLogger());
            }

            boolean updateModel = false;

            // if app is not running, then start it
            if (!trainerApp.isRunning()) {
                // The app is idle but has not completed, so the previous run either never started
                // or stopped early. Results are cleared only when it never started; a restart
                // after a failure keeps them.
                if (!trainerApp.isComplete()) {
                    if (trainerApp.wasStarted()) {
                        context.getLogger().error("GeneticTrainer {} did not complete successfully, trying to restart", name);
                        // else it was never started
                    } else {
                        // make sure results are clear
                        trainerApp.clearResults();

                    }
                    context.getLogger().info("starting genetic trainer {}", name);
                    timeStarted = System.currentTimeMillis();
                    trainerApp.start();
                    // Starting a run counts as Success, and the first evaluation happens on a
                    // later trigger.
                    getTriggerOutputs()[0].processTrigger(this, context);
                    return;
                } else {
                    // The flags are reset so this finished run is scored only once. The start call
                    // after the update begins a new run.
                    trainerApp.setComplete(false);
                    trainerApp.setStarted(false);
                    updateModel = true;
                }
            } else {
                context.getLogger().info("genetic trainer {} running, {} models tested",
                        name, trainerApp.getModelsTested());
            }

            // update design variables
            modelsTested.setIntValue(trainerApp.getModelsTested());
            // Milliseconds are converted to hours. For example, 5,400,000 ms / 1000 / 3600 = 1.5
            // hours.
            timeRunning.setDoubleValue(((System.currentTimeMillis() - timeStarted) / 1000.0) / 3600.0);

            if (!updateModel) {
                getTriggerOutputs()[0].processTrigger(this, context);
                return;
            } else {
                // do update
                NeuralNetModel origModel = (NeuralNetModel) ModelCache.getModel(modelName);
                // The first result item is taken as the best candidate. An empty result list
                // throws here and leads to Failure.
                NeuralNetModel newModel = trainerApp.getResultSet().getResultItems().get(0).loadModel();

                // calculate fitness of both

                // (1) calculate metrics for both models

                // (1a) new model
                TrainerResultItem topResult = trainerApp.getResultSet().getResultItems().get(0);

                // (1b) original model

                boolean replaceModel = true;

                // get the trainer PS
                PatternSet patternSet = trainerApp.loadPatternSet(origModel.getModelConfig().getInputNormType(),
                        origModel.getModelConfig().getOutputNormType());

                // de-normalize and sort the PS
                double[][] denormalizedPatterns = InMemPatternSet.deNormalizeRows(patternSet,
                        origModel.getModelConfig().getInputNormType(),
                        origModel.getModelConfig().getOutputNormType(),
                        origModel.getInputMins(), origModel.getInputMaxs(),
                        new double[]{origModel.getOutputMins()[0]}, new double[]{origModel.getOutputMaxs()[0]});
                // The original model is scored on the same pattern set the trainer loaded, using
                // its own normalization types, so both fitness values see the same data.
                double[][] sortedPatterns = SingleTrainTask.getSortedPatterns(patternSet, denormalizedPatterns);

                // get the Dccs for the original network
                double[] origDcc = SingleTrainTask.getDccs(config.getDccFitnessDeadBands(), origModel, sortedPatterns, true);

                // The final flag selects between the train and test errors, matching how the log
                // lines below label them.
                double origTrainError = origModel.getOutputNetworks(0).GetAverageNetworkError(patternSet, origModel.getOutputRange(0), true, true);
                double origTestError = origModel.getOutputNetworks(0).GetAverageNetworkError(patternSet, origModel.getOutputRange(0), true, false);

                // The original is scored with the top result's selected genes, so both fitness
                // values use the same weighting. Only the metrics differ.
                double origFitness = GeneticTrainerResultItemComparator.CalculateFitness(config, topResult.getSelectedGenes(),
                        origDcc, origTrainError, origTestError);

                double newFitness = GeneticTrainerResultItemComparator.CalculateFitness(config, topResult.getSelectedGenes(),
                        topResult.getDcc(), topResult.getTrainError(), topResult.getTestError());

                context.getLogger().info("orig train error {}", origTrainError);
                context.getLogger().info("orig test error {}", origTestError);
                context.getLogger().info("orig dcc {}", Arrays.toString(origDcc));
                context.getLogger().info("new train error {}", topResult.getTrainError());
                context.getLogger().info("new test error {}", topResult.getTestError());
                context.getLogger().info("new dcc {}", Arrays.toString(topResult.getDcc()));

                context.getLogger().info("GeneticTrainer for model \"{}\" is complete", modelName);
                context.getLogger().info("original fitness is {}, best new fitness is {}",
                        origFitness, newFitness);

                // A higher fitness counts as better. A tie keeps the original. When
                // replaceOnlyIfBetter is off, the new model always replaces it.
                if (replaceOnlyIfBetter && origFitness >= newFitness) {
                    replaceModel = false;
                }

                if (replaceModel) {
                    // The original model is renamed before it is saved. The backup gets a name
                    // like "<model>_backup_yyyy-MM-dd_HH-mm-ss", so two backups made within the
                    // same second share a name.
                    if (saveBackup) {
                        // save the original replacing model with new name
                        origModel.setName(origModel.getName() + "_backup_" +
                                new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()));
                        File backupFile = PlatformSettings.GetModelFileFromName(origModel.getName());
                        context.getLogger().info("saving backup of current version of model as \"{}\"", backupFile.getName());
                        ModelFile modelFile = new ModelFile(origModel);
                        modelFile.saveModel();
                    }
                    // The new model takes over the original name and is written to that name's
                    // file, overwriting the current model in place.
                    newModel.setName(modelName);
                    newModel.setDescription("Genetic Trainer Result");
                    ModelFile modelFile = new ModelFile(newModel);
                    File file = PlatformSettings.GetModelFileFromName(modelName);
                    modelFile.saveModel(file);
                    context.getLogger().info("saving new model to \"{}\"", file.getName());
                } else {
                    context.getLogger().info("not saving new model - current model is still the best");
                }
            }

            // clear results
            trainerApp.clearResults();

            // re-start the trainer
            trainerApp.start();

            // return
            getTriggerOutputs()[0].processTrigger(this, context);

        } catch (Exception ex) {
            // Any exception is logged together with its stack trace. The trainer is not restarted
            // on this path.
            context.getLogger().error("error in Genetic Trainer {}", name, ex);
            getTriggerOutputs()[1].processTrigger(this, context);
        }
    } // end triggerIn

    // DESIGN MODEL VARIABLES

    @Override
    public void designComponentNameChanged(String oldName, String newName) {
        // nothing to do
    }

    /**
     * Return list of search keywords to use.  Called by component palette.
     */
    @Override
    public String[] getSearchKeywords() {
        ArrayList<String> words = new ArrayList<>();
        words.addAll(Arrays.asList(super.getSearchKeywords()));
        // The result is just a copy of the inherited keywords; nothing is added.
        return words.toArray(new String[words.size()]);
    }

    /**
     * Transient, so it is false after deserialization and resolveVariables runs again on the next
     * trigger.
     */
    transient boolean variablesResolved;

    /**
     * Marks the variables as resolved.
     * This is called when the component is executed for the first time.
     * @throws Exception
     */
    private void resolveVariables() throws Exception {
        variablesResolved = true;
    } // end resolveVariables

    // STATE VARIABLES

    private boolean configured = false;

    public void setConfigured(boolean val) {
        this.configured = val;
    }

    public boolean isConfigured() {
        return configured;
    }


    // SERIALIZATION

    private Object readResolve() {
        // An instance deserialized without a config gets the defaults. The transient design
        // variables are always recreated.
        if (config == null) {
            createConfig();
        }
        updateDesignVariables();
        return this;
    }

    // GETTERS/SETTERS

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public GeneticTrainerConfig getConfig() {
        return config;
    }

    public void setConfig(GeneticTrainerConfig config) {
        this.config = config;
    }

    private boolean blocking = true;

    public boolean isBlocking() {
        return this.blocking;
    }

    public void setBlocking(boolean val) {
        blocking = val;
    }

    private boolean replaceOnlyIfBetter = true;

    public boolean isReplaceOnlyIfBetter() {
        return this.replaceOnlyIfBetter;
    }

    public void setReplaceOnlyIfBetter(boolean val) {
        replaceOnlyIfBetter = val;
    }

    private boolean saveBackup = true;

    public boolean isSaveBackup() {
        return this.saveBackup;
    }

    public void setSaveBackup(boolean val) {
        saveBackup = val;
    }

}
