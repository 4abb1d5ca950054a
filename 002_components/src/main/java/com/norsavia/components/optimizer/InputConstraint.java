/*
 * Holds one optimizer input's settings as text expressions: the bounds, the fixed flag, the fixed
 * and current values, the significance threshold and the distance penalty. Each expression is
 * evaluated against a Design. resolveVariables caches a resolved handle for each non-blank
 * expression in transient fields. Each numeric getter then reads that handle, or, except for the
 * distance penalty, asks the Design to evaluate the text, and throws when the result has status 2
 * or a value DoubleMath.IsBad rejects. readResolve repairs deserialized objects, and
 * designComponentNameChanged rewrites every expression after a component rename while leaving the
 * cached handles as they were.
 */
package com.norsavia.components.optimizer;

import com.norsavia.design.Design;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class InputConstraint implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    public InputConstraint() {

    }


    /**
     * Bounds become text by string concatenation, so 0.5 is stored as "0.5" and can later be
     * edited into an expression. The defaults set here ("3.0", "" and "0") differ in form from the
     * field initializers ("3", "" and "0.0").
     */
    public InputConstraint(String name, double lowerBound, double upperBound) {
        this.name = name;
        this.min = "" + lowerBound;
        this.max = "" + upperBound;

        this.minPercentChangeForSignificance = "3.0";
        this.currentValue = "";
        distancePenalty="0";
    }
    
    /**
     * Copies every setting except name, so the target keeps its own identity. A blank source
     * distance penalty is stored as "0" instead.
     */
    public void initialize(InputConstraint from)
    {
      this.min=from.min;
      this.max=from.max;
      this.minPercentChangeForSignificance=from.minPercentChangeForSignificance;
      this.fixed=from.fixed;
      this.inputFixed=from.inputFixed;
      this.fixedValue=from.fixedValue;
      this.currentValue=from.currentValue;
      if (from.distancePenalty.equals("")) this.distancePenalty="0";
      else this.distancePenalty=from.distancePenalty; 
    }

    /**
     * Runs during Java deserialization. Fields that came back null get defaults, but
     * distancePenalty becomes "" rather than "0". Resolution then skips that blank field, so
     * getDistancePenaltyValue returns 0.0.
     */
    private Object readResolve() 
    {
        // The name is trimmed so stored names with stray spaces still match.
        name = name.trim();

        if (minPercentChangeForSignificance==null) minPercentChangeForSignificance="3.0";
        if (currentValue==null) currentValue="";
        if (fixedValue==null) fixedValue="";
        if (distancePenalty==null) distancePenalty="";

        // A stored fixed value is migrated into the current value
        if (!fixedValue.equals(""))
        {
          currentValue=fixedValue;
          fixedValue="";      
        }
        
         return this;
    }

    protected String name;
    protected String min;
    protected String max;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMin() {
        return min;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public String getMax() {
        return max;
    }

    public void setMax(String max) {
        this.max = max;
    }

    /**
     * This field is transient, so a deserialized object always has false here, yet equals still
     * compares it.
     */
    protected transient boolean fixed = false;

    @Deprecated
    public boolean isFixed() {
        return fixed;
    }

    @Deprecated
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }
    /**
     * This expression is read by isInputFixedValue, where a value above 0.5 means fixed. The
     * default "0" therefore means free.
     */
    protected String inputFixed="0";
    
    public String getInputFixed() {
      return inputFixed;
    }

    public void setInputFixed(String inputFixed) {
      this.inputFixed = inputFixed;
    }

    /**
     * Kept only for older data. readResolve moves any non-blank value into currentValue and clears
     * this field.
     */
    protected String fixedValue = "";

    public String getFixedValue() {
        return fixedValue;
    }

    public void setFixedValue(String fixedValue) {
        this.fixedValue = fixedValue;
    }

    /**
     * Minimum percent change required for the optimizer to assume
     * that the change is significant.
     */
    protected String minPercentChangeForSignificance = "3";

    public String getMinPercentChangeForSignificance() {
        return minPercentChangeForSignificance;
    }

    public void setMinPercentChangeForSignificance(String minPercentChangeForSignificance) {
        this.minPercentChangeForSignificance = minPercentChangeForSignificance;
    }

    /**
     * The current value of this input used by the optimizer.
     */
    protected String currentValue = "";

    public String getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(String currentValue) {
        this.currentValue = currentValue;
    }


    /**
     * The distance penalty for this input
     */
    protected String distancePenalty = "0.0";

    public String getDistancePenalty() {
        return distancePenalty;
    }

    public void setDistancePenalty(String distancePenalty) {
        this.distancePenalty = distancePenalty;
    }

    /*
     * Transient information
     */
    transient IResolvedNumberVariable resolvedMin;
    /**
     * These handles stay null until resolveVariables runs and are not serialized. A handle set by
     * an earlier call remains in place even if its field is later blanked.
     */
    transient IResolvedNumberVariable resolvedMax;
    transient IResolvedNumberVariable resolvedIsFixed;
    transient IResolvedNumberVariable resolvedFixedValue;
    transient IResolvedNumberVariable resolvedCurrentValue;
    transient IResolvedNumberVariable resolvedMinPercentChange;
    transient IResolvedNumberVariable resolvedDistancePenalty;

    /**
     * Rewrites component references inside each expression. Cached handles are not refreshed here,
     * so resolveVariables must run again for the getters to see the new names.
     */
    public void designComponentNameChanged(String oldName, String newName) {
        min = VariableUtilities.updateVariableComponentName(min, oldName, newName);
        max = VariableUtilities.updateVariableComponentName(max, oldName, newName);
        inputFixed = VariableUtilities.updateVariableComponentName(inputFixed, oldName, newName);
        fixedValue = VariableUtilities.updateVariableComponentName(fixedValue, oldName, newName);
        currentValue = VariableUtilities.updateVariableComponentName(currentValue, oldName, newName);
        minPercentChangeForSignificance = VariableUtilities.updateVariableComponentName(minPercentChangeForSignificance, oldName, newName);
        distancePenalty = VariableUtilities.updateVariableComponentName(distancePenalty, oldName, newName);
    }

    /**
     * Null or blank expressions are skipped and leave their handle null. For those, each getter
     * falls back to evaluating the text through the Design on every call, except
     * getDistancePenaltyValue, which returns 0.
     */
    public void resolveVariables(Design design) throws Exception {
        if (min != null && !min.trim().equals("")) {
            resolvedMin = design.resolveNumberVariable(min);
        }
        if (max != null && !max.trim().equals("")) {
            resolvedMax = design.resolveNumberVariable(max);
        }
        if (inputFixed != null && !inputFixed.trim().equals("")) {
            resolvedIsFixed = design.resolveNumberVariable(inputFixed);
        }
        if (fixedValue != null && !fixedValue.trim().equals("")) {
            resolvedFixedValue = design.resolveNumberVariable(fixedValue);
        }
        if (currentValue != null && !currentValue.trim().equals("")) {
            resolvedCurrentValue = design.resolveNumberVariable(currentValue);
        }
        if (minPercentChangeForSignificance != null && !minPercentChangeForSignificance.trim().equals("")) {
            resolvedMinPercentChange = design.resolveNumberVariable(minPercentChangeForSignificance);
        }
        if (distancePenalty != null && !distancePenalty.trim().equals("")) {
            resolvedDistancePenalty = design.resolveNumberVariable(distancePenalty);
        }
    }

    /**
     * Prefers the cached handle. Otherwise the Design evaluates the min text on this call. A
     * status of 2 or a bad double raises an Exception naming the expression.
     */
    public double getMinDoubleValue(Design design) throws Exception {
        com.norsavia.common.Data retval;

        if (resolvedMin != null) {
            retval = resolvedMin.getNumberValue();
        } else {
            retval = design.getNumberVariableValue(min);
        }

        if ((retval.getStatus() == 2) ||
                com.norsavia.utils.DoubleMath.IsBad(retval.getDoubleValue())) {
            throw new Exception("Variable " + min + " is bad.");
        }

        return retval.getDoubleValue();
    }

    /**
     * Mirrors getMinDoubleValue for the upper bound expression.
     */
    public double getMaxDoubleValue(Design design) throws Exception {
        com.norsavia.common.Data retval;

        if (resolvedMax != null) {
            retval = resolvedMax.getNumberValue();
        } else {
            retval = design.getNumberVariableValue(max);
        }

        if ((retval.getStatus() == 2) ||
                com.norsavia.utils.DoubleMath.IsBad(retval.getDoubleValue())) {
            throw new Exception("Variable " + max + " is bad.");
        }

        return retval.getDoubleValue();
    }

    /**
     * The indicator is treated as a boolean by threshold. For example, 1 gives true, while 0 and
     * 0.5 both give false, because the test is strictly greater than 0.5.
     */
    public boolean isInputFixedValue(Design design) throws Exception {
        com.norsavia.common.Data fix;

        if (resolvedIsFixed != null) {
            fix = resolvedIsFixed.getNumberValue();
        } else {
            fix = design.getNumberVariableValue(inputFixed);
        }

        if ((fix.getStatus() == 2) ||
                com.norsavia.utils.DoubleMath.IsBad(fix.getDoubleValue())) {
            throw new Exception("Input Fixed indicator Variable " + inputFixed + " is bad.");
        }

        double val = fix.getDoubleValue();
        return val > 0.5;
    }

    /**
     * @deprecated Use isInputFixedValue
     * @param design The Design
     * @return The value
     * @throws Exception If there is a problem
     */
    @Deprecated
    public double getFixedDoubleValue(Design design) throws Exception {
        com.norsavia.common.Data retval;

        if (resolvedFixedValue != null) {
            retval = resolvedFixedValue.getNumberValue();
        } else {
            retval = design.getNumberVariableValue(fixedValue);
        }

        if ((retval.getStatus() == 2) ||
                com.norsavia.utils.DoubleMath.IsBad(retval.getDoubleValue())) {
            throw new Exception("Variable " + fixedValue + " is bad.");
        }

        return retval.getDoubleValue();
    }

    /**
     * Same lookup and checks as the other getters, applied to currentValue. This includes values
     * that readResolve migrated from fixedValue.
     */
    public double getCurrentValue(Design design) throws Exception {
        com.norsavia.common.Data retval;

        if (resolvedCurrentValue != null) {
            retval = resolvedCurrentValue.getNumberValue();
        } else {
            retval = design.getNumberVariableValue(currentValue);
        }

        if ((retval.getStatus() == 2) ||
                com.norsavia.utils.DoubleMath.IsBad(retval.getDoubleValue())) {
            throw new Exception("Variable " + currentValue + " is bad.");
        }

        return retval.getDoubleValue();
    }

    /**
     * Package-private. It returns the threshold as the raw number in the expression, for example
     * 3.0 for "3.0".
     */
    double getMinPercentChangeValue(Design design) throws Exception {
        com.norsavia.common.Data retval;

        if (resolvedMinPercentChange != null) {
            retval = resolvedMinPercentChange.getNumberValue();
        } else {
            retval = design.getNumberVariableValue(minPercentChangeForSignificance);
        }

        if ((retval.getStatus() == 2) ||
                com.norsavia.utils.DoubleMath.IsBad(retval.getDoubleValue())) {
            throw new Exception("Variable " + minPercentChangeForSignificance + " is bad.");
        }

        return retval.getDoubleValue();
    }

    /**
     * Takes no Design and has no text fallback. Without a handle from resolveVariables, the
     * penalty always counts as 0.0, even when the text holds a number.
     */
    double getDistancePenaltyValue() throws Exception {
        if (resolvedDistancePenalty == null) {
            return 0.0;
        }

        com.norsavia.common.Data retval = resolvedDistancePenalty.getNumberValue();

        if ((retval.getStatus() == 2) ||
                com.norsavia.utils.DoubleMath.IsBad(retval.getDoubleValue())) {
            throw new Exception("Variable " + distancePenalty + " is bad.");
        }

        return retval.getDoubleValue();
    }

    /**
     * The name is always added first. The other expressions are added only when non-blank, in the
     * order current, fixed, input-fixed, min, max, penalty. The significance threshold is never
     * included.
     */
    public ArrayList<String> getSearchKeywords() {
        ArrayList<String> retval = new ArrayList<String>();

        retval.add(name);

        if (currentValue != null && !currentValue.trim().equals("")) {
            retval.add(currentValue);
        }
        if (fixedValue != null && !fixedValue.trim().equals("")) {
            retval.add(fixedValue);
        }
        if (inputFixed!= null && !inputFixed.trim().equals("")) {
            retval.add(inputFixed);
        }

        if (min != null && !min.trim().equals("")) {
            retval.add(min);
        }
        if (max != null && !max.trim().equals("")) {
            retval.add(max);
        }

        if (distancePenalty != null && !distancePenalty.trim().equals("")) {
            retval.add(distancePenalty);
        }

        return retval;
    }

    /**
     * Compares the stored text of every setting plus the transient fixed flag. The cached handles
     * are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof InputConstraint)) {
            return false;
        }

        InputConstraint oth = (InputConstraint) obj;

        return (TextUtils.equals(currentValue, oth.currentValue) &&
                fixed == oth.fixed &&
                TextUtils.equals(fixedValue, oth.fixedValue) &&
                TextUtils.equals(inputFixed, oth.inputFixed) &&
                TextUtils.equals(max, oth.max) &&
                TextUtils.equals(min, oth.min) &&
                TextUtils.equals(minPercentChangeForSignificance, oth.minPercentChangeForSignificance) &&
                TextUtils.equals(distancePenalty, oth.distancePenalty) &&
                TextUtils.equals(name, oth.name));
    }
}
