/*
 * Writes a bar chart as a PNG image for a report. Each call builds a new BarChartRenderer from the
 * stored chart definition and data and writes its chart at the requested size. Afterwards it
 * empties that plot's range markers and data sets, and it does this even when writing throws.
 */
package com.norsavia.components.barchart;

import com.norsavia.components.report.IReportImageRenderer;

import java.io.OutputStream;

import org.jfree.chart.ChartUtils;
import org.jfree.chart.plot.CategoryPlot;

/**
 * Renders a bar chart image for a report, from the chart's live data set (the latest values).
 */
public class ReporttImageRenderer implements IReportImageRenderer {
	/**
	 * Both are set once in the constructor and reused for every image; each call builds its own
	 * renderer from them.
	 */
	BarChart chartInfo;
	BarChartData data;

	public ReporttImageRenderer(BarChart chartInfo, BarChartData data) {
		this.chartInfo = chartInfo;
		this.data = data;
	}

	@Override
	public void writeChartImage(OutputStream out, int width, int height) throws Exception {
		// A new chart is built for each image and written as PNG at width x height pixels.
		BarChartRenderer chartRenderer = new BarChartRenderer(chartInfo, data);
		// The plot is taken before writing so the finally block can still strip it if
		// writeChartAsPNG throws.
		CategoryPlot plot = chartRenderer.getChart().getCategoryPlot();
		try {
			ChartUtils.writeChartAsPNG(out, chartRenderer.getChart(), width, height);
		} finally {
			// The data sets and markers are the chart's live ones: they drop this image's plot
			plot.clearRangeMarkers();
			for (int i = 0; i < plot.getDatasetCount(); i++)
				plot.setDataset(i, null);
		}
	}
}
