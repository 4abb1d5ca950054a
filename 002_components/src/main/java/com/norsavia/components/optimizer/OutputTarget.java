/*
 * Describes one optimizer output's objective, with type, weight and up to two parameters, each
 * stored as a text expression evaluated against a Design. The integer constants 0 to 4 index
 * OBJECTIVE_NAMES, and ObjectiveTypeIndex maps a name back to its code. resolveVariables caches
 * handles for non-blank expressions, and the value getters use a handle when present or else have
 * the Design evaluate the text. Unlike InputConstraint, these getters return the number without
 * checking status. The deprecated targetType, weight and setpointTargetValue fields are transient
 * and play no part in initialize or equals.
 */
package com.norsavia.components.optimizer;

import com.norsavia.design.Design;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;

public class OutputTarget implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    public static final int OBJECTIVE_TYPE_NONE = 0;
    public static final int OBJECTIVE_TYPE_MAXIMIZE = 1;
    public static final int OBJECTIVE_TYPE_MINIMIZE = 2;
    public static final int OBJECTIVE_TYPE_SETPOINT = 3;
    public static final int OBJECTIVE_TYPE_RANGE = 4;
    public static final String OBJECTIVE_NAMES[] = {"None", "Maximize", "Minimize", "Setpoint", "Range"};

    /**
     * Matching ignores case, so "range" gives 4. An unknown name, or null, falls through to 0, the
     * None type.
     */
    public static int ObjectiveTypeIndex(String objectiveName) {
        for (int i = 0; i < OBJECTIVE_NAMES.length; i++) {
            if (OBJECTIVE_NAMES[i].equalsIgnoreCase(objectiveName)) {
                return i;
            }
        }
        return 0;
    }

    public OutputTarget() {
    }

    /**
     * Sets only the deprecated transient fields. The objective expressions keep their defaults:
     * type "0", weight "1", second parameter "", and a null first parameter.
     */
    public OutputTarget(String name, int targetType, double weight) {
        this.name = name;
        this.targetType = targetType;
        this.weight = weight;
    }
    
    /**
     * Copies the four objective expressions but not the name, so the target keeps its own output
     * identity.
     */
    public void initialize(OutputTarget from)
    {
     this.objectiveParameter=from.objectiveParameter;
     this.objectiveSecondParameter=from.objectiveSecondParameter;
     this.objectiveType=from.objectiveType;
     this.objectiveWeight=from.objectiveWeight;
    }
    
    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    @Deprecated
    transient protected int targetType;

    @Deprecated
    public int getTargetType() {
        return targetType;
    }

    @Deprecated
    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }
    @Deprecated
    transient protected double weight;

    @Deprecated
    public double getWeight() {
        return weight;
    }

    @Deprecated
    public void setWeight(double weight) {
        this.weight = weight;
    }
    @Deprecated
    transient protected String setpointTargetValue;

    @Deprecated
    public String getSetpointTargetValue() {
        return setpointTargetValue;
    }

    @Deprecated
    public void setSetpointTargetValue(String setpointTargetValue) {
        this.setpointTargetValue = setpointTargetValue;
    }
    /**
     * Holds an expression whose integer value selects an OBJECTIVE_TYPE constant. The default "0"
     * means None.
     */
    protected String objectiveType = "0";
    protected String objectiveParameter;

    public String getObjectiveType() {
        return objectiveType;
    }

    public void setObjectiveType(String objectiveType) {
        this.objectiveType = objectiveType;
    }

    /**
     * Always evaluates through the Design and ignores any cached handle, unlike
     * getObjectiveTypeValue.
     */
    public int getObjectiveType(Design design) throws Exception {
        return design.getNumberVariableValue(objectiveType).getIntValue();
    }

    public String getObjectiveParameter() {
        return objectiveParameter;
    }

    public void setObjectiveParameter(String objectiveParameter) {
        this.objectiveParameter = objectiveParameter;
    }
    protected String objectiveSecondParameter = "";

    public String getObjectiveSecondParameter() {
        return objectiveSecondParameter;
    }

    public void setObjectiveSecondParameter(String objectiveSecondParameter) {
        this.objectiveSecondParameter = objectiveSecondParameter;
    }
    protected String objectiveWeight = "1";

    public String getObjectiveWeight() {
        return objectiveWeight;
    }

    public void setObjectiveWeight(String objectiveWeight) {
        this.objectiveWeight = objectiveWeight;
    }
    transient IResolvedNumberVariable resolvedObjectiveType;
    transient IResolvedNumberVariable resolvedObjectiveWeight;
    transient IResolvedNumberVariable resolvedObjectiveParameter;
    transient IResolvedNumberVariable resolvedObjectiveSecondParameter;

    /**
     * The integer is compared by callers against the OBJECTIVE_TYPE constants. For example, an
     * expression evaluating to 3 selects Setpoint.
     */
    public int getObjectiveTypeValue(Design design) throws Exception {

        if (resolvedObjectiveType != null) {
            return resolvedObjectiveType.getNumberValue().getIntValue();
        }
        return design.getNumberVariableValue(this.objectiveType).getIntValue();
    }

    public double getObjectiveWeightValue(Design design) throws Exception {
        if (resolvedObjectiveWeight != null) {
            return resolvedObjectiveWeight.getNumberValue().getDoubleValue();
        }
        return design.getNumberVariableValue(this.objectiveWeight).getDoubleValue();
    }

    /**
     * When the parameter was null or blank at resolve time, no handle exists, and the text is
     * passed to the Design on each call.
     */
    public double getObjectiveParameterValue(Design design) throws Exception {
        if (resolvedObjectiveParameter != null) {
            return resolvedObjectiveParameter.getNumberValue().getDoubleValue();
        }
        return design.getNumberVariableValue(this.objectiveParameter).getDoubleValue();
    }

    public double getObjectiveSecondParameterValue(Design design) throws Exception {
        if (resolvedObjectiveSecondParameter != null) {
            return resolvedObjectiveSecondParameter.getNumberValue().getDoubleValue();
        }
        return design.getNumberVariableValue(this.objectiveSecondParameter).getDoubleValue();
    }

    /**
     * Rewrites component references in the four objective expressions. resolveVariables must run
     * again before the handles reflect the new names.
     */
    public void designComponentNameChanged(String oldName, String newName) {
        objectiveType = VariableUtilities.updateVariableComponentName(objectiveType, oldName, newName);
        objectiveWeight = VariableUtilities.updateVariableComponentName(objectiveWeight, oldName, newName);
        objectiveParameter = VariableUtilities.updateVariableComponentName(objectiveParameter, oldName, newName);
        objectiveSecondParameter = VariableUtilities.updateVariableComponentName(objectiveSecondParameter, oldName, newName);
    }

    /**
     * Compares only name and the four objective expressions. The deprecated transient fields and
     * the cached handles do not affect equality.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof OutputTarget)) {
            return false;
        }
        OutputTarget oth = (OutputTarget) obj;

        return (TextUtils.equals(this.name, oth.name) &&
                TextUtils.equals(this.objectiveParameter, oth.objectiveParameter) &&
                TextUtils.equals(this.objectiveSecondParameter, oth.objectiveSecondParameter) &&
                TextUtils.equals(this.objectiveType, oth.objectiveType) &&
                TextUtils.equals(this.objectiveWeight, oth.objectiveWeight));
    }

    /**
     * A null or blank expression leaves its handle untouched, so that getter keeps evaluating
     * through the Design.
     */
    public void resolveVariables(Design design) throws Exception {
        if (objectiveType != null && !objectiveType.trim().equals("")) {
            resolvedObjectiveType = design.resolveNumberVariable(objectiveType);
        }
        if (objectiveWeight != null && !objectiveWeight.trim().equals("")) {
            resolvedObjectiveWeight = design.resolveNumberVariable(objectiveWeight);
        }
        if (objectiveParameter != null && !objectiveParameter.trim().equals("")) {
            resolvedObjectiveParameter = design.resolveNumberVariable(objectiveParameter);
        }
        if (objectiveSecondParameter != null && !objectiveSecondParameter.trim().equals("")) {
            resolvedObjectiveSecondParameter = design.resolveNumberVariable(objectiveSecondParameter);
        }
    }
}
