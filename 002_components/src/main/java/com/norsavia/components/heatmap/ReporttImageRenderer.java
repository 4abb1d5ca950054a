/*
 * Draws a heat map into a PNG image for reports. The constructor resolves the five variables named
 * in the heat map's bicubic config against its design. writeChartImage then reads their current
 * values, converts them to plain doubles with bad entries as NaN, builds a bicubic or bilinear
 * model as the runtime panel does, and prints an off-screen HeatMapPanel into an RGB image.
 */
package com.norsavia.components.heatmap;

import com.norsavia.common.Data;
import com.norsavia.components.heatmap.bicubic.BicubicInterpolationHeatMapModel;
import com.norsavia.components.heatmap.bicubic.HeatMapModel;
import com.norsavia.components.heatmap.bicubic.HeatMapPanel;
import com.norsavia.components.heatmap.bilinear.BilinearInterpolationHeatMapModel;
import com.norsavia.components.report.IReportImageRenderer;
import com.norsavia.design.Design;
import com.norsavia.design.variables.IResolvedNumberArrayVariable;
import com.norsavia.design.variables.IResolvedNumberMatrixVariable;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.utils.GriffinLogger;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class ReporttImageRenderer implements IReportImageRenderer {
	HeatMap heatMap;
	IResolvedNumberArrayVariable xVec;
	IResolvedNumberArrayVariable yVec;
	IResolvedNumberVariable heatMin;
	IResolvedNumberVariable heatMax;
	IResolvedNumberMatrixVariable heatMatrix;
	public ReporttImageRenderer(HeatMap heatMap) {
		super();
		this.heatMap = heatMap;
		Design design = heatMap.getDesign();
		BicubicInterpolatorHeatMapConfig bicubicConfig = heatMap.getBicubicConfig();
		// If any resolution throws, the error is logged and that variable and those after it stay
		// null, so a later image write fails inside writeChartImage and is only logged.
		try {
			xVec = design.resolveNumberArrayVariable(bicubicConfig.getXVector());
			yVec = design.resolveNumberArrayVariable(bicubicConfig.getYVector());
			heatMin = design.resolveNumberVariable(bicubicConfig.getHeatMin());
			heatMax = design.resolveNumberVariable(bicubicConfig.getHeatMax());
			heatMatrix = design.resolveNumberMatrixVariable(bicubicConfig.getHeatMatrix());
		} catch (Exception ex) {
			GriffinLogger.error("Error resolving heatmap variables: "+ex.getMessage(),ex);
		}
	}
	/**
	 * Each element becomes its double value, with bad data as NaN; an empty input gives an empty
	 * array.
	 */
	private double[] toDoubleArray(Data[] vals) {
		double[] retval = new double[vals.length];
		for (int i = 0; i < retval.length; i++) {
			retval[i]=vals[i].getDoubleValueWithNaNForBad();
		}
		return retval;
	}
	private double[][] toDoubleMatrix(Data[][] mat) {
		// Every row is sized by the first row, so the input needs at least one row; a 2×3 input
		// gives double[2][3].
		double[][] retval= new double[mat.length][mat[0].length];
		for (int i = 0; i < retval.length; i++) {
			for (int j = 0; j < retval[i].length; j++) {
				retval[i][j]=mat[i][j].getDoubleValueWithNaNForBad();
			}
					
		}
		return retval;
	}
	@Override
	public void writeChartImage(OutputStream out, int width, int height) throws IOException {
		heatMap.getDesign();
			// Every exception in building or writing the image is caught and logged rather than
			// thrown; out is not closed here.
			try {
				HeatMapModel model;
				// type 1 selects bicubic interpolation, anything else bilinear
				if (heatMap.getHeatmapType()==1) {
					 model = new BicubicInterpolationHeatMapModel(toDoubleArray(xVec.getNumberArray()), toDoubleArray(yVec.getNumberArray()),toDoubleMatrix(heatMatrix.getNumberMatrix()), heatMin.getNumberValue().getDoubleValueWithNaNForBad(), heatMax.getNumberValue().getDoubleValueWithNaNForBad(), 
							heatMap.getColorMap(), heatMap.getHeatPixelSize(), heatMap.getTitle(),
							heatMap.getXAxisLabel(),
							heatMap.getYAxisLabel(), heatMap.isFlipXAxis(), heatMap.isFlipYAxis());
					
				}else {
					 model = new BilinearInterpolationHeatMapModel(toDoubleArray(xVec.getNumberArray()), toDoubleArray(yVec.getNumberArray()),toDoubleMatrix(heatMatrix.getNumberMatrix()), heatMin.getNumberValue().getDoubleValueWithNaNForBad(), heatMax.getNumberValue().getDoubleValueWithNaNForBad(), 
							heatMap.getColorMap(), heatMap.getHeatPixelSize(), heatMap.getTitle(),
							heatMap.getXAxisLabel(),
							heatMap.getYAxisLabel(), heatMap.isFlipXAxis(), heatMap.isFlipYAxis());
				}
				HeatMapPanel heatmapPanel = new HeatMapPanel();
				// The panel is never shown, so its size is set by hand before printAll paints it
				// into a width × height image; TYPE_INT_RGB has no alpha channel.
				heatmapPanel.setSize(width, height);
				heatmapPanel.setModel(model);
				BufferedImage imageBuffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				Graphics imageG2 = imageBuffer.createGraphics();
				heatmapPanel.printAll(imageG2);
				ImageIO.write(imageBuffer, "png", out);
			} catch (Exception ex) {
				GriffinLogger.error("Error generating heatmap image: "+ex.getMessage(),ex);
			}

	}
}
