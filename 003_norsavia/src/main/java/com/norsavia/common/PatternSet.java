package com.norsavia.common;

/**
 * An ordered set of patterns, in file order.
 */
public interface PatternSet {
	int getNumPatterns();

	Pattern getPattern(int index);
}
