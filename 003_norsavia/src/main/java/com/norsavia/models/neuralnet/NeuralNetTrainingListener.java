/*
 * Callbacks through which a NeuralNetModel's training reports its steps: the loaded patterns, the
 * start of each output's network, each epoch's train and test errors, completion per output and
 * overall, and any exception.
 */
package com.norsavia.models.neuralnet;

import com.norsavia.common.PatternSet;
import com.norsavia.utils.ReasonsCounter;

/**
 * Told of the progress of a NeuralNetModel's training. Training ends with
 * trainingCompleted(boolean), after errorInTraining when it failed.
 */
public interface NeuralNetTrainingListener {
	/**
	 * The training patterns are loaded; reasons counts the rows read and rejected.
	 */
	void patternsLoaded(PatternSet set, ReasonsCounter reasons);

	void trainingStarted(String outputName);

	/**
	 * One epoch of the current output's network is done; errors as in getTrainErrors.
	 */
	void trainCyclePerformed(long epoch, double trainError, double testError);

	void trainingCompleted(String outputName, boolean success);

	void trainingCompleted(boolean success);

	void errorInTraining(Throwable ex);
}
