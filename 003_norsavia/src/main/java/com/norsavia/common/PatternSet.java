/*
 * Gives indexed access to patterns; a set marks no test patterns unless it overrides
 * isTestPattern.
 */
package com.norsavia.common;

/**
 * An ordered set of patterns, in file order.
 */
public interface PatternSet {
	int getNumPatterns();

	Pattern getPattern(int index);

	/**
	 * True for a pattern kept for testing, not training.
	 */
	default boolean isTestPattern(int index) {
		return false;
	}
}
