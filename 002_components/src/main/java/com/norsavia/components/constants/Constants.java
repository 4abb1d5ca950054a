/*
 * Turns an ordered list of name/value pairs into design variables. Each numeric value becomes a
 * number variable, and any other value becomes a proxy that refers to another component's
 * variable; two extra variables carry the pair count and an array of all values. Every change to
 * the pairs rebuilds the variables and deletes the saved values file. When persistence is on and
 * values are not fixed, number variable values are written as "name = value" lines to a text file
 * in the design's runtime folder when thread cycles complete and at shutdown, and read back at
 * startup.
 */
package com.norsavia.components.constants;

import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.Design;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.IGAppThreadCycleListener;
import com.norsavia.design.INumberVariable;
import com.norsavia.design.NumberArrayVariable;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.ProxyNumberVariable;
import com.norsavia.design.runtime.RuntimeApp;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.utils.InvalidArgumentException;
import com.norsavia.utils.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class Constants extends AbstractGAppBean implements Serializable, Cloneable, IGAppThreadCycleListener
{
    private static final long serialVersionUID = 1L;
    private static final String NUM_VARIABLES_NAME = "NumberOfVariables";

    /**
     * Ordered name/value definitions; the position of a pair is the index of its variable in the
     * design variable array.
     */
    protected NameValuePair[] constants;

    public NameValuePair[] getConstants()
    {
        return constants;
    }

    /**
     * The pairs are assigned before validation, so if updateDesignVariables throws, the new pairs
     * and rebuilt variables stay in place but the saved file is not deleted.
     */
    public void setConstants(final NameValuePair[] constants) throws Exception
    {
        this.constants = constants;
        updateDesignVariables();
        deletePersistedData();
    }

    @Override
    public void designComponentNameChanged(String oldName,
            final String newName)
    {
        if (constants == null) { return; }

        boolean needsUpdate = false;

        // Matching is case-insensitive: with oldName "Pump", a value "pump.Speed" starts with
        // "pump." and gets rewritten.
        oldName = oldName.toLowerCase();
        for (final NameValuePair pair : constants) {
            if (pair.valueString.toLowerCase().startsWith(oldName + ".")) {
                needsUpdate = true;
                pair.valueString = VariableUtilities.updateVariableComponentName(
                        pair.valueString, oldName, newName);
            }
        }
        // Variables are rebuilt only when at least one reference changed; a failure is printed
        // rather than passed to the caller.
        if (needsUpdate) {
            try {
                updateDesignVariables();
            } catch (final Exception ex) {
                ex.printStackTrace(System.err);
            }
        }

    }

    public void updateDesignVariables() throws InvalidArgumentException
    {
        // The variables are rebuilt below, so the saved list must be built again on next use.
        numberVariables = null;
        if (constants == null) {
            setDesignVariables(new DesignVariable[0]);
            return;
        }
        // Layout is one variable per pair, then the count, then the array; with 3 pairs the array
        // has 5 slots, count at index 3 and Values at index 4.
        final DesignVariable[] newVars = new DesignVariable[constants.length + 2];

        final INumberVariable[] numVars = new INumberVariable[constants.length];

        final StringBuilder errMessage = new StringBuilder();
        for (int i = 0; i < constants.length; i++) {
            // A value that passes the number test but fails to parse keeps val at 0.
            if (Design.isANumber(constants[i].getValueString())) {
                double val = 0;
                try {
                    val = Double.parseDouble(constants[i].getValueString());
                } catch (final Exception ex) {
                }
                final NumberVariable numVar = new NumberVariable(this,
                        constants[i].getName(), constants[i].getName(), val);
                numVars[i] = numVar;
                newVars[i] = numVar;
            } else {
                // Invalid references are collected rather than thrown at once, so every bad pair
                // is reported in one message and a proxy is still created for it.
                if (getDesign() != null
                        && !getDesign().isValidNumberVariable(
                                constants[i].getValueString())) {
                    errMessage.append("Invalid value ")
                            .append(constants[i].getValueString())
                            .append(" for variable ")
                            .append(constants[i].getName()).append("\n");
                }
                final ProxyNumberVariable proxyVar = new ProxyNumberVariable(
                        this, constants[i].getName(),
                        constants[i].getValueString(), constants[i].getName());
                newVars[i] = proxyVar;
                numVars[i] = proxyVar;
            }
        }
        newVars[constants.length] = new NumberVariable(this, "NumberOfVariables",
                "Number of Variables", constants.length);
        newVars[constants.length + 1] = new NumberArrayVariable(this,
                "Values", "Values of all variables", numVars);

        // Variables are installed before any error is thrown, so a caller that catches the
        // exception still sees a full variable set.
        setDesignVariables(newVars);

        if (errMessage.length() > 0) { throw new InvalidArgumentException(
                errMessage.toString()); }
    }

    /**
     * Names match case-insensitively, only the first matching pair is updated, and unknown names
     * are ignored; values must be at least as long as names and constants must be set.
     */
    public void setConstantValues(final String[] names, final String[] values)
            throws Exception
    {
        for (int i = 0; i < names.length; i++) {
            for (int j = 0; j < constants.length; j++) {
                if (constants[j].getName().equalsIgnoreCase(names[i])) {
                    constants[j].setValueString(values[i]);
                    break;
                }
            }
        }
        updateDesignVariables();
        deletePersistedData();
    }

    public void postPropertiesUpdate()
    {
        try {
            updateDesignVariables();
        } catch (final Exception ex) {
            ex.printStackTrace(System.err);
        }
        deletePersistedData();
    }

    protected boolean fixedValues = false;

    public boolean isFixedValues()
    {
        return fixedValues;
    }

    public void setFixedValues(final boolean fixedValues)
    {
        this.fixedValues = fixedValues;
    }

    /**
     * The variable argument is not consulted; every variable is configurable exactly when values
     * are not fixed.
     */
    public boolean isVariableValueConfigurable(final String variable)
    {
        return !fixedValues;
    }

    /**
     * The double is stored as text, so 2.5 becomes "2.5"; after the rebuild the saved file is
     * deleted so the new value is not overwritten at the next startup.
     */
    public void setVariableConfigurableValue(final String variable,
            final double value) throws Exception
    {
        for (final NameValuePair constant : constants) {
            if (constant.getName().equalsIgnoreCase(variable)) {
                constant.setValueString("" + value);
                break;
            }
        }
        updateDesignVariables();
        deletePersistedData();
    }

    protected boolean persistValues = false;

    public boolean isPersistValues()
    {
        return persistValues;
    }

    public void setPersistValues(final boolean persistValues)
    {
        this.persistValues = persistValues;
    }

    /**
     * True only when at least one pair is defined.
     */
    public boolean isConfigured()
    {
        return (constants != null) && (constants.length > 0);
    }

    /**
     * Carries live values from another instance into this one, matching by exact name; proxies are
     * skipped because their value comes from the component they refer to. The bean must be a
     * Constants, and this bean's variables must follow the layout built by updateDesignVariables.
     */
    @Override
    public void copyTransientProperties(final GAppBean bean)
    {
        if (fixedValues) {
            if (debug) {
                RuntimeApp.getRunningApp()
                        .getLogger()
                        .debug("Refresh: {} is marked as fixed. Changes made to the values by the applicaiton will be lost.",
                                name);
            }
            return;
        }

        final Constants from = (Constants) bean;
        final int numConstants = getDesignVariables().length - 2; // Don't need to
                                                            // copy
                                                            // NumberOfVals or
                                                            // Values variable
        for (int i = 0; i < numConstants; i++) {
            final INumberVariable toVar = (INumberVariable) getDesignVariables(i);
            if (toVar instanceof ProxyNumberVariable) {
                continue;
            }
            for (final DesignVariable fromDesignVariable : from.getDesignVariables()) {
                if ((fromDesignVariable instanceof INumberVariable)) {
                    try {
                        final INumberVariable fromVar = (INumberVariable) fromDesignVariable;
                        if (fromVar.getName().equals(toVar.getName())) {
                            if (debug) {
                                RuntimeApp.getRunningApp()
                                        .getLogger()
                                        .debug("Refresh: {}.{} value will retained at {}",
                                                name, fromVar.getName(),
                                                fromVar.getDoubleValue());
                            }

                            toVar.setDoubleValue(fromVar.getDoubleValue());
                            break;
                        }
                    } catch (final Exception ex) {
                        // we'll just skip it.
                    }
                }
            }
        }
    }

    /**
     * Adds every non-null pair name and value to the inherited keywords, so both names and
     * referenced expressions are searchable.
     */
    @Override
    public String[] getSearchKeywords()
    {
        final ArrayList<String> words = new ArrayList<String>();
        words.addAll(Arrays.asList(super.getSearchKeywords()));
        if (constants != null) {
            for (final NameValuePair pair : constants) {
                if (pair.getName() != null) {
                    words.add(pair.getName());
                }
                if (pair.getValueString() != null) {
                    words.add(pair.getValueString());
                }
            }
        }
        return words.toArray(new String[words.size()]);
    }

    /**
     * Transient state is not serialized and starts at zero or null in each running instance.
     */
    private transient long lastSaved = 0;
    private transient long persistFileLastModified = 0;
    /**
     * Cached list of NumberVariable entries used for persistence; updateDesignVariables clears it
     * so it is rebuilt from the current variables.
     */
    private transient ArrayList<NumberVariable> numberVariables;

    private static final long MIN_PERSIST_INTERVAL_MS = 5000;

    /**
     * Returns a one-element array holding an empty name when values are fixed or not persisted,
     * and an empty array otherwise.
     */
    public String[] getListeningThreadNames()
    {
        if (fixedValues || !persistValues) {
            return new String[] { "" };
        } else {
            return new String[0];
        }
    }

    /**
     * Throttles save attempts: with lastPersistAttempt at 10000 ms, a cycle at 13000 ms (3000
     * since) does nothing, and one at 16000 ms (6000 since) calls persistIfModified.
     */
    public synchronized void threadCycleCompleted(final String threadName)
            throws Exception
    {
        final long now = (new Date()).getTime();
        final long sinceLastAttempt = now - lastPersistAttempt;
        // Protect against time travel
        if (sinceLastAttempt < 0 || sinceLastAttempt >= MIN_PERSIST_INTERVAL_MS) {
            persistIfModified(now);
        }
    }

    @Override
    public synchronized void applicationEnding() throws Exception
    {
        super.applicationEnding();
        // Shutdown saves immediately, bypassing the five-second interval.
        persistIfModified((new Date()).getTime());
    }

    /**
     * Set just before each write attempt, including failing ones, so a failing file is retried at
     * most every five seconds from thread cycles.
     */
    private transient long lastPersistAttempt = 0;
    private static final long PERSIST_FAILURE_ERROR_AFTER_MS = 60 * 1000;

    private void persistIfModified(final long now)
    {
        if (fixedValues || !persistValues) { return; }

        // The list holds only NumberVariable instances, so proxies and the Values array are left
        // out while the count variable is included.
        if (numberVariables == null) {
            numberVariables = new ArrayList<NumberVariable>();
            for (final DesignVariable var : getDesignVariables()) {
                if (var instanceof NumberVariable) {
                    numberVariables.add((NumberVariable) var);
                }
            }
        }

        boolean modified = false;
        for (final NumberVariable var : numberVariables) {
            // A variable counts as changed when its modification time is later than the last
            // successful save; one change is enough to rewrite the whole file.
            if (var.lastModified() > lastSaved) {
                modified = true;
                break;
            }
        }
        if (!modified) { return; }

        lastPersistAttempt = now;
        try {
            // The file is rewritten in full each time, one "name = value" line per number
            // variable, in variable order.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(
                    getPersistFile()));) {
                for (final NumberVariable var : numberVariables) {
                    writer.write(var.getName() + " = " + var.getDoubleValue());
                    writer.newLine();
                }
            }
            // A successful save resets the failure tracking, so a later failure starts a new
            // warning cycle.
            lastSaved = now;
            persistFailingSince = 0;
            persistFailureReported = false;
        } catch (final IOException ex) {
            reportPersistFailure(ex);
        }
    }

    private transient long persistFailingSince = 0;
    private transient boolean persistFailureReported = false;

    /**
     * The first failure in a run logs a warning and records its time; a failure more than 60 s
     * later logs one error, and nothing more is logged until a save succeeds. For example,
     * failures at 0 s, 30 s and 61 s give a warning, nothing, then an error.
     */
    private void reportPersistFailure(final IOException ex)
    {
        final long now = (new Date()).getTime();
        if (persistFailingSince == 0) {
            persistFailingSince = now;
            RuntimeApp
                    .getRunningApp()
                    .getLogger()
                    .warn("{}: could not save constant values, will retry: {}",
                            name, ex.getMessage());
        } else if (!persistFailureReported
                && (now - persistFailingSince) > PERSIST_FAILURE_ERROR_AFTER_MS) {
            persistFailureReported = true;
            RuntimeApp.getRunningApp().getLogger()
                    .error("{}: error persisting constant values", name, ex);
        }
    }

    /**
     * Restores saved values only when persistence is on and values are not fixed.
     */
    @Override
    public void applicationStarting()
    {
        if (fixedValues || !persistValues) { return; }
        loadPersistData();
    }

    private void loadPersistData()
    {
        final HashMap<String, Double> persistedValues = getPresistedConstants();
        if (persistedValues.size() > 0) {
            for (final DesignVariable var : getDesignVariables()) {
                if (var instanceof NumberVariable) {
                    final NumberVariable numVar = (NumberVariable) var;
                    // Names are compared lowercased, matching the lowercased keys from the file.
                    if (persistedValues.containsKey(numVar.getName().toLowerCase())) {
                        final Double val = persistedValues.get(numVar.getName()
                                .toLowerCase());
                        numVar.setDoubleValue(val);
                    }
                }
            }
        }
        // Setting lastSaved to the load time means only variables whose lastModified() is later
        // than this trigger the next write.
        lastSaved = (new Date()).getTime();
        persistFileLastModified = getPersistFile().lastModified();
    }

    /**
     * Returns an empty map when the file cannot be read. Blank lines and lines without exactly two
     * '=' tokens are skipped; a later line for the same name replaces an earlier one. A parse
     * error stops reading and logs, keeping the values read before it.
     */
    private HashMap<String, Double> getPresistedConstants()
    {
        final HashMap<String, Double> nameValues = new HashMap<String, Double>();
        final File serFile = getPersistFile();
        if (serFile.canRead()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(
                    serFile));) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.trim().equals("")) {
                        continue;
                    }
                    final String[] tokens = TextUtils.tokenize(line, '=');
                    if (tokens.length != 2) {
                        continue;
                    }
                    final String nameVal = tokens[0].trim().toLowerCase();
                    final Double val = Double.parseDouble(tokens[1].trim());
                    nameValues.put(nameVal, val);
                }
            } catch (final Exception ex) {
                RuntimeApp.getRunningApp().getLogger()
                        .error("{}: error loading persisted array values", name, ex);
            }
        }
        return nameValues;
    }

    /**
     * Any failure, including a missing design, is ignored; a missing file is left as is.
     */
    public void deletePersistedData()
    {
        try {
            final File persistedFile = getPersistFile();
            persistedFile.delete();
        } catch (final Exception ex) {
        }
    }

    /**
     * Requires a design; the file is named after the component, so renaming the component points
     * to a different file.
     */
    private File getPersistFile()
    {
        return new File(getDesign().getRuntimeFolder(), getName() + ".txt");
    }

    public boolean hasPersistedData()
    {
        final File serFile = getPersistFile();
        return serFile.canRead();
    }

    /**
     * Equal only when the pairs are deeply equal, the fixed flag matches and the inherited
     * comparison holds; other must be a Constants.
     */
    @Override
    public boolean hasSameConfiguration(final GAppBean other)
    {
        final Constants otherCnst = (Constants) other;
        if (!TextUtils.deepEquals(constants, otherCnst.constants)) { return false; }
        if (fixedValues != otherCnst.fixedValues) { return false; }

        return super.hasSameConfiguration(other);
    }

}
