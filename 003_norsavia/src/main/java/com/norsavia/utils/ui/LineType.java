/*
 * Each constant carries a label, returned by toString, and a dash pattern measured in line widths.
 * getStroke scales that pattern by the width to build a dashed BasicStroke, or for PLAIN a solid
 * round-capped stroke.
 */
package com.norsavia.utils.ui;

import java.awt.BasicStroke;
import java.awt.Stroke;

/**
 * How a chart line or marker line is drawn. The constant names are saved with the charts.
 */
public enum LineType {
	PLAIN("Plain", null),
	DASHED("Dashed", new float[] { 6f, 4f }),
	DOTTED("Dotted", new float[] { 1f, 3f }),
	DASH_DOT("Dash Dot", new float[] { 6f, 3f, 1f, 3f }),
	LONG_DASH("Long Dash", new float[] { 12f, 6f });

	private final String description;
	private final float[] dashes;

	LineType(String description, float[] dashes) {
		this.description = description;
		this.dashes = dashes;
	}

	/**
	 * @param lineWidth the width in pixels; the dashes and gaps grow with it
	 * @return the stroke that draws a line of this type
	 */
	public Stroke getStroke(int lineWidth) {
		// Widths below 1, including 0 and negatives, are drawn as 1.
		float width = Math.max(1, lineWidth);
		if (dashes == null) {
			return new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		}
		float[] scaled = new float[dashes.length];
		for (int i = 0; i < dashes.length; i++) {
			// For DASHED at width 2 the pattern becomes 12 on, 8 off.
			scaled[i] = dashes[i] * width;
		}
		return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, scaled, 0f);
	}

	@Override
	public String toString() {
		return description;
	}
}
