/*
 * Routes each consult to one of several neural networks. train splits the training file into
 * clusters by the breakpoint states, trains a default model on all rows and one sub model per
 * significant cluster on its purged file, and stores them only once all have succeeded. consult
 * picks the first cluster whose ranges hold the cluster inputs and asks its model with the
 * modelling inputs only, falling back to the default model. stopCurrentTraining reaches the sub
 * model in training through modelInTraining, so a stop from another thread acts during a sub
 * model's training.
 */
package com.norsavia.models.compoundneural;

import com.norsavia.common.PatternSet;
import com.norsavia.common.PlatformSettings;
import com.norsavia.models.IClusteredNNetModel;
import com.norsavia.models.cluster.ClusterGenerator;
import com.norsavia.models.cluster.ClusterInfo;
import com.norsavia.models.cluster.ClusteringResult;
import com.norsavia.models.cluster.VariableBreakpoints;
import com.norsavia.models.neuralnet.ModelConfig;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.models.neuralnet.NeuralNetTrainingListener;
import com.norsavia.models.neuralnet.TrainingConfig;
import com.norsavia.utils.ReasonsCounter;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * A neural model of one network model per significant cluster of the training data, plus a
 * default model trained on all of it. The clusters are the states of the breakpoints of some
 * inputs (ClusterGenerator). The first getNumModellingInputs inputs feed the networks; the
 * inputs after them only pick the cluster.
 */
public class CompoundNeuralModel extends NeuralNetModel implements IClusteredNNetModel {
	private static final long serialVersionUID = 1L;

	/**
	 * A cluster and the model trained on its rows.
	 */
	public static class Element implements Serializable {
		private static final long serialVersionUID = 1L;

		public final ClusterInfo cluster;
		public final NeuralNetModel model;
		/**
		 * For each cluster variable, the index of the model input that holds it, as found by
		 * clusterInputs.
		 */
		final int[] clusterInputs;

		Element(ClusterInfo cluster, NeuralNetModel model, int[] clusterInputs) {
			this.cluster = cluster;
			this.model = model;
			this.clusterInputs = clusterInputs;
		}
	}

	private final int numModellingInputs;
	private final VariableBreakpoints[] breakpoints;
	private boolean enableDataPurging = false;
	private int percentDiffThreshold = 20;
	private int maxAgeOfDataInDays = 0;
	private int maxPatternsPerCluster = 10000;
	private int minPatternsPerCluster = 30;
	private NeuralNetModel defaultModel;
	/**
	 * Empty until trained, so an untrained model's consult fails on the default-model check.
	 */
	private Element[] elements = new Element[0];
	/**
	 * Transient, so after the model is read back from a file this is 0 (no limit) until set again.
	 */
	private transient double maximumModelErrorForConsult;
	/**
	 * Volatile because stopCurrentTraining reads it from another thread while train sets and
	 * clears it.
	 */
	private transient volatile NeuralNetModel modelInTraining;

	/**
	 * breakpoints name inputs of the model (modelling or cluster-only).
	 */
	public CompoundNeuralModel(String name, String[] inputNames, double[] inputMins, double[] inputMaxs,
			String[] outputNames, double[] outputMins, double[] outputMaxs, ModelConfig modelConfig,
			int numModellingInputs, VariableBreakpoints[] breakpoints) {
		super(name, inputNames, inputMins, inputMaxs, outputNames, outputMins, outputMaxs, modelConfig);
		this.numModellingInputs = numModellingInputs;
		this.breakpoints = breakpoints;
	}

	public int getNumModellingInputs() {
		return numModellingInputs;
	}

	public VariableBreakpoints[] getBreakpoints() {
		return breakpoints;
	}

	/**
	 * Purging drops a cluster's rows whose inputs lie further than the threshold (percent of the
	 * input's range) from the cluster's mean.
	 */
	public void setClusteringOptions(boolean enableDataPurging, int percentDiffThreshold, int maxAgeOfDataInDays,
			int maxPatternsPerCluster, int minPatternsPerCluster) {
		this.enableDataPurging = enableDataPurging;
		this.percentDiffThreshold = percentDiffThreshold;
		this.maxAgeOfDataInDays = maxAgeOfDataInDays;
		this.maxPatternsPerCluster = maxPatternsPerCluster;
		this.minPatternsPerCluster = minPatternsPerCluster;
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

	public NeuralNetModel getDefaultNeuralModel() {
		return defaultModel;
	}

	/**
	 * The cluster models, without the default model.
	 */
	public Element[] getElements() {
		return elements;
	}

	public List<ClusterInfo> getSignificantClusters() {
		List<ClusterInfo> clusters = new ArrayList<>();
		for (Element e : elements)
			clusters.add(e.cluster);
		return clusters;
	}

	/**
	 * A cluster model whose largest test error is above this is not consulted (the default model
	 * answers instead); 0 or less: no limit.
	 */
	public void setMaximumModelErrorForConsult(double maxTestError) {
		maximumModelErrorForConsult = maxTestError;
	}

	/**
	 * The model of the first cluster the inputs lie in, else the default model.
	 */
	@Override
	public double[] consult(double[] inputs, Logger logger) throws Exception {
		// Reads the field once, so a retrain replacing it can't swap the model between the check
		// and the call.
		NeuralNetModel def = defaultModel;
		if (!modelValid || def == null)
			throw new Exception("Model " + name + " is not trained");
		// Keeps the first numModellingInputs values. The cluster-only inputs beyond them are still
		// read from the full inputs array below.
		double[] modelling = Arrays.copyOf(inputs, numModellingInputs);
		for (Element e : elements) {
			double[] values = new double[e.clusterInputs.length];
			for (int i = 0; i < values.length; i++)
				values[i] = inputs[e.clusterInputs[i]];
			// The first matching cluster decides. If its model isn't valid or is too inaccurate,
			// the loop breaks to the default model instead of trying later clusters. Example: with
			// a limit of 0.05 and test errors {0.03, 0.07}, the largest error, 0.07, is above the
			// limit, so the default model answers.
			if (e.cluster.getRejectReason(values) == null) {
				if (e.model.isModelValid() && (maximumModelErrorForConsult <= 0
						|| Arrays.stream(e.model.getTestErrors()).max().orElse(0) <= maximumModelErrorForConsult))
					return e.model.consult(modelling, logger);
				break;
			}
		}
		return def.consult(modelling, logger);
	}

	@Override
	public void stopCurrentTraining() {
		super.stopCurrentTraining();
		NeuralNetModel m = modelInTraining;
		if (m != null)
			m.stopCurrentTraining();
	}

	/**
	 * Clusters the training file into the model's cluster folder, trains the default model on all
	 * rows and one model per significant cluster on the cluster's rows. The errors are the averages
	 * over these models.
	 */
	@Override
	protected void train() throws Exception {
		NeuralNetTrainingListener listener = trainingListener;
		// Builds the column list as inputs then outputs, with mins and maxs in the same order;
		// inputs a, b and output y give a, b, y.
		String[] names = new String[inputNames.length + outputNames.length];
		double[] mins = new double[names.length];
		double[] maxs = new double[names.length];
		System.arraycopy(inputNames, 0, names, 0, inputNames.length);
		System.arraycopy(outputNames, 0, names, inputNames.length, outputNames.length);
		System.arraycopy(inputMins, 0, mins, 0, inputMins.length);
		System.arraycopy(outputMins, 0, mins, inputNames.length, outputMins.length);
		System.arraycopy(inputMaxs, 0, maxs, 0, inputMaxs.length);
		System.arraycopy(outputMaxs, 0, maxs, inputNames.length, outputMaxs.length);
		File clusterDir = PlatformSettings.GetModelClusterDirectory(name);
		File merged = new File(clusterDir, "MergedData.csv");
		ClusteringResult result = ClusterGenerator.CreateClusterFiles(trainingConfig.getTrainDataFile(),
				clusterDir.getPath(), merged.getPath(), names, mins, maxs, breakpoints, enableDataPurging,
				maxAgeOfDataInDays, percentDiffThreshold, maxPatternsPerCluster, minPatternsPerCluster, this, logger);
		if (listener instanceof CompoundNeuralNetTrainingListener)
			((CompoundNeuralNetTrainingListener) listener).clusteringCompleted(result);

		// The default model learns from the whole training file, while each cluster model learns
		// from its cluster's purged file.
		NeuralNetModel def = trainSubModel(name + " default", trainingConfig.getTrainDataFile(), listener, true);
		List<Element> trained = new ArrayList<>();
		for (ClusterInfo cluster : result.clusters) {
			// Clusters still left after a stop request aren't trained.
			if (!cluster.isSignificant() || stopRequested)
				continue;
			NeuralNetModel m = trainSubModel(name + " " + cluster.getName(), cluster.getPurgedClusterFile().getPath(),
					listener, false);
			trained.add(new Element(cluster, m, clusterInputs(cluster)));
		}

		double[] trainErr = def.getTrainErrors().clone();
		double[] testErr = def.getTestErrors().clone();
		for (Element e : trained)
			for (int o = 0; o < trainErr.length; o++) {
				trainErr[o] += e.model.getTrainErrors()[o];
				testErr[o] += e.model.getTestErrors()[o];
			}
		for (int o = 0; o < trainErr.length; o++) {
			// Averages over the default model and the cluster models: errors of 0.1, 0.2 and 0.3
			// give 0.2. With no cluster model, the default model's errors stand.
			trainErr[o] /= trained.size() + 1;
			testErr[o] /= trained.size() + 1;
		}
		// The fields change only here at the end, so an exception earlier keeps the previously
		// trained models in use.
		defaultModel = def;
		elements = trained.toArray(new Element[trained.size()]);
		trainErrors = trainErr;
		testErrors = testErr;
		modelValid = true;
		setModelChanged(true);
	}

	private int[] clusterInputs(ClusterInfo cluster) throws Exception {
		String[] vars = cluster.getVariableNames();
		int[] index = new int[vars.length];
		for (int i = 0; i < vars.length; i++) {
			index[i] = -1;
			// Takes the first input whose name matches, ignoring case and spaces. A variable with
			// no matching input throws, which aborts train.
			for (int j = 0; j < inputNames.length && index[i] < 0; j++)
				if (inputNames[j].trim().equalsIgnoreCase(vars[i].trim()))
					index[i] = j;
			if (index[i] < 0)
				throw new Exception("Cluster variable " + vars[i] + " is not an input of model " + name);
		}
		return index;
	}

	/**
	 * Trains a plain model on the modelling inputs from the file, passing on the listener's
	 * progress events (the patterns loaded only for the default model); throws when it fails.
	 */
	private NeuralNetModel trainSubModel(String subName, String file, NeuralNetTrainingListener listener,
			boolean isDefault) throws Exception {
		// Copies the model and training configs so the sub model's settings don't touch the
		// compound model's own.
		NeuralNetModel m = new NeuralNetModel(subName, Arrays.copyOf(inputNames, numModellingInputs),
				Arrays.copyOf(inputMins, numModellingInputs), Arrays.copyOf(inputMaxs, numModellingInputs), outputNames,
				outputMins, outputMaxs, new ModelConfig(modelConfig));
		TrainingConfig tc = new TrainingConfig(trainingConfig);
		tc.setTrainDataFile(file);
		tc.setUseTestDataFile(false);
		tc.setAutoSaveAfterTraining(false);
		m.setTrainingConfig(tc);
		m.setLogger(logger);
		Throwable[] error = new Throwable[1];
		m.setTrainingListener(new NeuralNetTrainingListener() {
			public void patternsLoaded(PatternSet set, ReasonsCounter reasons) {
				// Only the default model's loading is reported, so the listener sees the full
				// training set once rather than once per cluster.
				if (isDefault && listener != null)
					listener.patternsLoaded(set, reasons);
			}

			public void trainingStarted(String outputName) {
				if (listener != null)
					listener.trainingStarted(outputName);
			}

			public void trainCyclePerformed(long epoch, double trainError, double testError) {
				if (listener != null)
					listener.trainCyclePerformed(epoch, trainError, testError);
			}

			public void trainingCompleted(String outputName, boolean success) {
				if (listener != null)
					listener.trainingCompleted(outputName, success);
			}

			// Not forwarded, since one sub model finishing isn't the end of the compound training.
			public void trainingCompleted(boolean success) {
			}

			public void errorInTraining(Throwable ex) {
				// Kept so that a failure can be rethrown below with its cause.
				error[0] = ex;
			}
		});
		modelInTraining = m;
		try {
			if (stopRequested)
				throw new Exception("Training of " + name + " was stopped");
			m.startTraining(false);
		} finally {
			// Cleared even on failure, so a later stop doesn't reach a finished model.
			modelInTraining = null;
		}
		if (!m.isModelValid())
			throw new Exception("Training of " + subName + " failed", error[0]);
		// Detaches the listener and the logger so the kept sub model holds no reference to them.
		m.setTrainingListener(null);
		m.setLogger(null);
		return m;
	}
}
