/*
 * Trains a compound neural model named by modelName when its "Train" input fires. It copies
 * selected settings from its own TrainingConfig into the model's config and starts training. It
 * then polls flags that its own NeuralNetTrainingListener callbacks set, stopping when training
 * completes, an error is reported or a time limit runs out. Afterwards it restores the model's
 * config, saves the model only if training succeeded and the file was not changed meanwhile,
 * publishes per-cluster errors and the cluster count into its three design variables, and may
 * rotate the training file. It fires output 0 on success and output 1 otherwise. On
 * deserialization readResolve substitutes a NeuralTrainer, and triggerIn forwards to it.
 */
package com.norsavia.components.compoundneuraltrainer;

import com.norsavia.common.Data;
import com.norsavia.common.PatternSet;
import com.norsavia.common.PlatformSettings;
import com.norsavia.components.neuraltrainer.NeuralTrainer;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.NumberArrayVariable;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.models.IModel;
import com.norsavia.models.ModelFile;
import com.norsavia.models.compoundneural.CompoundNeuralModel;
import com.norsavia.models.neuralnet.ModelConfig;
import com.norsavia.models.neuralnet.NeuralNetTrainingListener;
import com.norsavia.models.neuralnet.TrainingConfig;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.ReasonsCounter;
import com.norsavia.utils.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.logging.log4j.Logger;

public class CompoundNeuralTrainer extends AbstractGAppBean
        implements NeuralNetTrainingListener {
    private static final long serialVersionUID = 1L;
    
    protected String modelName;
    /**
     * @return the modelName
     */
    public String getModelName() {
        return modelName;
    }

    /**
     * @param modelName the modelName to set
     */
    public void setModelName(String modelName) {
        this.modelName = modelName;
    }
    
    /** Creates a new instance of CompoundNeuralTrainer */
    public CompoundNeuralTrainer() {
        // The field initializer has already run before this body, so this replaces that
        // TrainingConfig with another default one.
        trainingConfig = new TrainingConfig();
        // The input calls the method named "triggerIn" on this bean; output order matters, since
        // triggerIn fires index 0 on success and index 1 on failure.
        TriggerInput inPort = new TriggerInput ("Train", this, "triggerIn");
        TriggerOutput outPort = new TriggerOutput("Training Complete");
        TriggerOutput failPort = new TriggerOutput("Training Failed");
        setTriggerInputs(new TriggerInput[] {inPort});
        setTriggerOutputs(new TriggerOutput[] {outPort, failPort});
        try {
            // A failure here is only printed, so the bean is still created, possibly without
            // design variables.
            updateDesignVariables();
        }
        catch(Exception ex) {
            ex.printStackTrace(System.err);
        }
    }
    
    
    public void updateDesignVariables() {
        // Order is fixed: triggerIn and copyTransientProperties reach these by index 0, 1 and 2
        // and cast them to these exact types.
        setDesignVariables(new DesignVariable[] {
                new NumberArrayVariable(this, "AverageTrainError",
                    "Average Train Error of all clusters",
                    new double[]{0.0}),
                new NumberArrayVariable(this, "AverageTestError",
                    "Average Test Error of all clusters",
                    new double[]{0.0}),
                new NumberVariable(this, "NumClusters",
                    "Number of cluster models (exluding the default model)",
                    0)
        });
    }
    
    /**
     * Rebuilding replaces the variables, so values from earlier runs reset to 0.0 and 0.
     */
    public void postPropertiesUpdate() {
        try {
            updateDesignVariables();
        }
        catch(Exception ex) {
            ex.printStackTrace(System.err);
        }
    }
    
    private Object readResolve() {
        // Deserialization yields a NeuralTrainer built from this bean instead of this bean, and
        // the field keeps the link so later triggers on this instance are forwarded.
        return resolved = new NeuralTrainer(this);
    }

    /** The NeuralTrainer this bean was replaced by on loading; its "Train" input still calls this bean. */
    private transient NeuralTrainer resolved;
    
    //Properties for training
    protected TrainingConfig trainingConfig = new TrainingConfig();
    
    /**
     * triggerIn does not read these older settings and takes its values from trainingConfig, but
     * hasSameConfiguration still compares them.
     */
    @Deprecated protected String trainingDataFile;
    @Deprecated protected int testDataPercent = 5;
    @Deprecated protected int maxEpoch = 10000;
    @Deprecated protected double errorToStopTraining = 0.0001;
    @Deprecated protected int maxTrainingTimeInMinutes = 60;
    @Deprecated private ModelConfig modelConfig;
    
    /**
     * When true, a successful run renames the training file into a numbered history series.
     */
    protected boolean rotateTrainingFile = false;
    /**
     * Number of numbered history files kept, with suffixes _1 to this value.
     */
    protected int trainingFileRotateHistory = 10;
    /**
     * Taken from the trigger context on each run; stays null until the first run, which is why
     * errorInTraining checks it.
     */
    private transient Logger logger;
    
    
    /**
     * @return the trainingConfig
     */
    public TrainingConfig getTrainingConfig() {
        return trainingConfig;
    }

    /**
     * @param trainingConfig the trainingConfig to set
     */
    public void setTrainingConfig(TrainingConfig trainingConfig) {
        this.trainingConfig = trainingConfig;
    }

    /**
     * @return the trainingDataFile
     */
    @Deprecated
    public String getTrainingDataFile() {
        return trainingDataFile;
    }

    /**
     * @param trainingDataFile the trainingDataFile to set
     */
    @Deprecated
    public void setTrainingDataFile(String trainingDataFile) {
        this.trainingDataFile = trainingDataFile;
    }

    /**
     * @return the testDataPercent
     */
    @Deprecated
    public int getTestDataPercent() {
        return testDataPercent;
    }

    /**
     * @param testDataPercent the testDataPercent to set
     */
    @Deprecated
    public void setTestDataPercent(int testDataPercent) {
        this.testDataPercent = testDataPercent;
    }

    /**
     * @return the maxEpoch
     */
    @Deprecated
    public int getMaxEpoch() {
        return maxEpoch;
    }

    /**
     * @param maxEpoch the maxEpoch to set
     */
    @Deprecated
    public void setMaxEpoch(int maxEpoch) {
        this.maxEpoch = maxEpoch;
    }

    /**
     * @return the errorToStopTraining
     */
    @Deprecated
    public double getErrorToStopTraining() {
        return errorToStopTraining;
    }

    /**
     * @param errorToStopTraining the errorToStopTraining to set
     */
    @Deprecated
    public void setErrorToStopTraining(double errorToStopTraining) {
        this.errorToStopTraining = errorToStopTraining;
    }

    /**
     * @return the maxTrainingTimeInMinutes
     */
    @Deprecated
    public int getMaxTrainingTimeInMinutes() {
        return maxTrainingTimeInMinutes;
    }

    /**
     * @param maxTrainingTimeInMinutes the maxTrainingTimeInMinutes to set
     */
    @Deprecated
    public void setMaxTrainingTimeInMinutes(int maxTrainingTimeInMinutes) {
        this.maxTrainingTimeInMinutes = maxTrainingTimeInMinutes;
    }

    /**
     * @return the modelConfig
     */
    @Deprecated
    public ModelConfig getModelConfig() {
        return modelConfig;
    }

    /**
     * @return the rotateTrainingFile
     */
    public boolean isRotateTrainingFile() {
        return rotateTrainingFile;
    }

    /**
     * @param rotateTrainingFile the rotateTrainingFile to set
     */
    public void setRotateTrainingFile(boolean rotateTrainingFile) {
        this.rotateTrainingFile = rotateTrainingFile;
    }

    /**
     * @return the trainingFileRotateHistory
     */
    public int getTrainingFileRotateHistory() {
        return trainingFileRotateHistory;
    }

    /**
     * @param trainingFileRotateHistory the trainingFileRotateHistory to set
     */
    public void setTrainingFileRotateHistory(int trainingFileRotateHistory) {
        this.trainingFileRotateHistory = trainingFileRotateHistory;
    }

    
    
    
    @Override
    public String[] getSearchKeywords() {
        ArrayList<String> words = new ArrayList<String>();
        // Adds the model name to the inherited keywords only when it is set.
        words.addAll(Arrays.asList(super.getSearchKeywords()));
        if(modelName != null)
            words.add(modelName);
        return words.toArray(new String[words.size()]);
    }
    
    /**
     * The model trained by the current run; it is replaced on every trigger.
     */
    private transient CompoundNeuralModel nnet;
    
    public void triggerIn(TriggerContext context) throws Exception {
        // Set only on an instance that went through readResolve; the replacement trainer then does
        // the work.
        if(resolved != null) {
            resolved.triggerIn(context);
            return;
        }
        
        File modelFileFile = PlatformSettings.GetModelFileFromName(modelName);
        // Captured before loading, so a later edit to the file during training can be detected by
        // comparing timestamps.
        long modelTimestamp = modelFileFile.lastModified();
        ModelFile modelFile = new ModelFile(modelName);
        IModel model = modelFile.getModel();
        
        boolean trainingSuccessful = false;
        logger = context.getLogger();
        // Any other model type takes the else branch and fires the failure output.
        if(model instanceof CompoundNeuralModel) {
            nnet = (CompoundNeuralModel) model;
            //first check to see whether training data exists
            if(!new File(trainingConfig.getTrainDataFile()).exists()) {
                context.getLogger().error("Neural Trainer ({}) : Training data " +
                        "file {} doesn't exists.", name,
                        trainingConfig.getTrainDataFile());
            }
            else {
                // Registering this bean makes the model's callbacks set errorDuringTraining and
                // trainingComplete, which the wait loop below reads.
                nnet.setTrainingListener(this);
                nnet.setLogger(logger);
                // Reset per run so a completion flag from an earlier run cannot end this wait
                // early.
                this.trainingComplete = false;

                //update some properties for training
                TrainingConfig originalTrainingConfig = new TrainingConfig(nnet.getTrainingConfig());
                nnet.getTrainingConfig().setAutoStopIfErrorDecrease(
                        trainingConfig.isAutoStopIfErrorDecrease());
                nnet.getTrainingConfig().setAutoStopErrorDecrease(
                        trainingConfig.getAutoStopErrorDecrease());
                nnet.getTrainingConfig().setAutoStopIterations(
                        trainingConfig.getAutoStopIterations());
                nnet.getTrainingConfig().setTrainDataFile(
                        trainingConfig.getTrainDataFile());
                nnet.getTrainingConfig().setTestDataPercent(
                        trainingConfig.getTestDataPercent());
                nnet.getTrainingConfig().setMaxIterations(
                        trainingConfig.getMaxIterations());

                // Cleared before starting so only errors reported by this run count.
                errorDuringTraining = false;
                nnet.startTraining(true);


                // For example, 60 minutes gives 3600 seconds; each pass sleeps 2 seconds and
                // subtracts 2, so the loop runs at most 1800 times. A limit of 0 or less skips the
                // wait and goes straight to the timeout branch.
                int maxSecondsToWait = nnet.getTrainingConfig().getMaxTrainingTimeInMinutes() * 60;
                while (!this.errorDuringTraining && !this.trainingComplete
                        && maxSecondsToWait > 0) {
                    Thread.sleep(2000);
                    maxSecondsToWait -= 2;
                }
                // Timeout is reported only when no error was flagged; the inner loop repeats the
                // stop request until the model says it is no longer training.
                if(!this.errorDuringTraining && maxSecondsToWait <= 0) {
                    context.getLogger().error("Training stopped after {} minutes for model {}",
                            nnet.getTrainingConfig().getMaxTrainingTimeInMinutes(), modelName);
                
                    //stop training, before the model gets saved.
                    while(nnet.isCurrentlyTraining()) {
                        nnet.stopCurrentTraining();
                    }
                }
                //reset properties changed for training
                nnet.setTrainingConfig(originalTrainingConfig);
                
                // Looked up again to read the file's current modification time for the comparison
                // below.
                modelFileFile = PlatformSettings.GetModelFileFromName(modelName);
                // The model is saved only if its file is unchanged since the run began. Otherwise
                // edits made meanwhile are kept and this run's result is discarded.
                // A failed run would save the model untrained, so it is not saved.
                if(errorDuringTraining)
                    logger.info("{} skipping model save - training failed", name);
                else if(modelTimestamp == modelFileFile.lastModified())
                    modelFile.saveModel();
                else
                    logger.info("{} skipping model save because model has been modified", name);
                // Errors and cluster count are published only after a run without a reported
                // error; otherwise the variables keep earlier values.
                if(!errorDuringTraining) {
                    double[] trainError = nnet.getTrainErrors();
                    double[] testError = nnet.getTestErrors();

                    long curTime = System.currentTimeMillis();
                    // Each cluster's error becomes one Data entry, all stamped with the same
                    // current time and a third argument of 0.
                    Data[] trainErrorData = new Data[trainError.length];
                    for (int i = 0; i < trainErrorData.length; i++) {
                        trainErrorData[i] = new Data(curTime, trainError[i],
                                0);
                    }
                    Data[] testErrorData = new Data[testError.length];
                    for (int i = 0; i < testErrorData.length; i++) {
                        testErrorData[i] = new Data(curTime, testError[i],
                                0);
                    }
                    ((NumberArrayVariable)getDesignVariables(0)).setData(trainErrorData);
                    ((NumberArrayVariable)getDesignVariables(1)).setData(testErrorData);
                    ((NumberVariable)getDesignVariables(2)).setDoubleValue(
                            nnet.getElements().length);
                }
                // Rotation runs only after a successful run. It moves the file just trained on.
                if(!errorDuringTraining && this.isRotateTrainingFile())
                    rotateTrainingDataFile(context.getLogger());

                // The only place trainingSuccessful becomes true, which decides between output 0
                // and 1.
                if(!errorDuringTraining) {
                    logger.info("Compound Neural Trainer ({}) : Training completed successfully.", name);
                    trainingSuccessful = true;

                }
                else {
                    logger.info("Compound Neural Trainer ({}) : Error in training.", name);
                }
            }
        }
        else {
            context.getLogger().error("Invalid model {} provided for NeuralTrainer {}",
                    modelName, name);
        }
        // Both the missing-file and wrong-model cases reach here with trainingSuccessful false.
        if(trainingSuccessful) {
            //process the output
            getTriggerOutputs()[0].processTrigger(this, context);
        }
        else {
            getTriggerOutputs()[1].processTrigger(this, context);
        }
    }
    
    @Override
    public void copyTransientProperties(GAppBean bean) {
        // The argument must be a CompoundNeuralTrainer; this cast is outside the try, so a
        // different type throws to the caller.
        CompoundNeuralTrainer from = (CompoundNeuralTrainer) bean;
        try {
            // Copies the two error arrays (indices 0 and 1) and then the cluster count; any
            // failure is logged and the rest is skipped.
            for(int i=0; i < 2; i++) {
                ((NumberArrayVariable)getDesignVariables(i)).setData(
                        ((NumberArrayVariable)from.getDesignVariables(i)).getData());
            }
            ((NumberVariable)getDesignVariables(2)).setIntValue(
                        ((NumberVariable)from.getDesignVariables(2)).getIntValue());
        }
        catch(Exception ex) {
            GriffinLogger.error("error refreshing neural trainer: " + ex.getMessage());
        }
    }
        
    private void rotateTrainingDataFile(Logger logger) {
        // Example with history 10 and data file train.csv: train_10.csv is deleted, train_9 to
        // train_1 are each shifted up by one, then train.csv becomes train_1.csv. Failed renames
        // inside the loop are ignored; only the last rename is checked.
        File oldestFile = getRotateHistoryFile(this.trainingFileRotateHistory);
        if(oldestFile.exists())
            oldestFile.delete();
        
        //now rename other files
        for(int i=this.trainingFileRotateHistory-1; i > 0; i--) {
            File oldFile = getRotateHistoryFile(i);
            File newFile = getRotateHistoryFile(i+1);
            if(oldFile.exists())
                oldFile.renameTo(newFile);
        }
        File curFile = new File(trainingConfig.getTrainDataFile());
        File histFile = getRotateHistoryFile(1);
        if(!curFile.renameTo(histFile))
            logger.error("Unable to rename {} to {}", curFile.toString(), histFile.toString());
    }

    /**
     * Puts _n before the last dot when it is past the first character: "train.csv" with 3 gives
     * "train_3.csv", while "train" and ".data" get "_3" appended at the end.
     */
    private File getRotateHistoryFile(int history) {
        String retval = trainingConfig.getTrainDataFile();
        if(retval.lastIndexOf(".") > 0) {
            String withoutExt = retval.substring(0, retval.lastIndexOf("."));
            String ext = retval.substring(retval.lastIndexOf("."));
            retval = withoutExt + "_" + history + ext;

        }
        else {
            retval += "_" + history;
        }
        return new File(retval);
    }
    
    /**
     * @return true if trainer has been configured
     */
    public boolean isConfigured() {
        // Counts as configured only when the name is not blank and its model file exists; any
        // exception counts as not configured.
        try {
            return this.modelName != null && !this.modelName.trim().equals("") &&
                    PlatformSettings.GetModelFileFromName(modelName).exists();
        }
        catch(Exception ex) {
            return false;
        }
    }
    
    @Override
    public boolean hasSameConfiguration(GAppBean other) {
        // Compares the model name, the older deprecated settings and the rotation settings, then
        // defers to the parent; the argument must be a CompoundNeuralTrainer.
        CompoundNeuralTrainer otherTrainer = (CompoundNeuralTrainer) other;
        if(!TextUtils.equals(modelName, otherTrainer.modelName))
            return false;
        if(!TextUtils.equals(trainingDataFile, otherTrainer.trainingDataFile))
            return false;
        if(errorToStopTraining != otherTrainer.errorToStopTraining ||
                maxEpoch != otherTrainer.maxEpoch || 
                maxTrainingTimeInMinutes != otherTrainer.maxTrainingTimeInMinutes ||
                rotateTrainingFile != otherTrainer.rotateTrainingFile ||
                testDataPercent != otherTrainer.testDataPercent ||
                trainingFileRotateHistory != otherTrainer.trainingFileRotateHistory) {
            return false;
        }
        return super.hasSameConfiguration(other);
    }
    
    //NeuralNetTrainingListener Interface
    public void patternsLoaded(PatternSet set, ReasonsCounter reasons) {
    }

    /**
     * Listener callbacks with empty bodies are kept to satisfy the interface; only errorInTraining
     * and trainingCompleted(boolean) affect a run.
     */
    public void trainingStarted(String outputName) {
    }
    
    /**
     * Written by the training callback and read by the wait loop in triggerIn; transient, so not
     * kept across serialization.
     */
    transient boolean errorDuringTraining = false;
    public void errorInTraining(Throwable ex) {
        // The error is still flagged even when no logger is set yet.
        if(logger != null)
            logger.error("{} : Error during training", name, ex);
        errorDuringTraining = true;
    }

    public void trainingCompleted(String outputName, boolean success) {
    }

    public void trainCyclePerformed(long epoch, double trainError, double testError) {
    }
    
    /**
     * Set only by the overall completion callback; per-output completion does not end the wait in
     * triggerIn.
     */
    transient boolean trainingComplete = false;
    public void trainingCompleted(boolean success) {
        trainingComplete = true;
    }
    
}
