/*
 * Static double helpers used alongside the BAD_VALUE sentinel. All the comparison methods build on
 * EqualTo. StandardDeviation takes its mean from the caller, such as the result of Mean.
 */
package com.norsavia.utils;

/**
 * Static helpers for doubles: the bad value sentinel, tolerant comparisons and simple statistics.
 */
public final class DoubleMath {
	/** Value written for missing, failed or unparsable numbers. */
	public static final double BAD_VALUE = -99999.0;

	/** Relative tolerance of the comparisons; it is absolute below magnitude 1. */
	private static final double EPSILON = 1e-9;

	private DoubleMath() {
	}

	/**
	 * True for the bad value sentinel, NaN and the infinities.
	 */
	public static boolean IsBad(double v) {
		return v == BAD_VALUE || Double.isNaN(v) || Double.isInfinite(v);
	}

	/**
	 * Same as IsBad(double); null is bad.
	 */
	public static boolean IsBad(Double v) {
		return v == null || IsBad(v.doubleValue());
	}

	/**
	 * Equal within 1e-9 times the larger magnitude (at least 1). NaN equals nothing.
	 */
	public static boolean EqualTo(double a, double b) {
		// Catches exact matches first, including equal infinities, which the checks below would
		// reject.
		if(a == b) {
			return true;
		}
		if(Double.isNaN(a) || Double.isNaN(b) || Double.isInfinite(a) || Double.isInfinite(b)) {
			return false;
		}
		// Example: 1000000 and 1000000.0005 differ by 5e-4, which is within 1e-9 × 1e6 = 1e-3, so
		// they are equal. 1e-12 and 0 use scale 1 and are equal too.
		double scale = Math.max(1.0, Math.max(Math.abs(a), Math.abs(b)));
		return Math.abs(a - b) <= EPSILON * scale;
	}

	public static boolean NotEqualTo(double a, double b) {
		return !EqualTo(a, b);
	}

	public static boolean GreaterThan(double a, double b) {
		// The strict forms exclude the tolerance band: for 1 and 1 + 1e-12, GreaterThan and
		// LessThan are both false, while the OrEqualTo forms are true.
		return a > b && !EqualTo(a, b);
	}

	public static boolean GreaterOrEqualTo(double a, double b) {
		return a > b || EqualTo(a, b);
	}

	public static boolean LessThan(double a, double b) {
		return a < b && !EqualTo(a, b);
	}

	public static boolean LessOrEqualTo(double a, double b) {
		return a < b || EqualTo(a, b);
	}

	/**
	 * True when the bitwise AND of both values, truncated to long, is not 0.
	 */
	public static boolean BitwiseAnd(double a, double b) {
		// The casts truncate toward zero, so BitwiseAnd(2.9, 3.1) is 2 & 3 = 2, which is true,
		// while BitwiseAnd(1, 2) is false.
		return ((long) a & (long) b) != 0;
	}

	/**
	 * True when the bitwise OR of both values, truncated to long, is not 0.
	 */
	public static boolean BitwiseOr(double a, double b) {
		return ((long) a | (long) b) != 0;
	}

	/**
	 * Arithmetic mean; BAD_VALUE for a null or empty array.
	 */
	public static double Mean(double[] values) {
		if(values == null || values.length == 0) {
			return BAD_VALUE;
		}
		double sum = 0.0;
		// Every element is summed, BAD_VALUE included.
		for(double v : values) {
			sum += v;
		}
		return sum / values.length;
	}

	/**
	 * Sample standard deviation (n - 1) around the given mean; 0.0 for fewer than 2 values.
	 */
	public static double StandardDeviation(double[] values, double mean) {
		if(values == null || values.length < 2) {
			return 0.0;
		}
		double sum = 0.0;
		for(double v : values) {
			double d = v - mean;
			sum += d * d;
		}
		// Example: {1, 3} with mean 2 gives sqrt((1 + 1) / 1) ≈ 1.414.
		return Math.sqrt(sum / (values.length - 1));
	}

	/**
	 * Unboxed copy; null elements become BAD_VALUE and a null array an empty one.
	 */
	public static double[] ToPrimitive(Double[] values) {
		if(values == null) {
			return new double[0];
		}
		double[] retval = new double[values.length];
		for(int i = 0; i < values.length; i++) {
			retval[i] = values[i] == null ? BAD_VALUE : values[i].doubleValue();
		}
		return retval;
	}

	/**
	 * Maps v linearly from [min, max] to [normMin, normMax]; normMin when the range is empty.
	 */
	public static double Normalize(double v, double min, double max, double normMin, double normMax) {
		if(max == min) {
			return normMin;
		}
		// There is no clamping: v = 15 mapped from [0, 10] to [0, 100] gives 150.
		return normMin + (v - min) * (normMax - normMin) / (max - min);
	}

	/**
	 * Rounds half up to the given number of decimals.
	 */
	public static double Round(double v, int decimals) {
		if(Double.isNaN(v) || Double.isInfinite(v)) {
			return v;
		}
		// BigDecimal.valueOf works from the shortest decimal text of v, so 2.675 rounds to 2.68.
		// Half up rounds away from zero, so -2.5 at 0 decimals gives -3. Negative decimals round
		// to tens, hundreds and so on, so 1234 at -2 gives 1200.
		return java.math.BigDecimal.valueOf(v).setScale(decimals, java.math.RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Round of each value, in a new array; null stays null.
	 */
	public static double[] RoundArray(double[] values, int decimals) {
		if(values == null) {
			return null;
		}
		double[] rounded = new double[values.length];
		for(int i = 0; i < values.length; i++) {
			rounded[i] = Round(values[i], decimals);
		}
		return rounded;
	}
}
