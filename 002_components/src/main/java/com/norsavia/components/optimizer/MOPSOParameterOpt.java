/*
 * Holds the state that a meta search over swarm settings shares. The constructor picks the model
 * names and builds the starting settings vector. initLog and then loadAllModels or loadFirstModel
 * must run before any scoring, because getModel, getNumObjectives, getObjectiveTypes and
 * getWeights read the pools and maps those loads fill. Each model has a pool of loaded copies:
 * getModel takes one out and returnModel puts it back, so each optimization running at once works
 * on a copy of its own. getDim, getXMin and getXMax give the meta swarm a fixed eight-dimensional
 * box.
 */
package com.norsavia.components.optimizer;

import com.norsavia.common.PlatformSettings;
import com.norsavia.models.IModel;
import com.norsavia.models.ModelFile;
import com.norsavia.optimizers.pso.Eval;
import com.norsavia.utils.text.TextUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tunes the particle swarm settings on models: a meta swarm searches the settings vector
 * x = {max velocity, cV, cP, cG, (unused), swarm reset factor, population size, evaluations}
 * for which the optimizations of the models cost least; a subclass (MetaPSO) scores a settings
 * vector (getCost) and runs the search (run).
 * <p>
 * The models are those named in the system property griffin.metapso.models (comma separated),
 * or else every model of the model directory; five at most. In each model's optimization every
 * input is free and starts at the middle of its range, and every output is minimized.
 */
public abstract class MOPSOParameterOpt implements Eval, Runnable
{
	/** at most this many models take part (MetaPSO weighs five) */
	public static final int MAX_MODELS = 5;

	/** the bounds of the settings vector; x[4] is unused and stays 0 */
	static final double[] PARAM_MINS = {0.05, -1, 0, 0, 0, 0, 10, 100};
	/**
	 * Entries 6 and 7 are counts held as doubles, e.g. a population from 10 to 200 and a budget
	 * from 100 to 10000 evaluations.
	 */
	static final double[] PARAM_MAXS = {1, 1, 4, 4, 0, 1, 200, 10000};

	// settings of the inner (model) optimizations, and the start of the search
	int innerPopSize = 40;
	int innerMaxEvals = 4000;
	double maxVel = 0.4;
	double cV = -0.15;
	double cP = 0.5;
	double cG = 2.7;
	double swarmResetFactor = 0.25;
	/** the start of the meta search: the settings above as a vector */
	double[] initParams;
	/** each settings vector is scored with each of these evaluation budgets (they replace x[7]) */
	double[] maxEvalsList = {1000, 4000};

	// settings of the meta swarm
	int metaPopSize = 20;
	int metaMaxEvals = 500;
	int numExtraChecks = 0;
	/** evaluations of the meta swarm so far */
	int eval = 0;

	/** copies of each model that are loaded, one per optimization running at once */
	int poolSize = 1;
	static final String NO_MODEL = "No model to optimize: name them in -Dgriffin.metapso.models";
	String[] modelNames;
	boolean[] useModels;
	/** the loaded copies of each model not in use; getModel takes one, returnModel puts it back */
	Map<String, List<IModel>> allModels = new ConcurrentHashMap<>();
	/** each model's starting inputs */
	Map<String, double[]> initVals = new ConcurrentHashMap<>();
	/** each model's fixed inputs */
	Map<String, boolean[]> fixedVals = new ConcurrentHashMap<>();
	private final Map<String, Integer> numOutputs = new ConcurrentHashMap<>();
	/** the log that initLog opens */
	BufferedWriter writer;

	public MOPSOParameterOpt()
	{
		// The same order as PARAM_MINS gives {0.4, -0.15, 0.5, 2.7, 0, 0.25, 40, 4000}, which lies
		// inside every bound.
		initParams = new double[] {maxVel, cV, cP, cG, 0, swarmResetFactor, innerPopSize, innerMaxEvals};
		String names = System.getProperty("griffin.metapso.models");
		// A missing or blank property falls back to every model name in the platform settings.
		modelNames = names == null || names.trim().isEmpty() ? PlatformSettings.GetModelNames()
				: TextUtils.tokenize(names, ',', true);
		// Seven names keep the first five; a list shorter than MAX_MODELS is kept whole.
		modelNames = Arrays.copyOf(modelNames, Math.min(modelNames.length, MAX_MODELS));
		useModels = new boolean[modelNames.length];
		// Clearing an entry makes loadAllModels and loadFirstModel skip that model.
		Arrays.fill(useModels, true);
	}

	/**
	 * Opens the log, logs/MetaPSO.log, anew.
	 */
	void initLog() throws IOException
	{
		File file = new File(PlatformSettings.GetLogDirectory(), "MetaPSO.log");
		// Creates a missing log directory; the writer opens without append, so an existing log is
		// emptied.
		file.getParentFile().mkdirs();
		writer = new BufferedWriter(new FileWriter(file));
	}

	/**
	 * Loads poolSize copies of each model used.
	 */
	void loadAllModels()
	{
		boolean any = false;
		for (int i = 0; i < modelNames.length; i++)
			if (useModels[i])
			{
				loadModels(modelNames[i]);
				any = true;
			}
		// Thrown when there are no names or every entry of useModels is false.
		if (!any)
			throw new IllegalStateException(NO_MODEL);
	}

	/**
	 * Loads poolSize copies of the first model used.
	 * @return its name
	 */
	String loadFirstModel()
	{
		for (int i = 0; i < modelNames.length; i++)
			if (useModels[i])
			{
				loadModels(modelNames[i]);
				return modelNames[i];
			}
		throw new IllegalStateException(NO_MODEL);
	}

	private void loadModels(String modelName)
	{
		List<IModel> pool = Collections.synchronizedList(new ArrayList<>());
		// At least one copy even for a poolSize of 0, since pool.get(0) below reads the first.
		for (int i = 0; i < Math.max(poolSize, 1); i++)
			pool.add(loadModel(modelName));
		allModels.put(modelName, pool);
		IModel model = pool.get(0);
		double[] start = new double[model.getNumInputs()];
		// Each input starts at the middle of its range, e.g. an input from 2 to 10 starts at 6.
		for (int i = 0; i < start.length; i++)
			start[i] = (model.getInputMins(i) + model.getInputMaxs(i)) / 2;
		initVals.put(modelName, start);
		// All false, so every input is free.
		fixedVals.put(modelName, new boolean[start.length]);
		numOutputs.put(modelName, model.getNumOutputs());
	}

	private static IModel loadModel(String modelName)
	{
		try
		{
			// A copy of its own, not the shared one of ModelCache.
			return new ModelFile(PlatformSettings.GetModelFileFromName(modelName)).getModel();
		}
		catch (Exception ex)
		{
			throw new IllegalStateException("Cannot load model " + modelName + ": " + ex.getMessage(), ex);
		}
	}

	/**
	 * Takes a copy of the model out of the pool, loading another when all are in use.
	 */
	IModel getModel(String modelName)
	{
		// A name that was never loaded gets an empty pool, so its copy is loaded below. The check
		// and the removal share the pool's lock, so two threads cannot take the same copy; loading
		// happens outside the lock, so other threads do not wait on a file read.
		List<IModel> pool = allModels.computeIfAbsent(modelName, k -> Collections.synchronizedList(new ArrayList<>()));
		synchronized (pool)
		{
			if (!pool.isEmpty())
				return pool.remove(pool.size() - 1);
		}
		// This copy joins the pool on returnModel, so a pool can grow past poolSize.
		return loadModel(modelName);
	}

	void returnModel(String modelName, IModel model)
	{
		// Added at the end, where getModel takes next, so the copy returned last is reused first.
		allModels.get(modelName).add(model);
	}

	/**
	 * One objective per model output.
	 */
	int getNumObjectives(String modelName)
	{
		// 0 for a model not loaded, which makes getObjectiveTypes and getWeights return empty
		// arrays.
		return numOutputs.getOrDefault(modelName, 0);
	}

	/**
	 * Every output is minimized (OutputTarget.OBJECTIVE_TYPE_MINIMIZE).
	 */
	int[] getObjectiveTypes(String modelName)
	{
		int[] types = new int[getNumObjectives(modelName)];
		Arrays.fill(types, OutputTarget.OBJECTIVE_TYPE_MINIMIZE);
		return types;
	}

	/**
	 * The weight of each objective: w1 for the first output, w2 for the second, 1 for the others.
	 */
	double[] getWeights(String modelName, double w1, double w2)
	{
		double[] weights = new double[getNumObjectives(modelName)];
		Arrays.fill(weights, 1);
		// e.g. three outputs with w1 = 2 and w2 = 0.5 give {2, 0.5, 1}; a single output gives
		// {w1}.
		if (weights.length > 0)
			weights[0] = w1;
		if (weights.length > 1)
			weights[1] = w2;
		return weights;
	}

	/**
	 * The seconds since start (System.currentTimeMillis).
	 */
	double timeElapsed(long start)
	{
		// e.g. 2500 ms gives 2.5.
		return (System.currentTimeMillis() - start) / 1000.0;
	}

	public int getDim()
	{
		return PARAM_MINS.length;
	}

	public double getXMin(int index)
	{
		return PARAM_MINS[index];
	}

	public double getXMax(int index)
	{
		return PARAM_MAXS[index];
	}
}
