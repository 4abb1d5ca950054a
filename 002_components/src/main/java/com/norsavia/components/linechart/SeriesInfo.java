/*
 * Holds the display settings of one chart line: the variable it plots, its label, line width and
 * type, color, axis index, and point visibility, fill, shape and size. Defaults are set where each
 * field is declared. The copy constructor, equals, hashCode and compareTo each cover all eleven
 * fields. So two lines for the same variable that differ only in color are unequal and sort apart.
 * toString gives the text shown for the line.
 */
package com.norsavia.components.linechart;

import com.norsavia.utils.ui.ChartPointType;
import com.norsavia.utils.ui.LineType;

import java.awt.Color;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

/**
 * Class describing a single series (line) in a line chart.
 * 
 */
public class SeriesInfo implements Serializable, Comparable<SeriesInfo> {
    private static final long serialVersionUID = 1L;

    /**
     * Keeps every default: empty label and variable, black color, width 2, plain line, no points.
     */
    public SeriesInfo() {

    }

    /**
     * Uses the variable name as both label and variable, so toString returns the name alone.
     */
    public SeriesInfo(String variable) {
        this.label = variable;
        this.variable = variable;
    }
    
    /**
     * Copies the fields one by one. The Color and enum values are shared, which is harmless since
     * they are not changed in place.
     */
    public SeriesInfo(SeriesInfo from) {
        this.label = from.label;
        this.variable = from.variable;
        this.lineType = from.lineType;
        this.color = from.color;
        this.lineWidth = from.lineWidth;
        this.axisIndex = from.axisIndex;
        this.lineVisible = from.lineVisible;
        this.pointVisible = from.pointVisible;
        this.pointFilled = from.pointFilled;
        this.pointType = from.pointType;
        this.pointSize = from.pointSize;
    }

    /**
     * If this is blank or equals the variable, toString shows only the variable.
     */
    private String label = "";

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
    
    /**
     * LineChartDataset matches this name case-insensitively against incoming variable names to
     * find this line's column.
     */
    private String variable = "";

    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    /**
     * The renderer passes this value to the line type's getStroke to build the stroke.
     */
    private int lineWidth = 2;

    public int getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    private java.awt.Color color = new Color(0, 0, 0);

    public java.awt.Color getColor() {
        return color;
    }

    public void setColor(java.awt.Color color) {
        this.color = color;
    }

    private LineType lineType = LineType.PLAIN;

    public LineType getLineType() {
        return lineType;
    }

    public void setLineType(LineType lineType) {
        this.lineType = lineType;
    }

    private int axisIndex = 0;

    public int getAxisIndex() {
        return axisIndex;
    }

    public void setAxisIndex(int axisIndex) {
        this.axisIndex = axisIndex;
    }
    
    private boolean lineVisible = true;

    public boolean isLineVisible() {
        return lineVisible;
    }

    public void setLineVisible(boolean lineVisible) {
        this.lineVisible = lineVisible;
    }
    
    /**
     * Off by default. The renderer applies pointType, pointSize and pointFilled only when this is
     * true.
     */
    private boolean pointVisible = false;

    public boolean isPointVisible() {
        return pointVisible;
    }

    public void setPointVisible(boolean pointVisible) {
        this.pointVisible = pointVisible;
    }
    
    private boolean pointFilled = true;

    public boolean isPointFilled() {
        return pointFilled;
    }

    public void setPointFilled(boolean pointFilled) {
        this.pointFilled = pointFilled;
    }
    
    private ChartPointType pointType = ChartPointType.SQUARE;

    public ChartPointType getPointType() {
        return pointType;
    }

    public void setPointType(ChartPointType pointType) {
        this.pointType = pointType;
    }
    
    private int pointSize = 5;

    public int getPointSize() {
        return pointSize;
    }

    public void setPointSize(int pointSize) {
        this.pointSize = pointSize;
    }

    @Override
    public boolean equals(Object obj) {
        // Stops at the first field that differs. Enums are compared by identity and color by
        // Color.equals, so color must be non-null here.
        if (!(obj instanceof SeriesInfo))
            return false;
        if (label != null && !label.equals(((SeriesInfo)obj).label))
            return false;
        if (variable != null && !variable.equals(((SeriesInfo)obj).variable))
            return false;
        if (lineWidth != ((SeriesInfo)obj).lineWidth)
            return false;
        if (!color.equals(((SeriesInfo)obj).color))
            return false;
        if (lineType != ((SeriesInfo)obj).lineType)
            return false;
        if (axisIndex != ((SeriesInfo)obj).axisIndex)
            return false;
        if (lineVisible != ((SeriesInfo)obj).lineVisible)
            return false;
        if (pointVisible != ((SeriesInfo)obj).pointVisible)
            return false;
        if (pointFilled != ((SeriesInfo)obj).pointFilled)
            return false;
        if (pointType != ((SeriesInfo)obj).pointType)
            return false;
        if (pointSize != ((SeriesInfo)obj).pointSize)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Each field is boxed and folded in with the multiplier 61. Fields that equals finds equal
        // therefore give equal hashes.
        int hash = 7;
        hash = 61 * hash + Objects.hashCode(this.label);
        hash = 61 * hash + Objects.hashCode(this.variable);
        hash = 61 * hash + Objects.hashCode(this.lineWidth);
        hash = 61 * hash + Objects.hashCode(this.color);
        hash = 61 * hash + Objects.hashCode(this.lineType);
        hash = 61 * hash + Objects.hashCode(this.axisIndex);
        hash = 61 * hash + Objects.hashCode(this.lineVisible);
        hash = 61 * hash + Objects.hashCode(this.pointVisible);
        hash = 61 * hash + Objects.hashCode(this.pointFilled);
        hash = 61 * hash + Objects.hashCode(this.pointType);
        hash = 61 * hash + Objects.hashCode(this.pointSize);
        return hash;
    }
    
    /**
     * Returns 0 only when every field matches. It compares label and variable as strings, then
     * each other field in turn, and returns the first difference found.
     */
    @Override
    public int compareTo(SeriesInfo o) {
        // For example, "A"/"Flow" against "A"/"Temp" ties on label and then returns a negative
        // value from the variable comparison.
        int retval = compareText(label, o.label);
        if (retval == 0)
            retval = compareText(variable, o.variable);
        if (retval == 0)
            retval = Integer.compare(lineWidth, o.lineWidth);
        if (retval == 0)
            retval = Integer.compare(color.getRGB(), o.color.getRGB());
        if (retval == 0)
            retval = Objects.compare(lineType, o.lineType, Comparator.nullsFirst(Comparator.naturalOrder()));
        if (retval == 0)
            retval = Integer.compare(axisIndex, o.axisIndex);
        if (retval == 0)
            retval = Boolean.compare(lineVisible, o.lineVisible);
        if (retval == 0)
            retval = Boolean.compare(pointVisible, o.pointVisible);
        if (retval == 0)
            retval = Boolean.compare(pointFilled, o.pointFilled);
        if (retval == 0)
            retval = Objects.compare(pointType, o.pointType, Comparator.nullsFirst(Comparator.naturalOrder()));
        if (retval == 0)
            retval = Integer.compare(pointSize, o.pointSize);
        return retval;
    }

    /**
     * Non-null strings compare lexically. A null sorts before any string: Boolean.compare(false,
     * true) gives -1. Two nulls compare as equal.
     */
    private static int compareText(String a, String b) {
        if (a != null && b != null)
            return a.compareTo(b);
        return Boolean.compare(a != null, b != null);
    }
    
    @Override
    public String toString() {
        // Label "Pump" with variable "P1" gives "Pump - P1", while label "P1" with variable "P1"
        // gives just "P1".
        if (label.trim().equals("") || label.trim().equals(variable))
            return variable;
        return label+" - "+variable;
    }

    

}
