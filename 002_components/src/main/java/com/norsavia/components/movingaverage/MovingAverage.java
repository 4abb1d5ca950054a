/*
 * Keeps a ring buffer of recent samples of a number or number-array variable and publishes their
 * average as a "Result" design variable. Each triggerIn call either flushes the buffer, when the
 * flush variable exceeds 0.1, or runs addSample and then calcAverage; afterwards it fires the
 * single output trigger. Variable names are resolved on the first trigger and cached in transient
 * fields. The buffer state is transient and is reset on construction and on deserialization.
 * updateDesignVariables reshapes the result to match the input's scalar or array form, and
 * copyTransientProperties carries a buffer over from another instance that has the same input.
 */
package com.norsavia.components.movingaverage;

import com.norsavia.common.Data;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.INumberArrayVariable;
import com.norsavia.design.INumberVariable;
import com.norsavia.design.IProvideLiveDisplayVariables;
import com.norsavia.design.NumberArrayVariable;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.runtime.RuntimeApp;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.design.variables.IResolvedNumberArrayVariable;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.logging.log4j.Logger;

public class MovingAverage extends AbstractGAppBean implements IProvideLiveDisplayVariables, Serializable, Cloneable {

  private static final long serialVersionUID = 1L;

  private static final String RESULT_VARIABLE_NAME = "Result";

  /**
   * Create the service
   */
  public MovingAverage() {
    super();
    numSamples = 0;
    newSampleIndex = 0;
    // -1 means the good-sample percentage has not been looked up yet, so getIntGoodSamplePercent
    // resolves it on first use.
    intGoodSamplePercent = -1;

    // The method name "triggerIn" binds this port to the triggerIn method by name.
    TriggerInput inPort = new TriggerInput("Add Sample to Moving Average", this, "triggerIn");
    TriggerOutput outPort = new TriggerOutput("Continue");
    try {
      // Creates the result variable at index 0, which calcAverage, clearBuffer and
      // getLiveDisplayVariableNames read.
      updateDesignVariables();
    } catch (Exception ex) {
      ex.printStackTrace(System.err);
    }
    setTriggerInputs(new TriggerInput[] {inPort});
    setTriggerOutputs(new TriggerOutput[] {outPort});
  }

  /**
   * Serialization hook. A deserialized transient int would be 0, which would act as a 0%
   * threshold, so intGoodSamplePercent is set back to -1 to force a fresh lookup. A port stored
   * without a method name is bound to triggerIn again.
   */
  private Object readResolve() {
    numSamples = 0;
    newSampleIndex = 0;
    intGoodSamplePercent = -1;

    TriggerInput inPort = getTriggerInputs(0);
    if (inPort.getTriggerMethodName() == null) {
      inPort.setTriggerMethodName("triggerIn");
    }
    return this;
  }

  /**
   * inputIsArray and inputArraySize are written by addSample and read by calcAverage. The resolved
   * handles are caches filled by resolveVariables or by the fallbacks in addSample, calcAverage
   * and triggerIn.
   */
  transient boolean inputIsArray = false;
  transient int inputArraySize = 0;
  transient IResolvedNumberVariable resolvedInputVariable = null;
  transient IResolvedNumberArrayVariable resolvedInputArrayVariable = null;
  transient IResolvedNumberVariable resolvedFlushVariable = null;
  transient IResolvedNumberVariable resolvedLagVariable = null;

  public void applicationStarting() throws Exception {
    super.applicationStarting();
    try {
      // A failure is logged rather than thrown, so application startup continues.
      updateDesignVariables();
    } catch (Exception ex) {
      GriffinLogger.error(name + ": Error updating design variables", ex);
    }
  }

  /**
   * Keeps the three stored variable references pointing at the renamed component.
   */
  public void designComponentNameChanged(String oldName, String newName) {
    inputVariable = VariableUtilities.updateVariableComponentName(inputVariable, oldName, newName);
    lagCycles = VariableUtilities.updateVariableComponentName(lagCycles, oldName, newName);
    flushBufferVariable =
        VariableUtilities.updateVariableComponentName(flushBufferVariable, oldName, newName);
  }

  private transient boolean variablesResolved = false;

  /**
   * Tries the input as a scalar variable first, then as an array. Lag and flush are resolved only
   * when they are non-blank and name a valid number variable; a lag given as a literal or an array
   * name stays unresolved and is handled in calcAverage. variablesResolved becomes true even if
   * nothing resolved, so this runs once, and the later fallbacks cover names that did not resolve.
   */
  private void resolveVariables() throws Exception {
    if (getDesign().isValidNumberVariable(inputVariable)) {
      resolvedInputVariable = getDesign().resolveNumberVariable(inputVariable);
    } else if (getDesign().isValidNumberArrayVariable(inputVariable)) {
      resolvedInputArrayVariable = getDesign().resolveNumberArrayVariable(inputVariable);
    }
    if (lagCycles != null
        && !lagCycles.trim().equals("")
        && getDesign().isValidNumberVariable(lagCycles)) {
      resolvedLagVariable = getDesign().resolveNumberVariable(lagCycles);
    }
    if (flushBufferVariable != null
        && !flushBufferVariable.trim().equals("")
        && getDesign().isValidNumberVariable(flushBufferVariable)) {
      resolvedFlushVariable = getDesign().resolveNumberVariable(flushBufferVariable);
    }
    variablesResolved = true;
  }

  private void addSample() throws Exception {
    double[] sample;
    // The slot array is allocated only when the buffer is empty, that is, on the first sample or
    // after clearBuffer.
    if (numSamples == 0) {
      samples = new double[maxSamples][];
    }
    if (resolvedInputVariable != null) {
      inputIsArray = false;
      inputArraySize = 1;
      sample = new double[1];
      // Bad values become NaN so that calcAverage can leave them out of the average.
      sample[0] = resolvedInputVariable.getNumberValue().getDoubleValueWithNaNForBad();
    } else if (resolvedInputArrayVariable != null) {
      Data[] val = resolvedInputArrayVariable.getNumberArray();
      sample = new double[val.length];
      for (int i = 0; i < val.length; i++) {
        sample[i] = val[i].getDoubleValueWithNaNForBad();
      }
      inputIsArray = true;
      inputArraySize = sample.length;
    } else if (getDesign().isValidNumberArrayVariable(inputVariable)) {
      Data[] val = getDesign().getNumberArrayVariableValue(inputVariable);
      sample = new double[val.length];
      for (int i = 0; i < val.length; i++) {
        sample[i] = val[i].getDoubleValueWithNaNForBad();
      }
      inputIsArray = true;
      inputArraySize = sample.length;
    } else if (getDesign().isValidNumberVariable(inputVariable)) {
      inputIsArray = false;
      inputArraySize = 1;
      sample = new double[1];
      resolvedInputVariable = getDesign().resolveNumberVariable(inputVariable);
      sample[0] = resolvedInputVariable.getNumberValue().getDoubleValueWithNaNForBad();
    } else {
      // triggerIn catches and logs this exception, and the output trigger still fires.
      throw new Exception("Invalid variable " + inputVariable);
    }
    double[] sampleClone = new double[sample.length];
    System.arraycopy(sample, 0, sampleClone, 0, sample.length);
    samples[newSampleIndex] = sampleClone;
    // numSamples stops growing at maxSamples while newSampleIndex wraps to 0, so slot
    // newSampleIndex-1 always holds the newest sample. For example, with maxSamples 3 and four
    // samples added, numSamples is 3, newSampleIndex is 1, and the newest sample is in slot 0.
    if (numSamples < maxSamples) {
      numSamples++;
    }
    newSampleIndex++;
    if (newSampleIndex >= maxSamples) {
      newSampleIndex = 0;
    }
  }

  private void calcAverage(Logger logger) {
    // The result is reshaped when the input has switched between scalar and array, or when the
    // array length has changed.
    if (inputIsArray) {
      if (!(getDesignVariables(0) instanceof INumberArrayVariable)
          || ((INumberArrayVariable) getDesignVariables(0)).getArraySize() != inputArraySize) {
        updateDesignVariables();
      }
    } else {
      if (!(getDesignVariables(0) instanceof INumberVariable)) {
        updateDesignVariables();
      }
    }
    int[] numSamplesToSkip = new int[inputArraySize];
    for (int i = 0; i < inputArraySize; i++) {
      numSamplesToSkip[i] = 0;
    }
    try {
      // The lag source is chosen in this order: the cached scalar handle; an array variable, read
      // element by element, where extra entries are ignored and missing entries stay 0; a scalar
      // variable, which is resolved and cached here; and finally a literal integer. If parsing or
      // lookup fails, the error is logged and the lags keep the values already set, so at worst
      // they stay 0.
      if (lagCycles != null && !lagCycles.trim().equals("")) {
        if (resolvedLagVariable != null) {
          int lagVal = resolvedLagVariable.getNumberValue().getIntValue();
          for (int i = 0; i < numSamplesToSkip.length; i++) {
            numSamplesToSkip[i] = lagVal;
          }
        } else if (getDesign().isValidNumberArrayVariable(lagCycles)) {
          Data[] arrVals = getDesign().getNumberArrayVariableValue(lagCycles);
          for (int i = 0; i < arrVals.length && i < numSamplesToSkip.length; i++) {
            numSamplesToSkip[i] = arrVals[i].getIntValue();
          }
        } else if (getDesign().isValidNumberVariable(lagCycles)) {
          resolvedLagVariable = getDesign().resolveNumberVariable(lagCycles);
          int lagVal = resolvedLagVariable.getNumberValue().getIntValue();
          for (int i = 0; i < numSamplesToSkip.length; i++) {
            numSamplesToSkip[i] = lagVal;
          }
        } else {
          int lagVal = Integer.parseInt(lagCycles);
          for (int i = 0; i < numSamplesToSkip.length; i++) {
            numSamplesToSkip[i] = lagVal;
          }
        }
      }
    } catch (Exception ex) {
      logger.error("Moving Average ({}) : Invalid number of samples to skip", name, ex);
    }

    // For each element, the loop walks backward from the newest sample and skips the first lag
    // entries. For example, with newSampleIndex 1 and 3 slots, j=0 gives slot 0, j=1 gives -1,
    // which wraps to slot 2, and j=2 gives slot 1.
    for (int i = 0; i < inputArraySize; i++) {
      double sum = 0.0f;
      int numGoodSamples = 0;
      for (int j = numSamplesToSkip[i]; j < numSamples; j++) {
        int sampleIndex = newSampleIndex - 1 - j;
        if (sampleIndex < 0) {
          sampleIndex = samples.length + sampleIndex;
        }
        double[] sample = samples[sampleIndex];
        // Samples shorter than element i (the input array shrank) and NaN values are not counted.
        if (sample.length > i && !Double.isNaN(sample[i])) {
          sum += sample[i];
          numGoodSamples++;
        }
      }
      // The percentage is taken against maxSamples minus the lag, not against numSamples, so a
      // buffer that is only partly filled counts its empty slots as missing. For example, with
      // maxSamples 10, lag 2 and 4 good samples, 4/8 gives 50%. If the lag is at least numSamples,
      // nothing is counted.
      double goodSamplePercent = numGoodSamples / ((double) getMaxSamples() - numSamplesToSkip[i]);
      goodSamplePercent *= 100.0;
      double avg = 0.0;
      int status = 2;
      // Requiring numGoodSamples > 0 avoids dividing by zero. When the test fails, the result is 0
      // with status 2; otherwise it is the mean with status 0.
      if (goodSamplePercent >= getIntGoodSamplePercent() && numGoodSamples > 0) {
        status = 0;
        avg = sum / numGoodSamples;
      }
      if (inputIsArray) {
        try {
          ((NumberArrayVariable) getDesignVariables(0)).setDoubleValue(avg, i);
          ((NumberArrayVariable) getDesignVariables(0)).setStatus(status, i);
        } catch (Exception ex) {
          logger.error("Error setting result for {}", name, ex);
        }
      } else {
        ((NumberVariable) getDesignVariables(0)).setDoubleValue(avg, status);
      }
    }
  }

  /**
   * Drops all samples and resets the percentage cache so that the threshold is looked up again.
   * The result shape comes from the input variable rather than from inputIsArray, because the
   * buffer is now empty. Every element is set to 0 with status 2.
   */
  private void clearBuffer(Logger logger) {
    samples = null;
    numSamples = 0;
    newSampleIndex = 0;
    intGoodSamplePercent = -1;
    boolean arrayType = getDesign().isValidNumberArrayVariable(inputVariable);
    int arraySize = 1;
    if (arrayType) {
      // If the size lookup fails, arraySize stays 1.
      try {
        arraySize = getDesign().getNumberArrayVariableSize(inputVariable);
      } catch (Exception e) {
      }
    }
    if (arrayType) {
      if (!(getDesignVariables(0) instanceof INumberArrayVariable)
          || ((INumberArrayVariable) getDesignVariables(0)).getArraySize() != arraySize) {
        updateDesignVariables();
      }
    } else {
      if (!(getDesignVariables(0) instanceof INumberVariable)) {
        updateDesignVariables();
      }
    }
    for (int i = 0; i < arraySize; i++) {
      if (arrayType) {
        try {
          ((NumberArrayVariable) getDesignVariables(0)).setDoubleValue(0.0, i);
          ((NumberArrayVariable) getDesignVariables(0)).setStatus(2, i);
        } catch (Exception ex) {
          logger.error("Error setting result for {}", name, ex);
        }
      } else {
        ((NumberVariable) getDesignVariables(0)).setDoubleValue(0.0, 2);
      }
    }
  }

  public void triggerIn(TriggerContext context) throws Exception {
    boolean flushBuffer = false;
    if (!variablesResolved) {
      resolveVariables();
    }
    if (resolvedFlushVariable != null) {
      double value = resolvedFlushVariable.getNumberValue().getDoubleValue();
      // The flush value acts as a flag: 1.0 flushes and 0.0 does not. On a flush, no sample is
      // added.
      if (value > .1) {
        flushBuffer = true;
      }
    } else if (flushBufferVariable != null && !flushBufferVariable.trim().equals("")) {
      // If this resolution throws, the exception leaves triggerIn and the output trigger does not
      // fire.
      resolvedFlushVariable = getDesign().resolveNumberVariable(flushBufferVariable);
      double value = resolvedFlushVariable.getNumberValue().getDoubleValue();
      if (value > .1) {
        flushBuffer = true;
      }
    }
    if (flushBuffer) {
      clearBuffer(context.getLogger());
      context.getLogger().info("MovingAverage: Flushing buffer in {}", name);
    } else {
      try {
        addSample();
        calcAverage(context.getLogger());
      } catch (Exception ex) {
        context.getLogger().error("MovingAverage({}): {}", name, ex.getMessage(), ex);
      }
    }
    // The output fires after a flush, after a new average, and after a logged failure of addSample
    // or calcAverage.
    getTriggerOutputs()[0].processTrigger(this, context);
  }

  /**
   * The input must be a valid scalar or array variable, maxSamples must be at least 1, the
   * percentage must resolve to a non-negative value, and the flush variable must be blank or
   * valid. lagCycles is not checked.
   */
  public boolean isConfigured() {
    return (getDesign().isValidNumberVariable(inputVariable)
            || getDesign().isValidNumberArrayVariable(inputVariable))
        && maxSamples >= 1
        && getIntGoodSamplePercent() >= 0
        && (flushBufferVariable == null
            || flushBufferVariable.trim().equals("")
            || getDesign().isValidNumberVariable(flushBufferVariable.trim()));
  }

  public String[] getReferencedVariables() {
    if (flushBufferVariable != null && !flushBufferVariable.trim().equals("")) {
      return new String[] {inputVariable, flushBufferVariable};
    } else {
      return new String[] {inputVariable};
    }
  }

  /**
   * This is both the buffer capacity and the denominator of the good-sample percentage.
   */
  protected int maxSamples = 10;

  public int getMaxSamples() {
    return maxSamples;
  }

  /**
   * A property change is fired only when the value actually changes. The existing buffer is not
   * reallocated here.
   */
  public void setMaxSamples(int maxSamples) {
    if (this.maxSamples == maxSamples) {
      return;
    }
    int oldValue = this.maxSamples;
    this.maxSamples = maxSamples;
    propertyChangeSupport.firePropertyChange("maxSamples", oldValue, maxSamples);
  }

  protected String inputVariable = "";

  /**
   * Holds the previous input name for the change event. prePropertiesUpdate captures it before a
   * batch of edits, so that postPropertiesUpdate can report the old and new names.
   */
  transient String oldInputVariable;

  public String getInputVariable() {
    return inputVariable;
  }

  /**
   * The result variable is reshaped before listeners are notified.
   */
  public void setInputVariable(String inputVariable) {
    oldInputVariable = this.inputVariable;
    this.inputVariable = inputVariable;
    try {
      updateDesignVariables();
    } catch (Exception ex) {
      ex.printStackTrace(System.err);
    }
    propertyChangeSupport.firePropertyChange("inputVariable", oldInputVariable, inputVariable);
  }

  public void prePropertiesUpdate() {
    oldInputVariable = inputVariable;
  }

  public void postPropertiesUpdate() {
    try {
      updateDesignVariables();
    } catch (Exception ex) {
      ex.printStackTrace(System.err);
    }
    propertyChangeSupport.firePropertyChange("inputVariable", oldInputVariable, inputVariable);
  }

  /**
   * The number of newest samples left out of the average. It may be a literal integer, a scalar
   * variable name or an array variable name.
   */
  protected String lagCycles = "0";

  public String getLagCycles() {
    return lagCycles;
  }

  /**
   * Unlike the other setters, this one fires no property change.
   */
  public void setLagCycles(String numRecentSamplesToSkipInCalc) {
    this.lagCycles = numRecentSamplesToSkipInCalc;
  }

  /**
   * There are three cases: with no design, a scalar result holding 0 with status 2; with an array
   * input, a fresh array of the input's size; otherwise, a scalar result.
   */
  public void updateDesignVariables() {
    if (getDesign() == null) {
      NumberVariable var = new NumberVariable(this, RESULT_VARIABLE_NAME, "Moving Average Result", 0.0);
      var.setStatus(2);
      setDesignVariables(new DesignVariable[] {var});
    } else if (getDesign().isValidNumberArrayVariable(inputVariable)) {
      try {
        int arraySize = getDesign().getNumberArrayVariableSize(inputVariable);
        Data[] newVal = new Data[arraySize];
        for (int i = 0; i < newVal.length; i++) {
          newVal[i] = new Data(0.0);
          newVal[i].setStatus(2);
        }

        // The one-element placeholder is replaced by setData with arraySize entries, each 0 with
        // status 2.
        NumberArrayVariable resultVar =
          new NumberArrayVariable(this, RESULT_VARIABLE_NAME, "Moving Average Results", new double[] {0});
        resultVar.setData(newVal);
        setDesignVariables(new DesignVariable[] {resultVar});
      } catch (Exception ex) {
        if (RuntimeApp.getRunningApp() != null) {
          RuntimeApp.getRunningApp().getLogger().error(name, ex);
        } else {
          ex.printStackTrace(System.err);
        }
      }
    } else {
      // An existing scalar result is kept with its current value; it is replaced only when it is
      // missing or is of another type, such as an earlier array result.
      if (getDesignVariables().length == 0 || !(getDesignVariables()[0] instanceof NumberVariable)) {
        NumberVariable var = new NumberVariable(this, RESULT_VARIABLE_NAME, "Moving Average Result", 0.0);
        var.setStatus(2);
        setDesignVariables(new DesignVariable[] {var});
      }
    }
  }

  /**
   * Element names of the result mirror those of the input array. Any other name, or a failed
   * lookup, gives an empty array.
   */
  public String[] getNumberArrayElementNames(String numberArrayName) {
    if (numberArrayName.equalsIgnoreCase(RESULT_VARIABLE_NAME)) {
      try {
        return getDesign().getNumberArrayElementNames(inputVariable);
      } catch (Exception ex) {
        return new String[0];
      }
    } else return new String[0];
  }

  /**
   * minGoodSamplePercent is looked up through getNumberVariableValue. flushBufferVariable names a
   * number variable whose value above 0.1 triggers a flush.
   */
  protected String minGoodSamplePercent = "50";
  protected String flushBufferVariable;

  public String getMinGoodSamplePercent() {
    return minGoodSamplePercent;
  }

  public void setMinGoodSamplePercent(String minGoodSamplePercent) {
    String oldValue = this.minGoodSamplePercent;
    this.minGoodSamplePercent = minGoodSamplePercent;
    // Clears the cache so the next getIntGoodSamplePercent call looks up the new value.
    this.intGoodSamplePercent = -1;
    propertyChangeSupport.firePropertyChange("minGoodSamplePercent", oldValue, minGoodSamplePercent);
  }

  /**
   * If the lookup fails, the value stays -1 and the lookup is retried on the next call.
   */
  private int getIntGoodSamplePercent() {
    if (intGoodSamplePercent < 0) {
      try {
        intGoodSamplePercent = getDesign().getNumberVariableValue(minGoodSamplePercent).getIntValue();
      } catch (Exception e) {
      }
    }
    return intGoodSamplePercent;
  }

  /**
   * samples is the ring buffer. numSamples counts filled slots, up to maxSamples. newSampleIndex
   * is the next slot to write. intGoodSamplePercent caches the threshold, with -1 meaning not yet
   * looked up.
   */
  transient double[][] samples;
  transient int numSamples;
  transient int newSampleIndex;
  transient int intGoodSamplePercent;

  public String getFlushBufferVariable() {
    return flushBufferVariable;
  }

  public void setFlushBufferVariable(String flushBufferVariable) {
    this.flushBufferVariable = flushBufferVariable;
  }

  /**
   * Buffer state is copied only when both instances name the same input and it has the same shape:
   * both scalar, or arrays of equal size. Up to maxSamples of the newest samples are taken and
   * re-based with the oldest in slot 0. Sample arrays are shared with the source, not copied.
   */
  public void copyTransientProperties(GAppBean bean) throws Exception {
    try {
      updateDesignVariables();
    } catch (Exception ex) {
      ex.printStackTrace(System.err);
    }
    MovingAverage fromAvg = (MovingAverage) bean;
    if (fromAvg == null
        || fromAvg.getInputVariable() == null
        || getInputVariable() == null
        || !getInputVariable().equals(fromAvg.getInputVariable())) {
      return;
    }
    boolean arrayType;
    int arraySize;
    if (getDesign().isValidNumberArrayVariable(inputVariable)
        && fromAvg.getDesign().isValidNumberArrayVariable(fromAvg.inputVariable)
        && getDesign().getNumberArrayVariableSize(inputVariable)
            == fromAvg.getDesign().getNumberArrayVariableSize(fromAvg.inputVariable)) {
      arrayType = true;
      arraySize = fromAvg.getDesign().getNumberArrayVariableSize(fromAvg.inputVariable);
    } else if (getDesign().isValidNumberVariable(inputVariable)
        && fromAvg.getDesign().isValidNumberVariable(fromAvg.inputVariable)) {
      arrayType = false;
      arraySize = 1;
    } else {
      return;
    }
    ArrayList<double[]> fromSamples = new ArrayList<double[]>();
    // For example, a full source with 5 slots and newSampleIndex 2, copied into a capacity of 3,
    // collects slots 1, 0 and 4, newest first.
    int fromIndex = fromAvg.newSampleIndex - 1;
    for (int samplesCopied = 0; samplesCopied < fromAvg.numSamples && samplesCopied < maxSamples; samplesCopied++) {
      if (fromIndex < 0) {
        fromIndex = fromAvg.samples.length - 1;
      }
      fromSamples.add(fromAvg.samples[fromIndex]);
      fromIndex--;
    }
    samples = new double[maxSamples][];
    newSampleIndex = 0;
    // Reversed so that the oldest sample lands in slot 0; in the example, slot 0 gets the source's
    // slot 4, slot 1 gets slot 0, and slot 2 gets slot 1.
    for (int i = fromSamples.size() - 1; i >= 0; i--) {
      samples[newSampleIndex] = fromSamples.get(i);
      newSampleIndex++;
    }
    numSamples = fromSamples.size();
    // When the copied samples fill the buffer, writing continues at slot 0, overwriting the oldest
    // sample.
    if (newSampleIndex >= maxSamples) {
      newSampleIndex = 0;
    }
    // Result values and statuses are copied as well, so the output matches the source without
    // waiting for a new trigger.
    if (arrayType) {
      NumberArrayVariable fromResult = (NumberArrayVariable) fromAvg.getDesignVariables(0);
      for (int i = 0; i < arraySize; i++) {
        ((NumberArrayVariable) getDesignVariables(0)).setDoubleValue(fromResult.getDoubleValue(i), i);
        ((NumberArrayVariable) getDesignVariables(0)).setStatus(fromResult.getStatus(i), i);
      }
    } else {
      NumberVariable fromResult = (NumberVariable) fromAvg.getDesignVariables(0);
      ((NumberVariable) getDesignVariables(0)).setDoubleValue(fromResult.getDoubleValue(), fromResult.getStatus());
    }
  }

  @Override
  public String[] getSearchKeywords() {
    ArrayList<String> words = new ArrayList<String>();
    // The input variable name is added so that searching for it finds this component.
    words.addAll(Arrays.asList(super.getSearchKeywords()));
    if (inputVariable != null) {
      words.add(inputVariable);
    }
    return words.toArray(new String[words.size()]);
  }

  public String[] getLiveDisplayVariableNames() {
    return new String[] {getDesignVariables(0).getUniqueName()};
  }

  @Override
  public boolean hasSameConfiguration(GAppBean other) {
    // The five configured properties are compared first; the base class then compares its own
    // configuration.
    MovingAverage oth = (MovingAverage) other;
    if (!TextUtils.equals(flushBufferVariable, oth.flushBufferVariable)) {
      return false;
    }
    if (!TextUtils.equals(inputVariable, oth.inputVariable)) {
      return false;
    }
    if (!TextUtils.equals(lagCycles, oth.lagCycles)) {
      return false;
    }
    if (maxSamples != oth.maxSamples) {
      return false;
    }
    if (!TextUtils.equals(minGoodSamplePercent, oth.minGoodSamplePercent)) {
      return false;
    }
    return super.hasSameConfiguration(other);
  }
}
