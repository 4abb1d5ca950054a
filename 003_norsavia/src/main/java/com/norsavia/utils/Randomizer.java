/*
 * Singleton source of uniform random doubles; each thread draws from its own ThreadLocalRandom, so
 * threads do not contend for one generator.
 */
package com.norsavia.utils;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Shared source of random numbers, safe to use from several threads.
 */
public class Randomizer {
	private static final Randomizer INSTANCE = new Randomizer();

	private Randomizer() {
	}

	public static Randomizer getInstance() {
		return INSTANCE;
	}

	/**
	 * A uniform value in [min, max); min when the range is empty.
	 */
	public double Uniform(double min, double max) {
		// The negated test also returns min for NaN bounds, as it does for Uniform(5, 5).
		if (!(max > min))
			return min;
		return ThreadLocalRandom.current().nextDouble(min, max);
	}
}
