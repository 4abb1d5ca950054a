/*
 * Draws an XY chart into a PNG image for a report. Each writeChartImage call builds a fresh
 * XYChartRenderer from the held chart settings and data and writes it at the requested size. It
 * then detaches every data set from that new plot, whether or not the write succeeded.
 */
package com.norsavia.components.xychart;

import com.norsavia.components.report.IReportImageRenderer;

import java.io.OutputStream;

import org.jfree.chart.ChartUtils;
import org.jfree.chart.plot.XYPlot;

/**
 * Renders an XY chart image for a report, from the chart's data set (the latest arrays).
 */
public class ReporttImageRenderer implements IReportImageRenderer {
	/**
	 * Kept as given and read only when an image is written, so each image is built from the data's
	 * state at that moment.
	 */
	XYChart chartInfo;
	XYChartData data;

	public ReporttImageRenderer(XYChart chartInfo, XYChartData data) {
		this.chartInfo = chartInfo;
		this.data = data;
	}

	@Override
	public void writeChartImage(OutputStream out, int width, int height) throws Exception {
		// A new chart is built for each image and written as PNG at width x height pixels.
		XYChartRenderer chartRenderer = new XYChartRenderer(chartInfo, data);
		XYPlot plot = chartRenderer.getChart().getXYPlot();
		try {
			ChartUtils.writeChartAsPNG(out, chartRenderer.getChart(), width, height);
		} finally {
			// The data sets are the chart's live ones: they drop this image's plot
			for (int i = 0; i < plot.getDatasetCount(); i++)
				plot.setDataset(i, null);
		}
	}
}
