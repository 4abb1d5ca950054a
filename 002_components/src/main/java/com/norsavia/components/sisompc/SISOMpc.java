package com.norsavia.components.sisompc;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.Design;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.IProvideLiveDisplayVariables;
import com.norsavia.design.NumberArrayVariable;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.models.FOPDT.FOPDTModel;
import com.norsavia.models.FOPDT.SISOModel;
import com.norsavia.models.IModel;
import com.norsavia.models.ModelCache;
import com.norsavia.optimizers.pso.PSOSettings;
import com.norsavia.optimizers.pso.Swarm;
import com.norsavia.utils.text.TextUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.logging.log4j.Logger;

/**
 * Model predictive controller for one manipulated and one controlled variable. Each Optimize
 * trigger runs a particle swarm search over the MV horizon and publishes the best MV moves, the
 * predicted CV and a steady state flag.
 */
public class SISOMpc extends AbstractGAppBean implements IProvideLiveDisplayVariables, Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	public SISOMpc() {
		TriggerInput inPort = new TriggerInput("Optimize", this, "triggerIn");
		TriggerOutput outPort = new TriggerOutput("Continue");
		TriggerOutput failPort = new TriggerOutput("Failure");
		setTriggerInputs(new TriggerInput[] { inPort });
		setTriggerOutputs(new TriggerOutput[] { outPort, failPort });
		try {
			updateDesignVariables();
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
		}
	}

	// Creates the design variables that will be used for other components to
	// map to input variables
	public void updateDesignVariables() {
		// Setters can pass null, so design variables are rebuilt only once all three are set.
		if (mv == null || cv == null || timeHorizonBlocksSeconds == null)
			return;
		DesignVariable newVars[] = new DesignVariable[3];

		// One entry more than the block count: the default 16 blocks give arrays of 17.
		newVars[0] = new NumberArrayVariable(this, "OptimizedMV", "Optimized MV Horizon for " + mv.getName(), new double[timeHorizonBlocksSeconds.length + 1]);
		newVars[1] = new NumberArrayVariable(this, "OptimizedCV", "Optimized CV trajectory for " + cv.getName(), new double[timeHorizonBlocksSeconds.length + 1]);
		newVars[2] = new NumberVariable(this, "SteadyState", "In Steady State ", 0);
		setDesignVariables(newVars);

	}

	@Override
	public void designComponentNameChanged(String oldName, String newName) {
		if (mv != null)
			mv.designComponentNameChanged(oldName, newName);
		if (cv != null)
			cv.designComponentNameChanged(oldName, newName);
	}

	//
	// The code that implements the model object predictive control
	//

	transient boolean variablesResolved = false;
	/**
	 * Transient state is built lazily on the first trigger and not serialized.
	 */
	transient SteadyStateStatistics steadyStateStat;
	transient SISOModel sisoModel;

	// Resolves the connection between the data points and input variables.
	private void resolveVariables() throws Exception {
		Design design = getDesign();
		mv.resolveVariables(design);
		cv.resolveVariables(design);
		// Set only after both resolve, so a failure is retried on the next trigger.
		variablesResolved = true;
	}

	/**
	 * Any exception fires the Failure output (index 1); success fires Continue (index 0), matching
	 * the constructor's order.
	 */
	public void triggerIn(TriggerContext context) throws Exception {
		try {
			logger = context.getLogger();

			Design design = getDesign();
			long curTime = System.currentTimeMillis();

			// Resolve the variable connections.
			if (!variablesResolved) {
				resolveVariables();
			}

			// Pull current variable data.
			double mvCurVal = mv.getCurrentValue(design);
			double mvDeadband = mv.getDeadbandValue(design);
			double mvRoC = mv.getMaxRateOfChange(design);
			double mvMin = mv.getMinDoubleValue(design);
			double mvMax = mv.getMaxDoubleValue(design);
			double cvCurVal = cv.getResolvedCurrentValue(design);
			int cvObjType = cv.getObjectiveType(design);
			// Assume objective parameters are 0 if not set
			double cvObjParam1 = 0;
			double cvObjParam2 = 0;
			// Only objective types 3 and 4 read a first parameter, and only type 4 reads a second.
			if (cvObjType == 3 || cvObjType == 4) {
				cvObjParam1 = cv.getObjectiveParameterValue(design);
			}
			if (cvObjType == 4) {
				cvObjParam2 = cv.getObjectiveSecondParameterValue(design);
			}

			// Update the model, if first time using then create a model using
			// the config.
			if (sisoModel == null) {
				IModel imdl = getModel();
				// A failed cache lookup returns null, which also ends here.
				if (!(imdl instanceof FOPDTModel)) {
					throw new Exception("Configured model is not a First Order Plus Dead Time Model");
				}
				FOPDTModel fopdtModel = (FOPDTModel) imdl;
				sisoModel = new SISOModel(fopdtModel.getModelConfig());
				// Make sure that the model starts in a steady state condition
				sisoModel.setSteadyState(curTime, mvCurVal, cvCurVal);
			} else {
				// Later runs advance the existing model with the current MV instead of recreating
				// it.
				sisoModel.updateModel(curTime, mvCurVal);
			}

			// Check the steady state. This is used to determine if the model
			// starting point needs to be updated or not.
			if (steadyStateStat == null) {
				// Window is dead time plus time constant / 0.632. Dead time 5 and time constant 10
				// give 5 + 15.82, truncated to 20.
				long ssTimePeriod = (long) (sisoModel.getConfig().getDeadTime() + sisoModel.getConfig().getTimeConstant() / 0.632);
				// Created once, so deadbands changed later are not picked up.
				steadyStateStat = new SteadyStateStatistics(ssTimePeriod, mv.getDeadbandValue(design), cv.getDeadbandValue(design));
			}
			steadyStateStat.updateCurrentValue(curTime, mvCurVal, cvCurVal);
			if (steadyStateStat.isInSteadyState()) {
				// While steady, the model's starting point is moved to the measured MV and CV.
				sisoModel.setSteadyState(curTime, mvCurVal, cvCurVal);
			}

			// Create the context
			OptimizationContext optContext = new OptimizationContext(sisoModel, getTimeHorizonBlocksSeconds(), mvCurVal, mvDeadband, mvRoC, mvMin, mvMax, cvCurVal, cvObjType, cvObjParam1, cvObjParam2);

			// Create and setup the swarm.
			Swarm swarm = new Swarm(optContext, null, getPSOSettings(), null);

			// Run the optimizer that will perform the predicted optimization
			// creating a swarm optimized solution.
			swarm.run();

			long trajTimeSteps[] = optContext.getTrajectorTimeSteps();
			double optInput[] = swarm.getBestPos();
			// The CV is predicted from the best MV positions so both published arrays describe the
			// same plan.
			double optOutput[] = sisoModel.predict(trajTimeSteps, optInput);
			((NumberArrayVariable) getDesignVariables(0)).setDoubleValue(optInput);
			((NumberArrayVariable) getDesignVariables(1)).setDoubleValue(optOutput);
			((NumberVariable) getDesignVariables(2)).setDoubleValue(steadyStateStat.isInSteadyState() ? 1.0 : 0.0);
			getTriggerOutputs()[0].processTrigger(this, context);
		} catch (Exception ex) {
			context.getLogger().error(ex.getMessage(), ex);
			getTriggerOutputs()[1].processTrigger(this, context);
		}
	}

	//
	// The simple getters and setters.
	//

	private String modelName = "";

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	/**
	 * Holds the manipulate variable. What is typically used to modify CV
	 * outputs.
	 */
	protected ManipulatedVariable mv = new ManipulatedVariable("mv", 0.0, 100.0);

	public ManipulatedVariable getMV() {
		return mv;
	}

	public void setMV(ManipulatedVariable mv) {
		this.mv = mv;
		variablesResolved = false;
		try {
			updateDesignVariables();
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
		}
	}

	/**
	 * Holds the controlled variable. What is controlled by the MV input.
	 */
	protected ControlledVariable cv = new ControlledVariable("cv");

	public ControlledVariable getCV() {
		return cv;
	}

	public void setCV(ControlledVariable cv) {
		this.cv = cv;
		variablesResolved = false;
		try {
			updateDesignVariables();
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
		}
	}

	/**
	 * Horizon blocks grow in length toward the end; the defaults add up to 900 seconds.
	 */
	private int[] timeHorizonBlocksSeconds = new int[] { 10, 10, 10, 10, 10, 10, 20, 20, 20, 30, 30, 60, 60, 120, 120, 360 };

	public int[] getTimeHorizonBlocksSeconds() {
		return timeHorizonBlocksSeconds;
	}

	public void setTimeHorizonBlocksSeconds(int[] timeHorizonBlocksSeconds) {
		this.timeHorizonBlocksSeconds = timeHorizonBlocksSeconds;
		try {
			updateDesignVariables();
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
		}
	}

	public void postPropertiesUpdate() {
		try {
			updateDesignVariables();
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
		}
	}

	@Override
	public void copyTransientProperties(GAppBean bean) {
		SISOMpc from = (SISOMpc) bean;
		// TODO: model objects with history should persist between runs.
		// at present they are reset and would not start up with a running
		// model.
		model = null;
	}

	transient Logger logger = null;
	transient IModel model = null;

	/**
	 * Returns null if the cache lookup throws. The error is logged only once triggerIn has set the
	 * logger.
	 */
	private IModel getModel() {
		// If we have a cache model then check to see if we need to update it
		// due to it being stale.
		if (model != null && model.isStale()) {
			// A stale model is dropped so the cache is queried again.
			model = null;
		}
		// If we don't have a model then look it up in the cache.
		if (model == null) {
			try {
				model = ModelCache.getModel(modelName);
			} catch (Exception ex) {
				if (logger != null) {
					logger.error(ex.getMessage(), ex);
				}
			}
		}

		return model;
	}

	transient boolean modelExists = false;
	transient boolean modelExistanceChecked = false;

	private boolean isModelExists() {
		if (!modelExistanceChecked) {
			// Checks whether a model file exists for the configured model name.
			File modelPath = PlatformSettings.GetModelFileFromName(modelName);
			modelExists = modelPath.exists();
		}
		return modelExists;
	}

	private TestConfig testConfig;

	public TestConfig getTestConfig() {
		if (testConfig == null) {
			testConfig = new TestConfig();
		}
		return testConfig;
	}

	private PSOSettings psoSettings;

	public PSOSettings getPSOSettings() {
		if (psoSettings == null) {
			psoSettings = new PSOSettings();
		}
		return psoSettings;
	}

	public boolean isConfigured() {
		if (mv != null && !mv.isConfigured(getDesign()))
			return false;
		if (cv != null && !cv.isConfigured(getDesign()))
			return false;

		// A null MV or CV means not configured.
		return (mv != null && cv != null && isModelExists());
	}

	public String[] getLiveDisplayVariableNames() {
		String[] retval = new String[1];
		// The last design variable is the SteadyState flag with the current three-variable layout.
		retval[0] = getDesignVariables(getDesignVariables().length - 1).getUniqueName();
		return retval;
	}

	@Override
	public String[] getSearchKeywords() {
		ArrayList<String> words = new ArrayList<String>();
		words.addAll(Arrays.asList(super.getSearchKeywords()));
		words.add(modelName);
		words.addAll(mv.getSearchKeywords());
		words.addAll(cv.getSearchKeywords());

		return words.toArray(new String[words.size()]);
	}

	@Override
	public boolean hasSameConfiguration(GAppBean other) {
		SISOMpc oth = (SISOMpc) other;
		if (!modelName.equals(oth.modelName))
			return false;
		if (!TextUtils.equals(mv, oth.mv))
			return false;
		if (!TextUtils.equals(cv, oth.cv))
			return false;
		return super.hasSameConfiguration(other);
	}
}
