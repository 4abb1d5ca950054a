/*
 * Builds one network per output and trains it by back-propagation, then consults the trained
 * networks on live inputs. The constructor fixes the names and ranges, and startTraining runs
 * runTraining, which calls train. train loads and normalizes the patterns, splits them into
 * training and test sets and calls trainNetwork for each output. Only when every output has
 * trained does it swap in the new networks and errors and set modelValid. consult and consultBatch
 * read that swapped-in array and map the network values back to output units. modelDeserialized
 * and isStale compare the model file's attributes to tell whether the file changed after loading.
 */
package com.norsavia.models.neuralnet;

import com.norsavia.common.PatternSet;
import com.norsavia.common.PlatformSettings;
import com.norsavia.models.IModel;
import com.norsavia.models.ModelFile;
import com.norsavia.models.neuralnet.batchtrain.BatchTrainConfiguration;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.LoadedPatternSet;
import com.norsavia.utils.file.CsvFileReader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import org.apache.logging.log4j.Logger;

/**
 * A neural network model: one feed-forward network per output, on inputs and outputs normalized
 * from their ranges, trained by back-propagation from the patterns of a CSV training file.
 * Consulting is thread-safe. Errors are mean absolute errors in the output's units.
 */
public class NeuralNetModel implements IModel {
	private static final long serialVersionUID = 1L;

	public static final int NETWORK_REGULAR = 0;
	public static final int NETWORK_TRIGONOMETRIC = 1;
	public static final int NETWORK_EXPONENTIAL = 2;
	public static final int NETWORK_CHEBYSHEV = 3;

	public static final int ACTIVATION_LINEAR = 0;
	public static final int ACTIVATION_TANH = 1;
	public static final int ACTIVATION_SIGMOID = 2;
	/** One letter per activation code, e.g. for keys "T:L" (tanh hidden, linear output). */
	public static final char[] ACTIVATION_FUNCTION_CHARS = { 'L', 'T', 'S' };

	/** Labels of the normalization codes; the index is the code. */
	public static final String[] NORMALIZATION_OPTION_STRINGS = { "0 to 1", "-1 to 1" };
	/**
	 * Indexed by normalization code; each row is {min, max} of the scale that values are mapped
	 * onto.
	 */
	private static final double[][] NORMALIZATION_RANGES = { { 0, 1 }, { -1, 1 } };

	protected String name;
	protected String description = "";
	protected String[] inputNames;
	protected double[] inputMins;
	protected double[] inputMaxs;
	protected String[] outputNames;
	protected double[] outputMins;
	protected double[] outputMaxs;
	protected ModelConfig modelConfig;
	protected TrainingConfig trainingConfig = new TrainingConfig();
	protected BatchTrainConfiguration batchTrainConfiguration;
	protected NeuralNetwork[] outputNetworks;
	protected double[] trainErrors;
	protected double[] testErrors;
	/**
	 * Set only by a complete train and cleared when training fails; consult refuses to run while
	 * it is false.
	 */
	protected boolean modelValid = false;

	protected transient NeuralNetTrainingListener trainingListener;
	protected transient Logger logger;
	/**
	 * Read from other threads while training runs; stopRequested is polled once per epoch by
	 * trainNetwork.
	 */
	protected transient volatile boolean currentlyTraining;
	protected transient volatile boolean stopRequested;
	private transient boolean modelChanged;
	private transient File sourceFile;
	/**
	 * The file attributes taken at modelDeserialized, or null if they could not be read.
	 */
	private transient Object sourceStamp;

	public NeuralNetModel(String name, String[] inputNames, double[] inputMins, double[] inputMaxs,
			String[] outputNames, double[] outputMins, double[] outputMaxs, ModelConfig modelConfig) {
		this.name = name;
		this.inputNames = inputNames;
		this.inputMins = inputMins;
		this.inputMaxs = inputMaxs;
		this.outputNames = outputNames;
		this.outputMins = outputMins;
		this.outputMaxs = outputMaxs;
		this.modelConfig = modelConfig;
		trainErrors = new double[outputNames.length];
		testErrors = new double[outputNames.length];
	}

	/**
	 * {min, max} of the normalization code's range.
	 */
	public static double[] getNormalizationRange(int normType) {
		// Returns a clone, so callers cannot change the shared table.
		return NORMALIZATION_RANGES[normType].clone();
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
		return inputNames;
	}

	public double[] getInputMins() {
		return inputMins;
	}

	public double[] getInputMaxs() {
		return inputMaxs;
	}

	public String[] getOutputNames() {
		return outputNames;
	}

	public double[] getOutputMins() {
		return outputMins;
	}

	public double[] getOutputMaxs() {
		return outputMaxs;
	}

	public int getNumInputs() {
		return inputNames.length;
	}

	public int getNumOutputs() {
		return outputNames.length;
	}

	public ModelConfig getModelConfig() {
		return modelConfig;
	}

	/**
	 * Never null.
	 */
	public TrainingConfig getTrainingConfig() {
		return trainingConfig;
	}

	public void setTrainingConfig(TrainingConfig trainingConfig) {
		this.trainingConfig = trainingConfig != null ? trainingConfig : new TrainingConfig();
	}

	/**
	 * The batch training last set up for this model, or null.
	 */
	public BatchTrainConfiguration getBatchTrainConfiguration() {
		return batchTrainConfiguration;
	}

	public void setBatchTrainConfiguration(BatchTrainConfiguration batchTrainConfiguration) {
		this.batchTrainConfiguration = batchTrainConfiguration;
	}

	public void setTrainingListener(NeuralNetTrainingListener trainingListener) {
		this.trainingListener = trainingListener;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public boolean isModelValid() {
		return modelValid;
	}

	/**
	 * Mean absolute error of each output on the training patterns, from the last training.
	 */
	public double[] getTrainErrors() {
		return trainErrors;
	}

	/**
	 * Same as getTrainErrors, on the test patterns (on the training patterns when there were none).
	 */
	public double[] getTestErrors() {
		return testErrors;
	}

	/**
	 * The network of the output, or null before training.
	 */
	public NeuralNetwork getOutputNetworks(int outputIndex) {
		NeuralNetwork[] nets = outputNetworks;
		return nets == null ? null : nets[outputIndex];
	}

	public NeuralNetwork[] getOutputNetworks() {
		return outputNetworks;
	}

	/**
	 * The output's max - min.
	 */
	public double getOutputRange(int outputIndex) {
		return outputMaxs[outputIndex] - outputMins[outputIndex];
	}

	/**
	 * This model is always written whole by Java serialization, so there is no older form to keep.
	 */
	public boolean isDeserializedFromObjectGraph() {
		return false;
	}

	public void setModelChanged(boolean changed) {
		modelChanged = changed;
	}

	public boolean isModelChanged() {
		return modelChanged;
	}

	/**
	 * Remembers the model file's time, size and identity (a save writes a new file), for isStale.
	 */
	public void modelDeserialized() {
		sourceFile = PlatformSettings.GetModelFileFromName(name);
		sourceStamp = fileStamp(sourceFile);
	}

	public boolean isStale() {
		File f = sourceFile;
		// Compares the current stamp with the stored one. A file that has since been rewritten or
		// deleted gives a different stamp, so the model is stale. If the file could not be read at
		// load time and still cannot, both stamps are null and the model is not stale.
		return f != null && !Objects.equals(fileStamp(f), sourceStamp);
	}

	private static Object fileStamp(File f) {
		try {
			BasicFileAttributes a = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
			// List equality compares the time, size and file key element by element; the file key
			// may be null on file systems that have none.
			return Arrays.asList(a.lastModifiedTime(), a.size(), a.fileKey());
		} catch (IOException ex) {
			return null;
		}
	}

	public double[] consult(double[] inputs, Logger logger) throws Exception {
		// Reads the array once, so a training that finishes mid-call cannot mix old and new
		// networks in one result.
		NeuralNetwork[] nets = outputNetworks;
		if (!modelValid || nets == null)
			throw new Exception("Model " + name + " is not trained");
		// Longer arrays are accepted, and only the first inputNames.length values are used.
		if (inputs.length < inputNames.length)
			throw new IllegalArgumentException("Model " + name + " needs " + inputNames.length + " inputs");
		double[] in = normalizeInputs(inputs);
		double[] out = new double[nets.length];
		double[] norm = NORMALIZATION_RANGES[modelConfig.getOutputNormType()];
		for (int o = 0; o < nets.length; o++)
			out[o] = DoubleMath.Normalize(nets[o].forward(in), norm[0], norm[1], outputMins[o], outputMaxs[o]);
		return out;
	}

	/**
	 * Consulting is thread-safe, so the rows are consulted in parallel.
	 */
	public boolean isBatchConsultSupported() {
		return true;
	}

	public double[] consultBatch(double[] inputs, int rows, Logger logger) throws Exception {
		int numIn = getNumInputs();
		int numOut = getNumOutputs();
		double[] outputs = new double[rows * numOut];
		try {
			// Inputs and outputs are flat row-major arrays. Row r reads inputs[r*numIn ..
			// (r+1)*numIn) and writes outputs[r*numOut ..], so rows never share slots.
			IntStream.range(0, rows).parallel().forEach(r -> {
				try {
					System.arraycopy(consult(Arrays.copyOfRange(inputs, r * numIn, (r + 1) * numIn), logger), 0, outputs,
							r * numOut, numOut);
				} catch (Exception ex) {
					// The lambda cannot throw a checked exception, so the exception is wrapped
					// here and unwrapped below.
					throw new IllegalStateException(ex);
				}
			});
		} catch (IllegalStateException ex) {
			// Rethrows the original exception from consult when there is one.
			throw ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
		}
		return outputs;
	}

	protected double[] normalizeInputs(double[] inputs) {
		double[] norm = NORMALIZATION_RANGES[modelConfig.getInputNormType()];
		double[] in = new double[inputNames.length];
		for (int i = 0; i < in.length; i++)
			in[i] = DoubleMath.Normalize(inputs[i], inputMins[i], inputMaxs[i], norm[0], norm[1]);
		return in;
	}

	public boolean isCurrentlyTraining() {
		return currentlyTraining;
	}

	/**
	 * Ends the running training early; each network keeps its best weights so far.
	 */
	public void stopCurrentTraining() {
		stopRequested = true;
	}

	/**
	 * Trains the model on the training file of its TrainingConfig: in a new thread (returning at
	 * once) when inBackground, else in the caller's thread. The listener hears of the progress;
	 * isModelValid tells whether it succeeded. Saves the model when the config says so.
	 */
	public void startTraining(boolean inBackground) {
		// The flags are set before the thread starts, so isCurrentlyTraining is already true when
		// startTraining returns, and a stop from an earlier run is cleared.
		currentlyTraining = true;
		stopRequested = false;
		if (inBackground) {
			Thread thread = new Thread(this::runTraining, "Training " + name);
			// A daemon thread does not keep the JVM running after the other threads end.
			thread.setDaemon(true);
			thread.start();
		} else
			runTraining();
	}

	private void runTraining() {
		NeuralNetTrainingListener listener = trainingListener;
		try {
			train();
			if (trainingConfig.isAutoSaveAfterTraining())
				new ModelFile(this).saveModel();
			if (logger != null)
				logger.info("Model {} trained", name);
			if (listener != null)
				listener.trainingCompleted(true);
		} catch (Throwable t) {
			// Any failure, including an Error or an exception from saving, marks the model
			// unusable, even though the earlier networks stay in outputNetworks.
			modelValid = false;
			if (logger != null)
				logger.error("Training of model {} failed: {}", name, t.getMessage(), t);
			if (listener != null) {
				listener.errorInTraining(t);
				listener.trainingCompleted(false);
			}
		} finally {
			// Cleared on every path, so a failed run never looks as if it were still training.
			currentlyTraining = false;
		}
	}

	/**
	 * Loads the patterns and trains a new network per output; the model takes them only when all
	 * trained. Throws when no pattern is usable.
	 */
	protected void train() throws Exception {
		NeuralNetTrainingListener listener = trainingListener;
		double[] inNorm = NORMALIZATION_RANGES[modelConfig.getInputNormType()];
		double[] outNorm = NORMALIZATION_RANGES[modelConfig.getOutputNormType()];
		LoadedPatternSet loaded = loadPatterns(trainingConfig.getTrainDataFile(), inNorm, outNorm);
		PatternSet all = loaded.getPatternSet();
		if (listener != null)
			listener.patternsLoaded(all, loaded.getReasonsCounter());
		if (all.getNumPatterns() == 0)
			throw new Exception("No usable patterns in " + trainingConfig.getTrainDataFile() + ": "
					+ loaded.getReasonsCounter().getTopReasons());

		List<double[][]> train = new ArrayList<>();
		List<double[][]> test = new ArrayList<>();
		boolean testFile = trainingConfig.isUseTestDataFile() && !trainingConfig.getTestDataFile().trim().isEmpty();
		// A separate test file turns the split off; otherwise the share is clamped to 0..99.
		int percent = testFile ? 0 : Math.max(0, Math.min(99, trainingConfig.getTestDataPercent()));
		// With percent 20, row p is a test row when (p+1)*20/100 exceeds p*20/100 in integer
		// division. This first happens at p=4 (1 > 0), then at p=9, 14 and so on, so every fifth
		// row is a test row.
		for (int p = 0; p < all.getNumPatterns(); p++) {
			double[][] io = { all.getPattern(p).getInputs(), all.getPattern(p).getOutputs() };
			// spread the test patterns evenly over the file: every row where the share crosses a whole number
			boolean isTest = (long) (p + 1) * percent / 100 > (long) p * percent / 100;
			(isTest ? test : train).add(io);
		}
		if (testFile) {
			PatternSet ts = loadPatterns(trainingConfig.getTestDataFile(), inNorm, outNorm).getPatternSet();
			for (int p = 0; p < ts.getNumPatterns(); p++)
				test.add(new double[][] { ts.getPattern(p).getInputs(), ts.getPattern(p).getOutputs() });
		}
		if (train.isEmpty())
			throw new Exception("No training patterns left after taking the test patterns");

		// The limit is in minutes; without one, the deadline can never be reached.
		long deadline = trainingConfig.isLimitTrainingTime()
				? System.currentTimeMillis() + trainingConfig.getMaxTrainingTimeInMinutes() * 60000L
				: Long.MAX_VALUE;
		NeuralNetwork[] nets = new NeuralNetwork[outputNames.length];
		double[] trainErr = new double[nets.length];
		double[] testErr = new double[nets.length];
		for (int o = 0; o < nets.length; o++) {
			if (listener != null)
				listener.trainingStarted(outputNames[o]);
			// Networks are built fresh each time and kept in a local array, so a failure part way
			// leaves the previous networks untouched.
			nets[o] = new NeuralNetwork(inputNames.length, modelConfig.getNetworkType(),
					parseHiddenLayers(modelConfig.getHiddenLayers()), modelConfig.getHiddenActivation(),
					modelConfig.getOutputActivation(), modelConfig.getInputMask(), outNorm[1] - outNorm[0]);
			// Converts an error on the normalized scale to output units. For output 0..50 on -1..1
			// the scale is 50/2 = 25, so an average normalized error of 0.04 becomes 1.0.
			double scale = (outputMaxs[o] - outputMins[o]) / (outNorm[1] - outNorm[0]);
			boolean ok = trainNetwork(nets[o], o, train, test, scale, deadline, trainErr, testErr);
			if (listener != null)
				listener.trainingCompleted(outputNames[o], ok);
			if (!ok)
				throw new Exception("Training of " + outputNames[o] + " was stopped before its first epoch");
		}
		// The new networks and errors are published only after every output has trained.
		outputNetworks = nets;
		trainErrors = trainErr;
		testErrors = testErr;
		modelValid = true;
		modelChanged = true;
	}

	private LoadedPatternSet loadPatterns(String file, double[] inNorm, double[] outNorm) throws Exception {
		return CsvFileReader.LoadPatterns(new File(file), inputNames, outputNames, inputMins, inputMaxs, inNorm[0],
				inNorm[1], outputMins, outputMaxs, outNorm[0], outNorm[1], true);
	}

	/**
	 * Epochs of back-propagation over the shuffled training patterns until maxIterations, the time
	 * limit, a stop or auto-stop; the network keeps the weights of its best test error. False when
	 * no epoch ran.
	 */
	private boolean trainNetwork(NeuralNetwork net, int o, List<double[][]> train, List<double[][]> test,
			double scale, long deadline, double[] trainErr, double[] testErr) {
		NeuralNetTrainingListener listener = trainingListener;
		// A learning rate of 0 or less in the config falls back to 0.05.
		double rate = trainingConfig.getLearningRate() > 0 ? trainingConfig.getLearningRate() : 0.05;
		double momentum = trainingConfig.getMomentum();
		// history is a ring of the last window training errors; slot epoch % window holds the
		// error of exactly window epochs ago.
		int window = Math.max(1, trainingConfig.getAutoStopIterations());
		double[] history = new double[window];
		// Shuffling a local copy leaves the shared training list in its original order for the
		// error passes and for the next output.
		List<double[][]> order = new ArrayList<>(train);
		double best = Double.MAX_VALUE;
		double[][] bestWeights = null;
		long epoch = 0;
		while (epoch < trainingConfig.getMaxIterations() && !stopRequested && System.currentTimeMillis() < deadline) {
			Collections.shuffle(order);
			for (double[][] io : order)
				net.train(io[0], io[1][o], rate, momentum);
			epoch++;
			double trErr = averageError(net, train, o) * scale;
			double teErr = test.isEmpty() ? trErr : averageError(net, test, o) * scale;
			if (listener != null)
				listener.trainCyclePerformed(epoch, trErr, teErr);
			// The first epoch is always kept. After that, only a lower test error replaces the
			// saved weights and the reported errors, so a rise later in training is discarded.
			if (teErr < best || bestWeights == null) {
				best = teErr;
				bestWeights = net.copyWeights();
				trainErr[o] = trErr;
				testErr[o] = teErr;
			}
			// Auto-stop looks only once a full window has passed, so the slot holds a real value.
			// With 0.0001 and an old error of 0.2, a new error of 0.19999 falls by 0.00001, which
			// is under 0.00002, so the loop stops.
			int slot = (int) (epoch % window);
			if (trainingConfig.isAutoStopIfErrorDecrease() && epoch > window
					&& history[slot] - trErr < trainingConfig.getAutoStopErrorDecrease() * history[slot])
				break;
			// Stored after the check, so the comparison above always uses the error of window
			// epochs earlier.
			history[slot] = trErr;
		}
		// Restores the best weights, so a stop, a timeout or auto-stop still leaves the network at
		// its best test error.
		if (bestWeights != null)
			net.setWeights(bestWeights);
		return bestWeights != null;
	}

	private static double averageError(NeuralNetwork net, List<double[][]> patterns, int o) {
		double sum = 0;
		for (double[][] io : patterns)
			sum += Math.abs(net.forward(io[0]) - io[1][o]);
		// The list is never empty here: training patterns are checked above, and test patterns are
		// used only when present.
		return sum / patterns.size();
	}

	/**
	 * "10,5" gives {10, 5}; blank gives no hidden layer.
	 */
	static int[] parseHiddenLayers(String hiddenLayers) {
		// Each part is trimmed, so " 10 , 5" also gives {10, 5}; a part that is not an integer
		// throws NumberFormatException.
		if (hiddenLayers == null || hiddenLayers.trim().isEmpty())
			return new int[0];
		String[] parts = hiddenLayers.split(",");
		int[] sizes = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			sizes[i] = Integer.parseInt(parts[i].trim());
		return sizes;
	}
}
