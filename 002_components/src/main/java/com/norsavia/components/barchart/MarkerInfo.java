/*
 * Describes one horizontal marker line on a bar chart: the label, the variable whose value places
 * it, the axis it belongs to, and how the line and label are drawn. The no-argument constructor
 * keeps every default, the two-string constructor sets only the label and variable, and the copy
 * constructor copies all nine fields. equals and hashCode both use those same nine fields, so
 * copies compare equal and hash alike.
 */
package com.norsavia.components.barchart;

import com.norsavia.utils.ui.LineType;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;
import java.util.Objects;

/**
 * Serializable definition of one horizontal marker line of a bar chart: its label, the number
 * variable giving its value, the range axis it is drawn against, and how the line and its label
 * look.
 */
public class MarkerInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Leaves every field at its default: empty name and variable, axis 0, a blue dashed line of
	 * width 2, and a plain sans-serif label at size 12.
	 */
	public MarkerInfo() {
	}

	/**
	 * Only the label and variable are set here; the axis and the look keep the defaults declared
	 * below.
	 */
	public MarkerInfo(String name, String variable) {
		this.name = name;
		this.variable = variable;
	}

	/**
	 * Copy constructor. Color is immutable, so the instance is shared.
	 */
	public MarkerInfo(MarkerInfo from) {
		// Every field is copied, so a new field must be added here as well as to equals and
		// hashCode, or copies will lose it.
		this.name = from.name;
		this.variable = from.variable;
		this.axisIndex = from.axisIndex;
		this.lineColor = from.lineColor;
		this.lineType = from.lineType;
		this.lineWidth = from.lineWidth;
		this.labelFontName = from.labelFontName;
		this.labelFontStyle = from.labelFontStyle;
		this.labelFontSize = from.labelFontSize;
	}

	/** The label drawn at the line. */
	private String name = "";
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	/** A number variable; its value places the line. */
	private String variable = "";
	public String getVariable() { return variable; }
	public void setVariable(String variable) { this.variable = variable; }

	/** Index into the chart's axes; the line is drawn only when bars use that axis. */
	private int axisIndex = 0;
	public int getAxisIndex() { return axisIndex; }
	public void setAxisIndex(int axisIndex) { this.axisIndex = axisIndex; }

	/** Colour of the line and of its label. */
	private Color lineColor = Color.blue;
	public Color getLineColor() { return lineColor; }
	public void setLineColor(Color lineColor) { this.lineColor = lineColor; }

	private LineType lineType = LineType.DASHED;
	public LineType getLineType() { return lineType; }
	public void setLineType(LineType lineType) { this.lineType = lineType; }

	private int lineWidth = 2;
	public int getLineWidth() { return lineWidth; }
	public void setLineWidth(int lineWidth) { this.lineWidth = lineWidth; }

	private String labelFontName = Font.SANS_SERIF;
	public String getLabelFontName() { return labelFontName; }
	public void setLabelFontName(String labelFontName) { this.labelFontName = labelFontName; }

	/** Font.PLAIN, Font.BOLD, Font.ITALIC or BOLD|ITALIC. */
	private int labelFontStyle = Font.PLAIN;
	public int getLabelFontStyle() { return labelFontStyle; }
	public void setLabelFontStyle(int labelFontStyle) { this.labelFontStyle = labelFontStyle; }

	private int labelFontSize = 12;
	public int getLabelFontSize() { return labelFontSize; }
	public void setLabelFontSize(int labelFontSize) { this.labelFontSize = labelFontSize; }

	/**
	 * Two markers are equal only when all nine fields match, so markers that differ only in colour
	 * or font size are unequal. Name, variable, colour and font name go through Objects.equals, so
	 * a null in both markers still counts as a match. Because the check uses instanceof, an
	 * instance of a subclass can equal a plain MarkerInfo.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MarkerInfo)) return false;
		MarkerInfo oth = (MarkerInfo) obj;
		return Objects.equals(name, oth.name) && Objects.equals(variable, oth.variable) && axisIndex == oth.axisIndex
				&& Objects.equals(lineColor, oth.lineColor) && lineType == oth.lineType && lineWidth == oth.lineWidth
				&& Objects.equals(labelFontName, oth.labelFontName) && labelFontStyle == oth.labelFontStyle
				&& labelFontSize == oth.labelFontSize;
	}

	/**
	 * Hashes the same nine fields that equals compares, so equal markers always hash alike; any
	 * field added to equals must be added here too.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(name, variable, axisIndex, lineColor, lineType, lineWidth, labelFontName, labelFontStyle, labelFontSize);
	}
}
