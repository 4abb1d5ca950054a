/*
 * Checks what the XYChart plots in the engine, in a viewer built from the saved design, and with
 * no series at all; it also checks that renaming a component renames the X variable. APP places a
 * Matrix M with columns X {1, 2, 3} and Y {5, 6, 7} over rows r0 to r2 beside the chart. chart
 * fetches the XY bean from any design.
 */
package com.norsavia.components.xychart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import com.norsavia.design.Design;
import com.norsavia.design.runtime.data.MapRuntimeData;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

/**
 * An XYChart plotting M.Y against M.X.
 */
class XYChartTest extends AppTestSupport {
	static final String APP = "{" + EVENT_MAIN + """
			"components": [
			  {"class": "com.norsavia.components.matrix.Matrix", "name": "M",
			   "properties": {"rowNames": ["r0", "r1", "r2"],
			     "columns": [{"name": "X", "columnDisplayHeader": "X", "initialData": [1, 2, 3]},
			                 {"name": "Y", "columnDisplayHeader": "Y", "initialData": [5, 6, 7]}]}},
			  {"class": "com.norsavia.components.xychart.XYChart", "name": "XY",
			   "properties": {"title": "XY", "xArrayVariable": "M.X", "lineSeries": [{"label": "Y", "variable": "M.Y"}]}}],
			"links": []}""";

	private static XYChart chart(Design design) {
		return (XYChart) design.getComponentFromName("XY").getGAppBean();
	}

	@Test
	void plotsTheArraysOfEachCycleAndOfTheRuntimeView() throws Exception {
		GAppEngine engine = startApp(APP);
		// Setting M.Y.r2 to 9 before the cycle makes the third plotted point (3, 9).
		engine.getDesign().setNumberVariableValue("M.Y.r2", 9, 0);
		engine.runCycle("Main");
		XYChart chart = chart(engine.getDesign());
		XYChartDataset ds = chart.uiDataSet.getLineDataset()[0];
		assertEquals(3, ds.getItemCount(0));
		assertEquals(3, ds.getXValue(0, 2));
		assertEquals(9, ds.getYValue(0, 2));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		chart.getChartImageRenderer().writeChartImage(png, 300, 200);
		assertTrue(png.size() > 1000);

		// The design reloaded from its save file gets its values only from the MapRuntimeData
		// pushed into its panel, not from the engine's cycle.
		XYChart viewed = chart(Design.load(engine.getDesign().getSaveFile()));
		MapRuntimeData data = new MapRuntimeData();
		XYChartPanel panel = (XYChartPanel) viewed.getRuntimeViewPanel(data, null);
		data.update("M.X", new double[] { 10, 20 }, "M.Y", new double[] { 1, -99999 });
		ds = viewed.uiDataSet.getLineDataset()[0];
		assertEquals(2, ds.getItemCount(0));
		assertEquals(20, ds.getXValue(0, 1));
		// Y of -99999 at index 1 is plotted as NaN, so the line breaks there while the X value 20
		// is kept.
		assertTrue(Double.isNaN(ds.getYValue(0, 1)), "a bad value leaves a gap");
		panel.close();
	}

	@Test
	void aChartWithoutSeriesStillGivesItsViewAndImage() throws Exception {
		XYChart chart = new XYChart();
		chart.getRuntimeViewPanel(new MapRuntimeData(), null).close();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		chart.getChartImageRenderer().writeChartImage(png, 300, 200);
		assertTrue(png.size() > 0);
	}

	@Test
	void renamingAComponentRenamesTheXArrayToo() {
		XYChart chart = new XYChart();
		chart.setxArrayVariable("M.X");
		// Only the component prefix changes: M.X becomes Plant.X.
		chart.designComponentNameChanged("M", "Plant");
		assertEquals("Plant.X", chart.getxArrayVariable());
	}
}
