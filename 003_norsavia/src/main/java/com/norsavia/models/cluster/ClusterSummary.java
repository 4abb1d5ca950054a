/*
 * Pairs a cluster name with its printed line, ordered by name ignoring case, so sorted lines list
 * A, b, C.
 */
package com.norsavia.models.cluster;

/**
 * A cluster's line in ClusterInfo.txt; sorted by cluster name, ignoring case.
 */
class ClusterSummary implements Comparable<ClusterSummary> {
	final String name;
	final String summary;

	ClusterSummary(String name, String clusterInfo) {
		this.name = name;
		this.summary = name + ": " + clusterInfo;
	}

	public int compareTo(ClusterSummary o) {
		return name.compareToIgnoreCase(o.name);
	}
}
