/*
 * Turns a model, per-input bounds and per-output objectives into a particle-swarm search over only
 * the inputs allowed to vary, then maps the best position back to a full input vector. Each
 * constructor splits the inputs into fixed ones, held at initialInputs, and free ones, whose
 * index, min and max reach the swarm through getDim, getXMin and getXMax. optimize picks a
 * multiobjective, batched or serial swarm, which calls back into adjustX and getCost or getCosts
 * for each candidate. getCosts rebuilds the full input vector, consults the model and turns its
 * outputs into weighted cost terms, reordered by costIndices in pareto mode. initParetoMode must
 * run before optimize for pareto mode to take effect, because it recomputes costIndices.
 */
package com.norsavia.components.optimizer;

import com.norsavia.design.Design;
import com.norsavia.models.IModel;
import com.norsavia.optimizers.pso.BatchEval;
import com.norsavia.optimizers.pso.BatchSwarm;
import com.norsavia.optimizers.pso.Eval;
import com.norsavia.optimizers.pso.ISwarm;
import com.norsavia.optimizers.pso.MOSwarm;
import com.norsavia.optimizers.pso.PSOSettings;
import com.norsavia.optimizers.pso.ParetoMember;
import com.norsavia.optimizers.pso.Swarm;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.InvalidArgumentException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.logging.log4j.Logger;

/**
 * Implements Eval so the serial and multiobjective swarms call back into this instance. Its
 * evaluation methods write shared fields such as modelInputs and workCosts, so calls on one
 * instance must not overlap.
 */
public class OptimizationContext implements Eval {

    /**
     * Source of constraint and target values for the first constructor; null in the array-based
     * one.
     */
    private Design design;
    /**
     * Indexed like the model inputs: constraint i governs model input i. Null with the array-based
     * constructor, which makes getDistancePenalty read distancePenaltyWeights instead.
     */
    private InputConstraint[] constraints;
    private IModel model;
    /**
     * Target i supplies the objective for model output i; only the first constructor reads it.
     */
    private OutputTarget[] targets;
    private PSOSettings psoSettings;
    /**
     * Used for per-candidate errors and warnings, while the static GriffinLogger reports run
     * summaries.
     */
    private Logger logger;

    //the model inputs, full set including non-optimized values
    double[] modelInputs;
    //the free inputs are those that are allowed to vary.
    //free inputs are identified by their index in modelInputs
    Integer[] freeInputIndices;

    //index tracking for single (weighted) and pareto (multiobjective) modes
    int[] costIndices;

    //list of cost targets available for scatter plot via pareto optimization
    String[] paretoTargetNames;

    //the number of free inputs,
    // the values in the search vector correspond to inputs
    // with identifiers in freeInputIndices
    int numFreeInputs = 0;

    //the min values of the free inputs
    Double[] freeInputMins;

    //the max values of the free inputs
    Double[] freeInputMaxs;

    //the objective types: minimize, maximize, value, range, etc.
    int[] objectiveTypes;
    /**
     * Multiplies each normalized cost term; a weight of zero silences that objective.
     */
    double[] objectiveWeights;
    /**
     * First parameter of value (3) and range (4) objectives: the value to match or the lower bound
     * of the range. The first constructor leaves it at zero for other types.
     */
    double[] objectiveParameters;
    /**
     * Upper bound of a range (4) objective; no other type reads it.
     */
    double[] objectiveSecondParameters;

    //initial input values, full set
    double[] initialInputs;

    //distance penalty used if not set using InputConstraints
    double[] distancePenaltyWeights;

    /**
     * When true, one extra cost term grows with how far the free inputs move from their initial
     * values; it occupies the slot right after the objective terms.
     */
    boolean enableDistancePenalty;

    /**
     * Best fitness of the last optimize run: the swarm's best fit in serial or batch mode, or the
     * summed cost of the chosen front member in pareto mode.
     */
    double finalCost;

    //the custom constraint expressions to use for adjusting x values
    CustomConstraint customConstraint;

    //any custom cost function expression
    CustomCost customCostFunction;

    /**
     * Swarm built by the last optimize call; null until then.
     */
    ISwarm swarm;


    //pre-allocated work arrays, each used only by the method noted
    private double[] workCosts;   // getCosts
    private double[] workY;       // getCosts (on consult failure)
    private double[] adjustXBuffer; // adjustX

    //flag for pareto (multiobjective) cost optimization
    boolean paretoMode = false;

    /**
     * When true, optimize logs one row per front member after a pareto run.
     */
    boolean logParetoFront = false;

    //setting controlling which cost can be "emphasized"
    private int paretoTargetEmphasisIndex;
    /**
     * Emphasis amount passed to the archive when paretoTargetEmphasisIndex is above zero.
     */
    private double paretoTargetEmphasis;

    /**
     * Names of the two costs the front trades off; each must be a model output name, "Distance
     * Penalty" or "Custom Cost".
     */
    private String paretoTarget1;
    private String paretoTarget2;

    /**
     * Maps each cost name to its slot in the reordered cost vector; filled only in pareto mode.
     */
    HashMap<String,Integer> costTargetNameMap;

    /**
     * Length of every cost vector: one term per objective, plus one for the distance penalty and
     * one for the custom cost when enabled. Example: 3 objectives with both extras give 5.
     */
    protected int objectiveDim;

    /**
     * Constraint i and model input i share an index, so constraints must not hold more entries
     * than the model has inputs.
     */
    public OptimizationContext(Design designIn, IModel modelIn, InputConstraint[] constraintsIn, CustomConstraint customConstraint, OutputTarget[] targetsIn, CustomCost customCostFunction, PSOSettings psoSettings, boolean distancePenalty, Logger logger) throws Exception {

        model = modelIn;
        design = designIn;
        constraints = constraintsIn;
        this.customConstraint = customConstraint;
        targets = targetsIn;
        this.customCostFunction = customCostFunction;
        enableDistancePenalty = distancePenalty;
        this.psoSettings = psoSettings;
        this.logger = logger;

        modelInputs = new double[model.getNumInputs()];
        numFreeInputs = 0;
        ArrayList<Integer> freeInputIndexList = new ArrayList<Integer>();
        ArrayList<Double> freeInputMinList = new ArrayList<Double>();
        ArrayList<Double> freeInputMaxList = new ArrayList<Double>();

        // Both custom expressions refresh their variable values once here, before any input value
        // is read.
        if (customConstraint != null) {
            customConstraint.updateVariableValues();
        }
        if (customCostFunction != null) {
            customCostFunction.updateVariableValues();
        }

        for (int i = 0; i < constraints.length; ++i) {
            // Fixed inputs take their current value and never enter the search vector.
            if (constraints[i].isInputFixedValue(design)) {
                modelInputs[i] = constraints[i].getCurrentValue(design);
            } else if (DoubleMath.EqualTo(constraints[i].getMinDoubleValue(design), constraints[i].getMaxDoubleValue(design)) ||
                    constraints[i].getMaxDoubleValue(design) <= constraints[i].getMinDoubleValue(design))
            {
                // A degenerate range (min equal to max, or max below min) leaves no room to
                // search, so the input is pinned at min and treated as fixed.
                modelInputs[i] = constraints[i].getMinDoubleValue(design);
            } else {
                // The current value is used only when present and valid in the design; otherwise
                // the start is NaN, which later makes checkSignificantInputChange request a run
                // and getDistancePenalty skip the input.
                if (constraints[i].getCurrentValue() != null && design.isValidNumberVariable(constraints[i].getCurrentValue())) {
                    // if current value is bad, substitute the mid value
                    try {
                        modelInputs[i] = constraints[i].getCurrentValue(design);
                    } catch (Exception ex) {
                        // A failure while reading the value falls back to the midpoint of the
                        // bounds: min 2 and max 8 give 5.
                        modelInputs[i] = (constraints[i].getMaxDoubleValue(design) + constraints[i].getMinDoubleValue(design)) / 2.0;
                        logger.warn("Optimizer: BAD value encountered for current value  of {} for input#{}", constraints[i].getCurrentValue(), i);
                        logger.warn("Optimizer: Subsituting input value  of {} for input#{} with mid value {}", constraints[i].getCurrentValue(), i, modelInputs[i]);
                    }
                }
                else {
                    logger.warn("Optimizer: Invalid current value {} for input#{}", constraints[i].getCurrentValue(), i);
                    modelInputs[i] = Double.NaN;
                }

                // Every input reaching this point is free, including those starting at NaN; the
                // list order fixes the order of the search vector.
                freeInputIndexList.add(i);
                freeInputMinList.add(constraints[i].getMinDoubleValue(design));
                freeInputMaxList.add(constraints[i].getMaxDoubleValue(design));
                numFreeInputs++;
            }
        }

        // Snapshot of the full starting vector; getCosts resets modelInputs from it before each
        // evaluation, so fixed inputs keep these values throughout.
        initialInputs = Arrays.copyOf(modelInputs, modelInputs.length);
        freeInputIndices = freeInputIndexList.toArray(new Integer[freeInputIndexList.size()]);
        freeInputMins = freeInputMinList.toArray(new Double[freeInputMinList.size()]);
        freeInputMaxs = freeInputMaxList.toArray(new Double[freeInputMaxList.size()]);

        objectiveTypes = new int[targets.length];
        objectiveParameters = new double[targets.length];
        objectiveSecondParameters = new double[targets.length];
        objectiveWeights = new double[targets.length];
        for (int i = 0; i < targets.length; ++i) {
            objectiveTypes[i] = targets[i].getObjectiveTypeValue(design);
            //value (3) and range (4) objectives take parameters
            if (objectiveTypes[i] == 3 || objectiveTypes[i] == 4) {
                objectiveParameters[i] = targets[i].getObjectiveParameterValue(design);
            }
            // Only range objectives read a second parameter, the upper bound.
            if (objectiveTypes[i] == 4) {
                objectiveSecondParameters[i] = targets[i].getObjectiveSecondParameterValue(design);
            }
            // Every objective reads its weight, whatever its type.
            objectiveWeights[i] = targets[i].getObjectiveWeightValue(design);
        }

        // Sizes costIndices and workCosts, and must match the slots getCosts writes.
        objectiveDim = targets.length;
        if (enableDistancePenalty) {
            objectiveDim++;
        }
        if (customCostFunction != null) {
            objectiveDim++;
        }

        // paretoMode is still false here, so costIndices starts as the identity mapping until
        // initParetoMode runs.
        assignCostIndices();
        // Runs last because the array sizes depend on objectiveDim and modelInputs.
        initWorkArrays();
    }

    /**
     * Input values and distance penalties are copied, while the four objective arrays are stored
     * as given, so later changes the caller makes to them show up here. constraints and design
     * stay null.
     */
    public OptimizationContext(IModel model, boolean[] isInputFixed, double[] inputValues, double[] inputMins,
                               double[] inputMaxs, double[] distancePenalties, CustomConstraint customConstraint, int[] objectiveTypes, double[] objectiveParameters, double[] objectiveSecondParameters, double[] objectiveWeights,
                               CustomCost customCostFunction, PSOSettings psoSettings, boolean distancePenalty, Logger logger) {
        this.model = model;
        this.psoSettings = psoSettings;
        this.enableDistancePenalty = distancePenalty;
        this.logger = logger;

        modelInputs = Arrays.copyOf(inputValues, inputValues.length);
        initialInputs = Arrays.copyOf(inputValues, inputValues.length);
        distancePenaltyWeights = Arrays.copyOf(distancePenalties, distancePenalties.length);
        this.customConstraint = customConstraint;

        this.objectiveTypes = objectiveTypes;
        this.objectiveParameters = objectiveParameters;
        this.objectiveSecondParameters = objectiveSecondParameters;
        this.objectiveWeights = objectiveWeights;

        this.customCostFunction = customCostFunction;

        numFreeInputs = 0;
        ArrayList<Integer> freeInputIndexList = new ArrayList<Integer>();
        ArrayList<Double> freeInputMinList = new ArrayList<Double>();
        ArrayList<Double> freeInputMaxList = new ArrayList<Double>();
        for (int i = 0; i < inputValues.length; ++i) {
            // An input is free only if it is not fixed and its min and max differ; unlike the
            // design constructor, a min above max still counts as free, and a pinned input keeps
            // its given value.
            if (!isInputFixed[i] && !DoubleMath.EqualTo(inputMins[i],inputMaxs[i])) {
                freeInputIndexList.add(i);
                freeInputMinList.add(inputMins[i]);
                freeInputMaxList.add(inputMaxs[i]);
                numFreeInputs++;
            }
        }
        freeInputIndices = freeInputIndexList.toArray(new Integer[freeInputIndexList.size()]);
        freeInputMins = freeInputMinList.toArray(new Double[freeInputMinList.size()]);
        freeInputMaxs = freeInputMaxList.toArray(new Double[freeInputMaxList.size()]);

        //the dimension of this cost vector
        objectiveDim = objectiveTypes.length;
        if (enableDistancePenalty) {
            objectiveDim++;
        }
        if (customCostFunction != null) {
            objectiveDim++;
        }

        assignCostIndices();
        initWorkArrays();
    }

    /**
     * Allocate work arrays once.
     */
    private void initWorkArrays() {
        workCosts = new double[objectiveDim];
        // Sized by objective count only; on a failed consult getCosts returns a copy of it filled
        // with Double.MAX_VALUE.
        workY = new double[objectiveTypes.length];
        // Full-length scratch where adjustX merges free values into a complete input vector.
        adjustXBuffer = new double[modelInputs.length];
    }

    /**
     * Turns on pareto mode only when there are at least two cost terms and the two named targets
     * differ; otherwise the context stays weighted. target1 must be non-null because equals is
     * called on it.
     */
    public void initParetoMode(int targetIndex, double targetEmphasis, String target1, String target2, boolean log) {
        paretoTargetEmphasisIndex = targetIndex;
        paretoTargetEmphasis = targetEmphasis;
        paretoTarget1 = target1;
        paretoTarget2 = target2;
        logParetoFront = log;

        paretoMode = objectiveDim >= 2 && !paretoTarget1.equals(paretoTarget2);

        assignCostIndices();
    }

    /**
     * Builds the permutation getCosts applies: slot k of the returned vector holds natural cost
     * costIndices[k], where natural order is model outputs, then distance penalty, then custom
     * cost.
     */
    protected void assignCostIndices() {
        costTargetNameMap = new HashMap<String, Integer>();
        costIndices = new int[objectiveDim];

        // Weighted mode keeps natural order, so costIndices[i] equals i.
        if (!paretoMode) {
            for (int i = 0; i < objectiveDim; ++i) {
                costIndices[i] = i;
            }
            return;
        }

        try {
            //build list of available targets
            ArrayList<String> targetNames = new ArrayList<String>();
            // Natural names come from the model's output names, so their count must equal
            // objectiveTypes.length for these slots to line up with the terms getCosts writes.
            targetNames.addAll(Arrays.asList(model.getOutputNames()));
            if (enableDistancePenalty) {
                targetNames.add("Distance Penalty");
            }
            if (customCostFunction != null) {
                targetNames.add("Custom Cost");
            }

            // Kept whole for index lookups while targetNames loses the two chosen names below.
            ArrayList<String> allTargetNames = (ArrayList<String>) targetNames.clone();
            paretoTargetNames = allTargetNames.toArray(new String[]{});

            //check to make sure the pareto targets exist within the cost set
            if (targetNames.indexOf(paretoTarget1) < 0) {
                throw new Exception("Pareto target " + paretoTarget1 + " not found in model targets");
            }
            if (targetNames.indexOf(paretoTarget2) < 0) {
                throw new Exception("Pareto target " + paretoTarget2 + " not found in model targets");
            }

            // Example: outputs A, B, C with the distance penalty on, targets C then A. Natural
            // names are A, B, C, Distance Penalty, so costIndices becomes 2, 0, 1, 3 and the map
            // holds C to 0, A to 1, B to 2 and Distance Penalty to 3.
            costIndices[0] = allTargetNames.indexOf(paretoTarget1);
            targetNames.remove(paretoTarget1);
            costTargetNameMap.put(paretoTarget1, 0);

            costIndices[1] = allTargetNames.indexOf(paretoTarget2);
            targetNames.remove(paretoTarget2);
            costTargetNameMap.put(paretoTarget2, 1);

            int ind = 2;
            // Remaining names fill slots from 2 on in natural order. With more names than cost
            // slots, the write past objectiveDim throws and lands in the fallback below.
            for (String t : targetNames) {
                costIndices[ind] = allTargetNames.indexOf(t);
                if (costIndices[ind] < 0) {
                    throw new Exception("Pareto target " + t + " not found in model targets");
                }

                // Confirms the extra terms sit where getCosts writes them: the distance penalty
                // right after the outputs, the custom cost after that.
                if (t.equals("Distance Penalty")) {
                    if (costIndices[ind] != model.getOutputNames().length) {
                        throw new Exception("Distance Penalty has index " + costIndices[ind] + " for model with " + model.getOutputNames().length + " outputs");
                    }
                }
                if (t.equals("Custom Cost")) {
                    if (costIndices[ind] != model.getOutputNames().length + (enableDistancePenalty ? 1 : 0)) {
                        throw new Exception("Custom Cost has index " + costIndices[ind] + " for model with " + model.getOutputNames().length + " outputs");
                    }
                }

                costTargetNameMap.put(t, ind);
                ind++;
            }
        } catch (Exception ex) {
            // Any failure clears paretoMode and restores identity indices, so optimize builds a
            // weighted swarm instead.
            GriffinLogger.error("error with pareto opt, falling back to regular: " + ex.getMessage(), ex);
            paretoMode = false;
            for (int i = 0; i < objectiveDim; ++i) {
                costIndices[i] = i;
            }
        }
    }

    /**
     * Change between a and b as a percentage of the span. Example: a 12, b 10, min 0, max 40 gives
     * 2 / 40 * 100 = 5.
     */
    private double calcPercentChange(double a, double b, double min, double max) {
        return Math.abs(a - b) / (max - min) * 100;
    }

    /**
     * Returns true when a fresh run is needed: no usable previous inputs, a NaN start, an input
     * whose move exceeds its constraint's minimum percent change, or an error while checking. The
     * percentage uses the model's input span, not the constraint bounds.
     */
    public boolean checkSignificantInputChange(double[] previousInputs) {
        //check to see if input values have changed significantly
        //if so, kick off optimization, if not, skip and don't over-write old results

        //in this case, just kick off optimization
        if (previousInputs == null || previousInputs.length != constraints.length) {
            return true;
        }

        try {
            for (int i = 0; i < constraints.length; ++i) {
                //in this case, just kick off optimization
                if (Double.isNaN(initialInputs[i])) {
                    return true;
                }

                //if initialInputs[i] is above min percent change, force optimization
                if (calcPercentChange(previousInputs[i],initialInputs[i],model.getInputMins(i),model.getInputMaxs(i)) > constraints[i].getMinPercentChangeValue(design)) {
                    return true;
                }
            }

            // Every input stayed within its threshold, so earlier results can stand.
            return false;
        } catch (Exception ex) {
            GriffinLogger.error("Error determining optimization inputs changed or not", ex);
            return true;
        }
    }

    /**
     * Runs one swarm search and returns the full input vector. Swarm choice goes pareto first,
     * then batch when the model supports batch consult, then serial.
     */
    public double[] optimize() throws InvalidArgumentException {
        long start = System.currentTimeMillis();

        //construct the optimizer and run it
        double[] initialFreeInputs = new double[getDim()];
        // Free starting values come from initialInputs in search-vector order; a NaN start reaches
        // the swarm unchanged.
        for (int i = 0; i < this.numFreeInputs; ++i) {
            initialFreeInputs[i] = initialInputs[freeInputIndices[i]];
        }

        double[] optimizedFreeInputs;
        if (paretoMode) {
            swarm = new MOSwarm(this, initialFreeInputs, psoSettings, null);
        }
        else if (model.isBatchConsultSupported()) {
            swarm = createBatchSwarm(initialFreeInputs);
        }
        else {
            swarm = new Swarm(this, initialFreeInputs, psoSettings, null);
        }
        swarm.run();

        // In pareto mode both values are provisional; the chosen front member replaces them below.
        optimizedFreeInputs = swarm.getBestPos();
        finalCost = swarm.getBestFit();

        double timeElapsed = DoubleMath.Round((System.currentTimeMillis()-start)/1000.0,1);
        if (paretoMode) {
            // Emphasis index 0 takes the balanced member; a positive index names an emphasized
            // cost, shifted down by one for the archive.
            if (paretoTargetEmphasisIndex > 0) {
                optimizedFreeInputs = ((MOSwarm) swarm).getArchive().getManuallyDefinedSolution(paretoTargetEmphasis, paretoTargetEmphasisIndex - 1).getPosition();
            } else {
                optimizedFreeInputs = ((MOSwarm) swarm).getArchive().getBalancedSolution().getPosition();
            }
            // Summed cost of the chosen position; the sum does not depend on the costIndices
            // reordering. This call also rewrites modelInputs.
            finalCost = getCost(optimizedFreeInputs);

            GriffinLogger.info("Pareto optimization complete in " + timeElapsed + " sec.  " +
                    "Best fitness " + finalCost + ", front size " + ((MOSwarm) swarm).getArchive().getMembers().size());

            if (logParetoFront) {
                GriffinLogger.info("Pareto front:\n" + logFront());
            }
        } else {
            GriffinLogger.info("Regular optimization complete in " + timeElapsed + " sec.  Best fitness " + finalCost);
        }

        // modelInputs already has its fixed entries equal to initialInputs because getCosts resets
        // them, so only the free entries of the result differ from the start. The result also
        // replaces modelInputs.
        modelInputs = getFinalInputValues(optimizedFreeInputs);
        return modelInputs;
    }

    /**
     * Construct the batched-consult swarm. Falls back to the regular serial {@link Swarm}
     * if the instantiation fails.
     */
    private ISwarm createBatchSwarm(double[] initialFreeInputs) throws InvalidArgumentException {
        try {
            GriffinLogger.info("Optimizer: model supports batch consult, using parallel BatchSwarm.");
            // The batch swarm receives a BatchEvalView instead of this context, so it evaluates
            // through the view's candidate-local methods.
            return new BatchSwarm(new BatchEvalView(), initialFreeInputs, psoSettings, null);
        } catch (Exception ex) {
            GriffinLogger.error("Optimizer: could not start BatchSwarm, falling back to serial Swarm. " + ex.getMessage(), ex);
            return new Swarm(this, initialFreeInputs, psoSettings, null);
        }
    }


    /**
     * Lets the custom constraint rewrite a candidate in place: free values are merged into a copy
     * of modelInputs, constrained, then copied back into x. With no custom constraint x is left as
     * is. Uses the shared adjustXBuffer.
     */
    public void adjustX(double[] x) {
        if (customConstraint == null) {
            return;
        }

        System.arraycopy(modelInputs, 0, adjustXBuffer, 0, modelInputs.length);
        for (int i = 0; i < x.length; ++i) {
            adjustXBuffer[freeInputIndices[i]] = x[i];
        }

        customConstraint.applyCustomConstraints(adjustXBuffer, initialInputs);

        for (int i = 0; i < x.length; ++i) {
            x[i] = adjustXBuffer[freeInputIndices[i]];
        }
    }

    /**
     * Weighted-mode fitness: the sum of every term from getCosts. Any exception returns
     * Double.MAX_VALUE, so a failed candidate carries the largest finite cost.
     */
    public double getCost(double[] x) {
        double cost = 0.0;

        try {
            double[] costs = getCosts(x);

            //sum costs
            for (int i = 0; i < costs.length; ++i) {
                cost += costs[i];
            }

            return cost;
        } catch (Exception ex ) {
            logger.error("Optimizer: Error calculating cost value. ", ex);
            return Double.MAX_VALUE;
        }
    }

    /**
     * Evaluates one candidate: rebuild the full input vector, consult the model, convert each
     * output to a cost term, append the extras, then reorder by costIndices. Writes modelInputs
     * and workCosts, so overlapping calls would overwrite each other's state.
     */
    public double[] getCosts(double[] x) {
        // Reset from initialInputs first, so fixed inputs never carry values left by an earlier
        // candidate.
        System.arraycopy(initialInputs, 0, modelInputs, 0, modelInputs.length);
        for (int i = 0; i < numFreeInputs; ++i) {
            modelInputs[freeInputIndices[i]] = x[i];
        }

        double[] y;
        try {
            y = model.consult(modelInputs, logger);
        } catch (Exception ex) {
            // A failed consult yields Double.MAX_VALUE in each objective slot, without the extra
            // terms or reordering.
            ex.printStackTrace(System.err);
            for (int i = 0; i < workY.length; ++i) {
                workY[i] = Double.MAX_VALUE;
            }
            return Arrays.copyOf(workY, workY.length);
        }

        // Cleared because a range objective inside its bounds skips its write and relies on a zero
        // slot.
        Arrays.fill(workCosts, 0.0);
        //convert model outputs into cost terms based on user objectives
        for (int i = 0; i < objectiveTypes.length; ++i) {
            // Every term is divided by the model's output span, so weights compare across outputs
            // of different scale.
            double outputRange = model.getOutputMaxs(i) - model.getOutputMins(i);
            switch (objectiveTypes[i]) {
                // Example: span 0 to 10, y 7, weight 2 gives (1 - 0.7) * 2 = 0.6.
                case 1:
                    // 1-((y to min)/(range)): cost falls as the output rises
                    workCosts[i] = (1.0 - ((y[i]-model.getOutputMins(i))/outputRange)) * objectiveWeights[i];
                    break;
                case 2:
                    // (y to min)/(range): cost rises with the output
                    //  each cost spans 0-1 over the output range, the weight scales it.
                    workCosts[i] = ((y[i]-model.getOutputMins(i))/outputRange) * objectiveWeights[i];
                    break;
                // Example: target 4, y 6.5, span 10, weight 1 gives 2.5 / 10 = 0.25.
                case 3:
                    workCosts[i] = Math.abs(y[i]-objectiveParameters[i])/outputRange * objectiveWeights[i]; //match value
                    break;
                case 4:
                    // range -> 0 inside, distance to the nearest bound outside
                    if (y[i] < objectiveParameters[i]) {
                        workCosts[i] = (objectiveParameters[i]-y[i])/outputRange * objectiveWeights[i];
                    } else if (y[i] > objectiveSecondParameters[i]) {
                        // Example: bounds 3 to 5, y 6, span 10, weight 1 gives (6 - 5) / 10 = 0.1.
                        workCosts[i] = (y[i]-objectiveSecondParameters[i])/outputRange * objectiveWeights[i];
                    }
                    break;
                // Unknown objective types add nothing.
                default:
                    workCosts[i] = 0;
                    break;
            }
        }

        //add cost for distance penalty if enabled
        int ind = objectiveTypes.length;
        if (enableDistancePenalty) {
            // The penalty slot sits right after the objective terms, where assignCostIndices
            // expects it.
            workCosts[ind] += getDistancePenalty();
            ind++;
        }

        //add cost for custom cost function
        if (customCostFunction != null) {
            // The custom cost sees the full candidate inputs, the raw outputs and the starting
            // inputs.
            workCosts[ind] = customCostFunction.getCost(modelInputs, y, initialInputs);
        }

        //map costs to cost indices for pareto targets
        double[] finalCosts = new double[workCosts.length];
        // Slot i takes natural term costIndices[i], so in pareto mode slots 0 and 1 hold the two
        // front targets. A new array is returned on each call, so callers may keep it.
        for (int i = 0; i < workCosts.length; ++i) {
            finalCosts[i] = workCosts[costIndices[i]];
        }

        return finalCosts;
    }

    public double getFinalCost() {
        return finalCost;
    }

    public void setFinalCost(double finalCost) {
        this.finalCost = finalCost;
    }

    /**
     * Search-vector length, which is the number of free inputs.
     */
    public int getDim() {
        return numFreeInputs;
    }

    public int getObjectiveDim() {
        return objectiveDim;
    }

    public int getObjectiveType(int i) {
        return objectiveTypes[i];
    }

    /**
     * index is a search-vector position, not a model input index.
     */
    public double getXMin(int index) {
        return freeInputMins[index];
    }

    public double getXMax(int index) {
        return freeInputMaxs[index];
    }

    /**
     * Returns the field itself, full length, not just the free inputs.
     */
    public double[] getInitialPosition() {
        return initialInputs;
    }

    /**
     * Overlays a search vector onto a copy of modelInputs; each position maps to a model input
     * through freeInputIndices.
     */
    public double[] getFinalInputValues(double[] optimizedFreeInputs) {
        double[] ret = Arrays.copyOf(modelInputs, modelInputs.length);
        for (int i = 0; i < numFreeInputs; ++i) {
            ret[freeInputIndices[i]] = optimizedFreeInputs[i];
        }
        return ret;
    }

    public int[] getCostIndices() {
        return costIndices;
    }

    /**
     * Holds only names registered by assignCostIndices in pareto mode; an unknown name unboxes
     * null and throws NullPointerException.
     */
    public int getTargetNameIndex(String t) {
        return costTargetNameMap.get(t);
    }

    /**
     * Penalty for the vector getCosts has just built in modelInputs.
     */
    private double getDistancePenalty() {
        // distance from *initial inputs*
        return getDistancePenalty(modelInputs);
    }

    /** Distance penalty for an arbitrary input vector {@code inputs}, anchored to
     *  the initial inputs. Used by {@link BatchEvalView} to compute the penalty
     *  for each candidate's own position without mutating shared optimization state. */
    private double getDistancePenalty(double[] inputs) {
        double distancePenalty = 0.0;
        for (int i=0; i < numFreeInputs; i++) {
            try {
                // Inputs that started as NaN add no penalty.
                if (!Double.isNaN(initialInputs[freeInputIndices[i]])) {
                    double distancePenaltyWeight = 0.0;

                    // Design constraints take precedence over the array weights; with neither
                    // present, the weight stays zero and the input adds nothing.
                    if (constraints != null) {
                        distancePenaltyWeight = constraints[freeInputIndices[i]].getDistancePenaltyValue();
                    } else if (distancePenaltyWeights != null) {
                        distancePenaltyWeight = distancePenaltyWeights[freeInputIndices[i]];
                    }
                    if (distancePenaltyWeight != 0.0) {
                        // Example: start 2, now 4, model span 0 to 10, weight 3 gives 0.2 * 3 =
                        // 0.6.
                        distancePenalty += ((Math.abs(inputs[freeInputIndices[i]] - initialInputs[freeInputIndices[i]])
                                / (model.getInputMaxs(freeInputIndices[i]) - model.getInputMins(freeInputIndices[i]))) * distancePenaltyWeight);
                    }
                }
            }
            catch (Exception ex) {
                if (constraints != null) {
                    logger.error("Optimizer: Error calculating distance penalty for " + constraints[freeInputIndices[i]].getName(), ex);
                }
                //an error on any input drops the whole penalty
                return 0.0;
            }
        }
        return distancePenalty;
    }

    public ISwarm getSwarm() {
        return swarm;
    }

    public boolean isParetoMode() {
        return paretoMode;
    }

    public IModel getModel() {
        return model;
    }

    public String[] getParetoTargetNames() {
        return paretoTargetNames;
    }

    /**
     * Builds a display row for one front member in natural order: raw model outputs for its
     * position, then its stored distance penalty and custom cost, looked up by name. On failure it
     * returns zeros of the member's cost length.
     */
    public double[] populateParetoCosts(ParetoMember member) {
        try {
            double[] costs = new double[member.getCosts().length];

            // Consults the model again, so the output slots hold model values, not weighted costs.
            double[] cns = getModel().consult(getFinalInputValues(member.getPosition()), null);
            System.arraycopy(cns, 0, costs, 0, cns.length);

            if (enableDistancePenalty) {
                costs[cns.length] = member.getCosts()[getTargetNameIndex("Distance Penalty")];
            }

            if (customCostFunction != null) {
                costs[cns.length + (enableDistancePenalty ? 1 : 0)] = member.getCosts()[getTargetNameIndex("Custom Cost")];
            }

            return costs;
        } catch (Exception ex) {
            logger.error("error populating pareto costs: ", ex);
            return new double[member.getCosts().length];
        }
    }

    /**
     * Sorts the front by the slot of target1 when the emphasis index is 0, otherwise by the slot
     * of target2, and prints one populateParetoCosts row per member.
     */
    private String logFront() {
        int sortInd = paretoTargetEmphasisIndex == 0 ?
                costTargetNameMap.get(paretoTarget1) :
                costTargetNameMap.get(paretoTarget2);
        ArrayList<ParetoMember> sorted = ((MOSwarm)swarm).getArchive().getSortedParetoMembers(sortInd);

        StringBuilder s = new StringBuilder();
        for (ParetoMember m : sorted) {
            s.append(Arrays.toString(populateParetoCosts(m))).append("\n");
        }
        return s.toString();
    }

    // ------------------------------------------------------------------------------------------
    // Batch-consult view: lets BatchSwarm evaluate many candidate positions in one
    // parallel pass. adjustX, fillModelInputs and cost use only candidate-local buffers.
    // ------------------------------------------------------------------------------------------

    /**
     * A thin {@link BatchEval} view over this context, used when
     * {@link IModel#isBatchConsultSupported()} is true.
     */
    private final class BatchEvalView implements BatchEval {

        @Override public int getDim() { return OptimizationContext.this.getDim(); }
        @Override public double getXMin(int index) { return OptimizationContext.this.getXMin(index); }
        @Override public double getXMax(int index) { return OptimizationContext.this.getXMax(index); }
        @Override public int getObjectiveDim() { return OptimizationContext.this.getObjectiveDim(); }
        @Override public int getObjectiveType(int i) { return OptimizationContext.this.getObjectiveType(i); }
        @Override public double[] getFinalInputValues(double[] x) { return OptimizationContext.this.getFinalInputValues(x); }

        @Override
        public double[] getCosts(double[] x) { return OptimizationContext.this.getCosts(x); }

        @Override
        public double getCost(double[] x) { return OptimizationContext.this.getCost(x); }

        /** Per-candidate adjustX: allocates a local buffer rather than using the shared
         *  {@code adjustXBuffer}, so candidates can be adjusted concurrently. */
        @Override
        public void adjustX(double[] x) {
            if (OptimizationContext.this.customConstraint == null) {
                return;
            }

            // The outer adjustX starts from modelInputs instead; their fixed entries match, since
            // getCosts and optimize keep them equal to initialInputs.
            double[] buffer = new double[OptimizationContext.this.modelInputs.length];
            System.arraycopy(OptimizationContext.this.initialInputs, 0, buffer, 0, OptimizationContext.this.modelInputs.length);
            for (int i = 0; i < x.length; ++i) {
                buffer[OptimizationContext.this.freeInputIndices[i]] = x[i];
            }

            OptimizationContext.this.customConstraint.applyCustomConstraints(buffer, OptimizationContext.this.initialInputs);

            for (int i = 0; i < x.length; ++i) {
                x[i] = buffer[OptimizationContext.this.freeInputIndices[i]];
            }
        }

        @Override public IModel getModel() { return OptimizationContext.this.model; }

        /** Fill the row of {@code dest} starting at {@code destOffset} with the full
         *  model inputs for {@code position}. */
        @Override
        public void fillModelInputs(double[] position, double[] dest, int destOffset) {
            // dest holds one full input vector per candidate, back to back; this row needs
            // modelInputs.length slots from destOffset. Example: 4 inputs and destOffset 8 fill
            // dest[8] to dest[11].
            System.arraycopy(OptimizationContext.this.initialInputs, 0, dest, destOffset, OptimizationContext.this.modelInputs.length);
            for (int i = 0; i < OptimizationContext.this.numFreeInputs; ++i) {
                dest[destOffset + OptimizationContext.this.freeInputIndices[i]] = position[i];
            }
        }

        /**
         * Batched twin of {@link OptimizationContext#getCost(double[])}: the same
         * weighted per-target costs, summed, without cost-index mapping. It does NOT
         * delegate to {@code getCosts}, which uses the shared work buffers
         * (workCosts/workY). The candidate is rebuilt here into local arrays from {@code position}.
         */
        @Override
        public double cost(double[] position, double[] outputs, int outputsOffset) {
            try {
                double total = 0.0;
                // outputs holds this candidate's model outputs from outputsOffset on, one per
                // objective; each case computes the same term as getCosts.
                for (int i = 0; i < OptimizationContext.this.objectiveTypes.length; ++i) {
                    double y = outputs[outputsOffset + i];
                    double outputRange = OptimizationContext.this.model.getOutputMaxs(i) - OptimizationContext.this.model.getOutputMins(i);
                    switch (OptimizationContext.this.objectiveTypes[i]) {
                        case 1:
                            total += (1.0 - ((y - OptimizationContext.this.model.getOutputMins(i)) / outputRange)) * OptimizationContext.this.objectiveWeights[i];
                            break;
                        case 2:
                            total += ((y - OptimizationContext.this.model.getOutputMins(i)) / outputRange) * OptimizationContext.this.objectiveWeights[i];
                            break;
                        case 3:
                            total += Math.abs(y - OptimizationContext.this.objectiveParameters[i]) / outputRange * OptimizationContext.this.objectiveWeights[i];
                            break;
                        case 4:
                            if (y < OptimizationContext.this.objectiveParameters[i]) {
                                total += (OptimizationContext.this.objectiveParameters[i] - y) / outputRange * OptimizationContext.this.objectiveWeights[i];
                            } else if (y > OptimizationContext.this.objectiveSecondParameters[i]) {
                                total += (y - OptimizationContext.this.objectiveSecondParameters[i]) / outputRange * OptimizationContext.this.objectiveWeights[i];
                            }
                            break;
                        default:
                            break;
                    }
                }

                // distance penalty / custom cost, using only candidate-local inputs
                if (OptimizationContext.this.enableDistancePenalty || OptimizationContext.this.customCostFunction != null) {
                    double[] localInputs = new double[OptimizationContext.this.modelInputs.length];
                    System.arraycopy(OptimizationContext.this.initialInputs, 0, localInputs, 0, OptimizationContext.this.modelInputs.length);
                    for (int i = 0; i < OptimizationContext.this.numFreeInputs; ++i) {
                        localInputs[OptimizationContext.this.freeInputIndices[i]] = position[i];
                    }
                    if (OptimizationContext.this.enableDistancePenalty) {
                        total += OptimizationContext.this.getDistancePenalty(localInputs);
                    }
                    if (OptimizationContext.this.customCostFunction != null) {
                        // The custom cost gets a copy of just this candidate's output row.
                        double[] y = Arrays.copyOfRange(outputs, outputsOffset, outputsOffset + OptimizationContext.this.objectiveTypes.length);
                        total += OptimizationContext.this.customCostFunction.getCost(localInputs, y, OptimizationContext.this.initialInputs);
                    }
                }
                // No costIndices reordering is applied; the order of terms changes the sum only by
                // rounding.
                return total;
            } catch (Exception ex) {
                OptimizationContext.this.logger.error("Optimizer: Error calculating batch cost value. ", ex);
                // As in getCost, a failure yields Double.MAX_VALUE.
                return Double.MAX_VALUE;
            }
        }
    }
}
