/*
 * Keeps an immutable State snapshot in a volatile field. setSteadyState and updateModel build a
 * new snapshot under the object lock, while predict reads one snapshot without locking.
 * updateModel folds fully settled steps into the base output so that the step list stays short.
 * predict adds up the responses of the kept steps and the planned MV moves.
 */
package com.norsavia.models.FOPDT;

import java.util.Arrays;

/**
 * A running simulation of a FOPDT process. It is anchored at a steady state (time, MV, CV); the
 * MV changes reported since then are steps whose responses add up:
 * y(t) = cv0 + gain * sum(du_k * (1 - exp(-(t - t_k - deadTime) / timeConstant))) for t > t_k + deadTime.
 * predict adds planned MV moves to them without changing the model. Times are in milliseconds.
 */
public class SISOModel {
	/** steps older than this many time constants (after the dead time) count as settled */
	private static final double SETTLED_TIME_CONSTANTS = 20;

	/**
	 * The anchor and the MV steps since; replaced whole on each change, so predict needs no lock.
	 */
	private static final class State {
		final double baseOutput;
		final long[] stepTimes;
		final double[] stepSizes;
		final long lastTime;
		final double lastInput;

		State(double baseOutput, long[] stepTimes, double[] stepSizes, long lastTime, double lastInput) {
			this.baseOutput = baseOutput;
			this.stepTimes = stepTimes;
			this.stepSizes = stepSizes;
			this.lastTime = lastTime;
			this.lastInput = lastInput;
		}
	}

	private final FOPDTModelConfig config;
	private volatile State state;

	/**
	 * A model at the config's operating point, now.
	 */
	public SISOModel(FOPDTModelConfig config) {
		this.config = config;
		setSteadyState(System.currentTimeMillis(), config.getInputBias(), config.getOutputBias());
	}

	public FOPDTModelConfig getConfig() {
		return config;
	}

	/**
	 * The process is settled at that time with these values; earlier MV steps are forgotten.
	 */
	public synchronized void setSteadyState(long timeMs, double mv, double cv) {
		// With empty step arrays the CV counts as fully settled at cv.
		state = new State(cv, new long[0], new double[0], timeMs, mv);
	}

	/**
	 * The MV has the value from that time on (a step when it changed).
	 */
	public synchronized void updateModel(long timeMs, double mv) {
		State s = state;
		double base = s.baseOutput;
		int kept = 0;
		// One slot more than the old steps, for a possible new step; copyOf later trims the arrays
		// to the count used.
		long[] times = new long[s.stepTimes.length + 1];
		double[] sizes = new double[times.length];
		for (int k = 0; k < s.stepTimes.length; k++) {
			// A step counts as settled after the dead time plus 20 time constants; with no dead
			// time and tau 60 s that is 1200 s, and its full move gain * du then joins the base.
			if (response(timeMs - s.stepTimes[k], SETTLED_TIME_CONSTANTS) >= 1)
				base += config.getGain() * s.stepSizes[k];
			else {
				times[kept] = s.stepTimes[k];
				sizes[kept++] = s.stepSizes[k];
			}
		}
		// An unchanged MV adds no step, but the update still records its time and input.
		if (mv != s.lastInput) {
			times[kept] = timeMs;
			sizes[kept++] = mv - s.lastInput;
		}
		// max keeps lastTime from going backwards when an update arrives with an older time.
		state = new State(base, Arrays.copyOf(times, kept), Arrays.copyOf(sizes, kept),
				Math.max(timeMs, s.lastTime), mv);
	}

	/**
	 * The CV at each time when the MV is mvTrajectory[i] over the interval ending at timesMs[i]
	 * (the first from the last update on).
	 */
	public double[] predict(long[] timesMs, double[] mvTrajectory) throws Exception {
		if (timesMs.length != mvTrajectory.length)
			throw new IllegalArgumentException(timesMs.length + " times for " + mvTrajectory.length + " MV values");
		State s = state;
		double gain = config.getGain();
		double[] y = new double[timesMs.length];
		for (int i = 0; i < timesMs.length; i++) {
			double sum = 0;
			// settledAfter -1 turns off the settled shortcut, so kept steps follow the exponential
			// exactly.
			for (int k = 0; k < s.stepTimes.length; k++)
				sum += s.stepSizes[k] * response(timesMs[i] - s.stepTimes[k], -1);
			double previous = s.lastInput;
			for (int j = 0; j <= i; j++) {
				// Planned move j starts where interval j begins, at the previous time or at
				// lastTime. Take lastInput 10, mv {12, 12}, times 60 s and 120 s after lastTime,
				// gain 1, tau 60 s and no dead time: y[0] gains 2 * (1 - e^-1), about 1.26, and
				// the second 12 adds no step.
				long start = j == 0 ? s.lastTime : timesMs[j - 1];
				sum += (mvTrajectory[j] - previous) * response(timesMs[i] - start, -1);
				previous = mvTrajectory[j];
			}
			y[i] = s.baseOutput + gain * sum;
		}
		return y;
	}

	/**
	 * The share (0 to 1) of a unit step's response reached after elapsedMs; with settledAfter
	 * time constants or more past the dead time, 1.
	 */
	private double response(long elapsedMs, double settledAfter) {
		double t = elapsedMs / 1000.0 - config.getDeadTime();
		// Before the dead time has passed, or for a step still in the future, the output has not
		// moved yet.
		if (t <= 0)
			return 0;
		double tau = config.getTimeConstant();
		if (tau <= 0 || (settledAfter > 0 && t >= settledAfter * tau))
			return 1;
		return 1 - Math.exp(-t / tau);
	}

	public double getOutputMin() {
		return config.getOutputMin();
	}

	public double getOutputMax() {
		return config.getOutputMax();
	}
}
