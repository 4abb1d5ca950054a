/*
 * Measures how often a model's predicted outputs move in the same direction as the measured ones
 * from one CSV row to the next. One pass reads the rows in order and consults the model on each
 * good row. It compares each output's change with that of the row before and counts per deadband;
 * the counts become shares at the end.
 */
package com.norsavia.models.utils;

import com.norsavia.models.IModel;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.file.CsvFileReader;

import org.apache.logging.log4j.Logger;

/**
 * Directional change correlation (DCC) of a model on a data file: the share of row-to-row
 * changes of each output whose direction the model predicts right.
 */
public final class DirectionalChangeCorrelation {
	private DirectionalChangeCorrelation() {
	}

	/**
	 * Reads the model's inputs and outputs from the CSV file in file order and consults the model
	 * on each row. A change of an actual output from one good row to the next counts when it is at
	 * least deadbands[output][k] percent of the output range (and not zero); result[output][k] is
	 * the share (0 to 1) of counted changes where the predicted output moved the same way, or
	 * -99999.0 when no change counted. A row with a bad value breaks the sequence.
	 */
	public static double[][] CalculateDCC(IModel model, String csvDataFile, double[][] deadbands, Logger log)
			throws Exception {
		int numIn = model.getNumInputs();
		int numOut = model.getNumOutputs();
		// The reader gets the inputs, then the outputs by name, so each row holds the input values
		// first and the output values after them.
		String[] names = new String[numIn + numOut];
		System.arraycopy(model.getInputNames(), 0, names, 0, numIn);
		System.arraycopy(model.getOutputNames(), 0, names, numIn, numOut);
		double[] outMins = model.getOutputMins();
		double[] outMaxs = model.getOutputMaxs();
		int[][] counted = new int[numOut][];
		int[][] agreed = new int[numOut][];
		for (int o = 0; o < numOut; o++) {
			// deadbands needs a row for each output; each output can have its own number of
			// thresholds.
			counted[o] = new int[deadbands[o].length];
			agreed[o] = new int[deadbands[o].length];
		}

		double[] prevActual = null;
		double[] prevPredicted = null;
		try (CsvFileReader reader = new CsvFileReader(csvDataFile, names)) {
			double[] row;
			while ((row = reader.readData()) != null) {
				boolean bad = false;
				for (double v : row)
					bad |= DoubleMath.IsBad(v);
				if (bad) {
					// Clearing prevActual keeps the next good row from being compared across the
					// gap.
					prevActual = null;
					continue;
				}
				double[] inputs = new double[numIn];
				System.arraycopy(row, 0, inputs, 0, numIn);
				double[] actual = new double[numOut];
				System.arraycopy(row, numIn, actual, 0, numOut);
				double[] predicted = model.consult(inputs, log);
				if (prevActual != null) {
					for (int o = 0; o < numOut; o++) {
						double da = actual[o] - prevActual[o];
						double dp = predicted[o] - prevPredicted[o];
						for (int k = 0; k < deadbands[o].length; k++) {
							// Example: an output with range 0 to 200 and a deadband of 5 needs a
							// change of at least 10; a change of 8 is skipped and one of 12
							// counts.
							if (da == 0 || Math.abs(da) < deadbands[o][k] / 100.0 * (outMaxs[o] - outMins[o]))
								continue;
							counted[o][k]++;
							// A predicted change of zero never agrees, since signum gives 0
							// against the actual change's 1 or -1.
							if (Math.signum(dp) == Math.signum(da))
								agreed[o][k]++;
						}
					}
				}
				prevActual = actual;
				prevPredicted = predicted;
			}
		}

		double[][] result = new double[numOut][];
		for (int o = 0; o < numOut; o++) {
			result[o] = new double[counted[o].length];
			for (int k = 0; k < counted[o].length; k++)
				result[o][k] = counted[o][k] > 0 ? (double) agreed[o][k] / counted[o][k] : DoubleMath.BAD_VALUE;
		}
		if (log != null)
			log.debug("DCC of {} on {} calculated", model.getName(), csvDataFile);
		return result;
	}
}
