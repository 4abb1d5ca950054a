package com.norsavia.components.pythoncall;

import java.io.Serializable;

/**
 * This class encapsulates a reference to an environment variable. It allows
 * configuring the variable parts needed to start the Python server.
 */
public class EnvVar implements Serializable {

    /**
     * Constructor
     */
    public EnvVar() {

    }

    /**
     * Copy constructor
     *
     * @param from Variable to copy.
     */
    public EnvVar(EnvVar from) {
        // Strings are immutable, so later setter calls on either object never affect the other. A
        // null argument throws NullPointerException.
        this.variableName = from.variableName;
        this.variableValue = from.variableValue;
        this.passwordValue = from.passwordValue;
    }

    /**
     * Name and value default to an empty string rather than null, although the setters accept
     * null.
     */
    private String variableName = "";

    /**
     * This is the variable name of the property.
     *
     * @return The variable name.
     */
    public String getVariableName() {
        return variableName;
    }

    /**
     * This is the variable name of the property
     *
     * @param variableName New variable name.
     */
    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }
    private String variableValue = "";
    /**
     * Defaults to false, meaning a plain, unmasked value.
     */
    private boolean passwordValue;

    /**
     * This is the variable value of the property.
     *
     * @return The variable value.
     */
    public String getVariableValue() {
        return variableValue;
    }

    /**
     * Set the variable value of the property.
     *
     * @param variableValue New variable value.
     */
    public void setVariableValue(String variableValue) {
        this.variableValue = variableValue;
    }

    /**
     * Is the value a password value.
     *
     * @return Is the value a password value.
     */
    public boolean isPasswordValue() {
        return passwordValue;
    }

    /**
     * Set if the value is a password value.
     *
     * @param passwordValue Is the value a password value.
     */
    public void setPasswordValue(boolean passwordValue) {
        this.passwordValue = passwordValue;
    }
}
