/*
 * The first test runs the app in the engine, sets the Matrix cells behind bar Level and marker
 * Limit, and runs one Main cycle. It then reads the chart's UI dataset, renders a PNG, and checks
 * the image size and that the dataset kept no listeners. The second test loads the design without
 * an engine and feeds the runtime view panel through MapRuntimeData. It checks that the bars still
 * update when a marker's variable is absent, and that closing the panel removes its listener.
 */
package com.norsavia.components.barchart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.norsavia.design.Design;
import com.norsavia.design.runtime.data.MapRuntimeData;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

/**
 * A BarChart fed by the engine and by its runtime view, and drawn for a report.
 */
class BarChartTest extends AppTestSupport {
	/** Bars: Level (M.B.r0, a number) and Profile (M.A, an array); marker Limit (M.B.r1). */
	static final String APP = "{" + EVENT_MAIN + """
			"components": [
			  {"class": "com.norsavia.components.matrix.Matrix", "name": "M",
			   "properties": {"rowNames": ["r0", "r1", "r2"],
			     "columns": [{"name": "A", "columnDisplayHeader": "A", "initialData": [1, 2, 3]},
			                 {"name": "B", "columnDisplayHeader": "B", "initialData": [5, 0, 0]}]}},
			  {"class": "com.norsavia.components.barchart.BarChart", "name": "Bars",
			   "properties": {"title": "Bars", "seriesLabelType": 1,
			     "bars": [{"name": "Level", "variable": "M.B.r0"}, {"name": "Profile", "variable": "M.A"}],
			     "markers": [{"name": "Limit", "variable": "M.B.r1"}]}}],
			"links": []}""";

	private static BarChart bars(Design design) {
		return (BarChart) design.getComponentFromName("Bars").getGAppBean();
	}

	@Test
	void showsTheValuesOfEachCycleAndDrawsThemForAReport() throws Exception {
		GAppEngine engine = startApp(APP);
		// These two cells feed bar Level and marker Limit; M.A keeps its initial data 1, 2, 3.
		engine.getDesign().setNumberVariableValue("M.B.r0", 7, 0);
		engine.getDesign().setNumberVariableValue("M.B.r1", 4, 0);
		engine.runCycle("Main");
		BarChart chart = bars(engine.getDesign());
		BarDataset ds = chart.uiDataSet.getBarDatasets()[0];
		// Profile's array M.A has three elements, which gives three columns.
		assertEquals(3, ds.getColumnCount(), "one column per array element");
		// Row 0 is Level and row 1 is Profile; in column 2, the third element, Level shows 7 and
		// Profile shows M.A's third value, 3.
		assertEquals(7, ds.getValue(0, 2).doubleValue(), "a number shows in every column");
		assertEquals(3, ds.getValue(1, 2).doubleValue());
		assertEquals(4, chart.uiDataSet.getValueMarkers()[0].getValue());

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Renders at 300 by 200 pixels, and the decoded image must have the same size.
		chart.getChartImageRenderer().writeChartImage(png, 300, 200);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png.toByteArray()));
		assertEquals(300, image.getWidth());
		assertEquals(200, image.getHeight());
		assertEquals(0, ds.listeners.size(), "the image's chart no longer listens to the live data");
	}

	@Test
	void theRuntimeViewKeepsUpdatingWhenAMarkerHasNoValue() throws Exception {
		BarChart chart = bars(Design.load(writeApp(APP)));
		MapRuntimeData data = new MapRuntimeData();
		BarChartPanel panel = (BarChartPanel) chart.getRuntimeViewPanel(data, null);
		// the marker's M.B.r1 is not in the live data
		data.update("M.B.r0", 7.0, "M.A", new double[] { 1, 2 });
		// The second update replaces the first: Level is 8, and Profile's second element, in
		// column 1, is 6.
		data.update("M.B.r0", 8.0, "M.A", new double[] { 1, 6 });
		BarDataset ds = chart.uiDataSet.getBarDatasets()[0];
		assertEquals(8, ds.getValue(0, 1).doubleValue());
		assertEquals(6, ds.getValue(1, 1).doubleValue());
		// The marker's variable never arrived in the data, so its value is NaN while the bars
		// above still updated.
		assertTrue(Double.isNaN(chart.uiDataSet.getValueMarkers()[0].getValue()));
		panel.close();
		assertEquals(0, data.listenerCount());
	}
}
