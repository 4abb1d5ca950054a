/*
 * Holds the settings for training a NeuralNetModel as plain fields with getters and setters. The
 * copy constructor and hasSameConfiguration each touch every field, so a new setting has to be
 * added to both, or copies and comparisons will miss it.
 */
package com.norsavia.models.neuralnet;

import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;

/**
 * How a NeuralNetModel is trained: data files, test share, epochs, time limit, auto-stop,
 * learning rate and momentum.
 */
public class TrainingConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * File paths default to empty strings rather than null.
	 */
	private String trainDataFile = "";
	private String testDataFile = "";
	/**
	 * False by default, so the test patterns come from testDataPercent of the training patterns.
	 */
	private boolean useTestDataFile = false;
	/**
	 * The share of the training patterns kept for testing; TrainingConfigPanel accepts 0 to 99.
	 */
	private int testDataPercent = 5;
	/**
	 * The default epoch limit per output network; the panel requires at least 1.
	 */
	private int maxIterations = 10000;
	private boolean limitTrainingTime = false;
	/**
	 * The panel parses this only while limitTrainingTime is checked, and otherwise keeps the
	 * stored value.
	 */
	private int maxTrainingTimeInMinutes = 60;
	private boolean autoStopIfErrorDecrease = false;
	private double autoStopErrorDecrease = 0.0001;
	private int autoStopIterations = 500;
	/**
	 * The setters do no range checks; the panel requires a learning rate above 0 and a momentum
	 * from 0 to below 1.
	 */
	private double learningRate = 0.05;
	private double momentum = 0.5;
	/**
	 * The panel hides this option when it is set up for the NeuralTrainer component.
	 */
	private boolean autoSaveAfterTraining = false;

	public TrainingConfig() {
	}

	/**
	 * Every field is a primitive or an immutable String, so the copy shares nothing that the
	 * original can later change.
	 */
	public TrainingConfig(TrainingConfig from) {
		trainDataFile = from.trainDataFile;
		testDataFile = from.testDataFile;
		useTestDataFile = from.useTestDataFile;
		testDataPercent = from.testDataPercent;
		maxIterations = from.maxIterations;
		limitTrainingTime = from.limitTrainingTime;
		maxTrainingTimeInMinutes = from.maxTrainingTimeInMinutes;
		autoStopIfErrorDecrease = from.autoStopIfErrorDecrease;
		autoStopErrorDecrease = from.autoStopErrorDecrease;
		autoStopIterations = from.autoStopIterations;
		learningRate = from.learningRate;
		momentum = from.momentum;
		autoSaveAfterTraining = from.autoSaveAfterTraining;
	}

	/**
	 * True when every setting equals the other's; false for null.
	 */
	public boolean hasSameConfiguration(TrainingConfig other) {
		// Doubles are compared with ==, so a setting that holds NaN never matches, not even in a
		// copy of itself.
		return other != null && TextUtils.equals(trainDataFile, other.trainDataFile)
				&& TextUtils.equals(testDataFile, other.testDataFile) && useTestDataFile == other.useTestDataFile
				&& testDataPercent == other.testDataPercent && maxIterations == other.maxIterations
				&& limitTrainingTime == other.limitTrainingTime
				&& maxTrainingTimeInMinutes == other.maxTrainingTimeInMinutes
				&& autoStopIfErrorDecrease == other.autoStopIfErrorDecrease
				&& autoStopErrorDecrease == other.autoStopErrorDecrease
				&& autoStopIterations == other.autoStopIterations && learningRate == other.learningRate
				&& momentum == other.momentum && autoSaveAfterTraining == other.autoSaveAfterTraining;
	}

	public String getTrainDataFile() {
		return trainDataFile;
	}

	public void setTrainDataFile(String trainDataFile) {
		this.trainDataFile = trainDataFile;
	}

	public String getTestDataFile() {
		return testDataFile;
	}

	public void setTestDataFile(String testDataFile) {
		this.testDataFile = testDataFile;
	}

	/**
	 * True: test on the patterns of the test data file; false: on testDataPercent of the training
	 * patterns.
	 */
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

	/**
	 * Most epochs per output network.
	 */
	public int getMaxIterations() {
		return maxIterations;
	}

	public void setMaxIterations(int maxIterations) {
		this.maxIterations = maxIterations;
	}

	public boolean isLimitTrainingTime() {
		return limitTrainingTime;
	}

	public void setLimitTrainingTime(boolean limitTrainingTime) {
		this.limitTrainingTime = limitTrainingTime;
	}

	public int getMaxTrainingTimeInMinutes() {
		return maxTrainingTimeInMinutes;
	}

	public void setMaxTrainingTimeInMinutes(int maxTrainingTimeInMinutes) {
		this.maxTrainingTimeInMinutes = maxTrainingTimeInMinutes;
	}

	public boolean isAutoStopIfErrorDecrease() {
		return autoStopIfErrorDecrease;
	}

	public void setAutoStopIfErrorDecrease(boolean autoStopIfErrorDecrease) {
		this.autoStopIfErrorDecrease = autoStopIfErrorDecrease;
	}

	/**
	 * Auto-stop ends a network's training when its train error fell by less than this share
	 * (0.0001 = 0.01 %) over the last autoStopIterations epochs.
	 */
	public double getAutoStopErrorDecrease() {
		return autoStopErrorDecrease;
	}

	public void setAutoStopErrorDecrease(double autoStopErrorDecrease) {
		this.autoStopErrorDecrease = autoStopErrorDecrease;
	}

	public int getAutoStopIterations() {
		return autoStopIterations;
	}

	public void setAutoStopIterations(int autoStopIterations) {
		this.autoStopIterations = autoStopIterations;
	}

	public double getLearningRate() {
		return learningRate;
	}

	public void setLearningRate(double learningRate) {
		this.learningRate = learningRate;
	}

	public double getMomentum() {
		return momentum;
	}

	public void setMomentum(double momentum) {
		this.momentum = momentum;
	}

	public boolean isAutoSaveAfterTraining() {
		return autoSaveAfterTraining;
	}

	public void setAutoSaveAfterTraining(boolean autoSaveAfterTraining) {
		this.autoSaveAfterTraining = autoSaveAfterTraining;
	}
}
