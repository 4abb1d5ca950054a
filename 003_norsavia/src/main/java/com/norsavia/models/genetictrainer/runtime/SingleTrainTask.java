/*
 * Run on GeneticTrainerApp's pool, call turns one chromosome into a ModelConfig and picks a
 * compound or plain model by whether cluster breakpoints are set. It trains the model, scores it
 * with getDccs on the shared sorted rows plus its train and test errors, and saves it to the given
 * file. getSortedPatterns is also used by runSearch before any task starts, to prepare those
 * shared rows.
 */
package com.norsavia.models.genetictrainer.runtime;

import com.norsavia.common.PatternSet;
import com.norsavia.common.PlatformSettings;
import com.norsavia.models.ModelFile;
import com.norsavia.models.compoundneural.CompoundNeuralModel;
import com.norsavia.models.genetictrainer.GeneticTrainerConfig;
import com.norsavia.models.genetictrainer.TrainerResultItem;
import com.norsavia.models.neuralnet.ModelConfig;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.models.neuralnet.NeuralNetTrainingListener;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.ReasonsCounter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.apache.logging.log4j.Logger;

/**
 * Trains one candidate of a genetic trainer: a model of the config's inputs (those of the
 * unselected genes left out) and output, with one hidden layer; scores it and saves it.
 */
public class SingleTrainTask implements Callable<TrainerResultItem> {
	private final GeneticTrainerConfig config;
	private final boolean[] selectedGenes;
	private final String hiddenLayers;
	private final int hiddenActivation;
	private final int outputActivation;
	private final File modelFile;
	private final double[][] sortedRows;
	private final Logger log;

	/**
	 * @param modelFile where the trained candidate is saved
	 * @param sortedRows the data rows (inputs, then the output) in file order, for the correlations
	 */
	public SingleTrainTask(GeneticTrainerConfig config, boolean[] selectedGenes, String hiddenLayers,
			int hiddenActivation, int outputActivation, File modelFile, double[][] sortedRows, Logger log) {
		this.config = config;
		this.selectedGenes = selectedGenes;
		this.hiddenLayers = hiddenLayers;
		this.hiddenActivation = hiddenActivation;
		this.outputActivation = outputActivation;
		this.modelFile = modelFile;
		this.sortedRows = sortedRows;
		this.log = log;
	}

	/**
	 * Trains, scores and saves the candidate; throws when its training fails.
	 */
	public TrainerResultItem call() throws Exception {
		// Works on a ModelConfig made from the config's own, and sets on it this candidate's
		// structure and the input mask derived from its genes.
		ModelConfig mc = new ModelConfig(config.getModelConfig());
		mc.setHiddenLayers(hiddenLayers);
		mc.setHiddenActivation(hiddenActivation);
		mc.setOutputActivation(outputActivation);
		mc.setInputMask(config.getInputMask(selectedGenes));
		// The model name is the file name without .gmdl, e.g. candidate_abc_3; a compound model's
		// cluster folder is looked up by this name.
		String name = modelFile.getName().replace(".gmdl", "");
		String[] outputs = { config.getOutputName() };
		double[] outMins = { config.getOutputMin() };
		double[] outMaxs = { config.getOutputMax() };
		NeuralNetModel model;
		// Non-null breakpoints make a clustered compound model; otherwise a plain network with the
		// same inputs and output is built.
		if (config.getClusterBreakpoints() != null) {
			CompoundNeuralModel compound = new CompoundNeuralModel(name, config.getInputNames(), config.getInputMins(),
					config.getInputMaxs(), outputs, outMins, outMaxs, mc, config.getNumModellingInputs(),
					config.getClusterBreakpoints());
			compound.setClusteringOptions(config.isEnableDataPurging(), config.getPercentDiffThreshold(),
					config.getMaxAgeOfDataInDays(), config.getMaxPatternsPerCluster(), config.getMinPatternsPerCluster());
			model = compound;
		} else
			model = new NeuralNetModel(name, config.getInputNames(), config.getInputMins(), config.getInputMaxs(),
					outputs, outMins, outMaxs, mc);
		model.getTrainingConfig().setTrainDataFile(config.getTrainDataFile());
		model.getTrainingConfig().setTestDataPercent(config.getTestDataPercent());
		model.getTrainingConfig().setMaxIterations(config.getMaxEpochs());
		// A learning rate of zero or less leaves the training config's own rate in place.
		if (mc.getLearningRate() > 0)
			model.getTrainingConfig().setLearningRate(mc.getLearningRate());
		// Saving is done below, to modelFile and after scoring, rather than by the training
		// itself.
		model.getTrainingConfig().setAutoSaveAfterTraining(false);
		// A one-element array lets the anonymous listener record the failure; only errorInTraining
		// is acted on.
		Throwable[] failure = new Throwable[1];
		model.setTrainingListener(new NeuralNetTrainingListener() {
			public void patternsLoaded(PatternSet set, ReasonsCounter reasons) {
			}

			public void trainingStarted(String outputName) {
			}

			public void trainCyclePerformed(long epoch, double trainError, double testError) {
			}

			public void trainingCompleted(String outputName, boolean success) {
			}

			public void trainingCompleted(boolean success) {
			}

			public void errorInTraining(Throwable ex) {
				failure[0] = ex;
			}
		});
		model.startTraining(false);
		// The cluster folder is removed before the validity check, so it goes even when training
		// failed.
		if (model instanceof CompoundNeuralModel)
			deleteClusterFolder(name);
		// An invalid model throws with the recorded cause; evaluate receives this as an
		// ExecutionException and scores the candidate with the lowest fitness.
		if (!model.isModelValid())
			throw new Exception("Training of candidate " + name + " failed: "
					+ (failure[0] != null ? failure[0].getMessage() : "no result"), failure[0]);
		// Dead bands are read as percent of the output range, and only output 0 is scored because
		// the candidate has a single output.
		double[] dcc = getDccs(config.getDccFitnessDeadBands(), model, sortedRows, true);
		double trainError = model.getTrainErrors()[0];
		double testError = model.getTestErrors()[0];
		new ModelFile(model).saveModel(modelFile);
		TrainerResultItem item = new TrainerResultItem(modelFile.getPath(), selectedGenes, hiddenLayers,
				hiddenActivation, outputActivation, dcc, trainError, testError,
				GeneticTrainerResultItemComparator.CalculateFitness(config, selectedGenes, dcc, trainError, testError));
		if (log != null)
			log.debug("Genetic trainer candidate {}", item);
		return item;
	}

	/**
	 * A compound candidate's clustered copy of the data is not needed once it is trained.
	 */
	private static void deleteClusterFolder(String modelName) throws IOException {
		File folder = PlatformSettings.GetModelClusterDirectory(modelName);
		if (folder.exists())
			try (Stream<Path> files = Files.walk(folder.toPath())) {
				// Files.walk lists a folder before its contents; reverse order puts deeper paths
				// first, so files are deleted before the folders holding them. The results of the
				// deletes are not checked.
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
	}

	/**
	 * The rows in the order of their patterns' row numbers in the data file (rows[i] belongs to
	 * pattern i of the set).
	 */
	public static double[][] getSortedPatterns(PatternSet ps, double[][] rows) {
		Integer[] order = new Integer[rows.length];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		// Sorts indices, not rows, by pattern number, e.g. numbers 7, 2, 5 give order 1, 2, 0; the
		// row arrays themselves are reused, not copied.
		Arrays.sort(order, Comparator.comparingInt(i -> ps.getPattern(i).getPatternNumber()));
		double[][] sorted = new double[rows.length][];
		for (int i = 0; i < sorted.length; i++)
			sorted[i] = rows[order[i]];
		return sorted;
	}

	/**
	 * The directional change correlation of the model's output 0 on the rows (inputs, then the
	 * actual output, in time order), one per dead band: the share (0 to 1) of row-to-row changes of
	 * the actual output at least as big as the dead band (in percent of the output range when
	 * deadBandsInPercent, else in its units) that the model's output follows in direction;
	 * -99999.0 when no change counted.
	 */
	public static double[] getDccs(double[] deadBands, NeuralNetModel model, double[][] sortedRows,
			boolean deadBandsInPercent) throws Exception {
		int numIn = model.getNumInputs();
		int[] counted = new int[deadBands.length];
		int[] agreed = new int[deadBands.length];
		double prevActual = 0;
		double prevPredicted = 0;
		for (int r = 0; r < sortedRows.length; r++) {
			// Column numIn holds the actual output, and the columns before it hold the inputs
			// passed to consult.
			double actual = sortedRows[r][numIn];
			double predicted = model.consult(Arrays.copyOf(sortedRows[r], numIn), null)[0];
			// The first row only sets the previous values; changes are counted from the second row
			// on.
			if (r > 0) {
				double da = actual - prevActual;
				double dp = predicted - prevPredicted;
				for (int k = 0; k < deadBands.length; k++) {
					// In percent, a band of 5 on an output range of 200 is 10, so a change of 12
					// counts and a change of -8 is skipped.
					double band = deadBandsInPercent ? deadBands[k] / 100.0 * model.getOutputRange(0) : deadBands[k];
					// A zero change is never counted, even with a band of 0.
					if (da == 0 || Math.abs(da) < band)
						continue;
					counted[k]++;
					// A flat prediction against a real change counts as a miss, since signum 0
					// differs from 1 or -1.
					if (Math.signum(dp) == Math.signum(da))
						agreed[k]++;
				}
			}
			prevActual = actual;
			prevPredicted = predicted;
		}
		double[] dcc = new double[deadBands.length];
		for (int k = 0; k < dcc.length; k++)
			dcc[k] = counted[k] > 0 ? (double) agreed[k] / counted[k] : DoubleMath.BAD_VALUE;
		return dcc;
	}
}
