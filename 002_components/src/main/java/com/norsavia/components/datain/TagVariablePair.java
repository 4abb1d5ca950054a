/*
 * Serializable link between a named tag (group plus tag name) and a design variable, carrying
 * value type, critical flag, status text, timestamp variable and description. Stored names are
 * trimmed by the setters and again by readResolve after deserialization. The transient fields hold
 * runtime state: resolveVariable and resolveGroupAndTagName fill them from a Design, and until
 * then the resolved getters return the raw names. designComponentNameChanged rewrites the stored
 * names when a design component is renamed.
 */
package com.norsavia.components.datain;

import com.norsavia.design.Design;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.utils.IMessageWithVariables;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.design.variables.IResolvedNumberArrayVariable;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.design.variables.IResolvedStringArrayVariable;
import com.norsavia.design.variables.IResolvedStringVariable;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;

public class TagVariablePair implements Serializable {

    private static final long serialVersionUID = 1L;

    private String groupName;
    private String tagName;
    private String variableName;

    public TagVariablePair() { }

    /**
     * Only persisted settings are copied; the transient resolved fields start empty, so a copy
     * must be resolved again before use.
     */
    public TagVariablePair(TagVariablePair from) {
        groupName = from.getGroupName();
        tagName = from.getTagName();
        variableName = from.getVariableName();
        critical = from.isCritical();
        status = from.status;
        valueType = from.valueType;
        timestampVariable = from.timestampVariable;
        description = from.description;
    }

    public TagVariablePair(String groupName, String tagName) {
        this.groupName = groupName;
        this.tagName = tagName;
        // Every character outside letters and digits becomes an underscore, so "Flow.Rate 1" gives
        // the variable name "Flow_Rate_1".
        variableName = tagName.replaceAll("[^a-zA-Z0-9]", "_");
    }

    public TagVariablePair(String groupName, String tagName, String variableName) {
        this.groupName = groupName;
        this.tagName = tagName;
        this.variableName = variableName;
    }

    /**
     * Java serialization calls this after reading an object; it trims stored names and returns the
     * same instance.
     */
    private Object readResolve() {
        if (groupName != null) groupName = groupName.trim();
        if (tagName != null) tagName = tagName.trim();
        if (variableName != null) variableName = variableName.trim();
        return this;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        // Setters trim their input, so passing null throws NullPointerException.
        this.groupName = groupName.trim();
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName.trim();
    }

    public String getVariableName() {
        return variableName;
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName.trim();
    }

    public String getGroupTagName() {
        // Joins group and tag with '#', for example "Plant" and "Temp" give "Plant#Temp".
        return groupName + '#' + tagName;
    }

    /**
     * Holds 0 to 3 as listed in resolveVariable; the table model also uses it as an index into the
     * value type names.
     */
    private byte valueType = 0;

    public byte getValueType() {
        return valueType;
    }

    public void setValueType(byte valueType) {
        this.valueType = valueType;
    }

    protected boolean critical = false;

    public boolean isCritical() {
        return critical;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    /**
     * resolveVariable passes this text to resolveNumberVariable whenever it is not blank, starting
     * from the default "0".
     */
    protected String status = "0";

    private String timestampVariable;
    private String description;

    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = status;
    }

    public String getTimestampVariable() {
        return timestampVariable;
    }

    public void setTimestampVariable(String timestampVariable) {
        this.timestampVariable = timestampVariable;
    }

    public String getDescription() {
        if (description == null) return "";
        return description;
    }

    public void setDescription(String description) {
        // Blank or whitespace-only text is stored as null, and getDescription reports null as "",
        // so equals treats both the same.
        this.description = description == null || description.trim().isEmpty() ? null : description.trim();
    }

    /**
     * Group and tag names are updated as message text, while the variable, status and timestamp
     * fields are updated as variable references.
     */
    public void designComponentNameChanged(String oldName, String newName) {
        groupName = IMessageWithVariables.updateComponentName(groupName, oldName, newName);
        tagName = IMessageWithVariables.updateComponentName(tagName, oldName, newName);
        variableName = VariableUtilities.updateVariableComponentName(variableName, oldName, newName);
        status = VariableUtilities.updateVariableComponentName(status, oldName, newName);
        timestampVariable = VariableUtilities.updateVariableComponentName(timestampVariable, oldName, newName);
    }

    /**
     * Transient fields are not serialized, so after deserialization they are null or 0 until the
     * resolve methods run; this class never sets variable or index.
     */
    public transient DesignVariable variable;
    public transient int index;

    /**
     * for all variables if linked to variables in design
     */
    public transient IResolvedNumberVariable resolvedValueVariable;
    public transient IResolvedStringVariable resolvedStringValueVariable;
    public transient IResolvedNumberArrayVariable resolvedArrayValueVariable;
    public transient IResolvedStringArrayVariable resolvedStringArrayValueVariable;

    public transient IResolvedNumberVariable resolvedStatusVariable;
    public transient IResolvedNumberVariable resolvedTimestampVariable;

    public transient IMessageWithVariables groupNameResolver;
    public transient IMessageWithVariables tagNameResolver;

    /**
     * Only one of the four value fields is set, chosen by valueType; any other value leaves all
     * four unset. Failures resolving the value or the status propagate to the caller.
     */
    public void resolveVariable(Design design) throws Exception {
        if (variableName != null && !variableName.trim().equals("")) {
            // value type: 0 number, 1 number array, 2 string, 3 string array
            switch (valueType) {
                case 0: { resolvedValueVariable = design.resolveNumberVariable(variableName); break; }
                case 1: { resolvedArrayValueVariable = design.resolveNumberArrayVariable(variableName); break; }
                case 2: { resolvedStringValueVariable = design.resolveStringVariable(variableName); break; }
                case 3: { resolvedStringArrayValueVariable = design.resolveStringArrayVariable(variableName); break; }
            }
        }
        if (status != null && !status.trim().equals("")) {
            resolvedStatusVariable = design.resolveNumberVariable(status);
        }
        if (timestampVariable != null && !timestampVariable.trim().equals("")) {
            // A timestamp variable that fails to resolve is ignored and leaves
            // resolvedTimestampVariable null.
            try {
                resolvedTimestampVariable = design.resolveNumberVariable(timestampVariable);
            }
            catch (Exception ignored) { }
        }
    }

    /**
     * After this runs, getResolvedGroupName and getResolvedTagName return the resolved text
     * instead of the raw names.
     */
    public void resolveGroupAndTagName(Design design) {
        groupNameResolver = IMessageWithVariables.create(groupName);
        groupNameResolver.resolve(design);
        tagNameResolver = IMessageWithVariables.create(tagName);
        tagNameResolver.resolve(design);
    }

    public String getResolvedGroupName() {
        if (groupNameResolver != null) return groupNameResolver.getResolvedMessage();
        return groupName;
    }

    public String getResolvedTagName() {
        if (tagNameResolver != null) return tagNameResolver.getResolvedMessage();
        return tagName;
    }

    public boolean equals(Object other) {
        if (!(other instanceof TagVariablePair bPair)) return false;
        return TextUtils.equals(groupName, bPair.groupName)
                && TextUtils.equals(tagName, bPair.tagName)
                && TextUtils.equals(variableName, bPair.variableName)
                && TextUtils.equals(status, bPair.status)
                && valueType == bPair.valueType
                && critical == bPair.critical
                && getDescription().equals(bPair.getDescription());
    }

    /**
     * Substring test against "group#tag", the variable name and the timestamp variable, each
     * lowercased before comparison.
     */
    public boolean matchesKey(String key) {
        return getGroupTagName().toLowerCase().contains(key) ||
                getVariableName().toLowerCase().contains(key) ||
                (timestampVariable != null && timestampVariable.toLowerCase().contains(key));
    }
}
