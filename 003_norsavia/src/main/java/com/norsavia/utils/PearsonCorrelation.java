/*
 * Keeps one SimpleRegression per pair of an X and a Y column. addData feeds each row into every
 * pair, and calculate reads each pair's r, so pairs can end up with different row counts.
 */
package com.norsavia.utils;

import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * Pearson correlation of each X column against each Y column, accumulated row by row. A pair of
 * values where either is bad is left out of that pair's correlation only.
 */
public class PearsonCorrelation {
	private final SimpleRegression[][] pairs;

	public PearsonCorrelation(int numX, int numY) {
		pairs = new SimpleRegression[numX][numY];
		for (int i = 0; i < numX; i++)
			for (int j = 0; j < numY; j++)
				pairs[i][j] = new SimpleRegression();
	}

	/**
	 * Adds one row; the arrays are not kept.
	 */
	public void addData(double[] x, double[] y) {
		// x needs at least numX entries and y at least numY; any extra entries are ignored.
		for (int i = 0; i < pairs.length; i++) {
			// A bad x value skips every pair of that X column for this row; e.g. x = {1, bad} and
			// y = {2, 3} add (1,2) and (1,3) to pairs[0] and nothing to pairs[1].
			if (DoubleMath.IsBad(x[i]))
				continue;
			for (int j = 0; j < pairs[i].length; j++) {
				if (!DoubleMath.IsBad(y[j]))
					pairs[i][j].addData(x[i], y[j]);
			}
		}
	}

	/**
	 * Returns r[x][y]; NaN where fewer than two rows were added or a column is constant.
	 */
	public double[][] calculate() {
		double[][] r = new double[pairs.length][];
		for (int i = 0; i < pairs.length; i++) {
			r[i] = new double[pairs[i].length];
			for (int j = 0; j < pairs[i].length; j++)
				r[i][j] = pairs[i][j].getR();
		}
		return r;
	}
}
