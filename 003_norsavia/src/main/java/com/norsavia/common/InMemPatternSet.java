/*
 * Serves patterns from an array by index and marks test patterns by an even spreading rule;
 * deNormalizeRows turns any set's normalized patterns back into rows of column units.
 */
package com.norsavia.common;

import com.norsavia.utils.DoubleMath;

/**
 * A pattern set held in memory; keeps the order of the given array.
 */
public class InMemPatternSet implements PatternSet {
	/** the ranges of the normalization codes (NeuralNetModel.NORMALIZATION_OPTION_STRINGS) */
	private static final double[][] NORMALIZATION_RANGES = { { 0, 1 }, { -1, 1 } };

	private final Pattern[] patterns;
	private final int testPercent;

	public InMemPatternSet(Pattern[] patterns) {
		this(patterns, 0);
	}

	/**
	 * testPercent of the patterns are test patterns, spread over the set as NeuralNetModel spreads
	 * its test patterns.
	 */
	public InMemPatternSet(Pattern[] patterns, int testPercent) {
		this.patterns = patterns;
		// Clamped to 0..99, so 150 becomes 99 and -5 becomes 0; even at 99, index 0 is never a
		// test pattern.
		this.testPercent = Math.max(0, Math.min(99, testPercent));
	}

	public int getNumPatterns() {
		return patterns.length;
	}

	public Pattern getPattern(int index) {
		return patterns[index];
	}

	@Override
	public boolean isTestPattern(int index) {
		// True where floor(i*p/100) steps up, which spreads floor(n*p/100) test patterns evenly:
		// with p = 25, indices 3, 7 and 11 are test patterns. The long casts keep large index
		// products from overflowing.
		return (long) (index + 1) * testPercent / 100 > (long) index * testPercent / 100;
	}

	/**
	 * The values of the set's (normalized) patterns in their units, a row per pattern: the inputs,
	 * then the outputs. The normalization types are NeuralNetModel's codes.
	 */
	public static double[][] deNormalizeRows(PatternSet ps, int inputNormType, int outputNormType, double[] inputMins,
			double[] inputMaxs, double[] outputMins, double[] outputMaxs) {
		// Codes index the ranges, 0 for 0..1 and 1 for -1..1; any other code throws. Column counts
		// come from the min arrays, and each value goes through DoubleMath.Normalize with its
		// code's range and its column's min and max.
		double[] inNorm = NORMALIZATION_RANGES[inputNormType];
		double[] outNorm = NORMALIZATION_RANGES[outputNormType];
		double[][] rows = new double[ps.getNumPatterns()][];
		for (int p = 0; p < rows.length; p++) {
			double[] in = ps.getPattern(p).getInputs();
			double[] out = ps.getPattern(p).getOutputs();
			rows[p] = new double[inputMins.length + outputMins.length];
			for (int i = 0; i < inputMins.length; i++)
				rows[p][i] = DoubleMath.Normalize(in[i], inNorm[0], inNorm[1], inputMins[i], inputMaxs[i]);
			for (int o = 0; o < outputMins.length; o++)
				rows[p][inputMins.length + o] = DoubleMath.Normalize(out[o], outNorm[0], outNorm[1], outputMins[o], outputMaxs[o]);
		}
		return rows;
	}
}
