/*
 * Builds and configures a JFreeChart XY line chart from an XYChart's settings and its shared
 * XYChartData. Each XYChartDataset becomes plot dataset i, drawn by renderer i against range axis
 * i, and each series in it is styled from its SeriesInfo. Each range axis is stored with its
 * AxisInfo, so resetRangeAxes can restore the configured ranges when the panel's auto-range button
 * is pressed. New values pass through to the shared data, which notifies the chart.
 */
package com.norsavia.components.xychart;

import com.norsavia.components.barchart.AxisInfo;
import com.norsavia.components.linechart.SeriesInfo;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.RectangleEdge;

public class XYChartRenderer {

    /**
     * Formats the date axis tick labels of a time chart.
     */
    SimpleDateFormat dateFormat;
    XYChart chartInfo;
    JFreeChart chart;
    XYPlot plot;
    XYChartData chartData; //holds the datasets of all lines
    /**
     * Keys are the range axes created in updateSeries, so the configured ranges can be re-applied
     * later.
     */
    HashMap<NumberAxis, AxisInfo> axesInfoMap; //needed for restore auto range

    public XYChartRenderer(XYChart chartInfo, XYChartData data) {
        axesInfoMap = new HashMap<>();
        this.chartInfo = chartInfo;
        //Date format needed to show dates
        if (chartInfo.getDateFormat() != null && !chartInfo.getDateFormat().equals("")) {
            dateFormat = new SimpleDateFormat(chartInfo.getDateFormat());
        } else {
            dateFormat = new SimpleDateFormat("H:mm:ss");
        }
        chartData = data;
        XYChartDataset[] datasets = data.getLineDataset();
        if (chartInfo.isxAxisIsTime()) {
            // The factory needs a dataset up front, so the first group is passed in; updateSeries
            // later sets every dataset, axis and renderer by index.
            chart = ChartFactory.createTimeSeriesChart(chartInfo.getTitle(), chartInfo.getxAxisName(), "", datasets.length > 0 ? datasets[0] : null //needs some initial dataset
                    , true, true, false);
        } else {
           chart = ChartFactory.createXYLineChart(chartInfo.getTitle(), chartInfo.getxAxisName(), "", datasets.length > 0 ? datasets[0] : null //needs some initial dataset
                    , PlotOrientation.VERTICAL, true, true, false);
        }
        plot = chart.getXYPlot();
        if (chartInfo.isxAxisIsTime()) {
            // A time-series chart from the factory has a DateAxis as its domain axis, which is why
            // this cast holds when the time flag is set.
            DateAxis dateAxis = (DateAxis) plot.getDomainAxis();
            dateAxis.setDateFormatOverride(dateFormat);
        }
        if (chartInfo.getChartBackgroundColor() != null) {
            plot.setBackgroundPaint(chartInfo.getChartBackgroundColor());
        }

        // Unrecognized position values leave the factory's legend placement in place.
        switch (chartInfo.getLegendPosition()) {
            case XYChart.POSITION_BOTTOM:
                chart.getLegend().setPosition(RectangleEdge.BOTTOM);
                break;
            case XYChart.POSITION_TOP:
                chart.getLegend().setPosition(RectangleEdge.TOP);
                break;
            case XYChart.POSITION_RIGHT:
                chart.getLegend().setPosition(RectangleEdge.RIGHT);
                break;
            case XYChart.POSITION_LEFT:
                chart.getLegend().setPosition(RectangleEdge.LEFT);
                break;
        }
        if (chartInfo.isVerticalXAxisTickLabels())
            plot.getDomainAxis().setVerticalTickLabels(true);

        // Runs last, because it needs the plot that was created above.
        updateSeries();
    }

    private void updateSeries() {
        XYChartDataset[] datasets = chartData.getLineDataset();
        AxisInfo axes[] = chartInfo.getAxes();
        StandardXYToolTipGenerator toolTipGenerator;
        if (chartInfo.isxAxisIsTime()) {
            // In the pattern, {0} is the series key, {1} the x-value and {2} the y-value. Time
            // charts show x as a date using the default SimpleDateFormat pattern.
            toolTipGenerator = new StandardXYToolTipGenerator("{0}: ({1}, {2})", new SimpleDateFormat(), new DecimalFormat("##0.####"));
        } else {
            toolTipGenerator = new StandardXYToolTipGenerator("{0}: ({1}, {2})", new DecimalFormat("##0.####"), new DecimalFormat("##0.####"));
        }

        for (int i = 0; i < datasets.length; i++) {
            plot.setDataset(i, datasets[i]);

            XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
            SeriesInfo[] lines = datasets[i].getLines();
            // Series index j follows the order of the dataset's lines, so style j applies to the y
            // array stored at the same index.
            for (int j = 0; j < lines.length; j++) {
                renderer.setSeriesPaint(j, lines[j].getColor());
                renderer.setSeriesStroke(j, lines[j].getLineType().getStroke(lines[j].getLineWidth()));
                renderer.setSeriesLinesVisible(j, lines[j].isLineVisible());
                renderer.setSeriesShapesVisible(j, lines[j].isPointVisible());
                // A shape and fill are set only for series that show points.
                if (lines[j].isPointVisible()) {
                    renderer.setSeriesShape(j, lines[j].getPointType().getShape(lines[j].getPointSize()));
                    renderer.setSeriesShapesFilled(j, lines[j].isPointFilled());
                }
                renderer.setSeriesToolTipGenerator(j, toolTipGenerator);

            }
            plot.setRenderer(i, renderer);
            // Map the lines to the new axis
            AxisInfo aInfo = axes[datasets[i].getAxisIndex()];
            NumberAxis axis = new NumberAxis(aInfo.getLabel());
            // Auto-ranges when asked to, or when min is not below max; min 5 with max 5, or a NaN
            // bound, also auto-ranges instead of fixing an empty range.
            if (aInfo.isAutoRange() || !(aInfo.getMin() < aInfo.getMax())) { //give benefit of doubt
                axis.setAutoRange(true);
                // Auto-range is not forced to include zero, so data around 100 to 110 is not
                // squashed against an axis that starts at 0.
                axis.setAutoRangeIncludesZero(false);
            } else {
                axis.setRange(aInfo.getMin(), aInfo.getMax());
            }
            axesInfoMap.put(axis, aInfo);
            plot.setRangeAxis(i, axis);
            // Binds dataset i to range axis i, so each axis group scales on its own axis.
            plot.mapDatasetToRangeAxis(i, i);

        }
    }

    /**
     * Returns the chart associated with this renderer
     */
    public JFreeChart getChart() {
        return chart;
    }

    /**
     * Sets the variable values from the real time data model
     *
     * @param xVals the x-axis values
     * @param vars the series variable names
     * @param varVals the values of each series variable
     */
    public void setVariableValues(double[] xVals, String[] vars, double[][] varVals) {
        // The shared data set forwards the values to each dataset, and each dataset triggers the
        // chart's repaint through its change listeners.
        chartData.setVariableValues(xVals, vars, varVals);
    }

    public void resetRangeAxes() {
        // Uses the same rule as updateSeries, so only the range axes return to their configured
        // state; the domain axis keeps its current zoom.
        for (Map.Entry<NumberAxis, AxisInfo> entry : axesInfoMap.entrySet()) {
            AxisInfo aInfo = entry.getValue();
            NumberAxis axis = entry.getKey();
            if (aInfo.isAutoRange() || !(aInfo.getMin() < aInfo.getMax())) { //give benefit of doubt
                axis.setAutoRange(true);
                axis.setAutoRangeIncludesZero(false);
            } else {
                axis.setRange(aInfo.getMin(), aInfo.getMax());
            }
        }
    }

}
