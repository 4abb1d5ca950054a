/*
 * Holds the settings of a batch training as plain fields. It can start from defaults, as a copy of
 * another batch configuration, or from a NeuralNetModel whose training and model settings supply
 * the data files, the test share and a single structure.
 */
package com.norsavia.models.neuralnet.batchtrain;

import com.norsavia.models.neuralnet.ModelConfig;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.models.neuralnet.TrainingConfig;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * A batch training: the base model, the data files and the network structures to try.
 */
public class BatchTrainConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;

	private String baseModel = "";
	/**
	 * Starts as an empty array; the copy constructor reads its length, so it needs an array that
	 * is not null.
	 */
	private NeuralStructure[] structures = new NeuralStructure[0];
	private String trainingDataFile = "";
	private String testDataFile = "";
	private boolean useTestDataFile = false;
	private int testDataPercent = 5;
	/**
	 * Default 4; the model-based constructor keeps this value.
	 */
	private int maxTrainThreads = 4;
	/**
	 * Hidden layers as text, in the form ModelConfig.getHiddenLayers returns them.
	 */
	private String defaultHiddenLayers = "5";

	public BatchTrainConfiguration() {
	}

	/**
	 * A deep copy.
	 */
	public BatchTrainConfiguration(BatchTrainConfiguration from) {
		baseModel = from.baseModel;
		trainingDataFile = from.trainingDataFile;
		testDataFile = from.testDataFile;
		useTestDataFile = from.useTestDataFile;
		testDataPercent = from.testDataPercent;
		maxTrainThreads = from.maxTrainThreads;
		defaultHiddenLayers = from.defaultHiddenLayers;
		// Each structure is rebuilt field by field, so edits to the copy's structures leave the
		// original's alone.
		structures = new NeuralStructure[from.structures.length];
		for (int i = 0; i < structures.length; i++) {
			NeuralStructure s = from.structures[i];
			structures[i] = new NeuralStructure(s.hiddenLayers);
			structures[i].name = s.name;
			structures[i].networkType = s.networkType;
			structures[i].hiddenActivation = s.hiddenActivation;
			structures[i].outputActivation = s.outputActivation;
			structures[i].inputNormalization = s.inputNormalization;
			structures[i].outputNormalization = s.outputNormalization;
			structures[i].saveAfterTraining = s.saveAfterTraining;
		}
	}

	/**
	 * Defaults from the model: its name, data files and test share, and one structure like its
	 * own.
	 */
	public BatchTrainConfiguration(NeuralNetModel base) {
		// maxTrainThreads keeps its default of 4, and the structure's name and saveAfterTraining
		// are left as NeuralStructure's constructor sets them.
		baseModel = base.getName();
		TrainingConfig tc = base.getTrainingConfig();
		trainingDataFile = tc.getTrainDataFile();
		testDataFile = tc.getTestDataFile();
		useTestDataFile = tc.isUseTestDataFile();
		testDataPercent = tc.getTestDataPercent();
		ModelConfig mc = base.getModelConfig();
		defaultHiddenLayers = mc.getHiddenLayers();
		NeuralStructure s = new NeuralStructure(defaultHiddenLayers);
		s.networkType = mc.getNetworkType();
		s.hiddenActivation = mc.getHiddenActivation();
		s.outputActivation = mc.getOutputActivation();
		s.inputNormalization = mc.getInputNormType();
		s.outputNormalization = mc.getOutputNormType();
		// The new structure also takes the model's hidden layers, through defaultHiddenLayers.
		structures = new NeuralStructure[] { s };
	}

	public String getBaseModel() {
		return baseModel;
	}

	public void setBaseModel(String baseModel) {
		this.baseModel = baseModel;
	}

	/**
	 * Returns the array itself, not a copy, so changes to its elements change this configuration.
	 */
	public NeuralStructure[] getStructures() {
		return structures;
	}

	/**
	 * Stores the caller's array as given.
	 */
	public void setStructures(NeuralStructure[] structures) {
		this.structures = structures;
	}

	public String getTrainingDataFile() {
		return trainingDataFile;
	}

	public void setTrainingDataFile(String trainingDataFile) {
		this.trainingDataFile = trainingDataFile;
	}

	public String getTestDataFile() {
		return testDataFile;
	}

	public void setTestDataFile(String testDataFile) {
		this.testDataFile = testDataFile;
	}

	public boolean isUseTestDataFile() {
		return useTestDataFile;
	}

	public void setUseTestDataFile(boolean useTestDataFile) {
		this.useTestDataFile = useTestDataFile;
	}

	public int getTestDataPercent() {
		return testDataPercent;
	}

	public void setTestDataPercent(int testDataPercent) {
		this.testDataPercent = testDataPercent;
	}

	public int getMaxTrainThreads() {
		return maxTrainThreads;
	}

	public void setMaxTrainThreads(int maxTrainThreads) {
		this.maxTrainThreads = maxTrainThreads;
	}

	/**
	 * Hidden layers of a newly added structure.
	 */
	public String getDefaultHiddenLayers() {
		return defaultHiddenLayers;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BatchTrainConfiguration))
			return false;
		BatchTrainConfiguration o = (BatchTrainConfiguration) obj;
		// Arrays.equals compares the structures pairwise and in order by their own equals, so the
		// same structures in another order do not match.
		return TextUtils.equals(baseModel, o.baseModel) && Arrays.equals(structures, o.structures)
				&& TextUtils.equals(trainingDataFile, o.trainingDataFile)
				&& TextUtils.equals(testDataFile, o.testDataFile) && useTestDataFile == o.useTestDataFile
				&& testDataPercent == o.testDataPercent && maxTrainThreads == o.maxTrainThreads
				&& TextUtils.equals(defaultHiddenLayers, o.defaultHiddenLayers);
	}

	@Override
	public int hashCode() {
		// Only four of the fields that equals compares go into the hash; configurations that
		// differ only in the others share a hash code.
		return Objects.hash(baseModel, trainingDataFile, testDataFile, testDataPercent);
	}
}
