/*
 * Mutable serializable bean holding the names, ranges and dynamics of one FOPDT input/output pair;
 * FOPDTModel reads it for steady-state results and SISOModel for step responses.
 */
package com.norsavia.models.FOPDT;

import java.io.Serializable;

/**
 * The parameters of a first order plus dead time process: a step of the input (MV) by du moves the
 * output (CV), after the dead time, towards gain * du with the time constant. Times are in seconds.
 * The operating point (inputBias, outputBias) is a steady state of the process.
 */
public class FOPDTModelConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Defaults: MV and CV ranging 0 to 100, unit gain, a 60 s time constant, no dead time and the
	 * operating point at 0, 0.
	 */
	private String inputName = "MV";
	private double inputMin = 0;
	private double inputMax = 100;
	private String outputName = "CV";
	private double outputMin = 0;
	private double outputMax = 100;
	private double gain = 1;
	private double timeConstant = 60;
	private double deadTime = 0;
	private double inputBias = 0;
	private double outputBias = 0;

	public FOPDTModelConfig() {
	}

	/**
	 * Field-by-field copy; every field is primitive or an immutable String, so the copy shares
	 * nothing with the source that can change.
	 */
	public FOPDTModelConfig(FOPDTModelConfig from) {
		inputName = from.inputName;
		inputMin = from.inputMin;
		inputMax = from.inputMax;
		outputName = from.outputName;
		outputMin = from.outputMin;
		outputMax = from.outputMax;
		gain = from.gain;
		timeConstant = from.timeConstant;
		deadTime = from.deadTime;
		inputBias = from.inputBias;
		outputBias = from.outputBias;
	}

	public String getInputName() {
		return inputName;
	}

	public void setInputName(String inputName) {
		this.inputName = inputName;
	}

	public double getInputMin() {
		return inputMin;
	}

	public void setInputMin(double inputMin) {
		this.inputMin = inputMin;
	}

	public double getInputMax() {
		return inputMax;
	}

	public void setInputMax(double inputMax) {
		this.inputMax = inputMax;
	}

	public String getOutputName() {
		return outputName;
	}

	public void setOutputName(String outputName) {
		this.outputName = outputName;
	}

	public double getOutputMin() {
		return outputMin;
	}

	public void setOutputMin(double outputMin) {
		this.outputMin = outputMin;
	}

	public double getOutputMax() {
		return outputMax;
	}

	public void setOutputMax(double outputMax) {
		this.outputMax = outputMax;
	}

	/**
	 * The change of the output per unit change of the input, once settled.
	 */
	public double getGain() {
		return gain;
	}

	/**
	 * Setters store values as given; nothing here keeps min below max or times non-negative, and
	 * FOPDTModel.isModelValid checks the gain and the times.
	 */
	public void setGain(double gain) {
		this.gain = gain;
	}

	/**
	 * Seconds for the output to make 63.2% of its move (after the dead time).
	 */
	public double getTimeConstant() {
		return timeConstant;
	}

	/**
	 * At zero or below, SISOModel treats each step as instant once the dead time has passed.
	 */
	public void setTimeConstant(double timeConstant) {
		this.timeConstant = timeConstant;
	}

	/**
	 * Seconds before the output starts to move.
	 */
	public double getDeadTime() {
		return deadTime;
	}

	public void setDeadTime(double deadTime) {
		// SISOModel subtracts this from the elapsed seconds, and a response stays 0 until the
		// difference turns positive.
		this.deadTime = deadTime;
	}

	public double getInputBias() {
		return inputBias;
	}

	/**
	 * SISOModel starts its simulation at inputBias and outputBias, and consult returns outputBias
	 * when the input equals inputBias.
	 */
	public void setInputBias(double inputBias) {
		this.inputBias = inputBias;
	}

	public double getOutputBias() {
		return outputBias;
	}

	public void setOutputBias(double outputBias) {
		this.outputBias = outputBias;
	}
}
