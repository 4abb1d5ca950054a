/*
 * Lets a listener receive the clustering result, which CompoundNeuralModel.train reports before
 * any sub model trains, but only to listeners that implement this interface.
 */
package com.norsavia.models.compoundneural;

import com.norsavia.models.cluster.ClusteringResult;
import com.norsavia.models.neuralnet.NeuralNetTrainingListener;

/**
 * Also told when a compound model has split its training data into clusters.
 */
public interface CompoundNeuralNetTrainingListener extends NeuralNetTrainingListener {
	void clusteringCompleted(ClusteringResult result);
}
