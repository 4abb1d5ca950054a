/*
 * Wraps one FOPDTModelConfig as an IModel. Every input and output getter builds a one-element
 * array from the config, and consult applies the linear steady-state gain around the bias point.
 * Staleness is tracked by stamping the model file after deserialization and comparing that stamp
 * on each isStale call.
 */
package com.norsavia.models.FOPDT;

import com.norsavia.common.PlatformSettings;
import com.norsavia.models.IModel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Objects;

import org.apache.logging.log4j.Logger;

/**
 * A first order plus dead time model of one input (MV) and one output (CV). Consulted, it gives
 * the steady state: outputBias + gain * (input - inputBias). SISOModel simulates its dynamics.
 */
public class FOPDTModel implements IModel {
	private static final long serialVersionUID = 1L;

	private String name;
	private String description = "";
	/**
	 * Shared, not copied: changes made through getModelConfig show in consult at once.
	 */
	private final FOPDTModelConfig config;

	/**
	 * Transient, so after deserialization these start as false and null until modelDeserialized
	 * runs.
	 */
	private transient boolean modelChanged;
	private transient File sourceFile;
	private transient Object sourceStamp;

	public FOPDTModel(String name, FOPDTModelConfig config) {
		this.name = name;
		this.config = config;
	}

	public FOPDTModelConfig getModelConfig() {
		return config;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String[] getInputNames() {
		return new String[] { config.getInputName() };
	}

	public double[] getInputMins() {
		return new double[] { config.getInputMin() };
	}

	public double[] getInputMaxs() {
		return new double[] { config.getInputMax() };
	}

	public String[] getOutputNames() {
		return new String[] { config.getOutputName() };
	}

	public double[] getOutputMins() {
		return new double[] { config.getOutputMin() };
	}

	public double[] getOutputMaxs() {
		return new double[] { config.getOutputMax() };
	}

	public int getNumInputs() {
		return 1;
	}

	public int getNumOutputs() {
		return 1;
	}

	public double[] consult(double[] inputs, Logger logger) throws Exception {
		if (inputs.length < 1)
			throw new IllegalArgumentException("Model " + name + " needs 1 input");
		// Only inputs[0] is used: inputBias 10, outputBias 50, gain 2 and input 12 give 50 + 2 * 2
		// = 54.
		return new double[] { config.getOutputBias() + config.getGain() * (inputs[0] - config.getInputBias()) };
	}

	/**
	 * Valid with a finite gain and a time constant and a dead time that are not negative.
	 */
	public boolean isModelValid() {
		// A NaN or infinite gain, or a negative or NaN time, makes it invalid; a zero time
		// constant is allowed.
		return Double.isFinite(config.getGain()) && config.getTimeConstant() >= 0 && config.getDeadTime() >= 0;
	}

	/**
	 * Remembers the model file's time, size and identity, for isStale.
	 */
	public void modelDeserialized() {
		sourceFile = PlatformSettings.GetModelFileFromName(name);
		sourceStamp = fileStamp(sourceFile);
	}

	public boolean isStale() {
		File f = sourceFile;
		// Never stale before modelDeserialized. A null stamp (file unreadable) equals null, so a
		// file missing both then and now is not stale, but one that appears later is.
		return f != null && !Objects.equals(fileStamp(f), sourceStamp);
	}

	private static Object fileStamp(File f) {
		try {
			BasicFileAttributes a = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
			// A list, so equals compares time, size and file key together.
			return Arrays.asList(a.lastModifiedTime(), a.size(), a.fileKey());
		} catch (IOException ex) {
			return null;
		}
	}

	public void setModelChanged(boolean changed) {
		modelChanged = changed;
	}

	public boolean isModelChanged() {
		return modelChanged;
	}
}
