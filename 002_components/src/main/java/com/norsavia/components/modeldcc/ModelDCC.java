/*
 * Calculates a directional change correlation for each output of a named model when its trigger
 * input fires, and publishes the results in a single number-array design variable named DCC. The
 * array is resized to the model's output count whenever the model name is set; it is empty when
 * the name is blank or the model can't be loaded. triggerIn hands the model, the data file and one
 * deadband per output to DirectionalChangeCorrelation, then stores one Data per output. On a
 * failure, every element is overwritten with a fixed bad value instead, and Continue fires after
 * both outcomes.
 */
package com.norsavia.components.modeldcc;

import com.norsavia.common.Data;
import com.norsavia.common.PlatformSettings;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.IProvideLiveDisplayVariables;
import com.norsavia.design.NumberArrayVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.models.IModel;
import com.norsavia.models.ModelCache;
import com.norsavia.models.utils.DirectionalChangeCorrelation;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class ModelDCC extends AbstractGAppBean implements Serializable,
		IProvideLiveDisplayVariables {
	private static final long serialVersionUID = 1L;

	public ModelDCC() {
		TriggerInput inPort = new TriggerInput("Consult Model", this,
				"triggerIn");
		TriggerOutput outPort = new TriggerOutput("Continue");
		this.setTriggerInputs(new TriggerInput[] { inPort });
		this.setTriggerOutputs(new TriggerOutput[] { outPort });
		// Called here as well, so a new bean already has its DCC variable, as an empty array
		// because modelName starts empty.
		updateDesignVariables();
	}

	public void updateDesignVariables() {
		int arraySize = 0;
		if (modelName != null && !modelName.trim().equals("")) {
			try {
				IModel model = ModelCache.getModel(modelName);
				arraySize = model.getNumOutputs();
			} catch (Exception e) {
			}
		}
		// Load failures are swallowed and leave the size at 0; each call replaces the variable
		// rather than resizing it.
		double[] initial = new double[arraySize];
		setDesignVariables(new DesignVariable[] { new NumberArrayVariable(this,
				"DCC", "Directional Change Correlation for each output", initial) });
	}

	public void triggerIn(TriggerContext context) throws Exception {
		try {
			IModel model = ModelCache.getModel(modelName);
			
			// Each deadband goes into its own single-element row, one per model output; deadbands
			// needs at least as many entries as the model has outputs, or the loop throws and the
			// result is marked bad.
			double[][] dbs = new double[model.getNumOutputs()][1];
			for (int i=0; i<dbs.length; i++) {
				dbs[i][0] = deadbands[i];
			}
			double[][] result = DirectionalChangeCorrelation.CalculateDCC(model, dataFile, dbs, context.getLogger());
			
			Data[] dcc = new Data[model.getNumOutputs()];
			// Only the first value of each result row is kept as that output's DCC.
			for (int i=0; i<result.length; i++) {
				dcc[i] = new Data(result[i][0]);
			}

			NumberArrayVariable resultVar = (NumberArrayVariable) getDesignVariables(0);
			resultVar.setData(dcc);
		} catch (Exception ex) {
			// Any failure, including an unloadable model or missing deadbands, is logged with the
			// bean name and makes the whole result bad instead of stopping the design.
			context.getLogger().error("{} : {}", this.name, ex.getMessage(), ex);
			markResultBad();
		}
		// Reached both after success and after a handled failure.
		this.getTriggerOutputs()[0].processTrigger(this, context);
	}

	private void markResultBad() throws Exception {

		NumberArrayVariable resultVar = (NumberArrayVariable) getDesignVariables(0);
		// Sized from the variable's current array, which updateDesignVariables set from the
		// model's output count, not from the model loaded in triggerIn.
		Data[] bad = new Data[resultVar.getArraySize()];
		long time = System.currentTimeMillis();
		for (int i = 0; i < bad.length; i++) {
			// All elements share one timestamp, the value 0.0 and the third argument 2.
			bad[i] = new Data(time, 0.0, 2);
		}

		resultVar.setData(bad);
	}

	/*---------- Bean Properties ----------*/
	protected String modelName = "";

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
		// Changing the model rebuilds the DCC variable, so its size follows the new model's output
		// count.
		updateDesignVariables();
	}
	
	protected String dataFile = "";

	public String getDataFile() {
		return dataFile;
	}

	public void setDataFile(String dataFile) {
		this.dataFile = dataFile;
	}

	/**
	 * One deadband per model output, entered as a percentage in the customizer; null until set.
	 */
	protected double[] deadbands;

	public double[] getDeadbands() {
		return deadbands;
	}

	public void setDeadbands(double[] deadbands) {
		this.deadbands = deadbands;
	}

	/**
	 * Indexed accessors work on the stored array in place and throw when it is null or the index
	 * is out of range.
	 */
	public double getDeadbands(int index) {
		return deadbands[index];
	}

	public void setDeadbands(int index, double newDeadbands) {
		deadbands[index] = newDeadbands;
	}

	public boolean isConfigured() {
		boolean configValid = true;
		// The file-existence check comes last, so it runs only with a non-blank model name; the
		// data file is only checked for being non-blank.
		if (modelName == null || modelName.trim().equals("")
				|| dataFile == null || dataFile.trim().equals("")
				|| !PlatformSettings.GetModelFileFromName(modelName).exists()) {
			configValid = false;
		}
		return configValid;
	}

	@Override
	public String[] getSearchKeywords() {
		ArrayList<String> words = new ArrayList<String>();
		words.addAll(Arrays.asList(super.getSearchKeywords()));
		if (modelName != null)
			words.add(modelName);
		return words.toArray(new String[words.size()]);
	}

	public String[] getLiveDisplayVariableNames() {
		return new String[] { this.getDesignVariables()[0].getUniqueName() };
	}

	@Override
	public boolean hasSameConfiguration(GAppBean other) {
		// other must be a ModelDCC; Arrays.equals treats two null deadband arrays as equal.
		ModelDCC oth = (ModelDCC) other;
		if (TextUtils.equals(dataFile, oth.dataFile)
				&& TextUtils.equals(modelName, oth.modelName)
				&& Arrays.equals(deadbands, oth.deadbands))
			return super.hasSameConfiguration(other);
		return false;
	}
}
