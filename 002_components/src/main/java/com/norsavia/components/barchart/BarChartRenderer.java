/*
 * Builds and holds the JFreeChart for a bar chart configuration. The constructor creates a
 * CategoryPlot and gives each BarDataset from the BarChartData its own BarRenderer and NumberAxis.
 * Dataset i is drawn by renderer i against range axis i, whose range comes from the AxisInfo
 * picked by that dataset's axis index. Legend position, tick label rotation, domain label, range
 * markers and background are taken from the configuration. Every created axis is stored with its
 * AxisInfo so that resetRangeAxes can later restore the ranges, and the variable getters pass
 * straight through to the BarChartData.
 */
package com.norsavia.components.barchart;

import com.norsavia.utils.text.TextUtils;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.category.CategoryDataset;

public class BarChartRenderer
{
    BarChart                            chartInfo;
    JFreeChart                          chart;
    BarChartData                        barData;
    /**
     * Filled in the constructor with one entry per created range axis and read only by
     * resetRangeAxes.
     */
    HashMap<NumberAxis, AxisInfo>       axesInfoMap = new HashMap<>();
    
    public BarChartRenderer(BarChart chartInfo, BarChartData data)
    {
        this.chartInfo = chartInfo;
        barData = data;

        // Create the datasets
        BarDataset[] plotDataset = barData.getBarDatasets();
        
        // Create a chart
        BarRenderer br = new BarRenderer();
        // This shadowless renderer is only the initial renderer for index 0. The dataset loop
        // replaces it whenever at least one dataset exists.
        br.setShadowVisible(false);
        
        // The plot starts with the first dataset, or with no dataset when the array is empty.
        final CategoryPlot plot = new CategoryPlot(plotDataset.length > 0 ? plotDataset[0] : null, new CategoryAxis(), new NumberAxis(), br)
        {
            @Override
            public LegendItemCollection getLegendItems()
            {
                // One legend item is made per configured bar, all taken from renderer 0 and
                // dataset 0. This suffices because every renderer colours series j with bar j's
                // colour, so bars are listed once and not once per dataset.
                LegendItemCollection result = new LegendItemCollection();
    
                // Get the info for the bars
                BarInfo[] bars = chartInfo.getBars();
                for(int i=0; i<bars.length; i++)
                {
                    LegendItem item = this.getRenderer(0).getLegendItem(0, i);
                    result.add(item);
                }
    
                return result;
            }
        };
        
        chart = new JFreeChart(chartInfo.getTitle(), plot);
        plot.setDomainAxisLocation(AxisLocation.BOTTOM_OR_RIGHT);
        
        // Legend
        switch(chartInfo.getLegendPosition())
        {
            // Legend position codes 0 to 3 select bottom, top, right and left. Any other value
            // leaves JFreeChart's default position.
            case(0):
                chart.getLegend().setPosition(RectangleEdge.BOTTOM);
                break;
            case(1):
                chart.getLegend().setPosition(RectangleEdge.TOP);
                break;
            case(2):
                chart.getLegend().setPosition(RectangleEdge.RIGHT);
                break;
            case(3):
                chart.getLegend().setPosition(RectangleEdge.LEFT);
                break;
        }
        
        // X Axis tick label rotation
        if(chartInfo.isRotateXAxisTickLabels())
        {
            CategoryAxis domainAxis = plot.getDomainAxis();
            if(chartInfo.isRotateXAxisRickLabelsDown())
            {
                // The angle is configured in degrees and converted to radians. For example, 45
                // becomes 45 × π / 180 ≈ 0.785.
                domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createDownRotationLabelPositions(chartInfo.getRotateXAxisTickLabelsAngle() * Math.PI / 180));
            }
            else
            {
                domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(chartInfo.getRotateXAxisTickLabelsAngle() * Math.PI / 180));
            }
        }
        
        // Label
        if(chartInfo.getxAxisLabel() != null && !chartInfo.getxAxisLabel().equals(""))
        {
            // The domain axis label is set only when the configured label is non-null and
            // non-empty.
            plot.getDomainAxis().setLabel(chartInfo.getxAxisLabel());
        }

        // Add marker lines
        ValueMarker[] lineMarkers = barData.getValueMarkers();
        if(lineMarkers != null)
        {
            HashMap<Integer, Integer> markerDatasetMap = barData.getMarkerDatasetMap();
            for(int i=0; i<lineMarkers.length; i++)
            {
                // The map gives the renderer index for marker i, so the line is drawn against that
                // dataset's range axis. A negative index leaves the marker off the chart.
                int dsIdx = markerDatasetMap.get(i);
                if(dsIdx >= 0)
                {
                    plot.addRangeMarker(dsIdx, lineMarkers[i], Layer.FOREGROUND);
                }
            }
        }
        
        // Background color
        if(chartInfo.getChartBackgroundColor() != null)
        {
            plot.setBackgroundPaint(chartInfo.getChartBackgroundColor());
        }
        else
        {
            // Fallback background when no colour is configured.
            plot.setBackgroundPaint(new Color(192, 192, 192));
        }

        // Get the axes
        AxisInfo[] axes = chartInfo.getAxes();
        
        // Get the bars
        BarInfo[] bars = chartInfo.getBars();
        
        // Make the tooltips
        TooltipGenerator toolTip = new TooltipGenerator();
        
        // Add datasets to chart
        for(int i=0; i<plotDataset.length; i++)
        {
            // Add to the dataset
            plot.setDataset(i, plotDataset[i]);

            // Set up the renderer
            BarRenderer renderer = new BarRenderer();
            // Each dataset gets a fresh renderer, but all renderers receive the same per-bar
            // colours and share one tooltip generator. As a result, bar j looks the same whichever
            // dataset holds it.
            renderer.setShadowVisible(false);
            renderer.setBarPainter(new StandardBarPainter());

            // Style the bars
            for(int j=0; j<bars.length; j++)
            {
                renderer.setSeriesPaint(j, bars[j].getColor());
                renderer.setSeriesToolTipGenerator(j, toolTip);
            }
            
            // Add the renderer
            plot.setRenderer(i, renderer);

            // Get the axis info for the plot dataset
            int aIdx = plotDataset[i].getAxisIndex();
            // The dataset's axis index must be a valid position in the configured axes array.
            AxisInfo aInfo = axes[aIdx];
            
            NumberAxis axis = new NumberAxis(aInfo.getLabel());
            // A fixed range is used only when autorange is off and min is below max. For example,
            // min 0 and max 0 falls back to autorange.
            if(!aInfo.isAutoRange() && aInfo.getMin() < aInfo.getMax())
            {
                axis.setRange(aInfo.getMin(), aInfo.getMax());
            }
            else
            {
                axis.setAutoRange(true);
            }

            // Save the mapping before adding the axis
            axesInfoMap.put(axis, aInfo);
            
            plot.setRangeAxis(i, axis);
            // Dataset i always maps to axis i, so two datasets that point at the same AxisInfo
            // still get two separate NumberAxis objects.
            plot.mapDatasetToRangeAxis(i, i);            
        }
    }
    
    public JFreeChart getChart()
    {
        return chart;
    }
    
    public String[] getBarVariables()
    {
        return barData.getBarVariables();
    }
    
    public String[] getMarkerVariables()
    {
        return barData.getMarkerVariables();
    }
    
    public String getSeriesLabelsArrayVariable()
    {
        return barData.getSeriesLabelVariable();
    }
    
    /**
     * Item tool tip generator
     */
    class TooltipGenerator implements CategoryToolTipGenerator
    {

        @Override
        public String generateToolTip(CategoryDataset ds, int row, int col)
        {
            // Produces text of the form "row key : value (column key)", with the value formatted
            // by TextUtils.FormatDouble.
            return ds.getRowKey(row).toString() + " : " + TextUtils.FormatDouble(ds.getValue(row, col).doubleValue()) + " (" + ds.getColumnKey(col).toString() + ")";
        }
    }
    
    /**
     * Resets each range axis to its fixed range, or to autorange if none is set.
     */
    public void resetRangeAxes()
    {
        for(Map.Entry<NumberAxis, AxisInfo> entry : axesInfoMap.entrySet())
        {
            AxisInfo aInfo = entry.getValue();
            NumberAxis axis = entry.getKey();
            if(!aInfo.isAutoRange() && aInfo.getMin() < aInfo.getMax())
            {
                axis.setRange(aInfo.getMin(), aInfo.getMax());
            }
            else
            {
                axis.setAutoRange(true);
                // Unlike the constructor's autorange branch, this one also turns off forcing zero
                // into the range.
                axis.setAutoRangeIncludesZero(false);
            }
        }
    }
}
