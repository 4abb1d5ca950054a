/*
 * Fits a one-variable function to a set of (x, y) sample points and evaluates it. The constructor
 * sorts the samples by x, splits them into parallel arrays, and builds either a cubic spline, a
 * piecewise-linear interpolant or a least-squares polynomial, depending on the type code. lookup
 * then evaluates that function. isSameSamples checks input against a copy of the unsorted samples,
 * so a caller can skip rebuilding when nothing changed.
 */
package com.norsavia.components.curvelookup;

import java.awt.geom.Point2D;
import java.util.Arrays;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.interpolation.LinearInterpolator;
import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.interpolation.UnivariateInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;
import org.apache.commons.math3.fitting.PolynomialCurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoints;

public class Curve {
	public static final int LINEAR_TYPE = 0;
	public static final int POLYNOMIAL_2_TYPE = 1;
	public static final int POLYNOMIAL_3_TYPE = 2;
	public static final int POLYNOMIAL_4_TYPE = 3;
	public static final int SPLINE_TYPE = 4;
	public static final int LINEAR_INTERP_TYPE = 5;
	
	private UnivariateFunction curveFunction = null;
	Point2D.Double[] originalSamples;
	
	public Curve(int type, Point2D.Double[] samples) {
		//make a copy of the original samples for comparison
		originalSamples = Arrays.copyOf(samples, samples.length);
		
		//order the samples from least to greatest
		Point2D.Double[] curveSamples = Arrays.stream(samples)
			.sorted((a, b) -> Double.compare(a.x, b.x))
			.toArray(Point2D.Double[]::new);
		
		// The interpolators need strictly increasing x, which the sort provides; duplicate x
		// values still make them throw. A spline needs at least three points, and linear
		// interpolation needs at least two.
		double[] x = new double[curveSamples.length];
		double[] y = new double[curveSamples.length];
		for (int i = 0; i < x.length; i++) {
			x[i] = curveSamples[i].x;
			y[i] = curveSamples[i].y;
		}
		
		switch (type) {
		case SPLINE_TYPE:
			UnivariateInterpolator inter = new SplineInterpolator();
			curveFunction = inter.interpolate(x, y);
			break;
		case LINEAR_INTERP_TYPE:
			inter = new LinearInterpolator();
			curveFunction = inter.interpolate(x, y);
			break;
		default:
			WeightedObservedPoints observed = new WeightedObservedPoints();
			for (Point2D.Double item : curveSamples) {
				observed.add(item.x, item.y);
			}
			// The degree is type + 1, so LINEAR_TYPE (0) fits a straight line and
			// POLYNOMIAL_3_TYPE (2) fits a cubic. Any other code reaches this branch too; for
			// example, 7 fits degree 8.
			PolynomialCurveFitter fitter = PolynomialCurveFitter.create(type + 1);
			double[] coeffs = fitter.fit(observed.toList());
			
			curveFunction = new PolynomialFunction(coeffs);
			break;
		}
	}
	
	/**
	 * Compares element by element in the original, unsorted order with exact equality. The same
	 * points in a different order return false, and a NaN coordinate never matches.
	 */
	public boolean isSameSamples(Point2D.Double[] samples) {
		if (samples.length != originalSamples.length) {
			return false;
		}
		
		for (int i = 0; i < originalSamples.length; i++) {
			if (originalSamples[i].x != samples[i].x || originalSamples[i].y != samples[i].y) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Spline and linear interpolants throw for x outside the sampled range, while fitted
	 * polynomials extrapolate.
	 */
	public double lookup(double x) {
		return curveFunction.value(x);
	}
}
