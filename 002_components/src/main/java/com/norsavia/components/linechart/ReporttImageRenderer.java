/*
 * Renders a line chart definition as a PNG for reports. Each writeChartImage call builds a new
 * LineChartRenderer over the definition's dataset from getUIDataSet(false), then streams the chart
 * at the requested width and height.
 */
package com.norsavia.components.linechart;

import com.norsavia.components.report.IReportImageRenderer;

import java.io.IOException;
import java.io.OutputStream;

import org.jfree.chart.ChartUtils;

/**
 * Class that renders a line chart image for a report.
 */
public class ReporttImageRenderer implements IReportImageRenderer {
    LineChart chartInfo;

    public ReporttImageRenderer(LineChart chartInfo) {
        this.chartInfo = chartInfo;
    }
    
    @Override
    public void writeChartImage(OutputStream out, int width, int height) throws IOException {
        LineChartRenderer chartRenderer = new LineChartRenderer(chartInfo, chartInfo.getUIDataSet(false));
        ChartUtils.writeChartAsPNG(out, chartRenderer.getChart(), width, height);
        
    }
    
}
