package com.norsavia.components.neuralbatchtrainer;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.NumberArrayVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.models.IModel;
import com.norsavia.models.ModelCache;
import com.norsavia.models.compoundneural.CompoundNeuralModel;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.models.neuralnet.batchtrain.BatchTrainConfiguration;
import com.norsavia.models.neuralnet.batchtrain.NeuralStructure;
import com.norsavia.models.neuralnet.batchtrain.TrainerThread;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.Logger;

/**
 * Trains a bunch of neural network structures in parallel based on the
 * specified network types
 */
public class NeuralBatchTrainer extends AbstractGAppBean implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TRAIN_ERROR_VARIABLE_NAME = "TrainErrors";
	private static final String TEST_ERROR_VARIABLE_NAME = "TestErrors";
	private transient Logger logger;
	
	/**
	 * Design variables are built at construction so the error arrays exist before any
	 * configuration is set. Failures there are printed rather than thrown, so construction still
	 * succeeds.
	 */
	public NeuralBatchTrainer() {
		//Define trigger inputs
		TriggerInput inPort = new TriggerInput("Train", this, "triggerIn");
		//Define trigger outputs
		TriggerOutput outPort = new TriggerOutput("Training Complete");
		TriggerOutput failPort = new TriggerOutput("Training Failed");
		//Set input ports
		setTriggerInputs(new TriggerInput[] {inPort});
		//Set output ports
		setTriggerOutputs(new TriggerOutput[] {outPort, failPort});
		//Design variables
		try {
			updateDesignVariables();
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
		}
	}
	
	/**
	 * Refresh the design variables (indicating the error rate etc) to 
	 * reflect the current configuration
	 */
	public void updateDesignVariables() {
		// Each error array has one slot per structure. An absent configuration or structure list
		// gives empty arrays. Training writes slot i for every structure, so this must rerun
		// whenever the structures change.
		int arraySize = 0;
		if ((configuration != null) && (configuration.getStructures() != null)) {
			arraySize = configuration.getStructures().length;
		}
		double[] defaultValues = new double[arraySize];
		for (int i = 0; i < defaultValues.length; i++) {
			defaultValues[i] = 0;
		}
		setDesignVariables(new DesignVariable[] {
				new NumberArrayVariable(this, TRAIN_ERROR_VARIABLE_NAME, "Train error for each model in the batch", defaultValues),
				new NumberArrayVariable(this, TEST_ERROR_VARIABLE_NAME, "Test error for each model in the batch", defaultValues)
		});
	}
	
	public void postPropertiesUpdate() {
		try {
			updateDesignVariables();
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
		}
	}
	
	/**
	 * Perform batch training
	 * @param context
	 * @throws Exception
	 */
	public void triggerIn(TriggerContext context) throws Exception {
		boolean trainingSuccessful = false;
		// The logger is transient, so it is taken from each trigger's context. The trainer threads
		// receive this same logger.
		logger = context.getLogger();
		try {
			doBatchTraining();
			trainingSuccessful = true;
		} catch (Exception ex) {
			// Any exception from training is logged and routed to the failure port. An exception
			// from the output port itself still propagates.
			logger.error("{} : {}", name, ex.getMessage(), ex);
			trainingSuccessful = false;
		}
		//Process the output port
		if (trainingSuccessful) {
			// Index 0 is "Training Complete" and index 1 is "Training Failed", following the order
			// set in the constructor.
			getTriggerOutputs()[0].processTrigger(this, context);
		} else {
			getTriggerOutputs()[1].processTrigger(this, context);
		}
	}
	
	/**
	 * Train a batch of neural network structures in parallel based on the
	 * specified configuration
	 * @throws Exception
	 */
	private void doBatchTraining() throws Exception {
		//Get the base model, if any
		IModel baseModel = ModelCache.getModel(configuration.getBaseModel());
		// instanceof is false for null, so a missing base model is also rejected here.
		if (!((baseModel instanceof NeuralNetModel) ||
				(baseModel instanceof CompoundNeuralModel))) {
			throw new Exception("Error in batch train configuration. The selected model is not a neural model");
		}
		NeuralStructure[] structures = configuration.getStructures();
		if (structures.length < 1) {
			throw new Exception("Error in batch train configuration. No neural structure type defined.");
		}
		//Setup all the training parameters for the structures and add to the job queue
		LinkedBlockingQueue<NeuralStructure> jobQueue = new LinkedBlockingQueue<NeuralStructure>();
		//Test data percentage, -1 when a separate test data file is used
		int testPercent = -1;
		if (!configuration.isUseTestDataFile()) {
			testPercent = configuration.getTestDataPercent();
		}
		for (int i = 0; i < structures.length; i++) {
			structures[i].setupTraining((NeuralNetModel)baseModel, i, configuration.getTrainingDataFile(), 
					configuration.getTestDataFile(), testPercent);
			structures[i].saveAfterTraining = true;
			jobQueue.put(structures[i]);
		}
		//Start trainer threads
		int maxThreads = configuration.getMaxTrainThreads();
		// Thread count is kept between 1 and the number of structures. For example, 8 configured
		// with 3 structures gives 3 threads, and 0 configured gives 1.
		if (maxThreads > structures.length) {
			maxThreads = structures.length;
		}
		if (maxThreads < 1) {
			maxThreads = 1;
		}
		TrainerThread[] trainers = new TrainerThread[maxThreads];
		for (int i = 0; i < maxThreads; i++) {
			trainers[i] = new TrainerThread(jobQueue, logger);
			trainers[i].setName("Trainer Thread " + i);
			trainers[i].start();
		}
		//Wait for the trainer threads to finish
		boolean trainingActive = true;
		// Polls every 5 seconds until no trainer is alive. An interrupt ends the wait without
		// stopping the trainers, and the error values are then read as they stand.
		while (trainingActive) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException ex) {
				break;
			}
			trainingActive = false;
			for (TrainerThread trainer : trainers) {
				if (trainer.isAlive()) {
					trainingActive = true;
					break;
				}
			}
		}
		//Update the design variables with errors rates for all the structures
		for (int i = 0; i < structures.length; i++) {
			((NumberArrayVariable)getDesignVariables(0)).setDoubleValue(structures[i].trainError, i);
			((NumberArrayVariable)getDesignVariables(1)).setDoubleValue(structures[i].testError, i);
		}
	}
	
	//ACCESSOR METHODS
	
	protected BatchTrainConfiguration configuration = new BatchTrainConfiguration();

	/**
	 * Get the configuration for the neural batch trainer
	 */
	public BatchTrainConfiguration getConfiguration() {
		return configuration;
	}
	public void setConfiguration(BatchTrainConfiguration configuration) {
		this.configuration = configuration;
		try {
			updateDesignVariables();
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
		}
	}
	
	/**
	 * Any exception, such as a null structure list, counts as not configured.
	 */
	public boolean isConfigured() {
		try {
			return (configuration.getBaseModel() != null && !configuration.getBaseModel().trim().equals("") && 
					PlatformSettings.GetModelFileFromName(configuration.getBaseModel()).exists() && 
					(configuration.getStructures().length > 0));
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public String[] getSearchKeywords() {
		ArrayList<String> words = new ArrayList<String>();
		words.addAll(Arrays.asList(super.getSearchKeywords()));
		// The base model name is added so searches on it find this component.
		if ((getConfiguration() != null) && (getConfiguration().getBaseModel() != null)) {
			words.add(getConfiguration().getBaseModel());
		}
		return words.toArray(new String[words.size()]);
	}

	@Override
	public boolean hasSameConfiguration(GAppBean other) {
		// Expects another NeuralBatchTrainer, because any other type throws ClassCastException.
		// Configuration and the debug flag must match before the inherited checks run.
		NeuralBatchTrainer oth = (NeuralBatchTrainer)other;
		if (TextUtils.equals(configuration, oth.configuration) &&
				debug == oth.debug) {
			return super.hasSameConfiguration(other);
		}
		return false;
	}
}
