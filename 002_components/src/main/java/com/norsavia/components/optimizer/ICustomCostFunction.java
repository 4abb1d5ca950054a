/*
 * Callback computing a cost from inputs, outputs, references and named variables.
 */
package com.norsavia.components.optimizer;

public interface ICustomCostFunction {

	double cost(double[] inputs, double[] outputs, double[] references, double[] variables);
	
	String[] getVariables();
}
