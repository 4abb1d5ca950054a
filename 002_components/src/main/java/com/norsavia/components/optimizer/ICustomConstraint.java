/*
 * Callback for constraint code applied to input, output and variable arrays.
 */
package com.norsavia.components.optimizer;

public interface ICustomConstraint {

	void applyCustomConstraint(double[] inputs, double[] outputs, double[] variables);
	
	String[] getVariables();
}
