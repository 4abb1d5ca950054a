/*
 * Computes water and steam properties with the IF97 library whenever its input trigger fires. Two
 * design variables, named by variable1 and variable2, supply a known pair of properties chosen by
 * lookupType. triggerIn resolves them and builds an IF97 table for unitType on first use, caching
 * both, then derives the other base properties and writes them by fixed index into the bean's own
 * output variables. updateDesignVariables defines those outputs, six always plus eleven more when
 * additional properties are on, so the indices used in triggerIn follow the order of the two name
 * arrays. The Continue output fires after a successful lookup, and Error fires after bad input or
 * a failure.
 */
package com.norsavia.components.steam97;

import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.IProvideLiveDisplayVariables;
import com.norsavia.design.InvalidDesignArgument;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.utils.text.TextUtils;
import com.hummeling.if97.IF97;
import com.hummeling.if97.OutOfRangeException;

import java.io.Serializable;
import java.util.ArrayList;

public class Steam97 extends AbstractGAppBean implements IProvideLiveDisplayVariables, Serializable {
    private static final long serialVersionUID = 4798473316910947977L;
    /**
     * Base outputs. Their order fixes design-variable indices 0 to 5, which triggerIn writes by
     * index (pressure 0, temperature 1, enthalpy 2, entropy 3, volume 4, density 5).
     */
    private static final String[] VARIABLE_NAMES =
    {"Pressure", "Temperature", "Enthalpy", "Entropy", "Volume", "Density"};
    /**
     * Optional outputs, appended after the base six when calculateAdditionalProperties is set, so
     * they take indices 6 to 16 in this order.
     */
    private static final String[] ADDITIONAL_VARIABLE_NAMES =
    {"DynamicViscosity", "KinematicViscosity", "IsobaricCubicExpansionCoeff",
     "IsothermalCompressibility", "SpecificGibbsFreeEnergy", "SpecificInternalEnergy", "SpecificIsobaricHeatCapacity",
     "SpecificIsochoricHeatCapacity", "SurfaceTension", "ThermalConductivity", "ThermalDiffusivity"};

    /**
     * Values for lookupType, choosing which pair of properties variable1 and variable2 hold.
     * LOOKUP_TYPE_NAMES gives the display label at the same index.
     */
    public static final int PRESSURE_TEMPERATURE_LOOKUP = 0;
    public static final int PRESSURE_ENTROPY_LOOKUP = 1;
    public static final int PRESSURE_ENTHALPY_LOOKUP = 2;
    public static final int ENTHALPY_ENTROPY_LOOKUP = 3;
    public static final String[] LOOKUP_TYPE_NAMES = new String[]{"Pressure & Temperature", "Pressure & Entropy",
            "Pressure & Enthalpy", "Enthalpy & Entropy"
    };

    /**
     * Values for unitType, mapped to an IF97 unit system when the lookup table is built.
     * UNIT_TYPE_NAMES is indexed the same way.
     */
    public static final int IMPERIAL_UNIT = 0;
    public static final int SI_UNIT = 1;
    public static final int DEFAULT_UNIT = 2;
    public static final int ENGINEERING_UNIT = 3;
    public static final String[] UNIT_TYPE_NAMES = new String[]{"Imperial", "SI", "IAPWS-IF97 Default", "Engineering"};

    /**
     * Creates one input and two outputs. Output index 0 is Continue and index 1 is Error, which
     * triggerIn relies on. The input is given the string "triggerIn", the same as the handler
     * method's name.
     */
    public Steam97() {
        TriggerInput inPort =
                new TriggerInput("Calculate Steam Properties", this, "triggerIn");
        TriggerOutput continuePort =
                new TriggerOutput("Continue");
        TriggerOutput errorPort =
                new TriggerOutput("Error");

        setTriggerInputs(new TriggerInput[]{inPort});
        setTriggerOutputs(new TriggerOutput[]{continuePort, errorPort});

        // Field initializers have already run at this point, so calculateAdditionalProperties is
        // still false and only the six base variables are created.
        updateDesignVariables();
    }

    /**
     * Name of the first lookup input, resolved against the design on the first trigger. It holds
     * pressure for the first three lookup types and enthalpy for the last.
     */
    protected String variable1 = "";

    public String getVariable1() {
        return variable1;
    }

    public void setVariable1(String variable1) {
        this.variable1 = variable1;
    }

    /**
     * Second lookup input: temperature, entropy, enthalpy or entropy for the four lookup types in
     * order.
     */
    protected String variable2 = "";

    public String getVariable2() {
        return variable2;
    }

    public void setVariable2(String variable2) {
        this.variable2 = variable2;
    }

    /**
     * One of the *_LOOKUP constants; any other value falls to the enthalpy-and-entropy branch in
     * triggerIn.
     */
    private int lookupType;

    public int getLookupType() {
        return lookupType;
    }

    public void setLookupType(int lookupType) {
        this.lookupType = lookupType;
    }

    /**
     * One of the *_UNIT constants; any value other than SI, DEFAULT or ENGINEERING yields the
     * imperial system.
     */
    private int unitType;

    public int getUnitType() {
        return unitType;
    }

    public void setUnitType(int unitType) {
        this.unitType = unitType;
    }

    private boolean calculateAdditionalProperties;

    /**
     * Cached results of resolving variable1 and variable2. They are transient, so after
     * deserialization they start null and are resolved again on the next trigger.
     */
    transient IResolvedNumberVariable resolvedVariable1;
    transient IResolvedNumberVariable resolvedVariable2;
    /**
     * Built lazily from unitType on the first trigger and reused by every later one.
     */
    transient IF97 lookupTable;
    /**
     * Cache of the output variables' unique names, cleared whenever the variable list or the bean
     * name changes.
     */
    private transient String[] liveDisplayVariableNames;

    public boolean isCalculateAdditionalProperties() {
        return calculateAdditionalProperties;
    }

    public void setCalculateAdditionalProperties(boolean calculateAdditionalProperties) {
        // The list is rebuilt only on a real change, so setting the same value again keeps the
        // existing variable objects.
        if (this.calculateAdditionalProperties != calculateAdditionalProperties) {
            this.calculateAdditionalProperties = calculateAdditionalProperties;
            updateDesignVariables();
        }
    }

    /**
     * Replaces the bean's outputs with new NumberVariables set to 0: the six base ones, plus
     * eleven more when additional properties are on (17 in all). It then drops the cached display
     * names so they match the new list.
     */
    public void updateDesignVariables() {
        ArrayList<DesignVariable> varList = new ArrayList<DesignVariable>();
        for (String varName : VARIABLE_NAMES) {
            varList.add(new NumberVariable(this, varName, varName, 0D));
        }
        //Additional property calculations
        if (calculateAdditionalProperties) {
            for (String varName : ADDITIONAL_VARIABLE_NAMES) {
                varList.add(new NumberVariable(this, varName, varName, 0D));
            }
        }
        setDesignVariables(varList.toArray(new DesignVariable[varList.size()]));
        liveDisplayVariableNames = null;
    }

    /**
     * Resolves the inputs and builds the IF97 table if they are not yet cached. It then derives
     * the four missing base properties from the two inputs according to lookupType and writes all
     * six base outputs, then the additional ones if enabled, and fires Continue.
     */
    public void triggerIn(TriggerContext context) throws Exception {
        try {
            // Both are resolved again if either one is missing, which keeps the pair consistent.
            if (resolvedVariable1 == null || resolvedVariable2 == null) {
                resolvedVariable1 = getDesign().resolveNumberVariable(variable1);
                resolvedVariable2 = getDesign().resolveNumberVariable(variable2);
            }
            //Create the lookup table.
            if (lookupTable == null) {
                switch (unitType) {
                    case SI_UNIT:
                        lookupTable = new IF97(IF97.UnitSystem.SI);
                        break;
                    case DEFAULT_UNIT:
                        lookupTable = new IF97(IF97.UnitSystem.DEFAULT);
                        break;
                    case ENGINEERING_UNIT:
                        lookupTable = new IF97(IF97.UnitSystem.ENGINEERING);
                        break;
                    default:
                        lookupTable = new IF97(IF97.UnitSystem.IMPERIAL);
                }
            }

            //Ensure the inputs are good.
            if (resolvedVariable1.getNumberValue().isBad() || resolvedVariable2.getNumberValue().isBad()) {
                //Bad inputs, set all the output variables to bad.
                for (DesignVariable var : getDesignVariables()) {
                    ((NumberVariable) var).setDoubleValue(-99999D, 2);
                }
                // Bad input is not an exception. Every output, base and additional, gets -99999,
                // and control leaves through the Error output without computing anything.
                getTriggerOutputs()[1].processTrigger(this, context);
                return;
            }

            //Good inputs, do the lookup.
            double var1Value = resolvedVariable1.getNumberValue().getDoubleValue();
            double var2Value = resolvedVariable2.getNumberValue().getDoubleValue();
            // Each branch below overwrites all six of these: two are copied from the inputs and
            // four are looked up.
            double pressure = -99999D;
            double temperature = -99999D;
            double enthalpy = -99999D;
            double entropy = -99999D;
            double density = -99999D;
            double volume = -99999D;
            // Each branch takes the two known properties from the inputs and asks IF97 for the
            // rest with the matching argument pair; e.g. a pressure-entropy lookup calls the PS
            // methods with (pressure, entropy).
            switch (lookupType) {
                case PRESSURE_TEMPERATURE_LOOKUP:
                    pressure = var1Value;
                    temperature = var2Value;
                    //Calculate Enthalpy
                    enthalpy = lookupTable.specificEnthalpyPT(pressure, temperature);
                    //Calculate Entropy
                    entropy = lookupTable.specificEntropyPT(pressure, temperature);
                    //Calculate Density
                    density = lookupTable.densityPT(pressure, temperature);
                    //Calculate Volume
                    volume = lookupTable.specificVolumePT(pressure, temperature);
                    break;
                case PRESSURE_ENTROPY_LOOKUP:
                    pressure = var1Value;
                    entropy = var2Value;
                    //Calculate temperature
                    temperature = lookupTable.temperaturePS(pressure, entropy);
                    //Calculate enthalpy
                    enthalpy = lookupTable.specificEnthalpyPS(pressure, entropy);
                    //Calculate density
                    density = lookupTable.densityPS(pressure, entropy);
                    //Calculate volume
                    volume = lookupTable.specificVolumePS(pressure, entropy);
                    break;
                case PRESSURE_ENTHALPY_LOOKUP:
                    pressure = var1Value;
                    enthalpy = var2Value;
                    //Calculate temperature
                    temperature = lookupTable.temperaturePH(pressure, enthalpy);
                    //Calculate entropy
                    entropy = lookupTable.specificEntropyPH(pressure, enthalpy);
                    //Calculate density
                    density = lookupTable.densityPH(pressure, enthalpy);
                    //Calculate volume
                    volume = lookupTable.specificVolumePH(pressure, enthalpy);
                    break;
                //Enthalpy & Entropy
                default:
                    // Reached for ENTHALPY_ENTROPY_LOOKUP and for any unrecognised lookupType.
                    enthalpy = var1Value;
                    entropy = var2Value;
                    //Calculate pressure
                    pressure = lookupTable.pressureHS(enthalpy, entropy);
                    //Calculate temperature
                    temperature = lookupTable.temperatureHS(enthalpy, entropy);
                    //Calculate density
                    density = lookupTable.densityHS(enthalpy, entropy);
                    //Calculate volume
                    volume = lookupTable.specificVolumeHS(enthalpy, entropy);
            }
            //Set the values
            //Pressure
            ((NumberVariable) getDesignVariables(0)).setDoubleValue(pressure, 0);
            //Temperature
            ((NumberVariable) getDesignVariables(1)).setDoubleValue(temperature, 0);
            //Enthalpy
            ((NumberVariable) getDesignVariables(2)).setDoubleValue(enthalpy, 0);
            //Entropy
            ((NumberVariable) getDesignVariables(3)).setDoubleValue(entropy, 0);
            //Volume
            ((NumberVariable) getDesignVariables(4)).setDoubleValue(volume, 0);
            //Density
            ((NumberVariable) getDesignVariables(5)).setDoubleValue(density, 0);

            //Additional property calculations
            if (calculateAdditionalProperties) {
                // Additional properties are always looked up from pressure and temperature, using
                // the values derived above where those were not inputs; surface tension needs
                // pressure only. An OutOfRangeException here is only logged, and Continue still
                // fires. Outputs written before the failing call keep their new values, and later
                // ones keep what they held before.
                try {
                    //Dynamic Viscosity
                    double dynamicViscosity = lookupTable.dynamicViscosityPT(pressure, temperature);
                    ((NumberVariable) getDesignVariables(6)).setDoubleValue(dynamicViscosity, 0);
                    //Kinematic Viscosity
                    double kinematicViscosity = lookupTable.kinematicViscosityPT(pressure, temperature);
                    ((NumberVariable) getDesignVariables(7)).setDoubleValue(kinematicViscosity, 0);
                    //Isobaric Cubic Expansion Coefficient
                    double isobaricCubicExpansionCoeff = lookupTable.isobaricCubicExpansionCoefficientPT(pressure,
                                                                                                          temperature);
                    ((NumberVariable) getDesignVariables(8)).setDoubleValue(isobaricCubicExpansionCoeff, 0);
                    //Isothermal Compressibility
                    double isothermalCompressibility = lookupTable.compressibilityPT(pressure, temperature);
                    ((NumberVariable) getDesignVariables(9)).setDoubleValue(isothermalCompressibility, 0);
                    //Specific Gibbs Free Energy
                    double specificGibbsFreeEnergy = lookupTable.specificGibbsFreeEnergyPT(pressure, temperature);
                    ((NumberVariable) getDesignVariables(10)).setDoubleValue(specificGibbsFreeEnergy, 0);
                    //Specific Internal Energy
                    double specificInternalEnergy = lookupTable.specificInternalEnergyPT(pressure, temperature);
                    ((NumberVariable) getDesignVariables(11)).setDoubleValue(specificInternalEnergy, 0);
                    //Specific Isobaric Heat Capacity
                    double specificIsobaricHeatCapacity = lookupTable.isobaricHeatCapacityPT(pressure, temperature);
                    ((NumberVariable) getDesignVariables(12)).setDoubleValue(specificIsobaricHeatCapacity, 0);
                    //Specific Isochoric Heat Capacity
                    double specificIsochoricHeatCapacity = lookupTable.isochoricHeatCapacityPT(pressure, temperature);
                    ((NumberVariable) getDesignVariables(13)).setDoubleValue(specificIsochoricHeatCapacity, 0);
                    //Surface Tension
                    double surfaceTension = lookupTable.surfaceTensionP(pressure);
                    ((NumberVariable) getDesignVariables(14)).setDoubleValue(surfaceTension, 0);
                    //Thermal Conductivity
                    double thermalConductivity = lookupTable.thermalConductivityPT(pressure, temperature);
                    ((NumberVariable) getDesignVariables(15)).setDoubleValue(thermalConductivity, 0);
                    //Thermal Diffusivity
                    double thermalDiffusivity = lookupTable.thermalDiffusivityPT(pressure, temperature);
                    ((NumberVariable) getDesignVariables(16)).setDoubleValue(thermalDiffusivity, 0);
                } catch (OutOfRangeException x) {
                    context.getLogger().error("{} : {}", name, x.getMessage(), x);
                }
            }

            // Reached only when the base lookup finished without an exception.
            getTriggerOutputs()[0].processTrigger(this, context);
        } catch (Exception ex) {
            // Any other exception from the try block, including an IF97 failure in the base
            // lookup, is logged with the component name. Every output is then set to -99999 and
            // Error fires.
            context.getLogger().error("{}: {}", name, ex.getMessage(), ex);
            for (DesignVariable var : getDesignVariables()) {
                ((NumberVariable) var).setDoubleValue(-99999D, 2);
            }
            getTriggerOutputs()[1].processTrigger(this, context);
        }
    }

    /**
     * The bean counts as configured when both input names are valid number variables in the
     * design.
     */
    public boolean isConfigured() {
        return getDesign().isValidNumberVariable(variable1) && getDesign().isValidNumberVariable(variable2);
    }

    /**
     * Reports the two input names in input order.
     */
    public String[] getReferencedVariables() {
        return new String[]{variable1, variable2};
    }

    /**
     * Clears the cached display names so that the next getLiveDisplayVariableNames call rebuilds
     * them after the rename.
     */
    @Override
    public void setName(String name) throws InvalidDesignArgument {
        super.setName(name);
        liveDisplayVariableNames = null;
    }

    /**
     * Builds the name array once from the current design variables and returns that same array
     * until updateDesignVariables or setName clears it. With additional properties off, it holds
     * six names.
     */
    public String[] getLiveDisplayVariableNames() {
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
     * Casts other to Steam97, so a bean of another type raises ClassCastException. Only the two
     * input names are compared here, and the remaining checks are left to the superclass.
     */
    @Override
    public boolean hasSameConfiguration(GAppBean other) {
        Steam97 oth = (Steam97) other;
        if (TextUtils.equals(variable1, oth.variable1) && TextUtils.equals(variable2, oth.variable2)) {
            return super.hasSameConfiguration(other);
        }
        return false;
    }

    /**
     * Rewrites both input references when a design component is renamed, so they keep naming the
     * same variables.
     */
    @Override
    public void designComponentNameChanged(String oldName, String newName) {
        variable1 = VariableUtilities.updateVariableComponentName(variable1, oldName, newName);
        variable2 = VariableUtilities.updateVariableComponentName(variable2, oldName, newName);
    }
}
