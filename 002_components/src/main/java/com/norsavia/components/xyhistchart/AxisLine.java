/*
 * Holds the settings of one line drawn on a chart axis: the variable it follows, a display name,
 * which axis (X_AXIS or Y_AXIS) and its color, plus a current value kept out of serialization.
 * Changing that value through setValue reports it to one listener as a property change named
 * "value".
 */
package com.norsavia.components.xyhistchart;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;

public class AxisLine implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    public static int X_AXIS = 0;
    public static int Y_AXIS = 1;

    private String variable = "";
    private String displayName = "";
    private int axis = X_AXIS;
    private Color color = Color.black;

    /**
     * Uses Object.clone, so the copy is shallow: it shares the same Color, and the transient value
     * and listener are copied as well.
     */
    public AxisLine getClone() throws CloneNotSupportedException {
        return (AxisLine)clone();
    }

    public AxisLine() {
        super();
    }

    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getAxis() {
        return axis;
    }

    public void setAxis(int axis) {
        this.axis = axis;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    private transient Double value = null;

    public void setValue(Double val) {
        Double oldValue = value;
        value = val;

        boolean notify = true;
        // An event fires unless old and new are both non-null and equal, so setting null over null
        // still fires, with both values null.
        if(val != null && oldValue != null && val.equals(oldValue)) notify = false;

        if(listener != null && notify) {
            listener.propertyChange(new PropertyChangeEvent(this,"value",oldValue,value));
        }
    }

    public Double getValue() {
        return value;
    }

    private transient PropertyChangeListener listener = null;

    /**
     * Only one listener is kept; each call replaces the previous one, and null stops
     * notifications.
     */
    public void setListener(PropertyChangeListener listener) {
        this.listener = listener;
    }
}
