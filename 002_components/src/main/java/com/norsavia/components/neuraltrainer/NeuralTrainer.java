/*
 * Runs neural network training as a design component. A trigger on its one input loads the named
 * model and trains it with this component's training configuration. It saves the model back only
 * if the file was untouched meanwhile, publishes the error results as design variables, and fires
 * a completion or failure output. The component also listens to the model during training, and its
 * callbacks set the transient error flag that triggerIn checks once training returns. Deprecated
 * per-field settings let deserialization and copying from a compound trainer build a training
 * configuration when none exists, and after a successful run the training data file can be rotated
 * into numbered history files.
 */
package com.norsavia.components.neuraltrainer;

import com.norsavia.common.Data;
import com.norsavia.common.PatternSet;
import com.norsavia.common.PlatformSettings;
import com.norsavia.components.compoundneuraltrainer.CompoundNeuralTrainer;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.NumberArrayVariable;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.models.IModel;
import com.norsavia.models.ModelCache;
import com.norsavia.models.ModelFile;
import com.norsavia.models.cluster.ClusteringResult;
import com.norsavia.models.compoundneural.CompoundNeuralModel;
import com.norsavia.models.compoundneural.CompoundNeuralNetTrainingListener;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.models.neuralnet.TrainingConfig;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.ReasonsCounter;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.logging.log4j.Logger;

public class NeuralTrainer extends AbstractGAppBean implements Serializable,
		CompoundNeuralNetTrainingListener {
	private static final String TRAIN_ERROR_VAR = "TrainError";
	private static final String AVG_TRAIN_ERROR_VAR = "AverageTrainError";
	private static final String TEST_ERROR_VAR = "TestError";
	private static final String AVG_TEST_ERROR_VAR = "AverageTestError";
	private static final String NUM_CLUSTERS_VAR = "NumClusters";

	private static final long serialVersionUID = 1L;

	protected TrainingConfig trainingConfig;

	protected String modelName;
	
	@Deprecated
	protected String trainingDataFile;

	public NeuralTrainer() {
		super();
		trainingConfig = new TrainingConfig();
		// The input port invokes triggerIn by name; output 0 means success and output 1 failure,
		// an order triggerIn relies on when firing.
		TriggerInput inPort = new TriggerInput("Train", this, "triggerIn");
		TriggerOutput outPort = new TriggerOutput("Training Complete");
		TriggerOutput failPort = new TriggerOutput("Training Failed");
		setTriggerInputs(new TriggerInput[] { inPort });
		setTriggerOutputs(new TriggerOutput[] { outPort, failPort });

		updateDesignVariables();
	}

	/**
	 * updates all the design variables based on our current configuration
	 */
	public void updateDesignVariables() {
		// Replacing the array resets every variable to zero; copyTransientProperties relies on the
		// four error arrays sitting at indexes 0 to 3, with the cluster count fifth.
		setDesignVariables(new DesignVariable[] {
				new NumberArrayVariable(this, TRAIN_ERROR_VAR,
						"Training Data Error", new double[] { 0d, }),
				new NumberArrayVariable(this, AVG_TRAIN_ERROR_VAR,
						"Average Train Error of all clusters", new double[] { 0d, }),
				new NumberArrayVariable(this, TEST_ERROR_VAR,
						"Test Data Error", new double[] { 0d, }),
				new NumberArrayVariable(this, AVG_TEST_ERROR_VAR,
								"Average Test Error of all clusters", new double[] { 0d, }),
								new NumberVariable(this, NUM_CLUSTERS_VAR, "Number of cluster models (excluding default model)", 0)
		});
	}
	
	public NeuralTrainer(CompoundNeuralTrainer from) {
		this();
		// A configuration on the source is copied; otherwise one is assembled from the source's
		// separate fields.
		if (from.getTrainingConfig() != null) {
			trainingConfig = new TrainingConfig(from.getTrainingConfig());
		} else {
			trainingConfig = new TrainingConfig();
			if (from.getModelConfig() != null) {
				trainingConfig.setAutoStopIfErrorDecrease(from.getModelConfig().isAutoStopIfErrorDecrease());
				trainingConfig.setAutoStopErrorDecrease(from.getModelConfig().getAutoStopErrorDecrease());
				trainingConfig.setAutoStopIterations(from.getModelConfig().getAutoStopIterations());
			}
			trainingConfig.setMaxIterations(from.getMaxEpoch());
			// Time limiting is always switched on here, whereas readResolve enables it only for a
			// positive minute limit.
			trainingConfig.setLimitTrainingTime(true);
			trainingConfig.setMaxTrainingTimeInMinutes(from.getMaxTrainingTimeInMinutes());
			trainingConfig.setTestDataPercent(from.getTestDataPercent());
			trainingConfig.setTrainDataFile(from.getTrainingDataFile());
			// Learning rate and momentum come from the cached model only when it is a neural net
			// with a positive learning rate; any failure in the lookup is swallowed and the
			// defaults stay.
			try {
				IModel model = ModelCache.getModel(from.getModelName());
				if (model instanceof NeuralNetModel && ((NeuralNetModel) model).getModelConfig().getLearningRate() > 0) {
					trainingConfig.setLearningRate(((NeuralNetModel)model).getModelConfig().getLearningRate());
					trainingConfig.setMomentum(((NeuralNetModel)model).getModelConfig().getMomentum());
				}
			} catch (Exception ex) {}
		}
		modelName = from.getModelName();
		this.name = from.getName();
		this.caption = from.getCaption();
		// The source's ports replace the ones this() created, so the existing trigger wiring
		// carries over.
		setTriggerInputs(from.getTriggerInputs());
		setTriggerOutputs(from.getTriggerOutputs());
	}
	
	@SuppressWarnings("deprecation")
	private Object readResolve() {
		if (testDataFile == null)
			testDataFile = "";
		
		// Without a test file, a percentage outside 5 to 50 is reset: e.g. 60 becomes 5 and the
		// test file option is turned off.
		if (testDataFile.trim().equals("") && 
				(testDataPercent < 5 || testDataPercent > 50)) {
			useTestDataFile = false;
			testDataPercent = 5;
		}
		
		// update all the design variables based on our current configuration
		updateDesignVariables();
		
		// When the stream held no training configuration, one is built from the deprecated fields.
		if (trainingConfig == null) {
			trainingConfig = new TrainingConfig();
			trainingConfig.setMaxIterations(getMaxEpoch());
			if (this.getMaxTrainingTimeInMinutes()>0)
				trainingConfig.setLimitTrainingTime(true);
			trainingConfig.setMaxTrainingTimeInMinutes(getMaxTrainingTimeInMinutes());
			trainingConfig.setTrainDataFile(getTrainingDataFile());
			trainingConfig.setTestDataPercent(getTestDataPercent());
		}
		return this;
	}

	public TrainingConfig getTrainingConfig() {
		return trainingConfig;
	}

	public void setTrainingConfig(TrainingConfig trainingConfig) {
		this.trainingConfig = trainingConfig;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	@Deprecated
	public String getTrainingDataFile() {
		return trainingDataFile;
	}

	@Deprecated
	public void setTrainingDataFile(String trainingDataFile) {
		this.trainingDataFile = trainingDataFile;
	}

	@Deprecated
	protected String testDataFile = "";
	@Deprecated
	public String getTestDataFile() {
		return testDataFile;
	}

	@Deprecated
	public void setTestDataFile(String testDataFile) {
		this.testDataFile = testDataFile;
	}

	@Deprecated
	protected int testDataPercent = 5;
	@Deprecated
	public int getTestDataPercent() {
		return testDataPercent;
	}
	@Deprecated
	public void setTestDataPercent(int testDataPercent) {
		this.testDataPercent = testDataPercent;
	}

	@Deprecated
	protected boolean useTestDataFile = false;
	@Deprecated
	public boolean isUseTestDataFile() {
		return useTestDataFile;
	}

	@Deprecated
	public void setUseTestDataFile(boolean useTestDataFile) {
		this.useTestDataFile = useTestDataFile;
	}

	@Deprecated
	protected int maxEpoch = 10000;
	@Deprecated
	public int getMaxEpoch() {
		return maxEpoch;
	}

	@Deprecated
	public void setMaxEpoch(int maxEpoch) {
		this.maxEpoch = maxEpoch;
	}

	@Deprecated
	protected int maxTrainingTimeInMinutes = 60;
	@Deprecated
	public int getMaxTrainingTimeInMinutes() {
		return maxTrainingTimeInMinutes;
	}

	@Deprecated
	public void setMaxTrainingTimeInMinutes(int maxTrainingTimeInMinutes) {
		this.maxTrainingTimeInMinutes = maxTrainingTimeInMinutes;
	}

	protected boolean rotateTrainingFile = false;
	public boolean isRotateTrainingFile() {
		return rotateTrainingFile;
	}

	public void setRotateTrainingFile(boolean rotateTrainingFile) {
		this.rotateTrainingFile = rotateTrainingFile;
	}

	protected int trainingFileRotateHistory = 10;
	/**
	 * Transient and set only by triggerIn, so the listener callbacks check it for null before
	 * logging.
	 */
	private transient Logger logger;
	public int getTrainingFileRotateHistory() {
		return trainingFileRotateHistory;
	}

	public void setTrainingFileRotateHistory(int trainingFileRotateHistory) {
		this.trainingFileRotateHistory = trainingFileRotateHistory;
	}

	/**
	 * called when the trigger is activated.
	 */
	public void triggerIn(TriggerContext context) throws Exception {
		File modelFileFile = PlatformSettings.GetModelFileFromName(modelName);
		// The file's timestamp before training is compared later to detect a change made
		// meanwhile.
		long modelTimestamp = modelFileFile.lastModified();
		ModelFile modelFile = new ModelFile(modelFileFile);
		IModel model = modelFile.getModel();
		boolean trainingSuccessful = false;
		logger = context.getLogger();
		
		if (model instanceof NeuralNetModel) {
			if (new File(trainingConfig.getTrainDataFile()).exists()) {
				NeuralNetModel nnet = (NeuralNetModel) model;
				nnet.setTrainingListener(this);
				nnet.setLogger(logger);
				trainingComplete = false;
				errorDuringTraining = false;
				// The model's own configuration is kept so it can be put back after training,
				// leaving the model with its own settings once this run ends.
				TrainingConfig originalTrainingConfig = nnet.getTrainingConfig();
				// we never auto save (right now we always manually save) - 
				// the model may change in the interim and we need to make sure
				// we don't save an outdated version
				trainingConfig.setAutoSaveAfterTraining(false);
				nnet.setTrainingConfig(trainingConfig);
				nnet.startTraining(false);
				nnet.setTrainingConfig(originalTrainingConfig);
				// A run fails when the model is invalid afterwards or a listener callback raised
				// the error flag: errorInTraining, trainingCompleted(false), or patternsLoaded
				// with no usable patterns.
				if (!nnet.isModelValid() || errorDuringTraining) {
					trainingSuccessful = false;
					context.getLogger().info("{} skipping model save - training failed", this.name);
				} else {
					trainingSuccessful = true;
					
					// The file is looked up again and saved only if its timestamp still matches
					// the one taken before training.
					modelFileFile = PlatformSettings.GetModelFileFromName(modelName);
					if (modelTimestamp == modelFileFile.lastModified()) {
						modelFile.saveModel();
					} else {
						// the model has changed since we started - don't overwrite with our out of date copy
						context.getLogger().info("{} skipping model save because model has been modified", this.name);
					}
					
					// update our internal design variables with error data from cycle.
					double[] trainError = nnet.getTrainErrors();
					double[] testError = nnet.getTestErrors();
	
					// Every entry gets the same timestamp, taken when the results are recorded;
					// the averages below fall back to 0 for an empty array, and e.g. errors {0.2,
					// 0.4} average to 0.3.
					long curTime = System.currentTimeMillis();
					Data[] trainErrorData = new Data[trainError.length];
					for (int i = 0; i < trainErrorData.length; i++)
						trainErrorData[i] = new Data(curTime, trainError[i], 0);
	
					Data[] testErrorData = new Data[testError.length];
					for (int i = 0; i < testErrorData.length; i++)
						testErrorData[i] = new Data(curTime, testError[i], 0);
	
					((NumberArrayVariable) getDesignVariable(TRAIN_ERROR_VAR))
							.setData(trainErrorData);
					((NumberArrayVariable) getDesignVariable(TEST_ERROR_VAR))
							.setData(testErrorData);
	
					// the averages over the outputs (a compound model's errors already average its clusters)
					((NumberArrayVariable) getDesignVariable(AVG_TRAIN_ERROR_VAR))
							.setData(new Data[] { new Data(curTime, Arrays.stream(trainError).average().orElse(0), 0) });
					((NumberArrayVariable) getDesignVariable(AVG_TEST_ERROR_VAR))
							.setData(new Data[] { new Data(curTime, Arrays.stream(testError).average().orElse(0), 0) });
					
					((NumberVariable) getDesignVariable(NUM_CLUSTERS_VAR)).setIntValue(0);
					
					// The count was reset to 0 just above, so a plain neural net reports none and
					// a compound model reports its significant clusters.
					if (nnet instanceof CompoundNeuralModel) {
						((NumberVariable) getDesignVariable(NUM_CLUSTERS_VAR)).setIntValue(
								((CompoundNeuralModel)nnet).getSignificantClusters().size());
					}
				}

				// Rotation runs only after a successful training.
				if (trainingSuccessful && isRotateTrainingFile())
					rotateTrainingDataFile(context.getLogger());
			} else {
				context.getLogger().error(
						"{} : Training data file {} doesn't exists.", name,
						trainingConfig.getTrainDataFile());
			}
		} else {
			context.getLogger().error("{} is not a valid neural net model ({})",
					modelName, name);
		}

		// Success fires output 0; anything else, including a missing data file or the wrong model
		// type, fires output 1.
		if (trainingSuccessful) {
			getTriggerOutputs()[0].processTrigger(this, context);
		} else {
			context.getLogger().error("{}: Training was not successful.", name);
			getTriggerOutputs()[1].processTrigger(this, context);
		}
	}

	/**
	 * called when we get an update from another instance of an application, but
	 * editor specific objects need to be transient (persisted by not the same
	 * thing as loading from disk).
	 * @param bean the bean that we need to update
	 */
	@Override
	public void copyTransientProperties(GAppBean bean) {
		// A bean of another type makes this cast throw ClassCastException, which is outside the
		// try.
		NeuralTrainer from = (NeuralTrainer) bean;
		try {
			// The four error arrays are copied. Any failure is logged and ignored.
			for (int i = 0; i < 4; i++) {
				((NumberArrayVariable) getDesignVariables(i)).setData(
						((NumberArrayVariable) from.getDesignVariables(i))
								.getData());
			}
		} catch (Exception ex) {
			GriffinLogger.error("error refreshing neural trainer: "
					+ ex.getMessage());
		}
	}

	/**
	 * we'll have high number for oldest history and low for newest.
	 * e.g. if history size is 3, then x_3.dat to x_1.dat (where orig file is 
	 * x.dat, it'll be moved to x_1.dat)
	 */
	private void rotateTrainingDataFile(Logger logger) {
		// Deleting the oldest slot first and then shifting from the highest index down means each
		// rename targets a slot already emptied.
		File oldestFile = getRotateHistoryFile(trainingFileRotateHistory);
		if (oldestFile.exists()) {
			oldestFile.delete();
		}

		// With a history of 1 this loop does nothing, and only the current file moves to _1.
		for (int i = trainingFileRotateHistory - 1; i > 0; i--) {
			File oldFile = getRotateHistoryFile(i);
			File newFile = getRotateHistoryFile(i + 1);
			if (oldFile.exists()) {
				oldFile.renameTo(newFile);
			}
		}

		// rename current file to _1
		File curFile = new File(trainingConfig.getTrainDataFile());
		File histFile = getRotateHistoryFile(1);
		if (!curFile.renameTo(histFile)) {
			logger.error("Unable to rename {} to {}", curFile.toString(),
					histFile.toString());
		}
	}

	private File getRotateHistoryFile(int history) {
		// The number goes before the last dot: e.g. train.csv with 2 gives train_2.csv, while a
		// name with no dot, or whose only dot is its first character, gets the suffix at the end.
		String retval = trainingConfig.getTrainDataFile();
		if (retval.lastIndexOf(".") > 0) {
			String withoutExt = retval.substring(0, retval.lastIndexOf("."));
			String ext = retval.substring(retval.lastIndexOf("."));
			retval = withoutExt + "_" + history + ext;
		} else
			retval += "_" + history;

		return new File(retval);
	}

	/**
	 * True only when a model name is set, its model file exists and the training data file exists;
	 * any exception, such as one from a null data file path, counts as not configured.
	 */
	public boolean isConfigured() {
		try {
			return modelName != null
					&& !modelName.trim().equals("")
					&& PlatformSettings.GetModelFileFromName(modelName)
							.exists()
					&& new File(trainingConfig
							.getTrainDataFile()).exists();
		} catch (Exception ex) {
			return false;
		}
	}
	
	public void patternsLoaded(PatternSet set, ReasonsCounter reasons) {
		// With no successful patterns after filtering, the run is marked as failed so triggerIn
		// will not save the model.
		if (reasons.getNumSuccessful() == 0) {
			if (logger != null)
				logger.info("training aborted: 0 patterns after filtering");
			errorDuringTraining = true;
		}
	}

	public void clusteringCompleted(ClusteringResult result) {}

	public void trainingStarted(String outputName) {}

	/**
	 * Transient and cleared at the start of each triggerIn.
	 */
	transient boolean errorDuringTraining = false;
	public void errorInTraining(Throwable ex) {
		if (logger != null)
			logger.error("{} : Error during training", this.name, ex);
		errorDuringTraining = true;
	}

	public void trainingCompleted(String outputName, boolean success) {}

	public void trainCyclePerformed(long epoch, double trainError, double testError) {}

	transient boolean trainingComplete = false;
	/**
	 * The flag follows the final success value, so a later call with success true clears an error
	 * flagged earlier.
	 */
	public void trainingCompleted(boolean success) {
		trainingComplete = true;
		errorDuringTraining = !success;
	}
	
	@Override
	public String[] getSearchKeywords() {
		ArrayList<String> words = new ArrayList<String>();
		// Adding the model name to the inherited keywords lets searches find trainers by their
		// model.
		words.addAll(Arrays.asList(super.getSearchKeywords()));
		if (getModelName() != null)
			words.add(getModelName());
		return words.toArray(new String[words.size()]);
	}
	
	@Override
	public boolean hasSameConfiguration(GAppBean other) {
		// The rotation settings and the training configuration are compared here before deferring
		// to the inherited check.
		NeuralTrainer oth = (NeuralTrainer)other;
		if (rotateTrainingFile != oth.rotateTrainingFile) return false;
		if (trainingFileRotateHistory != oth.trainingFileRotateHistory) return false;
		if (!trainingConfig.hasSameConfiguration(oth.getTrainingConfig()))
			return false;
		return super.hasSameConfiguration(other);
	}
}
