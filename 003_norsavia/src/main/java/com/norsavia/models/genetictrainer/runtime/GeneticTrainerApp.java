/*
 * Searches for good network candidates on a daemon thread. start spawns runSearch, which loads and
 * prepares the data rows once and builds the list of allowed activation pairs. It then loops
 * evaluate, stoppingCriterionMet and nextGeneration until it stops. A key-to-fitness map lives for
 * the whole run, so a chromosome seen again is scored without retraining. resultSet and
 * modelsTested are updated from the search thread and can be read by callers at any time through
 * the getters.
 */
package com.norsavia.models.genetictrainer.runtime;

import com.norsavia.common.InMemPatternSet;
import com.norsavia.common.Pattern;
import com.norsavia.common.PatternSet;
import com.norsavia.common.PlatformSettings;
import com.norsavia.models.genetictrainer.GeneticTrainerConfig;
import com.norsavia.models.genetictrainer.TrainerResultItem;
import com.norsavia.models.neuralnet.ModelConfig;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.utils.Randomizer;
import com.norsavia.utils.file.CsvFileReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Logger;

/**
 * Runs a genetic trainer in the background. A chromosome is a gene selection, a hidden layer size
 * and a pair of activations (pairs disabled in the working folder's runtime.cfg are skipped).
 * Each generation trains its new chromosomes (SingleTrainTask, on maxThreads threads), keeps the
 * best, and breeds the next by tournaments, crossover and mutation. The first generation holds
 * the chromosome of all genes with the config's structure. The run completes when the stopping
 * criterion is met, or, without one, when a generation brings no new chromosome. The candidates
 * are saved in the working folder, &lt;genetic trainer folder&gt;/&lt;config name&gt;.
 */
public class GeneticTrainerApp {
	private final GeneticTrainerConfig config;
	private final Logger log;
	private final GeneticTrainerResultSet resultSet;
	/**
	 * Counts every submitted candidate once its future is done, failed trainings included;
	 * clearResults resets it to 0.
	 */
	private final AtomicInteger modelsTested = new AtomicInteger();
	/**
	 * The three flags are volatile because the search thread writes them while other threads poll
	 * them; running is cleared in runSearch's finally block, so start can run again after a
	 * failure or completion.
	 */
	private volatile boolean running;
	private volatile boolean complete;
	private volatile boolean started;

	/** A candidate's genes and structure, and its fitness once trained. */
	private static final class Chromosome {
		final boolean[] genes;
		final int hidden;
		final int hiddenActivation;
		final int outputActivation;
		/**
		 * Starts at the lowest double so an untrained chromosome ranks below any score; evaluate
		 * overwrites it from the tested map.
		 */
		double fitness = -Double.MAX_VALUE;

		Chromosome(boolean[] genes, int hidden, int hiddenActivation, int outputActivation) {
			this.genes = genes;
			this.hidden = hidden;
			this.hiddenActivation = hiddenActivation;
			this.outputActivation = outputActivation;
		}

		/**
		 * Identifies a candidate by genes, neuron count and activation pair, e.g. genes
		 * {true,false,true}, 8 neurons and activations 1 and 2 give "101:8:1:2"; chromosomes with
		 * equal keys are trained only once per run.
		 */
		String key() {
			StringBuilder sb = new StringBuilder();
			for (boolean g : genes)
				sb.append(g ? '1' : '0');
			return sb.append(':').append(hidden).append(':').append(hiddenActivation).append(':').append(outputActivation)
					.toString();
		}
	}

	public GeneticTrainerApp(GeneticTrainerConfig config, Logger log) {
		this.config = config;
		this.log = log;
		resultSet = new GeneticTrainerResultSet(config.getMaxResults());
	}

	/**
	 * Starts the search in a background thread and returns (nothing when it runs already).
	 */
	public synchronized void start() {
		// Checked under the lock, and running is set before the thread starts, so two quick calls
		// start only one search.
		if (running)
			return;
		running = true;
		started = true;
		complete = false;
		// As a daemon the search thread does not keep the JVM alive when the application exits.
		Thread thread = new Thread(this::runSearch, "Genetic trainer " + config.getName());
		thread.setDaemon(true);
		thread.start();
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	/**
	 * True once started (until setStarted(false)), also after the run failed.
	 */
	public boolean wasStarted() {
		return started;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}

	/**
	 * Drops the results (and their model files) and the count of models tested.
	 */
	public void clearResults() {
		resultSet.clear();
		modelsTested.set(0);
	}

	public int getModelsTested() {
		return modelsTested.get();
	}

	/**
	 * The best candidates, best first.
	 */
	public GeneticTrainerResultSet getResultSet() {
		return resultSet;
	}

	public File getWorkingDirectory() {
		// A null or blank name falls back to "unnamed"; spaces become underscores, so " My run "
		// gives the folder My_run.
		String name = config.getName() == null || config.getName().trim().isEmpty() ? "unnamed" : config.getName().trim();
		return new File(PlatformSettings.GetGeneticTrainerDirectory(), name.replace(' ', '_'));
	}

	/**
	 * The patterns of the data file for the config's inputs and output, normalized with these
	 * types (NeuralNetModel codes); the config's test share of them are test patterns, spread as
	 * the candidates' training spreads them.
	 */
	public PatternSet loadPatternSet(int inputNormType, int outputNormType) throws Exception {
		double[] inNorm = NeuralNetModel.getNormalizationRange(inputNormType);
		double[] outNorm = NeuralNetModel.getNormalizationRange(outputNormType);
		PatternSet loaded = CsvFileReader.LoadPatterns(new File(config.getTrainDataFile()), config.getInputNames(),
				new String[] { config.getOutputName() }, config.getInputMins(), config.getInputMaxs(), inNorm[0],
				inNorm[1], new double[] { config.getOutputMin() }, new double[] { config.getOutputMax() }, outNorm[0],
				outNorm[1], true).getPatternSet();
		// Copies the loaded patterns into an array so InMemPatternSet can split them by the
		// config's test percent.
		Pattern[] patterns = new Pattern[loaded.getNumPatterns()];
		for (int p = 0; p < patterns.length; p++)
			patterns[p] = loaded.getPattern(p);
		return new InMemPatternSet(patterns, config.getTestDataPercent());
	}

	private void runSearch() {
		ExecutorService pool = null;
		try {
			File dir = getWorkingDirectory();
			// The folder must exist before runtime.cfg is read from it and candidate files are
			// written into it.
			dir.mkdirs();
			RuntimeConfiguration runtime = RuntimeConfiguration.load(new File(dir, RuntimeConfiguration.FILE_NAME));
			ModelConfig mc = config.getModelConfig();
			PatternSet ps = loadPatternSet(mc.getInputNormType(), mc.getOutputNormType());
			// Fewer than two patterns give no row-to-row change for the correlations, so the run
			// ends at once.
			if (ps.getNumPatterns() < 2)
				throw new Exception("Not enough usable patterns in " + config.getTrainDataFile());
			// Rows are taken back to the data's own units and put in data-file order, so getDccs
			// sees consecutive changes of the real output; they are built once and shared by all
			// tasks, which only read them.
			double[][] rows = SingleTrainTask.getSortedPatterns(ps,
					InMemPatternSet.deNormalizeRows(ps, mc.getInputNormType(), mc.getOutputNormType(), config.getInputMins(),
							config.getInputMaxs(), new double[] { config.getOutputMin() }, new double[] { config.getOutputMax() }));
			// Every (hidden, output) pair of activation codes is checked against runtime.cfg, e.g.
			// three functions give nine pairs; when none is enabled the config's own pair is used,
			// so the list is never empty.
			List<int[]> activations = new ArrayList<>();
			for (int h = 0; h < NeuralNetModel.ACTIVATION_FUNCTION_CHARS.length; h++)
				for (int o = 0; o < NeuralNetModel.ACTIVATION_FUNCTION_CHARS.length; o++)
					if (runtime.isActivationComboEnabled(h, o))
						activations.add(new int[] { h, o });
			if (activations.isEmpty())
				activations.add(new int[] { mc.getHiddenActivation(), mc.getOutputActivation() });

			// At least one thread, even when maxThreads is zero or negative.
			pool = Executors.newFixedThreadPool(Math.max(1, config.getMaxThreads()));
			// Key to fitness of every chromosome trained in this run, kept across generations so a
			// repeated chromosome is scored without retraining.
			Map<String, Double> tested = new HashMap<>();
			// The start time in base 36 tags this run's candidate file names, so they differ from
			// those of a run started at another millisecond.
			String runId = Long.toString(System.currentTimeMillis(), 36);
			long startTime = System.currentTimeMillis();
			List<Chromosome> population = firstGeneration(activations);
			int generation = 0;
			while (true) {
				evaluate(population, tested, pool, rows, dir, runId);
				generation++;
				if (log != null)
					log.info("Genetic trainer {}: generation {}, {} models tested, best fitness {}", config.getName(),
							generation, modelsTested.get(), population.get(0).fitness);
				// Checked only after a whole generation, so an hours or models-tested limit can be
				// passed by up to one generation's work.
				if (stoppingCriterionMet(generation, startTime))
					break;
				List<Chromosome> next = nextGeneration(population, activations);
				boolean anyNew = false;
				// A generation whose every key is already in tested would train nothing; without
				// stopping criteria the search ends there, while with them it keeps breeding until
				// the criterion is met.
				for (Chromosome c : next)
					anyNew |= !tested.containsKey(c.key());
				if (!anyNew && !config.isUseStoppingCriteria())
					break;
				population = next;
			}
			// Set only on a normal exit; after a failure complete stays false while wasStarted
			// stays true.
			complete = true;
		} catch (Throwable t) {
			// Any failure, including an interrupted wait in evaluate, ends the search and is only
			// logged.
			if (log != null)
				log.error("Genetic trainer {} failed: {}", config.getName(), t.getMessage(), t);
		} finally {
			// shutdownNow interrupts trainings still running, e.g. when a failure happened
			// mid-generation.
			if (pool != null)
				pool.shutdownNow();
			running = false;
		}
	}

	private boolean stoppingCriterionMet(int generation, long startTime) {
		if (!config.isUseStoppingCriteria())
			return false;
		switch (config.getStoppingCriteriaOption()) {
		case GeneticTrainerConfig.STOP_AFTER_HOURS:
			// Elapsed milliseconds over 3.6e6 gives hours, e.g. 5,400,000 ms is 1.5 hours and
			// meets a one-hour limit.
			return (System.currentTimeMillis() - startTime) / 3.6e6 >= config.getStoppingCriteria();
		case GeneticTrainerConfig.STOP_AFTER_MODELS_TESTED:
			return modelsTested.get() >= config.getStoppingCriteria();
		default:
			// Any other option counts generations.
			return generation >= config.getStoppingCriteria();
		}
	}

	private List<Chromosome> firstGeneration(List<int[]> activations) {
		int numGenes = config.getGeneNames().length;
		ModelConfig mc = config.getModelConfig();
		// The first chromosome takes the first number of the config's hidden layers, e.g. "12,6"
		// gives 12, clamped to the neuron range; text that does not parse keeps the minimum.
		int hidden = config.getMinHiddenNeurons();
		try {
			hidden = Integer.parseInt(mc.getHiddenLayers().split(",")[0].trim());
		} catch (RuntimeException ex) {
		}
		hidden = Math.max(config.getMinHiddenNeurons(), Math.min(config.getMaxHiddenNeurons(), hidden));
		int[] act = { mc.getHiddenActivation(), mc.getOutputActivation() };
		boolean enabled = false;
		for (int[] a : activations)
			enabled |= Arrays.equals(a, act);
		// When the config's activation pair is disabled, the first enabled pair replaces it.
		if (!enabled)
			act = activations.get(0);
		boolean[] all = new boolean[numGenes];
		Arrays.fill(all, true);
		List<Chromosome> population = new ArrayList<>();
		population.add(new Chromosome(all, hidden, act[0], act[1]));
		// At least two chromosomes, so tournaments and crossover have a choice.
		while (population.size() < Math.max(2, config.getPopulationSize())) {
			boolean[] genes = new boolean[numGenes];
			for (int g = 0; g < numGenes; g++)
				genes[g] = config.isGeneMandatory(g) || chance(0.5);
			int[] a = activations.get(randomInt(activations.size()));
			population.add(new Chromosome(ensureGene(genes),
					config.getMinHiddenNeurons() + randomInt(config.getMaxHiddenNeurons() - config.getMinHiddenNeurons() + 1),
					a[0], a[1]));
		}
		return population;
	}

	/**
	 * Trains the chromosomes not tested before (in parallel), scores the others from before, and
	 * sorts the population best first.
	 */
	private void evaluate(List<Chromosome> population, Map<String, Double> tested, ExecutorService pool,
			double[][] rows, File dir, String runId) throws InterruptedException {
		// Keyed by chromosome, so a duplicate inside one population is submitted only once.
		Map<String, Future<TrainerResultItem>> running = new HashMap<>();
		for (Chromosome c : population) {
			String key = c.key();
			if (tested.containsKey(key) || running.containsKey(key))
				continue;
			// Numbering continues from the keys already tested, so new files of one run get
			// distinct indices, e.g. after 20 tested the next is candidate_<runId>_20.gmdl.
			File file = new File(dir, "candidate_" + runId + "_" + (tested.size() + running.size()) + ".gmdl");
			running.put(key, pool.submit(new SingleTrainTask(config, c.genes, "" + c.hidden, c.hiddenActivation,
					c.outputActivation, file, rows, log)));
		}
		for (Map.Entry<String, Future<TrainerResultItem>> e : running.entrySet()) {
			double fitness = -Double.MAX_VALUE;
			try {
				// get blocks until that candidate is trained; all tasks were submitted first, so
				// they run in parallel while the results are collected.
				TrainerResultItem item = e.getValue().get();
				resultSet.add(item);
				fitness = item.getFitness();
			} catch (ExecutionException ex) {
				if (log != null)
					log.warn("Genetic trainer {}: {}", config.getName(), ex.getCause().getMessage());
			}
			modelsTested.incrementAndGet();
			tested.put(e.getKey(), fitness);
		}
		// Every key is in tested by now, so each chromosome gets a fitness, including duplicates
		// and the carried-over best.
		for (Chromosome c : population)
			c.fitness = tested.get(c.key());
		// Sorts descending by fitness; nextGeneration and the progress log rely on index 0 being
		// the best.
		population.sort(Comparator.comparingDouble((Chromosome c) -> c.fitness).reversed());
	}

	/**
	 * The best chromosome, then children of tournament winners, crossed and mutated.
	 */
	private List<Chromosome> nextGeneration(List<Chromosome> population, List<int[]> activations) {
		List<Chromosome> next = new ArrayList<>();
		// The best chromosome is carried over unchanged; its key is already tested, so it costs no
		// retraining.
		next.add(population.get(0));
		while (next.size() < population.size()) {
			Chromosome a = tournament(population);
			Chromosome b = tournament(population);
			// With crossover each gene comes from either parent at even odds, and the neuron count
			// and activation pair come whole from one parent, b at even odds; without crossover
			// the child starts as a copy of a.
			boolean cross = chance(config.getCrossoverRate());
			boolean[] genes = a.genes.clone();
			if (cross)
				for (int g = 0; g < genes.length; g++)
					genes[g] = chance(0.5) ? a.genes[g] : b.genes[g];
			Chromosome from = cross && chance(0.5) ? b : a;
			int hidden = from.hidden;
			int[] act = { from.hiddenActivation, from.outputActivation };
			// Each gene flips at the mutation rate, then mandatory genes are forced back on, so
			// mutation never drops them.
			for (int g = 0; g < genes.length; g++)
				if (chance(config.getMutationRate()))
					genes[g] = !genes[g];
			for (int g = 0; g < genes.length; g++)
				genes[g] |= config.isGeneMandatory(g);
			// The neuron count and the activation pair are each redrawn at the mutation rate,
			// independently of the gene flips.
			if (chance(config.getMutationRate()))
				hidden = config.getMinHiddenNeurons() + randomInt(config.getMaxHiddenNeurons() - config.getMinHiddenNeurons() + 1);
			if (chance(config.getMutationRate()))
				act = activations.get(randomInt(activations.size()));
			next.add(new Chromosome(ensureGene(genes), hidden, act[0], act[1]));
		}
		return next;
	}

	private static Chromosome tournament(List<Chromosome> population) {
		Chromosome a = population.get(randomInt(population.size()));
		Chromosome b = population.get(randomInt(population.size()));
		// Binary tournament: two random picks, possibly the same chromosome, with ties going to
		// the first.
		return a.fitness >= b.fitness ? a : b;
	}

	/**
	 * At least one gene is used: with none, a random one is.
	 */
	private static boolean[] ensureGene(boolean[] genes) {
		// Modifies and returns the same array; an empty array is returned as it is.
		for (boolean g : genes)
			if (g)
				return genes;
		if (genes.length > 0)
			genes[randomInt(genes.length)] = true;
		return genes;
	}

	private static boolean chance(double p) {
		return Randomizer.getInstance().Uniform(0, 1) < p;
	}

	private static int randomInt(int n) {
		// Truncates a draw from Uniform(0, n) to an index; the min keeps it below n should the
		// draw be exactly n, e.g. n 5 and a draw of 5.0 give 4.
		return Math.min(n - 1, (int) Randomizer.getInstance().Uniform(0, n));
	}
}
