/*
 * Keeps a rolling history of readings from one number variable or number array and publishes, for
 * each element, the standard deviation and mean of its good readings. Each triggerIn reads a
 * sample through resolved references, which are cached until the variable name changes, and stores
 * it in a ring buffer of maxSamples entries. It then recomputes both statistics, writes them to
 * output design variable 0 (standard deviation) and output 1 (mean), and fires the Continue
 * output. updateDesignVariables shapes those outputs to match the input, so they must match the
 * current variable when a trigger arrives. The history is transient and is carried to another
 * instance only through copyTransientProperties.
 */
package com.norsavia.components.stddev;

import com.norsavia.common.Data;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.INumberArrayVariable;
import com.norsavia.design.INumberVariable;
import com.norsavia.design.IProvideLiveDisplayVariables;
import com.norsavia.design.InvalidDesignArgument;
import com.norsavia.design.NumberArrayVariable;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.design.variables.IResolvedNumberArrayVariable;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class StdDev extends AbstractGAppBean implements IProvideLiveDisplayVariables, Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    public StdDev() {
        newHistoryIndex = 0;
        validHistorySize = 0;
        // The third argument matches the name of triggerIn, the method that runs when this input
        // fires.
        TriggerInput inPort = new TriggerInput("Update Sample", this, "triggerIn");
        TriggerOutput continuePort = new TriggerOutput("Continue");
        setTriggerInputs(new TriggerInput[]{inPort});
        setTriggerOutputs(new TriggerOutput[]{continuePort});
    }

    // history
    private transient double[][] samples = null;

    /**
     * Slot the next sample is written to; it wraps to 0 at maxSamples, so the slot just before it,
     * with wrapping, holds the newest entry.
     */
    private transient int newHistoryIndex;

    /**
     * Number of filled slots, capped at maxSamples; a value of 0 makes the next update rebuild the
     * buffer.
     */
    private transient int validHistorySize;

    protected String variable;

    /**
     * Both statistics are updated before Continue fires, so the outputs already hold the new
     * values when the trigger is passed on.
     */
    public void triggerIn(TriggerContext context) throws Exception {
        double[] sample = getSample();
        updateSampleAndCalc(sample);
        getTriggerOutputs()[0].processTrigger(this, context);
    }

    @Override
    public void designComponentNameChanged(String oldName, String newName) {
        variable = VariableUtilities.updateVariableComponentName(variable, oldName, newName);
    }

    /**
     * Resolves the variable on the first read; setVariable clears both references when the name
     * changes, which forces a fresh resolution. A single variable gives a one-element array and an
     * array variable gives one entry per element, with bad readings replaced by the marker; a name
     * that resolves to neither kind throws an Exception naming this component.
     */
    private double[] getSample() throws Exception {
        if (resolvedVariable == null && resolvedArrayVariable == null) {
            resolveVariables();
        }

        if (resolvedVariable != null) {
            // -99999.0 marks a bad value
            double varValue = -99999.0;
            Data val = resolvedVariable.getNumberValue();
            // Here only a status of 2 counts as bad; the array path below uses isBad() instead.
            if (val.getStatus() != 2) {
                varValue = val.getDoubleValue();
            }
            return new double[]{varValue};
        }

        if (resolvedArrayVariable != null) {
            Data[] arrValue = resolvedArrayVariable.getNumberArray();
            double[] result = new double[arrValue.length];
            for (int i=0; i<arrValue.length; i++) {
                if (!arrValue[i].isBad()) {
                    result[i] = arrValue[i].getDoubleValue();
                } else {
                    result[i] = -99999.0;
                }
            }
            return result;
        }

        throw new Exception (getName() + " : Invalid variable " + variable);
    }

    /**
     * Appends the sample, recomputes each element's statistics from the whole history, and then
     * writes them out. The kind of variable is checked again to choose between the array and
     * scalar setters; in the scalar case, element 0's value and status go into outputs 0 and 1.
     */
    private void updateSampleAndCalc(double[] sample) throws Exception {
        // The buffer is sized from maxSamples while the history is empty, and rebuilt empty when
        // maxSamples has changed.
        if (validHistorySize == 0 || samples.length != maxSamples) {
            // The || stops at an empty history, so samples.length is read only once samples
            // exists.
            samples = new double[maxSamples][];
            validHistorySize = 0;
            newHistoryIndex = 0;
        }
        // One result per sample element; a single variable gives arrays of length 1.
        Data[] stddevs = new Data[sample.length];
        Data[] means = new Data[sample.length];
        // With maxSamples 3, samples go to slots 0, 1 and 2, newHistoryIndex wraps to 0 and
        // validHistorySize stays at 3, so the fourth sample overwrites slot 0, the oldest one.
        samples[newHistoryIndex] = sample;
        newHistoryIndex++;
        if (validHistorySize < maxSamples) {
            validHistorySize++;
        }
        if (newHistoryIndex >= maxSamples) {
            newHistoryIndex = 0;
        }

        // iterate through for each value
        for (int i=0; i<sample.length; i++) {
            ArrayList<Double> sampleValues = new ArrayList<Double>();
            // Walks the history from the newest entry backwards, wrapping from -1 to maxSamples -
            // 1; with newHistoryIndex 1 and three entries it reads slots 0, 2 and then 1. Element
            // i of every stored sample is read, so stored samples are expected to be at least as
            // long as the current one.
            int idx = newHistoryIndex - 1;
            for (int j=0; j<validHistorySize; j++) {
                if (idx < 0) {
                    idx = maxSamples - 1;
                }
                double val = samples[idx][i];
                // Entries that DoubleMath.IsBad reports are left out of both the count and the
                // statistics.
                if (!DoubleMath.IsBad(val)) {
                    sampleValues.add(val);
                }
                idx--;
            }
            // With the default minSamples of 10, a history holding only 8 good values for an
            // element gives 0.0 with status 2 for both outputs; with enough values the computed
            // results get status 0.
            if (sampleValues.size() < minSamples) {
                stddevs[i] = new Data(System.currentTimeMillis(), 0.0, 2);
                means[i] = new Data(System.currentTimeMillis(), 0.0, 2);
            } else {
                // calc mean and sd
                double[] vals = DoubleMath.ToPrimitive(sampleValues.toArray(new Double[sampleValues.size()]));
                double mean = DoubleMath.Mean(vals);
                double sd = DoubleMath.StandardDeviation(vals, mean);
                stddevs[i] = new Data(System.currentTimeMillis(), sd, 0);
                means[i] = new Data(System.currentTimeMillis(), mean, 0);
            }
        }

        // set into variables
        if (getDesign().isValidNumberArrayVariable(variable)) {
            ((INumberArrayVariable) getDesignVariables()[0]).setData(stddevs);
            ((INumberArrayVariable) getDesignVariables()[1]).setData(means);
        } else {
            ((INumberVariable) getDesignVariables()[0]).setDoubleValue(stddevs[0].getDoubleValue());
            ((INumberVariable) getDesignVariables()[0]).setStatus(stddevs[0].getStatus());
            ((INumberVariable) getDesignVariables()[1]).setDoubleValue(means[0].getDoubleValue());
            ((INumberVariable) getDesignVariables()[1]).setStatus(means[0].getStatus());
        }
    }

    public String getVariable() {
        return variable;
    }

    /**
     * Only a changed name drops the resolved references and empties the history, so setting the
     * same name keeps the samples gathered so far. The outputs are rebuilt in both cases, and any
     * failure is printed to standard error.
     */
    public void setVariable(String variable) {
        if (!TextUtils.equals(this.variable, variable)) {
            resolvedVariable = null;
            resolvedArrayVariable = null;
            validHistorySize = 0;
            newHistoryIndex = 0;
        }
        this.variable = variable;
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

    /**
     * Update the Design Variables based on current design variable selection.
     */
    public void updateDesignVariables() {
        try {
            // Clears the cached display names so that getLiveDisplayVariableNames rebuilds them
            // for the new outputs.
            liveDisplayVariableNames = null;

            // set output design variable based on selected input variable / array
            if (getDesign().isValidNumberVariable(variable)) {
                // Output order is fixed: index 0 is the standard deviation and index 1 is the
                // mean, and both updateSampleAndCalc and getLiveDisplayVariableNames rely on it.
                DesignVariable stddev = new NumberVariable(this, "StdDev", "Standard Deviation", 0);
                DesignVariable mean = new NumberVariable(this, "Mean", "Average", 0);
                setDesignVariables(new DesignVariable[] { stddev, mean });
            } else if (getDesign().isValidNumberArrayVariable(variable)) {
                // Both outputs take the input array's current size from the design.
                int arraySize = getDesign().getNumberArrayVariableSize(variable);
                double[] stddevs = new double[arraySize];
                double[] means = new double[arraySize];
                // initialize values with 0
                for (int i=0; i<stddevs.length; i++) {
                    stddevs[i] = 0;
                    means[i] = 0;
                }
                DesignVariable result = new NumberArrayVariable(this, "StdDev", "Standard Deviation", stddevs);
                DesignVariable statePercent = new NumberArrayVariable(this, "Mean", "Average", means);
                setDesignVariables(new DesignVariable[] { result, statePercent });
            } else {
                // A name that is neither kind leaves the component with no outputs.
                setDesignVariables(new DesignVariable[0]);
            }
        } catch (Exception ex) {
            // do nothing
        }
    }

    /**
     * Default history length. Changing it discards the held samples on the next update.
     */
    protected int maxSamples = 50;

    public int getMaxSamples() {
        return maxSamples;
    }

    public void setMaxSamples(int max) {
        this.maxSamples = max;
    }

    /**
     * Smallest number of good readings an element needs before its statistics are published.
     */
    protected int minSamples = 10;

    /**
     * Cache for getLiveDisplayVariableNames, cleared whenever the outputs or the component name
     * change.
     */
    private transient String[] liveDisplayVariableNames;

    /**
     * resolveVariables sets at most one of these two; both null means not yet resolved.
     */
    transient IResolvedNumberVariable resolvedVariable;

    transient IResolvedNumberArrayVariable resolvedArrayVariable;

    public int getMinSamples() {
        return minSamples;
    }

    public void setMinSamples(int minSamples) {
        this.minSamples = minSamples;
    }

    public boolean isConfigured() {
        return (getDesign().isValidNumberVariable(variable)) || (getDesign().isValidNumberArrayVariable(variable));
    }

    /**
     * A one-element array holding the configured name, even when that name is null.
     */
    public String[] getReferencedVariables() {
        return new String[]{variable};
    }

    /**
     * Copies the history from another instance only when both refer to the same variable name of
     * the same kind, and, for arrays, of the same size. Any mismatch returns and leaves this
     * history untouched.
     */
    @Override
    public void copyTransientProperties(GAppBean bean) throws Exception {
        StdDev from = (StdDev) bean;
        if (from == null || from.getVariable() == null || getVariable() == null) {
            return;
        }
        if (!getVariable().equals(from.getVariable())) {
            return;
        }
        int arraySize = 1;
        boolean arrayType = false;
        if (getDesign().isValidNumberArrayVariable(variable)) {
            if (!from.getDesign().isValidNumberArrayVariable(from.variable)) {
                return;
            }
            if (getDesign().getNumberArrayVariableSize(variable) != from.getDesign().getNumberArrayVariableSize(from.variable)) {
                return;
            }
            arraySize = from.getDesign().getNumberArrayVariableSize(from.variable);
            arrayType = true;
        } else {
            if (!from.getDesign().isValidNumberVariable(from.variable)) {
                return;
            }
        }

        // copy data
        // get previous samples
        ArrayList<double[]> fromSamples = new ArrayList<double[]>();
        // Collects the source history newest first, stopping after at most maxSamples + 1 entries.
        int sampleNumber = from.validHistorySize;
        int fromIndex = from.newHistoryIndex - 1;
        while (sampleNumber > 0 && fromSamples.size() <= maxSamples) {
            if (fromIndex < 0) {
                fromIndex = from.samples.length - 1;
            }
            fromSamples.add(from.samples[fromIndex]);
            fromIndex--;
            sampleNumber--;
        }
        samples = new double[maxSamples][];
        newHistoryIndex = 0;
        validHistorySize = 0;
        // Replays the entries oldest first so the ring order survives. When more entries were
        // collected than fit, the wrap overwrites the oldest: with maxSamples 3 and a longer
        // source, four entries are collected, the newest lands back in slot 0, and the buffer
        // keeps the newest three with newHistoryIndex 1.
        for (int i = fromSamples.size() - 1; i >= 0; i--) {
            samples[newHistoryIndex] = fromSamples.get(i);
            newHistoryIndex++;
            if (validHistorySize < maxSamples) {
                validHistorySize++;
            }
            if (newHistoryIndex >= maxSamples) {
                newHistoryIndex = 0;
            }
        }
    }

    @Override
    public void setName(String name) throws InvalidDesignArgument {
        // The cached display list holds the outputs' unique names, so the cache is dropped after a
        // rename.
        super.setName(name);
        liveDisplayVariableNames = null;
    }

    /**
     * Built on first use and then cached. It is empty with no outputs, and holds the two output
     * names for a single variable. For an array it holds one interleaved pair per element; size 2
     * gives output 0's name with [0], output 1's with [0], then the same two with [1].
     */
    public String[] getLiveDisplayVariableNames() {
        if (liveDisplayVariableNames == null) {
            liveDisplayVariableNames = new String[0];
            if (getDesignVariables().length > 0) {
                if (getDesignVariables(0) instanceof NumberVariable) {
                    liveDisplayVariableNames = new String[]{getDesignVariables(0).getUniqueName(), getDesignVariables(1).getUniqueName()};
                } else if (getDesignVariables(0) instanceof NumberArrayVariable) {
                    NumberArrayVariable stateArr = (NumberArrayVariable) getDesignVariables(0);
                    NumberArrayVariable percentArr = (NumberArrayVariable) getDesignVariables(1);
                    liveDisplayVariableNames = new String[stateArr.getArraySize() * 2];
                    for (int i=0; i<stateArr.getArraySize(); i++) {
                        liveDisplayVariableNames[i*2] = stateArr.getUniqueName() + "[" + i + "]";
                        liveDisplayVariableNames[i*2 + 1] = percentArr.getUniqueName() + "[" + i + "]";
                    }
                }
            }
        }
        return liveDisplayVariableNames;
    }

    @Override
    public String[] getSearchKeywords() {
        ArrayList<String> keywords = new ArrayList<String>();
        Collections.addAll(keywords, super.getSearchKeywords());
        if (variable != null) {
            keywords.add(variable);
        }
        return keywords.toArray(new String[keywords.size()]);
    }

    @Override
    public boolean hasSameConfiguration(GAppBean other) {
        StdDev oth = (StdDev) other;
        if (this.maxSamples != oth.maxSamples
                || this.minSamples != oth.minSamples
                || !TextUtils.equals(this.variable, oth.variable)) {
            return false;
        }

        return super.hasSameConfiguration(other);
    }

    /**
     * Helper method that finds the resolved variables.
     */
    private void resolveVariables() throws Exception {
        // If the name is valid as neither kind, both references stay null and getSample throws.
        if (getDesign().isValidNumberVariable(variable)) {
            resolvedVariable = getDesign().resolveNumberVariable(variable);
        } else if (getDesign().isValidNumberArrayVariable(variable)) {
            resolvedArrayVariable = getDesign().resolveNumberArrayVariable(variable);
        }
    }
}
