package com.norsavia.components.xyhistchart;

import com.norsavia.utils.DoubleMath;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.beans.PropertyChangeEvent;
import java.text.DecimalFormat;
import java.util.HashMap;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYDotRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.LengthAdjustmentType;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.chart.util.ShapeUtils;
import org.jfree.data.general.DatasetChangeEvent;

/**
 * Encapsulation of all JFreeChart rendering & behavior for an XYHistChart.
 */
public final class XYHistChartRenderer {

	private static final float SCALE_FACTOR = 1.0f;
	JFreeChart chart;
	XYHistChart chartInfo;
	HistoricalChartDataSet historicalDataSet;
	LiveChartDataSet liveDataSet;
	AxisLine[] axisLines;
	XYPlot plot;
	XYDotRenderer histRenderer;
	XYItemRenderer liveRenderer;
	
	public XYHistChartRenderer(XYHistChart chartInfo, HistoricalChartDataSet histData, LiveChartDataSet liveData, AxisLine[] axisLines) {

		this.chartInfo = chartInfo;
		historicalDataSet = histData;
		liveDataSet = liveData;
		this.axisLines = axisLines;

		chart = ChartFactory.createScatterPlot(
				chartInfo.getTitle(),
				chartInfo.getXColumnName(), 
				chartInfo.getYColumnName(),
				liveDataSet,
				PlotOrientation.VERTICAL,
				true,
				true,
				false
				);

		plot = (XYPlot) chart.getPlot();
		// The live data is dataset 0 from createScatterPlot. History goes at index 1 and must pair
		// with renderer index 1 below.
		plot.setDataset(1, historicalDataSet);

		// Create a new tool tip generator for use on both series' renderers
		StandardXYToolTipGenerator toolTipGenerator = new StandardXYToolTipGenerator( "{0}: ({1}, {2})", 
				new DecimalFormat( "##0.####" ), new DecimalFormat( "##0.####" ) );

		// Configure a renderer for the live data series
		liveRenderer = new XYLineAndShapeRenderer(false, true);
		// 0.3 is the stroke thickness of the cross. The size comes from the live point size.
		java.awt.Shape cross = ShapeUtils.createDiagonalCross(chartInfo.getLivePointSize(), (float) 0.3);
		liveRenderer.setSeriesShape(0, cross);
		liveRenderer.setSeriesToolTipGenerator( 0, toolTipGenerator );
		plot.setRenderer(0, liveRenderer);
		
		// Configure a renderer for the historic data series
		histRenderer = new XYDotRenderer();
		histRenderer.setDotWidth(chartInfo.getHistPointSize());
		histRenderer.setDotHeight(chartInfo.getHistPointSize());
		histRenderer.setSeriesToolTipGenerator( 0, toolTipGenerator );
		plot.setRenderer(1, histRenderer);

		// Listen for changes in the data impacting the point scaling
		historicalDataSet.addChangeListener((DatasetChangeEvent dce) -> updatePointSize());
		// A change in either dataset recomputes both point sizes.
		liveDataSet.addChangeListener((DatasetChangeEvent dce) -> updatePointSize());

		// Set the range & showing of the axes
		if(!chartInfo.isAutoRangeXAxis() && chartInfo.getXAxisMin() < chartInfo.getXAxisMax())
			plot.getDomainAxis().setRange(chartInfo.getXAxisMin(), chartInfo.getXAxisMax());
		if(!chartInfo.isAutoRangeYAxis() && chartInfo.getYAxisMin() < chartInfo.getYAxisMax())
			plot.getRangeAxis().setRange(chartInfo.getYAxisMin(), chartInfo.getYAxisMax());
		
		// Add any axis lines
		if(axisLines != null) {
			for(AxisLine line : axisLines) {
				if(line.getValue() != null)
					updateAxisLine(line, line.getValue());
				// A null new value reaches updateAxisLine, which ignores it, so the marker keeps
				// its last position.
				line.setListener((PropertyChangeEvent evt) -> updateAxisLine((AxisLine) evt.getSource(), (Double) evt.getNewValue()));
			}
		}

		// Set the legend position
		switch (chartInfo.getLegendPosition()) {
			case 0:
				chart.getLegend().setPosition(RectangleEdge.BOTTOM);
				break;
			case 1:
				chart.getLegend().setPosition(RectangleEdge.TOP);
				break;
			case 2:
				chart.getLegend().setPosition(RectangleEdge.RIGHT);
				break;
			case 3:
				chart.getLegend().setPosition(RectangleEdge.LEFT);
				break;
			// Unknown positions keep the legend's default placement.
			default:
				break;
		}

		// Set the axis tick orientation
		if(chartInfo.isVerticalXAxisTickLabels())
			plot.getDomainAxis().setVerticalTickLabels(true);
	}

	public JFreeChart getJFreeChart() {
		return chart;
	}

	/**
	 * Manages the scale of points displayed on the chart based on the number of points displayed.
	 */
	private void updatePointSize() {
		// When dynamic scaling is off, the sizes set in the constructor stay unchanged.
		if(chartInfo.isDynamicScalePointSize()) {

			// Start with the point size that is on the chart properties
			double pointSize = chartInfo.getHistPointSize();

			// Figure out how big or small to make the points to fill in assumed empty space on the chart (up to a point)
			int numPoints = historicalDataSet.getItemCount(0);
			// The count is clamped to 1..100 so the factor stays between 1 and 2. An empty series
			// is treated like a single point and never shrinks points.
			if(numPoints < 1) numPoints = 1;
			else if(numPoints > 100) numPoints = 100;
			// Growth factor runs from 2 at one point down to 1 at 100 or more points. For example,
			// a hist size of 4 with 50 points gives 4 * (1 + 50/99) ≈ 6.02, which becomes 7 after
			// the ceiling.
			pointSize = pointSize * (1 + SCALE_FACTOR * ((100 - numPoints) / 99d));

			// Set the size for the historical rendering
			histRenderer.setDotHeight((int) Math.ceil(pointSize));
			histRenderer.setDotWidth((int) Math.ceil(pointSize));

			// Repeat for live data (note that it starts with its own baseline size)
			numPoints = liveDataSet.getItemCount(0);
			pointSize = chartInfo.getLivePointSize();
			if(numPoints < 1) numPoints = 1;
			if(numPoints > 100) numPoints = 100;
			pointSize = pointSize * (1 + SCALE_FACTOR * ((100 - numPoints) / 99d));
			java.awt.Shape cross = ShapeUtils.createDiagonalCross((float) pointSize, (float) 0.3);
			liveRenderer.setSeriesShape(0, cross);
		}
	}

	HashMap<AxisLine,ValueMarker> axisMarkers = new HashMap<>();
	public void updateAxisLine(AxisLine line, Double axisLineValue) {

		// Only alter the chart if there is a valid value to display
		if(axisLineValue != null && !DoubleMath.IsBad(axisLineValue)) {

			// Each line gets exactly one marker. Later values move it instead of adding duplicates
			// to the plot.
			if(!axisMarkers.containsKey(line)) {
				// Create a new marker for the line and add to the chart
				ValueMarker marker = new ValueMarker(axisLineValue);
				marker.setLabel(line.getDisplayName());
				marker.setPaint(line.getColor());
				marker.setLabelOffsetType(LengthAdjustmentType.EXPAND);
				marker.setStroke(new BasicStroke(2.0f));

				if(line.getAxis() == AxisLine.X_AXIS) {
					marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
					marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
					plot.addDomainMarker(marker);
				}
				else {
					marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
					marker.setLabelTextAnchor(TextAnchor.BOTTOM_RIGHT);
					plot.addRangeMarker(marker);
				}
				axisMarkers.put(line, marker);
			}
			else {
				// Just adjust the existing value
				axisMarkers.get(line).setValue(axisLineValue);
			}
		}
	}
	
	public void resetRuntimeViewData() {
		liveDataSet.resetRuntimeViewData();
	}
}
