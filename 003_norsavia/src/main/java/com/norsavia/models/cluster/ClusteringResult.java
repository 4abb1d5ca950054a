/*
 * Carries the counts, all clusters and the reject reasons of one clustering run back to callers
 * such as CompoundNeuralModel.train.
 */
package com.norsavia.models.cluster;

import com.norsavia.utils.ReasonsCounter;

/**
 * Summary of a clustering run (ClusterGenerator).
 */
public class ClusteringResult {
	public int numPatternsProcessed;
	public int numPatternsOutput;
	/** the number of significant clusters */
	public int numClusters;
	public ClusterInfo[] clusters;
	public ReasonsCounter rejectCount;

	public ClusteringResult(int numPatternsProcessed, int numPatternsOutput, int numSignificantClusters,
			ClusterInfo[] clusters, ReasonsCounter rejectCount) {
		this.numPatternsProcessed = numPatternsProcessed;
		this.numPatternsOutput = numPatternsOutput;
		// Counts only the significant clusters, while clusters holds every cluster; filter
		// clusters with isSignificant to match this count.
		this.numClusters = numSignificantClusters;
		this.clusters = clusters;
		this.rejectCount = rejectCount;
	}
}
