/*
 * Shared helpers that write CSV training files with fixed seeds and save untrained neural or
 * compound models pointing at those files. The writers create the data directory and save creates
 * the model directory, so callers need no setup. A file written again under the same name replaces
 * the old one. Models are saved through ModelFile, after which ModelCache can load them by name.
 */
package com.norsavia.models;

import java.io.File;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Random;

import com.norsavia.common.PlatformSettings;
import com.norsavia.models.cluster.VariableBreakpoints;
import com.norsavia.models.compoundneural.CompoundNeuralModel;
import com.norsavia.models.neuralnet.ModelConfig;
import com.norsavia.models.neuralnet.NeuralNetModel;

/**
 * Training files and models for the component tests: files under the data directory, models
 * saved (untrained unless trained here) in the model directory.
 */
public class ModelTestData {

	/** a,b,y,z with y = 2a + b and z = a - b + 10 (a little noise), a in 0..10, b in 0..5; then the extra line as it is. */
	public static File writeCsv(String fileName, int rows, String extraLine) throws Exception {
		File csv = new File(PlatformSettings.GetDataDirectory(), fileName);
		csv.getParentFile().mkdirs();
		// The fixed seed 11 makes the rows identical on every run; the noise has a standard
		// deviation of 0.05.
		Random random = new Random(11);
		try (PrintWriter w = new PrintWriter(csv)) {
			w.println("a,b,y,z");
			for (int i = 0; i < rows; i++) {
				double a = random.nextDouble() * 10, b = random.nextDouble() * 5;
				w.printf(Locale.ROOT, "%.4f,%.4f,%.4f,%.4f%n", a, b, 2 * a + b + random.nextGaussian() * 0.05,
						a - b + 10 + random.nextGaussian() * 0.05);
			}
			// A null extraLine adds nothing; a non-null one lets a test append a row, such as a
			// bad one, exactly as given.
			if (extraLine != null)
				w.println(extraLine);
		}
		return csv;
	}

	/** a,b,mode,y: y = 2a + b where mode is 0, y = a - b + 10 where it is 1. */
	public static File writeModeCsv(String fileName, int rows) throws Exception {
		File csv = new File(PlatformSettings.GetDataDirectory(), fileName);
		csv.getParentFile().mkdirs();
		Random random = new Random(5);
		try (PrintWriter w = new PrintWriter(csv)) {
			w.println("a,b,mode,y");
			for (int i = 0; i < rows; i++) {
				double a = random.nextDouble() * 10, b = random.nextDouble() * 5;
				// Even rows get mode 0 and odd rows mode 1, so the two rules alternate.
				int mode = i % 2;
				w.printf(Locale.ROOT, "%.4f,%.4f,%d,%.4f%n", a, b, mode, mode == 0 ? 2 * a + b : a - b + 10);
			}
		}
		return csv;
	}

	/** A saved, untrained model of a, b to the outputs (y and/or z, range -5..30), training on the file. */
	public static NeuralNetModel saveModel(String name, File trainFile, String... outputs) throws Exception {
		// Every output gets the range -5..30, which covers y (0..25) and z (5..20) plus the small
		// noise.
		double[] mins = new double[outputs.length], maxs = new double[outputs.length];
		java.util.Arrays.fill(mins, -5);
		java.util.Arrays.fill(maxs, 30);
		NeuralNetModel model = new NeuralNetModel(name, new String[] { "a", "b" }, new double[] { 0, 0 },
				new double[] { 10, 5 }, outputs, mins, maxs, new ModelConfig());
		model.getTrainingConfig().setTrainDataFile(trainFile.getPath());
		model.getTrainingConfig().setMaxIterations(150);
		save(model);
		return model;
	}

	/** A saved, untrained compound model of a, b and mode (cluster only, split at 0.5) to y. */
	public static CompoundNeuralModel saveCompoundModel(String name, File trainFile) throws Exception {
		CompoundNeuralModel model = new CompoundNeuralModel(name, new String[] { "a", "b", "mode" },
				new double[] { 0, 0, 0 }, new double[] { 10, 5, 1 }, new String[] { "y" }, new double[] { -5 },
				new double[] { 30 }, new ModelConfig(), 2,
				new VariableBreakpoints[] { new VariableBreakpoints("mode", new double[] { 0.5 }) });
		model.getTrainingConfig().setTrainDataFile(trainFile.getPath());
		model.getTrainingConfig().setMaxIterations(150);
		save(model);
		return model;
	}

	public static void save(IModel model) throws Exception {
		// The model directory is created first, so a save works on a fresh data tree.
		PlatformSettings.GetModelDirectory().mkdirs();
		new ModelFile(model).saveModel();
	}
}
