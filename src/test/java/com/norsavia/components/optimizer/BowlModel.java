/*
 * A fixed two-input, two-output model that the optimizer tests can save by name and load like any
 * other model. consult evaluates two paraboloids directly, so expected optima can be worked out by
 * hand. save writes it into the model directory with ModelFile, which is how Optimizer and MetaPSO
 * find it. The name and description are the only state, and the staleness and validity checks are
 * constant.
 */
package com.norsavia.components.optimizer;

import java.io.File;

import org.apache.logging.log4j.Logger;

import com.norsavia.common.PlatformSettings;
import com.norsavia.models.IModel;
import com.norsavia.models.ModelFile;

/**
 * A test model of inputs a and b (0..10): y1 = (a-3)^2 + (b-7)^2 and y2 = (a-7)^2 + (b-3)^2
 * (0..200). y1 is least at (3, 7); the Pareto front of y1 and y2 is the line from (3, 7) to (7, 3).
 */
public class BowlModel implements IModel {
	private static final long serialVersionUID = 1L;
	private String name;
	private String description = "bowl";

	/**
	 * The constructor is package-private, so only code in this package creates bowls, mostly
	 * through save.
	 */
	BowlModel(String name) {
		this.name = name;
	}

	/** Saves a bowl model of that name in the model directory. */
	static void save(String name) throws Exception {
		File dir = PlatformSettings.GetModelDirectory();
		// Creates the model directory first, in case a fresh test setup has none to save into.
		dir.mkdirs();
		new ModelFile(new BowlModel(name)).saveModel();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String[] getInputNames() {
		return new String[] { "a", "b" };
	}

	public double[] getInputMins() {
		return new double[] { 0, 0 };
	}

	public double[] getInputMaxs() {
		return new double[] { 10, 10 };
	}

	public String[] getOutputNames() {
		return new String[] { "y1", "y2" };
	}

	public double[] getOutputMins() {
		return new double[] { 0, 0 };
	}

	public double[] getOutputMaxs() {
		return new double[] { 200, 200 };
	}

	public int getNumInputs() {
		return 2;
	}

	public int getNumOutputs() {
		return 2;
	}

	/**
	 * Evaluates both bowls at x. For example, (5, 5) gives (4 + 4, 4 + 4) = (8, 8), and (3, 7)
	 * gives (0, 32). The logger is not used, and x must have at least two entries.
	 */
	public double[] consult(double[] x, Logger logger) {
		return new double[] { (x[0] - 3) * (x[0] - 3) + (x[1] - 7) * (x[1] - 7), (x[0] - 7) * (x[0] - 7) + (x[1] - 3) * (x[1] - 3) };
	}

	public boolean isStale() {
		return false;
	}

	/**
	 * Always valid and never stale, so a loaded bowl is always usable without training.
	 */
	public boolean isModelValid() {
		return true;
	}

	/**
	 * There are no transient fields to rebuild after loading, and no change flag to keep, so both
	 * hooks are empty.
	 */
	public void modelDeserialized() {
	}

	public void setModelChanged(boolean changed) {
	}
}
