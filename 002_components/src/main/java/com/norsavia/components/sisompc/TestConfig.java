/*
 * Holds the settings of one SISO MPC test. For the manipulated variable these are steady state,
 * deadband, limits and maximum rate of change; for the controlled variable, steady state,
 * objective type and two objective parameters. SISOMpcTestDialog fills its form from this object
 * and writes every field back before each run.
 */
package com.norsavia.components.sisompc;

import java.io.Serializable;

public class TestConfig implements Serializable {
    /**
     * A fixed version id keeps serialized forms compatible as long as the field layout stays the
     * same.
     */
    private static final long serialVersionUID = 1L;

    private double mvSteadyState, mvDeadband, mvControlMin, mvControlMax, mvMaxRateOfChange;
    private double cvSteadyState;
    /**
     * An index into the dialog's combo entries: 0 None, 1 Maximize, 2 Minimize, 3 Setpoint, 4
     * Range.
     */
    private int cvTargetType;
    /**
     * The dialog reads parameter 1 for Setpoint and Range and parameter 2 only for Range;
     * otherwise it stores 0.0.
     */
    private double cvObjParam1, cvObjParam2;

    public double getMvSteadyState() {
        return mvSteadyState;
    }

    public void setMvSteadyState(double mvSteadyState) {
        this.mvSteadyState = mvSteadyState;
    }

    public double getMvDeadband() {
        return mvDeadband;
    }

    public void setMvDeadband(double mvDeadband) {
        this.mvDeadband = mvDeadband;
    }

    public double getMvControlMin() {
        return mvControlMin;
    }

    public void setMvControlMin(double mvControlMin) {
        this.mvControlMin = mvControlMin;
    }

    public double getMvControlMax() {
        return mvControlMax;
    }

    public void setMvControlMax(double mvControlMax) {
        this.mvControlMax = mvControlMax;
    }

    public double getMvMaxRateOfChange() {
        return mvMaxRateOfChange;
    }

    public void setMvMaxRateOfChange(double mvMaxRateOfChange) {
        this.mvMaxRateOfChange = mvMaxRateOfChange;
    }

    public double getCvSteadyState() {
        return cvSteadyState;
    }

    public void setCvSteadyState(double cvSteadyState) {
        this.cvSteadyState = cvSteadyState;
    }

    public int getCvTargetType() {
        return cvTargetType;
    }

    public void setCvTargetType(int cvTargetType) {
        this.cvTargetType = cvTargetType;
    }

    public double getCvObjParam1() {
        return cvObjParam1;
    }

    public void setCvObjParam1(double cvObjParam1) {
        this.cvObjParam1 = cvObjParam1;
    }

    public double getCvObjParam2() {
        return cvObjParam2;
    }

    public void setCvObjParam2(double cvObjParam2) {
        this.cvObjParam2 = cvObjParam2;
    }
}
