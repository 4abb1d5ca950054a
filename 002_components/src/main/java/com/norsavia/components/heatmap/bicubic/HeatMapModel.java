/*
 * Read-only view a heat map panel paints from: the heat value at any (x, y), axis and heat ranges,
 * colours, labels, pixel size and axis flips.
 */
package com.norsavia.components.heatmap.bicubic;

import java.awt.Color;

public interface HeatMapModel {

	double getHeatValue(double x, double y);

	double getMinX();

	double getMaxX();

	double getMinY();

	double getMaxY();

	double getMinHeatValue();

	double getMaxHeatValue();

	Color[] getHeatColors();

	String getXAxisLabel();

	String getYAxisLabel();

	String getTitle();

	int getHeatPixelSize();

	boolean isFlipX();
	
	boolean isFlipY();
	
}
