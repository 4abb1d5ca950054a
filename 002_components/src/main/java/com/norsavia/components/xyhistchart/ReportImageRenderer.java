/*
 * Renders an XYHistChart to a PNG for reports by building a fresh XYHistChartRenderer from the
 * chart's historical data, live data and axis lines on each call.
 */
package com.norsavia.components.xyhistchart;

import com.norsavia.components.report.IReportImageRenderer;

import java.io.OutputStream;

import org.jfree.chart.ChartUtils;

public class ReportImageRenderer implements IReportImageRenderer {
    XYHistChart chartInfo;

    public ReportImageRenderer(XYHistChart chartInfo) {
        super();
        this.chartInfo = chartInfo;
    }

    @Override
    public void writeChartImage(OutputStream out, int width, int height) throws Exception {
        XYHistChartRenderer chartRenderer = new XYHistChartRenderer(chartInfo,
                chartInfo.getHistDataSet(),
                chartInfo.getLiveDataSet(false),
                chartInfo.getAxisLines());

        //Write chart as PNG
        ChartUtils.writeChartAsPNG(out,chartRenderer.getJFreeChart(),width,height);
    }
}
