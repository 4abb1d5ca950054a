/*
 * Describes one candidate network for a batch training and runs it. setupTraining builds a new
 * NeuralNetModel from a base model's inputs, outputs and settings with this structure's choices.
 * train then runs that model, stores its mean train and test errors in the public fields and saves
 * it on request. setupTraining must come before train, since train uses the model it made.
 */
package com.norsavia.models.neuralnet.batchtrain;

import com.norsavia.models.ModelFile;
import com.norsavia.models.neuralnet.ModelConfig;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.models.neuralnet.TrainingConfig;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.util.Objects;

import org.apache.logging.log4j.Logger;

/**
 * One network structure to try in a batch training, with the errors it reached. Codes as in
 * NeuralNetModel.
 */
public class NeuralStructure implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * An empty or blank name makes setupTraining number the model by its index instead.
	 */
	public String name = "";
	public int networkType = NeuralNetModel.NETWORK_REGULAR;
	public String hiddenLayers;
	public int hiddenActivation = NeuralNetModel.ACTIVATION_TANH;
	public int outputActivation = NeuralNetModel.ACTIVATION_LINEAR;
	public int inputNormalization = 0;
	public int outputNormalization = 0;
	public boolean saveAfterTraining = false;
	/** average over the outputs of the trained model's errors */
	public double trainError;
	public double testError;

	/**
	 * Transient, so it is not serialized: a structure read back must go through setupTraining
	 * again before train.
	 */
	private transient NeuralNetModel model;

	public NeuralStructure(String defaultHiddenLayers) {
		hiddenLayers = defaultHiddenLayers;
	}

	/**
	 * Makes the model to train: the base model's inputs and outputs with this structure, named
	 * "&lt;base&gt; &lt;name&gt;" ("&lt;base&gt; &lt;index + 1&gt;" without a name), and the base model's
	 * training settings with these files; testPercent -1 tests on testFile.
	 */
	public void setupTraining(NeuralNetModel base, int index, String trainFile, String testFile, int testPercent) {
		ModelConfig config = new ModelConfig(base.getModelConfig());
		config.setNetworkType(networkType);
		config.setHiddenLayers(hiddenLayers);
		config.setHiddenActivation(hiddenActivation);
		config.setOutputActivation(outputActivation);
		config.setInputNormType(inputNormalization);
		config.setOutputNormType(outputNormalization);
		// Example: base "Kiln", index 2 and a blank name give "Kiln 3"; the name " deep " gives
		// "Kiln deep".
		String modelName = base.getName() + " " + (name == null || name.trim().isEmpty() ? "" + (index + 1) : name.trim());
		model = new NeuralNetModel(modelName, base.getInputNames(), base.getInputMins(), base.getInputMaxs(),
				base.getOutputNames(), base.getOutputMins(), base.getOutputMaxs(), config);
		TrainingConfig tc = new TrainingConfig(base.getTrainingConfig());
		tc.setTrainDataFile(trainFile);
		tc.setTestDataFile(testFile == null ? "" : testFile);
		// A negative testPercent makes the model test on testFile; 0 or more is passed on as the
		// test data percent and the test file is not used.
		tc.setUseTestDataFile(testPercent < 0);
		if (testPercent >= 0)
			tc.setTestDataPercent(testPercent);
		// Auto saving is off so that saving follows saveAfterTraining alone, in train.
		tc.setAutoSaveAfterTraining(false);
		model.setTrainingConfig(tc);
	}

	/**
	 * Trains the model made by setupTraining in this thread, keeps its average errors and saves
	 * it when saveAfterTraining is set. Throws when training fails.
	 */
	public void train(Logger logger) throws Exception {
		model.setLogger(logger);
		model.startTraining(false);
		// A model left invalid counts as failed, and trainError and testError then keep their old
		// values.
		if (!model.isModelValid())
			throw new Exception("Training of " + model.getName() + " failed");
		trainError = average(model.getTrainErrors());
		testError = average(model.getTestErrors());
		if (saveAfterTraining)
			new ModelFile(model).saveModel();
		if (logger != null)
			logger.info("{}: train error {}, test error {}", model.getName(), trainError, testError);
	}

	/**
	 * Mean of the values; an empty array gives NaN (0/0).
	 */
	private static double average(double[] values) {
		double sum = 0;
		for (double v : values)
			sum += v;
		return sum / values.length;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares the structure settings and saveAfterTraining but not the reached errors, so a
		// trained and an untrained copy are equal.
		if (!(obj instanceof NeuralStructure))
			return false;
		NeuralStructure o = (NeuralStructure) obj;
		return TextUtils.equals(name, o.name) && networkType == o.networkType
				&& TextUtils.equals(hiddenLayers, o.hiddenLayers) && hiddenActivation == o.hiddenActivation
				&& outputActivation == o.outputActivation && inputNormalization == o.inputNormalization
				&& outputNormalization == o.outputNormalization && saveAfterTraining == o.saveAfterTraining;
	}

	@Override
	public int hashCode() {
		// Uses a subset of the fields equals compares, so equal structures always hash alike.
		return Objects.hash(name, networkType, hiddenLayers, hiddenActivation, outputActivation);
	}
}
