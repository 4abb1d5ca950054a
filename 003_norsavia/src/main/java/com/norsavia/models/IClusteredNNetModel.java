/*
 * Adds only getNumModellingInputs; everything else comes from IModel.
 */
package com.norsavia.models;

/**
 * A neural model made of one network per cluster of the data. Its inputs past
 * getNumModellingInputs only pick the cluster and do not feed the networks.
 */
public interface IClusteredNNetModel extends IModel {
	int getNumModellingInputs();
}
