/*
 * Builds a time-series chart from a chart definition and its data holder, then keeps the plot's
 * datasets, per-series renderers and range axes in step with that data. The constructor sets the
 * time-axis format, background, legend edge and tick orientation, then calls updateSeries.
 * updateSeries gives each dataset its own renderer and its own NumberAxis at the same plot index.
 * axesInfoMap records which axis settings each created axis came from, so resetRangeAxes can later
 * restore fixed or automatic ranges. addLine hands the new series to the data holder and rebuilds
 * the series; value updates and history resets go straight to the data holder.
 */
package com.norsavia.components.linechart;

import com.norsavia.components.barchart.AxisInfo;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.RectangleEdge;

/**
 * Class that manages rendering of the line chart from a LineChart definition and its data.
 * @see LineChartDataset
 */
public class LineChartRenderer {
    /**
     * Formats the time-axis tick labels. It falls back to the 24-hour pattern "H:mm:ss" when the
     * definition gives no pattern.
     */
    SimpleDateFormat dateFormat;
    LineChart chartInfo;
    JFreeChart chart;
    XYPlot plot;
    LineChartData chartData;
    /**
     * Gains one entry for every NumberAxis that updateSeries creates; resetRangeAxes walks all of
     * these entries.
     */
    HashMap<NumberAxis, AxisInfo> axesInfoMap = new HashMap(); //Maps a number axis in the chart with an AxisInfo object
    

    /**
     * datasets[0], when there is one, seeds the chart. updateSeries then sets index 0 again along
     * with the rest.
     */
    public LineChartRenderer(LineChart chartInfo, LineChartData data) {
        //If this data/time format is null, define one now
        this.chartInfo = chartInfo;
        // A null pattern and an empty pattern both take the default.
        if (chartInfo.getDateFormat() == null || chartInfo.getDateFormat().equals(""))
            dateFormat = new SimpleDateFormat("H:mm:ss");
        else
            dateFormat = new SimpleDateFormat(chartInfo.getDateFormat());
        this.chartData = data;
        
        LineChartDataset[] datasets = data.getLineDataset();
        //X Axis is always time, so create a chart with datasets[]
        chart = ChartFactory.createTimeSeriesChart(chartInfo.getTitle(), "Time", "", datasets.length > 0 ? datasets[0] : null);
        plot = chart.getXYPlot();
        // createTimeSeriesChart sets up a DateAxis as the domain axis, so this cast holds. The
        // override makes the sample timestamps, which are millisecond values, show in dateFormat.
        DateAxis dateAxis = (DateAxis)plot.getDomainAxis();
        dateAxis.setDateFormatOverride(dateFormat);
        if (chartInfo.getChartBackgroundColor() != null)
            plot.setBackgroundPaint(chartInfo.getChartBackgroundColor());

        //0 = bottom, 1 = top, 2 = right, 3 = left
        switch (chartInfo.getLegendPosition()) {
            // Any value outside 0 to 3 matches no case, and the legend stays where the factory
            // placed it.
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
        }
        if (chartInfo.isVerticalXAxisTickLabels())
            dateAxis.setVerticalTickLabels(true);
        // This call must come after plot is assigned, because updateSeries writes every dataset,
        // renderer and axis into plot.
        updateSeries();
    }
    
    /**
     * For each dataset index i, sets dataset i, a new renderer i styled from that dataset's lines,
     * and a new range axis i taken from axes[dataset axis index]; it then maps dataset i to axis
     * i. For example, two datasets with axis indices 0 and 1 draw against axes[0] at slot 0 and
     * axes[1] at slot 1. A dataset axis index outside the axes array throws
     * ArrayIndexOutOfBoundsException.
     */
    private void updateSeries() {
        LineChartDataset[] datasets = chartData.getLineDataset();
        AxisInfo[] axes = chartInfo.getAxes();
        //And, add each of the datasets to a new series on the chart. They are already setup with the correct y axis number
        //Tooltips will show time, then value
        StandardXYToolTipGenerator toolTipGenerator = new StandardXYToolTipGenerator("{0}: ({1}, {2})", new SimpleDateFormat(), new DecimalFormat("##0.####"));
        for (int i = 0; i < datasets.length; i++) {
            plot.setDataset(i, datasets[i]);
            XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
            SeriesInfo[] lines = datasets[i].getLines();
            // Renderer series j lines up with column j of the dataset's yValues, so each style
            // applies to lines[j].
            for (int j = 0; j < lines.length; j++) {
                renderer.setSeriesPaint(j, lines[j].getColor());
                renderer.setSeriesStroke(j, lines[j].getLineType().getStroke(lines[j].getLineWidth()));
                renderer.setSeriesLinesVisible(j, lines[j].isLineVisible());
                renderer.setSeriesShapesVisible(j, lines[j].isPointVisible());
                // Shape and fill are set only for lines that show points.
                if (lines[j].isPointVisible()) {
                    renderer.setSeriesShape(j, lines[j].getPointType().getShape(lines[j].getPointSize()));
                    renderer.setSeriesShapesFilled(j, lines[j].isPointFilled());
                }
                renderer.setSeriesToolTipGenerator(j, toolTipGenerator);
            }
            plot.setRenderer(i, renderer);
            AxisInfo aInfo = axes[datasets[i].getAxisIndex()];
            NumberAxis axis = new NumberAxis(aInfo.getLabel());
            // A fixed range applies only when auto range is off and min is strictly below max. Min
            // 10 with max 10 falls back to auto range. Auto range leaves out zero, so values 50 to
            // 60 fill the axis instead of 0 to 60.
            if (!aInfo.isAutoRange() && aInfo.getMin() < aInfo.getMax())
                axis.setRange(aInfo.getMin(), aInfo.getMax());
            else {
                axis.setAutoRange(true);
                axis.setAutoRangeIncludesZero(false);
            }
            axesInfoMap.put(axis, aInfo);
            plot.setRangeAxis(i, axis);
            plot.mapDatasetToRangeAxis(i, i); //dataset index to range axis index
        }
    }
    
    public JFreeChart getChart() {
        return chart;
    }
    
    public String[] getVariables() {
        return chartData.getVariables();
    }
    
    /**
     * The sample is stamped with the current wall-clock time in milliseconds.
     */
    public void setVariableValues(String[] vars, double[] vals) {
        chartData.setVariableValues(System.currentTimeMillis(), vars, vals);
    }
    
    public SeriesInfo[] getLines() {
        return chartData.getLines();
    }
    
    public void addLine(SeriesInfo line) {
        chartData.addLine(line);
        // The rebuild gives the added line its color, stroke and shape, and gives its dataset a
        // renderer and an axis.
        updateSeries();
    }
    
    public void resetRuntimeViewData() {
        chartData.resetRuntimeViewData();
    }
    
    /**
     * LiveChartPanel's restoreAutoRangeBounds calls this. It applies the same fixed-or-auto rule
     * as updateSeries to every axis in axesInfoMap, so configured fixed ranges come back after
     * zooming.
     */
    public void resetRangeAxes() {
        for (Map.Entry<NumberAxis, AxisInfo> entry : axesInfoMap.entrySet()) {
            AxisInfo aInfo = entry.getValue();
            NumberAxis axis = entry.getKey();
            if (!aInfo.isAutoRange() && aInfo.getMin() < aInfo.getMax()) {
                axis.setRange(aInfo.getMin(), aInfo.getMax());
            }
            else {
                axis.setAutoRange(true);
                axis.setAutoRangeIncludesZero(false);
            }
        }
    }

    
    
    
}
