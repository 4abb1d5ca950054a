/*
 * Holds one trained candidate of the genetic search as an immutable, serializable record.
 * SingleTrainTask builds it after training and saving a model. GeneticTrainerResultSet ranks and
 * trims items by getFitness, and loadModel reads the saved model back from the stored path. The
 * two activation fields are indices into NeuralNetModel.ACTIVATION_FUNCTION_CHARS, and toString
 * relies on that.
 */
package com.norsavia.models.genetictrainer;

import com.norsavia.models.ModelFile;
import com.norsavia.models.neuralnet.NeuralNetModel;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;

/**
 * A candidate model of a genetic trainer: where it is saved, its genes and structure, and its
 * scores (directional change correlations, errors in the output's units, fitness).
 */
public class TrainerResultItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Path of the saved model; GeneticTrainerResultSet deletes this file when the item drops out
	 * of its list.
	 */
	private final String modelFile;
	private final boolean[] selectedGenes;
	/**
	 * In the search this is a single neuron count as text, e.g. "8", since evaluate builds it as
	 * "" + hidden for one hidden layer.
	 */
	private final String hiddenLayers;
	private final int hiddenActivation;
	private final int outputActivation;
	private final double[] dcc;
	private final double trainError;
	private final double testError;
	private final double fitness;

	public TrainerResultItem(String modelFile, boolean[] selectedGenes, String hiddenLayers, int hiddenActivation,
			int outputActivation, double[] dcc, double trainError, double testError, double fitness) {
		this.modelFile = modelFile;
		this.selectedGenes = selectedGenes;
		this.hiddenLayers = hiddenLayers;
		this.hiddenActivation = hiddenActivation;
		this.outputActivation = outputActivation;
		this.dcc = dcc;
		this.trainError = trainError;
		this.testError = testError;
		this.fitness = fitness;
	}

	/**
	 * Loads the candidate from its file.
	 */
	public NeuralNetModel loadModel() throws Exception {
		// The cast expects the file to hold a NeuralNetModel or a subclass, such as the compound
		// candidates SingleTrainTask saves; any other model throws ClassCastException.
		return (NeuralNetModel) new ModelFile(new File(modelFile)).getModel();
	}

	public String getModelFile() {
		return modelFile;
	}

	/**
	 * One flag per gene, in the order of GeneticTrainerConfig.getGeneNames.
	 */
	public boolean[] getSelectedGenes() {
		return selectedGenes;
	}

	public String getHiddenLayers() {
		return hiddenLayers;
	}

	public int getHiddenActivation() {
		return hiddenActivation;
	}

	public int getOutputActivation() {
		return outputActivation;
	}

	/**
	 * One correlation per dead band of the config.
	 */
	public double[] getDcc() {
		return dcc;
	}

	public double getTrainError() {
		return trainError;
	}

	public double getTestError() {
		return testError;
	}

	/**
	 * Higher is better (GeneticTrainerResultItemComparator.CalculateFitness).
	 */
	public double getFitness() {
		return fitness;
	}

	@Override
	public String toString() {
		// Both activation codes index ACTIVATION_FUNCTION_CHARS directly, so a code outside its
		// bounds makes this throw ArrayIndexOutOfBoundsException.
		return "fitness " + fitness + ", genes " + Arrays.toString(selectedGenes) + ", hidden " + hiddenLayers + " "
				+ NeuralNetModel.ACTIVATION_FUNCTION_CHARS[hiddenActivation] + ":"
				+ NeuralNetModel.ACTIVATION_FUNCTION_CHARS[outputActivation] + ", dcc " + Arrays.toString(dcc)
				+ ", train error " + trainError + ", test error " + testError;
	}
}
