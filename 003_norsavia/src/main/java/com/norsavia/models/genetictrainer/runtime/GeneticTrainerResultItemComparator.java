/*
 * Ranks trainer results and computes the fitness they are ranked by. SingleTrainTask calls
 * CalculateFitness once per candidate, and GeneticTrainerResultSet orders items with compare.
 */
package com.norsavia.models.genetictrainer.runtime;

import com.norsavia.models.genetictrainer.GeneticTrainerConfig;
import com.norsavia.models.genetictrainer.TrainerResultItem;
import com.norsavia.utils.DoubleMath;

import java.util.Comparator;

/**
 * Orders trainer results best first (highest fitness).
 */
public class GeneticTrainerResultItemComparator implements Comparator<TrainerResultItem> {
	public int compare(TrainerResultItem a, TrainerResultItem b) {
		// The arguments are swapped so that higher fitness sorts first.
		return Double.compare(b.getFitness(), a.getFitness());
	}

	/**
	 * Higher is better: dccWeight * mean correlation (0 to 1; none counted: 0) - trainErrorWeight *
	 * train error and testErrorWeight * test error (as shares of the output range) - geneCountWeight
	 * * share of the genes used.
	 */
	public static double CalculateFitness(GeneticTrainerConfig cfg, boolean[] selectedGenes, double[] dcc,
			double trainError, double testError) {
		double range = cfg.getOutputMax() - cfg.getOutputMin();
		// !(range > 0) also catches NaN, so a zero, negative or undefined range falls back to 1.
		if (!(range > 0))
			range = 1;
		double meanDcc = 0;
		for (double d : dcc)
			meanDcc += DoubleMath.IsBad(d) ? 0 : d;
		meanDcc /= Math.max(1, dcc.length);
		int used = 0;
		for (boolean g : selectedGenes)
			used += g ? 1 : 0;
		return cfg.getDccWeight() * meanDcc - cfg.getTrainErrorWeight() * trainError / range
				- cfg.getTestErrorWeight() * testError / range
				- cfg.getGeneCountWeight() * used / Math.max(1, selectedGenes.length);
	}
}
