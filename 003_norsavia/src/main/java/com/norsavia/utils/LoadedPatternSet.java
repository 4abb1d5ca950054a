/*
 * Pairs a loaded PatternSet with the ReasonsCounter that tallied the rows read and rejected; both
 * are kept by reference as given and cannot be replaced.
 */
package com.norsavia.utils;

import com.norsavia.common.PatternSet;

/**
 * The patterns loaded from a file, with the count of rows read and rejected and why.
 */
public class LoadedPatternSet {
	private final PatternSet patternSet;
	private final ReasonsCounter reasonsCounter;

	public LoadedPatternSet(PatternSet patternSet, ReasonsCounter reasonsCounter) {
		this.patternSet = patternSet;
		this.reasonsCounter = reasonsCounter;
	}

	public PatternSet getPatternSet() {
		return patternSet;
	}

	public ReasonsCounter getReasonsCounter() {
		return reasonsCounter;
	}
}
