/*
 * Holds a one-dimensional array of doubles as a design variable pair: variable 0 holds the values
 * and variable 1 holds the size. All getters and setters go through variable 0. setArrayValues and
 * setArraySize rebuild both variables and delete any saved file. On refresh,
 * copyTransientProperties carries values over from the previous instance unless the array is
 * fixed. When persisting is on, values are restored from a per-array CSV file in the runtime
 * folder at start and written back if modified, throttled across thread cycles and again at
 * application end.
 */
package com.norsavia.components.numberarray;

import com.norsavia.common.Data;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.IGAppThreadCycleListener;
import com.norsavia.design.NumberArrayVariable;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.runtime.RuntimeApp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

/**
 * NumberArray stores a single dimensional array of numeric values.
 * <p>
 * Unless the array is marked as fixed, values are retained from the
 * previous run when the application is refreshed.
 * <p>
 * If an array is marked as persisted, the values are saved to disk after
 * thread cycles complete (at most once every few seconds) and when the
 * application ends. Only instances where the array values have been
 * modified are saved. Persisted values are restored at application start.
 *
 */
public class NumberArray extends AbstractGAppBean
        implements Serializable, Cloneable, IGAppThreadCycleListener {

    private static final long serialVersionUID = 1L;
    private static final String ARRAY_VALUES_VARIABLE_NAME = "Value";
    private static final String ARRAY_SIZE_VARIABLE_NAME = "Size";
    /**
     * Values the design variables are built from; setArrayValues replaces them before the
     * variables are rebuilt.
     */
    private double[] initialValues;

    public NumberArray() {
        initialValues = new double[0];
        updateDesignVariables();
    }

    @Override
    public void updateDesignVariables() {

        /** Initialize the default state of the component */
        if (initialValues == null) {
            // When there are no initial values, they are recovered from the current variable 0
            // before the variables are replaced, so existing values survive the rebuild.
            initialValues = valuesFromLoadedVariable();
        }

        // Order matters: the rest of the class casts index 0 to NumberArrayVariable, and the size
        // variable at index 1 is fixed to the length at build time.
        setDesignVariables(new DesignVariable[] {
                new NumberArrayVariable(this, ARRAY_VALUES_VARIABLE_NAME,
                        "Array Values", initialValues),
                new NumberVariable(this, ARRAY_SIZE_VARIABLE_NAME, "Array Size",
                        initialValues.length) });

    }

    /**
     * Returns an empty array when there are no variables, when the first one is not an array
     * variable, or when any read fails part way.
     */
    private double[] valuesFromLoadedVariable() {
        DesignVariable[] loaded = getDesignVariables();

        if (loaded == null || loaded.length == 0)
            return new double[0]; // new object

        if (!(loaded[0] instanceof NumberArrayVariable)) {
            return new double[0];
        }

        NumberArrayVariable arrayVariable = (NumberArrayVariable) loaded[0];

        try {
            double[] retval = new double[arrayVariable.getArraySize()];
            for (int i = 0; i < retval.length; i++) {
                retval[i] = arrayVariable.getDoubleValue(i);
            }

            return retval;
        } catch (Exception ex) {
        }

        return new double[0];
    }

    @Override
    public boolean isConfigured() {
        // An array counts as configured only when it has at least one element.
        return ((NumberArrayVariable) getDesignVariables(0)).getArraySize() > 0;
    }

    public int getArraySize() {
        return ((NumberArrayVariable) getDesignVariables(0)).getArraySize();
    }

    /**
     * Keeps the leading values and pads with zeros: [1,2,3] resized to 5 becomes [1,2,3,0,0], and
     * resized to 2 becomes [1,2]. A negative size throws when the new array is allocated.
     */
    public void setArraySize(int newSize) throws Exception {

        double[] oldValues = getArrayValues();
        double[] newValues = new double[newSize];

        for (int idx = 0; idx < newSize; idx++) {
            if (idx < oldValues.length) {
                newValues[idx] = oldValues[idx];
            } else {
                newValues[idx] = 0;
            }
        }

        setArrayValues(newValues);
    }

    public double[] getArrayValues() throws Exception {

        // Builds a fresh array element by element from variable 0, so changing the result does not
        // touch the stored values.
        double[] retval = new double[getArraySize()];

        for (int i = 0; i < retval.length; i++) {
            retval[i] = ((NumberArrayVariable) getDesignVariables(0)).getDoubleValue(i);
        }

        return retval;
    }

    /**
     * Rebuilds both design variables from the given array, then deletes the saved file so stale
     * values are not restored over the new ones.
     */
    public void setArrayValues(double[] values) {
        this.initialValues = values;

        updateDesignVariables();

        /** Always delete any persisted values when the array values are replaced */
        deletePersistedData();
    }

    /**
     * A fixed array takes no values from the previous run on refresh and is never persisted or
     * restored.
     */
    protected boolean fixed = false;

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {

        this.fixed = fixed;

    }

    /**
     * Enables saving to and restoring from the CSV file; it has no effect while the array is
     * fixed.
     */
    protected boolean persistValues = false;

    public boolean isPersistValues() {
        return persistValues;
    }

    public void setPersistValues(boolean persistValues) {

        this.persistValues = persistValues;
    }

    @Override
    public void copyTransientProperties(GAppBean bean) {

        try {
            if (fixed) {
                if (debug)
                    RuntimeApp.getRunningApp().getLogger().debug(
                            "Refresh: Number Array {} is marked as fixed. No values will be retained from the previous run.",
                            name);
                return;
            }
            NumberArray from = (NumberArray) bean;
            NumberArrayVariable fromArray = (NumberArrayVariable) from.getDesignVariables(0);
            NumberArrayVariable toArray = (NumberArrayVariable) this.getDesignVariables(0);

            // Copies only the overlapping prefix: if the old array had 5 values and this one has
            // 3, the first 3 are carried over and the rest are dropped.
            int maxSize = fromArray.getArraySize();
            if (toArray.getArraySize() < maxSize) {
                maxSize = toArray.getArraySize();
            }

            StringBuilder arrValues = new StringBuilder();
            for (int i = 0; i < maxSize; i++) {
                toArray.setDoubleValue(fromArray.getDoubleValue(i), i);

                if (debug) {
                    arrValues.append(toArray.getDoubleValue(i)).append(", ");
                }
            }

            if (debug) {
                RuntimeApp.getRunningApp().getLogger().debug(
                        "Refresh: NumberArray {} will retain  the following valeus - {}",
                        name, arrValues.toString());
            }

        } catch (Exception ex) {
            RuntimeApp.getRunningApp().getLogger().error(
                    "Error refreshing NumberArray {}: {}", name,
                    ex.getMessage(), ex);
        }
    }

    /**
     * Time of the last successful write, or of the restore at start; only changes to variable 0
     * made after this time trigger a save.
     */
    private transient long lastSaved = 0;
    private transient long persistLastModified = 0;
    private static final long MIN_PERSIST_INTERVAL_MS = 5 * 1000L;

    @Override
    public String[] getListeningThreadNames() {

        if (fixed || !persistValues)
            return new String[] { "" };

        return new String[0];
    }

    @Override
    public synchronized void threadCycleCompleted(String threadName) {

        long now = new Date().getTime();

        // Writes are throttled to one attempt per 5 seconds. For example, a last attempt at 10000
        // ms and now at 12000 ms gives 2000, so nothing is written. A negative gap, from a clock
        // moving backwards, does not block the write.
        long sinceLastAttempt = now - lastPersistAttempt;
        if (sinceLastAttempt >= 0
                && sinceLastAttempt < MIN_PERSIST_INTERVAL_MS) {
            return;
        }

        persistIfModified(now);
    }

    @Override
    public synchronized void applicationEnding() throws Exception {
        super.applicationEnding();
        // A final save at shutdown bypasses the 5 second throttle.
        persistIfModified(new Date().getTime());
    }

    
    /**
     * Time of the last write attempt, successful or not; it drives the throttle in
     * threadCycleCompleted.
     */
    private transient long lastPersistAttempt = 0;
    private static final long PERSIST_FAILURE_ERROR_AFTER_MS = 60L * 1000L;

    private void persistIfModified(long now) {
        if (fixed || !persistValues) {
            return;
        }

        NumberArrayVariable arrayVariable = ((NumberArrayVariable) getDesignVariables(0));

        // The attempt time is recorded before writing, so a failed write is retried only after the
        // throttle interval. lastSaved moves forward only on success, so the data stays marked as
        // modified until a write succeeds.
        if (arrayVariable.lastModified() > lastSaved) {
            lastPersistAttempt = now;
            try {
                try (BufferedWriter writer = new BufferedWriter(
                        new FileWriter(getPersistFile()))) {

                    int arraySize = arrayVariable.getArraySize();

                    for (int i = 0; i < arraySize; i++) {
                        // Each value is written on its own line as Java's text for a double, for
                        // example 1.5 or NaN.
                        writer.write(arrayVariable.getDoubleValue(i) + "");
                        writer.newLine();
                    }

                }

                // A successful write also clears the failure tracking, so a later failure starts a
                // new warn-then-error sequence.
                lastSaved = now;
                persistFailingSince = 0L;
                persistFailureReported = false;

            } catch (Exception ex) {
                reportPersistFailure(ex);
            }
        }
    }

    /**
     * Start time of the current run of failed writes, or 0 when the last write succeeded.
     */
    private transient long persistFailingSince = 0L;
    private transient boolean persistFailureReported = false;

    /**
     * The first failure logs a warning and starts the clock. Failures within the next 60 seconds
     * are silent. The first failure after that logs one error, and later ones stay silent until a
     * success resets the state. For example: a warning at 0 s, silence at 30 s, an error at 61 s.
     */
    private void reportPersistFailure(Exception ex) {
        long now = new Date().getTime();

        if (persistFailingSince == 0L) {
            persistFailingSince = now;

            RuntimeApp.getRunningApp().getLogger().warn(
                    "{}: could not save array values, will retry: {}", name,
                    ex.toString());
        } else if (!persistFailureReported
                && now - persistFailingSince > PERSIST_FAILURE_ERROR_AFTER_MS) {
            persistFailureReported = true;

            RuntimeApp.getRunningApp().getLogger().error(
                    "{}: error persisting array values", name, ex);
        }
    }

    @Override
    public void applicationStarting() {
        if (fixed || !persistValues) {
            return;
        }

        loadPersistedArray();
    }

    private void loadPersistedArray() {
        NumberArrayVariable arrayVariable = ((NumberArrayVariable) getDesignVariables(0));

        try {
            double[] values = getPersistedArray();
            if (values != null) {
                // Values are restored only when the file is readable; a parse error is logged and
                // the design-time values are kept.
                arrayVariable.setDoubleValue(values);

                persistLastModified = getPersistFile().lastModified();

            }
        } catch (Exception ex) {
            RuntimeApp.getRunningApp().getLogger().error(
                    "{}: error restoring persisted array values", name, ex);
        }

        // Set even when restoring fails, so the values present at start are not written back until
        // they are changed.
        this.lastSaved = new Date().getTime();

    }

    public double[] getPersistedArray() throws IOException {

        File serFile = getPersistFile();

        if (serFile.canRead()) {

            NumberArrayVariable arrayVariable = ((NumberArrayVariable) getDesignVariables(0));
            // The result is sized to the current array and not to the file. Blank lines are
            // skipped and extra lines are ignored, so with size 4 the lines "1.5", "", "2" give
            // [1.5, 2, 0, 0]. A non-numeric line throws NumberFormatException.
            double[] retval = new double[arrayVariable.getArraySize()];

            try (BufferedReader reader = new BufferedReader(new FileReader(serFile))) {

                int idx = 0;
                String line = null;

                while (idx < retval.length && (line = reader.readLine()) != null) {
                    if (line.trim().equals("")) {
                        continue;
                    }

                    retval[idx++] = Double.parseDouble(line);

                }
            }

            return retval;

        } else {
            return null;
        }
    }

    /**
     * Delete any saved data for this NumberArray
     */
    public void deletePersistedData() {
        try {
            File persistedFile = getPersistFile();
            // The result of delete is ignored and any exception is swallowed, so calling this with
            // no saved file does nothing.
            persistedFile.delete();
        } catch (Exception e) {
            // Do nothing
        }
    }

    private File getPersistFile() {
        // The file is named after the component and placed in the design's runtime folder, so
        // renaming the component disconnects it from its saved values.
        return new File(getDesign().getRuntimeFolder(), getName() + ".csv");

    }

    public boolean hasPersistedData() {
        File serFile = getPersistFile();

        return serFile.canRead();
    }


    public boolean isVariableValueConfigurable(String variable) {

        return isValidNumberVariable(variable);
    }

    public void setVariableConfigurableValue(String variable, double value)
            throws Exception {
        // The value is wrapped in a Data stamped with the current time.
        setNumberVariableValue(variable,
                new Data(System.currentTimeMillis(), value, 0));
    }
    
    @Override
    public boolean hasSameConfiguration(GAppBean other) {
        
        NumberArray oth = (NumberArray)other;
        
        // Instances match only if both flags and all values are equal; a failed read counts as a
        // difference, and the checks of the superclass must also pass.
        if( fixed != oth.fixed || persistValues != oth.persistValues) return false;
        
        try{
            if(!Arrays.equals(getArrayValues(), oth.getArrayValues()))
                return false;
        }catch(Exception ex) { return false;}
        
        return super.hasSameConfiguration(other);
        
    }
}
