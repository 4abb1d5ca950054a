/*
 * Each constant builds its mark as a Shape centred on the origin and sized from pointSize.
 * toString gives the description for display, while the constant name is the form saved with
 * charts.
 */
package com.norsavia.utils.ui;

import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

/**
 * The mark drawn at each point of a chart series. The constant names are saved with the charts.
 */
public enum ChartPointType {
	SQUARE("Square"),
	CIRCLE("Circle"),
	TRIANGLE("Triangle"),
	DIAMOND("Diamond"),
	CROSS("Cross");

	private final String description;

	ChartPointType(String description) {
		this.description = description;
	}

	/**
	 * @param pointSize the width and height of the mark in pixels
	 * @return the mark, centred on (0, 0) as the chart renderers place it
	 */
	public Shape getShape(int pointSize) {
		// At least 1, so a zero or negative size still draws a one-pixel mark.
		double s = Math.max(1, pointSize);
		double h = s / 2.0;
		// Polygons need integer points, so half the size is rounded: size 5 gives r 3, making
		// triangle, diamond and cross 6 pixels across, one more than the square and circle.
		int r = (int) Math.round(h);
		switch (this) {
			case CIRCLE:
				return new Ellipse2D.Double(-h, -h, s, s);
			case TRIANGLE:
				return new Polygon(new int[] { 0, r, -r }, new int[] { -r, r, r }, 3);
			case DIAMOND:
				return new Polygon(new int[] { 0, r, 0, -r }, new int[] { -r, 0, r, 0 }, 4);
			case CROSS:
				// The arms are r / 3 wide on each side, at least 1: size 12 gives r 6 and t 2,
				// size 9 gives r 5 and t 1.
				int t = Math.max(1, r / 3);
				return new Polygon(
					new int[] { -t, t, t, r, r, t, t, -t, -t, -r, -r, -t },
					new int[] { -r, -r, -t, -t, t, t, r, r, t, t, -t, -t }, 12);
			case SQUARE:
			// Any constant without its own case is drawn as a square.
			default:
				return new Rectangle2D.Double(-h, -h, s, s);
		}
	}

	@Override
	public String toString() {
		return description;
	}
}
