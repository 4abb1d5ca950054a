/*
 * Holds the structural settings of a NeuralNetModel's networks as plain serializable fields with
 * getters and setters. The codes refer to NeuralNetModel's constants and tables, and the copy
 * constructor gives a separate copy whose mask can change on its own.
 */
package com.norsavia.models.neuralnet;

import java.io.Serializable;

/**
 * Structure of a NeuralNetModel's networks: network type, hidden layers, activations and
 * normalization (codes of NeuralNetModel). The learning rate, momentum and auto-stop settings
 * here are those of older models; training now takes them from TrainingConfig.
 */
public class ModelConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	private int networkType = NeuralNetModel.NETWORK_REGULAR;
	/**
	 * A single hidden layer of 5 neurons by default.
	 */
	private String hiddenLayers = "5";
	private int hiddenActivation = NeuralNetModel.ACTIVATION_TANH;
	private int outputActivation = NeuralNetModel.ACTIVATION_LINEAR;
	private int inputNormType = 0;
	private int outputNormType = 0;
	/**
	 * The default of -1 reads as not set under the getter's rule that 0 or less is unset.
	 */
	private double learningRate = -1;
	private double momentum = 0;
	private boolean autoStopIfErrorDecrease = false;
	/**
	 * A fraction of the earlier error, used together with autoStopIterations.
	 */
	private double autoStopErrorDecrease = 0.0001;
	private int autoStopIterations = 500;
	private boolean[] inputMask;

	public ModelConfig() {
	}

	/**
	 * Copies field by field; the input mask is cloned, so changing one config's mask array does
	 * not change the other's.
	 */
	public ModelConfig(ModelConfig from) {
		networkType = from.networkType;
		hiddenLayers = from.hiddenLayers;
		hiddenActivation = from.hiddenActivation;
		outputActivation = from.outputActivation;
		inputNormType = from.inputNormType;
		outputNormType = from.outputNormType;
		learningRate = from.learningRate;
		momentum = from.momentum;
		autoStopIfErrorDecrease = from.autoStopIfErrorDecrease;
		autoStopErrorDecrease = from.autoStopErrorDecrease;
		autoStopIterations = from.autoStopIterations;
		inputMask = from.inputMask == null ? null : from.inputMask.clone();
	}

	public int getNetworkType() {
		return networkType;
	}

	public void setNetworkType(int networkType) {
		this.networkType = networkType;
	}

	/**
	 * Neurons per hidden layer, comma separated: "10" or "10,5".
	 */
	public String getHiddenLayers() {
		return hiddenLayers;
	}

	public void setHiddenLayers(String hiddenLayers) {
		this.hiddenLayers = hiddenLayers;
	}

	public int getHiddenActivation() {
		return hiddenActivation;
	}

	public void setHiddenActivation(int hiddenActivation) {
		this.hiddenActivation = hiddenActivation;
	}

	public int getOutputActivation() {
		return outputActivation;
	}

	public void setOutputActivation(int outputActivation) {
		this.outputActivation = outputActivation;
	}

	/**
	 * Index into NeuralNetModel.NORMALIZATION_OPTION_STRINGS.
	 */
	public int getInputNormType() {
		return inputNormType;
	}

	public void setInputNormType(int inputNormType) {
		this.inputNormType = inputNormType;
	}

	public int getOutputNormType() {
		return outputNormType;
	}

	public void setOutputNormType(int outputNormType) {
		this.outputNormType = outputNormType;
	}

	/**
	 * 0 or less when not set.
	 */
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

	public boolean isAutoStopIfErrorDecrease() {
		return autoStopIfErrorDecrease;
	}

	public void setAutoStopIfErrorDecrease(boolean autoStopIfErrorDecrease) {
		this.autoStopIfErrorDecrease = autoStopIfErrorDecrease;
	}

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

	/**
	 * The inputs the networks use (false: the input is left out, read as 0); null: all of them.
	 */
	public boolean[] getInputMask() {
		return inputMask;
	}

	/**
	 * Keeps the given array itself, so later writes to that array are seen through this config.
	 */
	public void setInputMask(boolean[] inputMask) {
		this.inputMask = inputMask;
	}
}
