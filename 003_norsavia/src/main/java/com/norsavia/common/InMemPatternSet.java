package com.norsavia.common;

/**
 * A pattern set held in memory; keeps the order of the given array.
 */
public class InMemPatternSet implements PatternSet {
	private final Pattern[] patterns;

	public InMemPatternSet(Pattern[] patterns) {
		this.patterns = patterns;
	}

	public int getNumPatterns() {
		return patterns.length;
	}

	public Pattern getPattern(int index) {
		return patterns[index];
	}
}
