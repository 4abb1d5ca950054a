/*
 * Holds every setting of a genetic search over neural models of one output, and turns gene
 * selections into input masks. setModel or setInputs define the inputs and their genes.
 * getGeneNames groups inputs by gene in first-seen order, and isGeneMandatory and getInputMask
 * take gene indexes in that same order, so indexes must come from the current inputs. The copy
 * constructor gives an independent config for a run, and save and load store it by Java
 * serialization under a filtered class list.
 */
package com.norsavia.models.genetictrainer;

import com.norsavia.common.PlatformSettings;
import com.norsavia.models.cluster.VariableBreakpoints;
import com.norsavia.models.compoundneural.CompoundNeuralModel;
import com.norsavia.models.neuralnet.ModelConfig;
import com.norsavia.models.neuralnet.NeuralNetModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a genetic trainer searches: which genes (groups of inputs) a neural model of one output
 * uses, with how many hidden neurons and which activations, trained on a data file. Each input
 * belongs to one gene (its gene name; blank: its own name); a mandatory gene is always used.
 * Candidates keep all the inputs and leave the unused ones out (ModelConfig input mask). With
 * cluster breakpoints, candidates are compound models clustered the same way.
 */
public class GeneticTrainerConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * These are the values of stoppingCriteriaOption and the indexes into
	 * STOPPING_CRITERIA_OPTION_STRINGS; stoppingCriteria is counted in the chosen unit.
	 */
	public static final int STOP_AFTER_GENERATIONS = 0;
	public static final int STOP_AFTER_HOURS = 1;
	public static final int STOP_AFTER_MODELS_TESTED = 2;
	/** Labels of the stopping criteria options; the index is the option. */
	public static final String[] STOPPING_CRITERIA_OPTION_STRINGS = { "Generations", "Hours", "Models tested" };

	private String name;
	private String trainDataFile = "";
	private int testDataPercent = 20;
	private String[] inputNames = new String[0];
	private double[] inputMins = new double[0];
	private double[] inputMaxs = new double[0];
	private String[] inputGeneNames = new String[0];
	private boolean[] inputMandatory = new boolean[0];
	private String outputName = "";
	private double outputMin = 0;
	private double outputMax = 1;
	private ModelConfig modelConfig = new ModelConfig();
	private int minHiddenNeurons = 2;
	private int maxHiddenNeurons = 10;
	private int populationSize = 20;
	private double crossoverRate = 0.8;
	private double mutationRate = 0.1;
	private int maxEpochs = 300;
	/**
	 * Leaves one processor free but never goes below 1: 8 processors give 7, and 1 gives 1.
	 */
	private int maxThreads = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
	private int maxResults = 10;
	private double dccWeight = 1;
	private double trainErrorWeight = 0.5;
	private double testErrorWeight = 1;
	private double geneCountWeight = 0.1;
	private double[] dccFitnessDeadBands = { 1, 5 };
	private boolean useStoppingCriteria = false;
	private int stoppingCriteriaOption = STOP_AFTER_GENERATIONS;
	private double stoppingCriteria = 10;
	private VariableBreakpoints[] clusterBreakpoints;
	/**
	 * Used only with clusterBreakpoints: inputs beyond this count only pick the cluster, as in
	 * CompoundNeuralModel.
	 */
	private int numModellingInputs;
	private boolean enableDataPurging;
	private int percentDiffThreshold = 20;
	private int maxAgeOfDataInDays;
	private int maxPatternsPerCluster = 10000;
	private int minPatternsPerCluster = 30;

	/**
	 * All other settings start at the field defaults, with no inputs and plain neural candidates.
	 */
	public GeneticTrainerConfig(String name) {
		this.name = name;
	}

	public GeneticTrainerConfig(GeneticTrainerConfig from) {
		name = from.name;
		trainDataFile = from.trainDataFile;
		testDataPercent = from.testDataPercent;
		// Arrays and the model config are cloned so changes to the copy leave the source as it
		// was. Every array must be non-null here, since clone is called on each one.
		inputNames = from.inputNames.clone();
		inputMins = from.inputMins.clone();
		inputMaxs = from.inputMaxs.clone();
		inputGeneNames = from.inputGeneNames.clone();
		inputMandatory = from.inputMandatory.clone();
		outputName = from.outputName;
		outputMin = from.outputMin;
		outputMax = from.outputMax;
		modelConfig = new ModelConfig(from.modelConfig);
		minHiddenNeurons = from.minHiddenNeurons;
		maxHiddenNeurons = from.maxHiddenNeurons;
		populationSize = from.populationSize;
		crossoverRate = from.crossoverRate;
		mutationRate = from.mutationRate;
		maxEpochs = from.maxEpochs;
		maxThreads = from.maxThreads;
		maxResults = from.maxResults;
		dccWeight = from.dccWeight;
		trainErrorWeight = from.trainErrorWeight;
		testErrorWeight = from.testErrorWeight;
		geneCountWeight = from.geneCountWeight;
		dccFitnessDeadBands = from.dccFitnessDeadBands.clone();
		useStoppingCriteria = from.useStoppingCriteria;
		stoppingCriteriaOption = from.stoppingCriteriaOption;
		stoppingCriteria = from.stoppingCriteria;
		// The breakpoint array is cloned, but its VariableBreakpoints are shared; their final
		// fields and copying getter keep them from changing.
		clusterBreakpoints = from.clusterBreakpoints == null ? null : from.clusterBreakpoints.clone();
		numModellingInputs = from.numModellingInputs;
		enableDataPurging = from.enableDataPurging;
		percentDiffThreshold = from.percentDiffThreshold;
		maxAgeOfDataInDays = from.maxAgeOfDataInDays;
		maxPatternsPerCluster = from.maxPatternsPerCluster;
		minPatternsPerCluster = from.minPatternsPerCluster;
	}

	/**
	 * Takes the inputs, their ranges, output 0, the structure and the training data of the model,
	 * each input its own optional gene; with loadClusterParams, also the clustering of a compound
	 * model (otherwise candidates are plain neural models).
	 */
	public void setModel(NeuralNetModel model, boolean loadClusterParams) {
		inputNames = model.getInputNames().clone();
		inputMins = model.getInputMins().clone();
		inputMaxs = model.getInputMaxs().clone();
		// Each input starts as its own gene and none is mandatory, so any input can be dropped.
		inputGeneNames = inputNames.clone();
		inputMandatory = new boolean[inputNames.length];
		// Only the first output is taken.
		outputName = model.getOutputNames()[0];
		outputMin = model.getOutputMins()[0];
		outputMax = model.getOutputMaxs()[0];
		modelConfig = new ModelConfig(model.getModelConfig());
		// Clearing the mask starts candidates from all inputs, whatever the source model left out.
		modelConfig.setInputMask(null);
		trainDataFile = model.getTrainingConfig().getTrainDataFile();
		// Candidates keep the same share of rows for testing as the source model.
		testDataPercent = model.getTrainingConfig().getTestDataPercent();
		// Reset first, so a plain model or loadClusterParams false yields plain candidates. In
		// that case the other clustering fields keep their earlier values.
		clusterBreakpoints = null;
		if (loadClusterParams && model instanceof CompoundNeuralModel) {
			CompoundNeuralModel compound = (CompoundNeuralModel) model;
			clusterBreakpoints = compound.getBreakpoints();
			numModellingInputs = compound.getNumModellingInputs();
			enableDataPurging = compound.isEnableDataPurging();
			percentDiffThreshold = compound.getPercentDiffThreshold();
			maxAgeOfDataInDays = compound.getMaxAgeOfDataInDays();
			maxPatternsPerCluster = compound.getMaxPatternsPerCluster();
			minPatternsPerCluster = compound.getMinPatternsPerCluster();
		}
	}

	/**
	 * The gene names in the order the inputs first name them.
	 */
	public String[] getGeneNames() {
		// Example: inputs a, b, c with gene names g, blank, g give [g, b].
		List<String> genes = new ArrayList<>();
		for (int i = 0; i < inputNames.length; i++)
			if (!genes.contains(geneOf(i)))
				genes.add(geneOf(i));
		return genes.toArray(new String[genes.size()]);
	}

	private String geneOf(int input) {
		// A missing, null or blank gene name falls back to the input's own name. Gene names are
		// trimmed, so " g" and "g" are one gene.
		String gene = input < inputGeneNames.length && inputGeneNames[input] != null ? inputGeneNames[input].trim() : "";
		return gene.isEmpty() ? inputNames[input] : gene;
	}

	/**
	 * True when an input of the gene is mandatory.
	 */
	public boolean isGeneMandatory(int gene) {
		// gene indexes the list from getGeneNames, which is rebuilt on every call. A mandatory
		// array shorter than the inputs counts the remaining inputs as optional.
		String name = getGeneNames()[gene];
		for (int i = 0; i < inputNames.length; i++)
			if (geneOf(i).equals(name) && i < inputMandatory.length && inputMandatory[i])
				return true;
		return false;
	}

	/**
	 * The inputs of the selected genes (selectedGenes in the order of getGeneNames).
	 */
	public boolean[] getInputMask(boolean[] selectedGenes) {
		String[] genes = getGeneNames();
		boolean[] mask = new boolean[inputNames.length];
		// Example: with genes [g, b] from inputs a, b, c and selectedGenes {true, false}, the mask
		// is {true, false, true}. selectedGenes needs one entry per gene.
		for (int i = 0; i < mask.length; i++)
			for (int g = 0; g < genes.length; g++)
				if (genes[g].equals(geneOf(i)))
					mask[i] = selectedGenes[g];
		return mask;
	}

	/**
	 * Saves the config as the genetic trainer file of its name.
	 */
	public void save() throws Exception {
		File file = PlatformSettings.GetGeneticTrainerFileFromName(name);
		// Creates the folder first; mkdirs leaves an existing folder as it is.
		file.getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(this);
		}
	}

	public static GeneticTrainerConfig load(File file) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			// Only classes under com.norsavia and in java.lang and java.util pass. The trailing !*
			// rejects any other class, which fails the read.
			in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("com.norsavia.**;java.lang.*;java.util.*;!*"));
			// The cast throws ClassCastException if the file holds a different allowed type.
			return (GeneticTrainerConfig) in.readObject();
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTrainDataFile() {
		return trainDataFile;
	}

	public void setTrainDataFile(String trainDataFile) {
		this.trainDataFile = trainDataFile;
	}

	/**
	 * The share of the data rows (0 to 99) kept for testing the candidates.
	 */
	public int getTestDataPercent() {
		return testDataPercent;
	}

	public void setTestDataPercent(int testDataPercent) {
		this.testDataPercent = testDataPercent;
	}

	public String[] getInputNames() {
		return inputNames;
	}

	public double[] getInputMins() {
		return inputMins;
	}

	public double[] getInputMaxs() {
		return inputMaxs;
	}

	/**
	 * Sets the inputs, their ranges, gene names (null entries: the input's own gene) and mandatory flags.
	 */
	public void setInputs(String[] inputNames, double[] inputMins, double[] inputMaxs, String[] inputGeneNames,
			boolean[] inputMandatory) {
		// Stores the arrays as given, not copies, so later changes by the caller show through.
		// geneOf and isGeneMandatory tolerate shorter gene and mandatory arrays.
		this.inputNames = inputNames;
		this.inputMins = inputMins;
		this.inputMaxs = inputMaxs;
		this.inputGeneNames = inputGeneNames;
		this.inputMandatory = inputMandatory;
	}

	public String[] getInputGeneNames() {
		return inputGeneNames;
	}

	public boolean[] getInputMandatory() {
		return inputMandatory;
	}

	public String getOutputName() {
		return outputName;
	}

	public double getOutputMin() {
		return outputMin;
	}

	public double getOutputMax() {
		return outputMax;
	}

	public void setOutput(String outputName, double outputMin, double outputMax) {
		this.outputName = outputName;
		this.outputMin = outputMin;
		this.outputMax = outputMax;
	}

	/**
	 * The candidates' network type, normalization and training rates; the GA sets their hidden
	 * layer, activations and input mask.
	 */
	public ModelConfig getModelConfig() {
		return modelConfig;
	}

	public void setModelConfig(ModelConfig modelConfig) {
		this.modelConfig = modelConfig;
	}

	public int getMinHiddenNeurons() {
		return minHiddenNeurons;
	}

	public void setMinHiddenNeurons(int minHiddenNeurons) {
		this.minHiddenNeurons = minHiddenNeurons;
	}

	public int getMaxHiddenNeurons() {
		return maxHiddenNeurons;
	}

	public void setMaxHiddenNeurons(int maxHiddenNeurons) {
		this.maxHiddenNeurons = maxHiddenNeurons;
	}

	public int getPopulationSize() {
		return populationSize;
	}

	public void setPopulationSize(int populationSize) {
		this.populationSize = populationSize;
	}

	public double getCrossoverRate() {
		return crossoverRate;
	}

	public void setCrossoverRate(double crossoverRate) {
		this.crossoverRate = crossoverRate;
	}

	public double getMutationRate() {
		return mutationRate;
	}

	public void setMutationRate(double mutationRate) {
		this.mutationRate = mutationRate;
	}

	/**
	 * The training epochs of each candidate.
	 */
	public int getMaxEpochs() {
		return maxEpochs;
	}

	public void setMaxEpochs(int maxEpochs) {
		this.maxEpochs = maxEpochs;
	}

	/**
	 * How many candidates train at once.
	 */
	public int getMaxThreads() {
		return maxThreads;
	}

	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}

	/**
	 * How many of the best candidates are kept.
	 */
	public int getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public double getDccWeight() {
		return dccWeight;
	}

	public void setDccWeight(double dccWeight) {
		this.dccWeight = dccWeight;
	}

	public double getTrainErrorWeight() {
		return trainErrorWeight;
	}

	public void setTrainErrorWeight(double trainErrorWeight) {
		this.trainErrorWeight = trainErrorWeight;
	}

	public double getTestErrorWeight() {
		return testErrorWeight;
	}

	public void setTestErrorWeight(double testErrorWeight) {
		this.testErrorWeight = testErrorWeight;
	}

	public double getGeneCountWeight() {
		return geneCountWeight;
	}

	public void setGeneCountWeight(double geneCountWeight) {
		this.geneCountWeight = geneCountWeight;
	}

	/**
	 * The dead bands (percent of the output range) of the directional change correlations scored.
	 */
	public double[] getDccFitnessDeadBands() {
		return dccFitnessDeadBands;
	}

	public void setDccFitnessDeadBands(double[] dccFitnessDeadBands) {
		this.dccFitnessDeadBands = dccFitnessDeadBands;
	}

	/**
	 * Without a stopping criterion the search ends when a generation brings no new candidate.
	 */
	public boolean isUseStoppingCriteria() {
		return useStoppingCriteria;
	}

	public void setUseStoppingCriteria(boolean useStoppingCriteria) {
		this.useStoppingCriteria = useStoppingCriteria;
	}

	/**
	 * STOP_AFTER_GENERATIONS, STOP_AFTER_HOURS or STOP_AFTER_MODELS_TESTED.
	 */
	public int getStoppingCriteriaOption() {
		return stoppingCriteriaOption;
	}

	public void setStoppingCriteriaOption(int stoppingCriteriaOption) {
		this.stoppingCriteriaOption = stoppingCriteriaOption;
	}

	public double getStoppingCriteria() {
		return stoppingCriteria;
	}

	public void setStoppingCriteria(double stoppingCriteria) {
		this.stoppingCriteria = stoppingCriteria;
	}

	/**
	 * The breakpoints of compound candidates, or null for plain neural models.
	 */
	public VariableBreakpoints[] getClusterBreakpoints() {
		return clusterBreakpoints;
	}

	public int getNumModellingInputs() {
		return numModellingInputs;
	}

	public boolean isEnableDataPurging() {
		return enableDataPurging;
	}

	public int getPercentDiffThreshold() {
		return percentDiffThreshold;
	}

	public int getMaxAgeOfDataInDays() {
		return maxAgeOfDataInDays;
	}

	public int getMaxPatternsPerCluster() {
		return maxPatternsPerCluster;
	}

	public int getMinPatternsPerCluster() {
		return minPatternsPerCluster;
	}
}
