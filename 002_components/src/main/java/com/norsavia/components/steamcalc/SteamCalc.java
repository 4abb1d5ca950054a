/*
 * Wraps an external steam-property program as a design component. Five string fields name the
 * design variables that supply temperature, pressure, weight, enthalpy and entropy. triggerIn
 * resolves them, passes each available good value to the program as a command-line option, copies
 * the name=value lines it prints into the twelve output number variables, and then fires the
 * Continue output. Resolved references are cached in transient fields, so they are rebuilt after
 * deserialization. isConfigured, hasSameConfiguration and designComponentNameChanged all work on
 * the same five reference strings.
 */
package com.norsavia.components.steamcalc;

import com.norsavia.common.Data;
import com.norsavia.common.PlatformSettings;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.IProvideLiveDisplayVariables;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.utils.CommandExecutor;
import com.norsavia.utils.text.TextUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class SteamCalc extends AbstractGAppBean implements IProvideLiveDisplayVariables, Serializable {
    private static final long serialVersionUID = 4798473316910947976L;

    /**
     * Program name, looked up in the platform bin directory when the command is built.
     */
    private static final String STEAM67_COMMAND = "steam67";

    /**
     * The order must match VARIABLE_DESCRIPTION and the NumberVariable array built in
     * updateDesignVariables, because triggerIn writes the output for VARIABLE_NAMES[j] into design
     * variable j. These names are also compared with the lowercased, trimmed keys in the program's
     * output.
     */
    private static final String[] VARIABLE_NAMES = new String[]{
        "temperature", "pressure", "specific_volume",
        "enthalpy", "entropy", "quality",
        "saturation_temperature", "saturation_pressure", "degrees_superheat",
        "degrees_subcooling", "viscosity", "critical_velocity"
    };

    private static final String[] VARIABLE_DESCRIPTION = new String[]{
        "Temperature in Fahrenheit", "Pressure in psia",
        "Specific Volumn in cuft/lbm", "Specific Enthalpy in btu/lbm",
        "Specific Entropy in btu/lbm/R", "Quality in %",
        "Saturation Temperature in Fahrenheit", "Saturation Pressure in psia", "Degrees of Superheat in Fahrenheit",
        "Degrees of Subcooling in Fahrenheit", "Viscosity in lbf*s/ft^2", "Critical Velocity ft/s"
    };

    public SteamCalc() {
        // The single input port is bound to this bean under the handler name triggerIn, and the
        // single output is named Continue.
        TriggerInput inPort = new TriggerInput("Calculate Steam Properties", this, "triggerIn");
        TriggerOutput continuePort = new TriggerOutput("Continue");

        setTriggerInputs(new TriggerInput[]{inPort});
        setTriggerOutputs(new TriggerOutput[]{continuePort});

        updateDesignVariables();
    }

    @Override
    public void updateDesignVariables() {
        // Every output starts at 0.0, and position i pairs VARIABLE_NAMES[i] with
        // VARIABLE_DESCRIPTION[i].
        setDesignVariables(new DesignVariable[]{
            new NumberVariable(this, VARIABLE_NAMES[0], VARIABLE_DESCRIPTION[0], 0.0),
            new NumberVariable(this, VARIABLE_NAMES[1], VARIABLE_DESCRIPTION[1], 0.0),
            new NumberVariable(this, VARIABLE_NAMES[2], VARIABLE_DESCRIPTION[2], 0.0),
            new NumberVariable(this, VARIABLE_NAMES[3], VARIABLE_DESCRIPTION[3], 0.0),
            new NumberVariable(this, VARIABLE_NAMES[4], VARIABLE_DESCRIPTION[4], 0.0),
            new NumberVariable(this, VARIABLE_NAMES[5], VARIABLE_DESCRIPTION[5], 0.0),
            new NumberVariable(this, VARIABLE_NAMES[6], VARIABLE_DESCRIPTION[6], 0.0),
            new NumberVariable(this, VARIABLE_NAMES[7], VARIABLE_DESCRIPTION[7], 0.0),
            new NumberVariable(this, VARIABLE_NAMES[8], VARIABLE_DESCRIPTION[8], 0.0),
            new NumberVariable(this, VARIABLE_NAMES[9], VARIABLE_DESCRIPTION[9], 0.0),
            new NumberVariable(this, VARIABLE_NAMES[10], VARIABLE_DESCRIPTION[10], 0.0),
            new NumberVariable(this, VARIABLE_NAMES[11], VARIABLE_DESCRIPTION[11], 0.0)
        });
    }

    /**
     * Holds a design variable reference, not a number; resolveVariables looks it up through the
     * design. The pressure, weight, enthalpy and entropy fields work the same way.
     */
    protected String temperature = "";

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    protected String pressure = "";

    public String getPressure() {
        return pressure;
    }

    public void setPressure(String pressure) {
        this.pressure = pressure;
    }

    protected String weight = "";

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    protected String enthalpy = "";

    /**
     * Unlike the other references, this one starts as null; resolveVariables and isValid both skip
     * null, so null behaves like blank.
     */
    protected String entropy;

    /**
     * Filled lazily by getLiveDisplayVariableNames; being transient, it is rebuilt after
     * deserialization.
     */
    transient private String[] liveDisplayVariableNames;

    public String getEnthalpy() {
        return enthalpy;
    }

    public void setEnthalpy(String enthalpy) {
        this.enthalpy = enthalpy;
    }

    public String getEntropy() {
        return entropy;
    }

    public void setEntropy(String entropy) {
        this.entropy = entropy;
    }

    public void triggerIn(TriggerContext context) throws Exception {
        try {
            // References are resolved only when all five cached results are null, that is, on the
            // first trigger or after deserialization. Once any one has resolved, later triggers
            // reuse the cached objects.
            if (resolvedTemp == null
                    && resolvedPressure == null
                    && resolvedWeight == null
                    && resolvedEntropy == null
                    && resolvedEnthalpy == null) {
                resolveVariables();
            }

            ArrayList<String> cmdList = new ArrayList<>();

            // The first command element is the absolute path of the program in the platform bin
            // directory.
            File steamExe = new File(PlatformSettings.GetBinDirectory(), STEAM67_COMMAND);
            cmdList.add(steamExe.getAbsolutePath());

            // Each resolved input with a value that is not bad adds an option and its value: -t
            // temperature, -p pressure, -v weight, -l enthalpy, -r entropy. Unresolved or bad
            // inputs are left out.
            if (resolvedTemp != null) {
                Data value = resolvedTemp.getNumberValue();
                if (!value.isBad()) {
                    cmdList.add("-t");
                    cmdList.add("" + value.getDoubleValue());
                }
            }

            if (resolvedPressure != null) {
                Data value = resolvedPressure.getNumberValue();
                if (!value.isBad()) {
                    cmdList.add("-p");
                    cmdList.add("" + value.getDoubleValue());
                }
            }

            if (resolvedWeight != null) {
                Data value = resolvedWeight.getNumberValue();
                if (!value.isBad()) {
                    cmdList.add("-v");
                    cmdList.add("" + value.getDoubleValue());
                }
            }

            if (resolvedEnthalpy != null) {
                Data value = resolvedEnthalpy.getNumberValue();
                if (!value.isBad()) {
                    cmdList.add("-l");
                    cmdList.add("" + value.getDoubleValue());
                }
            }

            if (resolvedEntropy != null) {
                Data value = resolvedEntropy.getNumberValue();
                if (!value.isBad()) {
                    cmdList.add("-r");
                    cmdList.add("" + value.getDoubleValue());
                }
            }

            // The executable plus at least two input options with their values
            if (cmdList.size() >= 5) {
                // Example: a temperature of 212.0 and a pressure of 14.7 give [path, -t, 212.0,
                // -p, 14.7], which has size 5, so the program runs. With only one good input the
                // size is 3 and the fallback branch runs instead. Try-with-resources closes the
                // executor after the output is read.
                try (CommandExecutor exec = new CommandExecutor(cmdList.toArray(new String[0]))) {
                    String[] resultLines = exec.readAllOutput();

                    for (String resultLine : resultLines) {
                        // Lines with no '=', or with '=' first, are ignored. Example: "Enthalpy =
                        // 1150.5" splits into "Enthalpy ", which becomes "enthalpy" (index 3), and
                        // " 1150.5", which Double.parseDouble accepts because it ignores
                        // surrounding whitespace. A value that is not numeric throws
                        // NumberFormatException; the outer catch logs it, and Continue is not
                        // fired.
                        int eqIdx = resultLine.indexOf('=');

                        if (eqIdx > 0) {
                            String paramStr = resultLine.substring(0, eqIdx);
                            String valStr = resultLine.substring(eqIdx + 1);
                            double paramVal = Double.parseDouble(valStr);

                            // Keys that match no name are ignored, and an output the program does
                            // not mention keeps its previous value.
                            for (int j = 0; j < VARIABLE_NAMES.length; j++) {
                                if (paramStr.toLowerCase().trim().equals(VARIABLE_NAMES[j])) {
                                    ((NumberVariable) getDesignVariables()[j]).setDoubleValue(paramVal, 0);
                                }
                            }
                        }
                    }
                }
            } else {
                // With fewer than two good inputs, the program is not run, and every output is set
                // to -99999.0 with second argument 2 instead of the 0 used for parsed results.
                for (int j = 0; j < VARIABLE_NAMES.length; j++) {
                    ((NumberVariable) getDesignVariables()[j]).setDoubleValue(-99999.0, 2);
                }
            }

            // Fired after the outputs are updated, so downstream components see the new values;
            // because it sits inside the try, any earlier exception skips it.
            getTriggerOutputs()[0].processTrigger(this, context);
        } catch (Exception ex) {
            // Errors are logged with the component name and not rethrown.
            context.getLogger().error("{} : {}", name, ex.getMessage(), ex);
        }
    }

    /**
     * True when at least two of the five references are non-blank.
     */
    public boolean isConfigured() {
        return isValid(temperature, pressure, weight, enthalpy, entropy);
    }

    /**
     * Counts arguments that are non-null and non-blank, and returns as soon as the count reaches
     * 2. For example, ("", "P1", null, "H1", "S1") returns true at the fourth argument; zero or
     * one such argument returns false.
     */
    private boolean isValid(String... args) {
        int val = 0;
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null) {
                if (!(args[i].trim()).equals("")) {
                    val++;
                }
            }
            if (val > 1) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String[] getLiveDisplayVariableNames() {
        // Built once from the unique names of the current design variables and then cached, so
        // later calls return the same array.
        if (liveDisplayVariableNames == null) {
            DesignVariable[] variables = getDesignVariables();
            liveDisplayVariableNames = new String[variables.length];
            for (int i = 0; i < variables.length; i++) {
                liveDisplayVariableNames[i] = variables[i].getUniqueName();
            }
        }

        return liveDisplayVariableNames;
    }

    /**
     * Check if the passed SteamCalc component is identical in configuration.
     *
     * @param other SteamCalc component
     * @return true if the configuration is identical
     */
    @Override
    public boolean hasSameConfiguration(GAppBean other) {
        // Throws ClassCastException if other is not a SteamCalc. The five references are compared
        // with TextUtils.equals, and the superclass comparison decides only when all five match.
        SteamCalc oth = (SteamCalc) other;
        if (TextUtils.equals(enthalpy, oth.enthalpy)
                && TextUtils.equals(entropy, oth.entropy)
                && TextUtils.equals(pressure, oth.pressure)
                && TextUtils.equals(temperature, oth.temperature)
                && TextUtils.equals(weight, oth.weight)) {
            return super.hasSameConfiguration(other);
        }
        return false;
    }

    /**
     * Cached resolution results, null until resolveVariables sets them; being transient, they are
     * not serialized.
     */
    transient IResolvedNumberVariable resolvedTemp, resolvedPressure, resolvedWeight, resolvedEnthalpy, resolvedEntropy;

    /**
     * Resolves each non-blank reference after trimming it; a null or blank reference leaves its
     * cached field unchanged. Exceptions from resolution propagate to the catch in triggerIn.
     */
    private void resolveVariables() throws Exception {
        if (temperature != null && !temperature.trim().equals("")) {
            this.resolvedTemp = getDesign().resolveNumberVariable(temperature.trim());
        }

        if (pressure != null && !pressure.trim().equals("")) {
            this.resolvedPressure = getDesign().resolveNumberVariable(pressure.trim());
        }

        if (weight != null && !weight.trim().equals("")) {
            this.resolvedWeight = getDesign().resolveNumberVariable(weight.trim());
        }

        if (enthalpy != null && !enthalpy.trim().equals("")) {
            this.resolvedEnthalpy = getDesign().resolveNumberVariable(enthalpy.trim());
        }

        if (entropy != null && !entropy.trim().equals("")) {
            this.resolvedEntropy = getDesign().resolveNumberVariable(entropy.trim());
        }
    }

    @Override
    public void designComponentNameChanged(String oldName, String newName) {
        // Update the variables with new component name
        temperature = VariableUtilities.updateVariableComponentName(temperature, oldName, newName);
        pressure = VariableUtilities.updateVariableComponentName(pressure, oldName, newName);
        weight = VariableUtilities.updateVariableComponentName(weight, oldName, newName);
        enthalpy = VariableUtilities.updateVariableComponentName(enthalpy, oldName, newName);
        entropy = VariableUtilities.updateVariableComponentName(entropy, oldName, newName);
    }
}
