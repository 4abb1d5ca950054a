/*
 * Runs XYHistChart against a memdb server started once for the class, and empties HIST before each
 * test. Live points reach HIST in two ways: an engine running the app's Main event, or rows
 * appended directly. A chart loaded afterwards is expected to rebuild its live data set from those
 * rows, oldest first, beside the CSV points in its historical data set. The remaining tests check
 * how configurations are compared and that a loaded historical data set can be garbage collected.
 */
package com.norsavia.components.xyhistchart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.norsavia.design.Design;
import com.norsavia.design.runtime.data.MapRuntimeData;
import com.norsavia.memdb.client.GriffinMemDBConnection;
import com.norsavia.memdb.client.GriffinMemDBConnectionPool;
import com.norsavia.memdb.server.MemDBServer;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

/**
 * An XYHistChart of (M.X.r0, M.Y.r0) over the points of a CSV file, keeping its live points in the
 * memdb server's historical table HIST of "Test App".
 */
class XYHistChartTest extends AppTestSupport {
	private static MemDBServer server;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 is passed to the server. The port it reports after start is stored in the system
		// property named by MemDBServer.PORT_PROPERTY, and stopServer clears that property again.
		server = new MemDBServer(0, LogManager.getLogger("XYHistChartTest"));
		server.start();
		System.setProperty(MemDBServer.PORT_PROPERTY, Integer.toString(server.getPort()));
	}

	@AfterAll
	static void stopServer() {
		server.close();
		System.clearProperty(MemDBServer.PORT_PROPERTY);
	}

	@BeforeEach
	void clearHistory() throws Exception {
		try (GriffinMemDBConnection conn = GriffinMemDBConnectionPool.getInstance().getConnection()) {
			// The two column names are the live variables M.X.r0 and M.Y.r0, upper-cased with dots
			// as underscores. The table is created if needed and then emptied, so rows left by
			// earlier tests are not counted.
			conn.createOrUpdateHistoricalTable("Test App", "HIST", new String[] { "M_X_R0", "M_Y_R0" });
			conn.clearHistoricalTable("Test App", "HIST");
		}
	}

	private File app() throws Exception {
		File csv = dir.resolve("hist.csv").toFile();
		// Two CSV points, (1, 5) and (2, 6), become the chart's historical data set.
		Files.writeString(csv.toPath(), "x,y\n1,5\n2,6\n");
		// The chart keeps at most 5 live points. Every "CSV" in the JSON text is replaced with the
		// file's path, and that text occurs only in historicalFileName.
		return writeApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.components.matrix.Matrix", "name": "M",
				   "properties": {"rowNames": ["r0"], "columns": [{"name": "X", "columnDisplayHeader": "X", "initialData": [0]},
				                                               {"name": "Y", "columnDisplayHeader": "Y", "initialData": [0]}]}},
				  {"class": "com.norsavia.components.xyhistchart.XYHistChart", "name": "Hist",
				   "properties": {"title": "Hist", "xLiveVariable": "M.X.r0", "yLiveVariable": "M.Y.r0", "numberOfLivePoints": 5,
				     "historicalFileName": "CSV", "xColumnName": "x", "yColumnName": "y"}}],
				"links": []}""".replace("CSV", csv.getPath()));
	}


	private static int rows() throws Exception {
		try (GriffinMemDBConnection conn = GriffinMemDBConnectionPool.getInstance().getConnection()) {
			// Reads at most 100 rows, far more than the three any test stores, and returns how
			// many came back.
			return conn.getHistoricalTableValuesByNumRows("Test App", "HIST", 100).rows.length;
		}
	}

	@Test
	void keepsTheLivePointsAcrossARestartAndAddsThoseOfTheRuntimeView() throws Exception {
		File appFile = app();
		GAppEngine engine = start(appFile);
		// The three cycles store the points (1, 10), (2, 20) and (3, 30).
		for (int v = 1; v <= 3; v++) {
			engine.getDesign().setNumberVariableValue("M.X.r0", v, 0);
			engine.getDesign().setNumberVariableValue("M.Y.r0", 10 * v, 0);
			engine.runCycle("Main");
			Thread.sleep(5);
		}
		// The test polls until all three rows are in HIST before shutting the engine down, since
		// the stored row count is checked rather than assumed after runCycle.
		waitFor(() -> rows() == 3);
		engine.shutdown();

		// A second engine on the same file gets a new chart, which must rebuild its live points
		// from HIST.
		XYHistChart chart = (XYHistChart) start(appFile).getDesign().getComponentFromName("Hist").getGAppBean();
		LiveChartDataSet live = chart.getLiveDataSet(false);
		assertEquals(3, live.getItemCount(0));
		assertEquals(1, live.getXValue(0, 0), "oldest first");
		assertEquals(30, live.getYValue(0, 2));
		assertEquals(2, chart.getHistDataSet().getItemCount(0), "the CSV file's points");

		MapRuntimeData data = new MapRuntimeData();
		XYHistChartPanel panel = new XYHistChartPanel(chart, data, live);
		// The runtime panel adds this update as a fourth point (4, 40), still under the limit of
		// 5.
		data.update("M.X.r0", 4.0, "M.Y.r0", 40.0);
		assertEquals(4, live.getItemCount(0));
		assertEquals(40, live.getYValue(0, 3));
		panel.close();
	}

	@Test
	void restoresRecentPointsWhenTheOldestStoredOneIsOverThirtyDaysOld() throws Exception {
		XYHistChart chart = (XYHistChart) Design.load(app()).getComponentFromName("Hist").getGAppBean();
		long now = System.currentTimeMillis();
		try (GriffinMemDBConnection conn = GriffinMemDBConnectionPool.getInstance().getConnection()) {
			// 40L keeps the product in long: 40 * 24 * 3600 * 1000 = 3,456,000,000 ms, which is
			// above the int maximum of 2,147,483,647. One row is 40 days old and two are a second
			// or two old, and all three are expected back.
			conn.appendHistoricalTable("Test App", "HIST", now - 40L * 24 * 3600 * 1000, new double[] { 1, 10 }, 0, 0);
			conn.appendHistoricalTable("Test App", "HIST", now - 2000, new double[] { 2, 20 }, 0, 0);
			conn.appendHistoricalTable("Test App", "HIST", now - 1000, new double[] { 3, 30 }, 0, 0);
		}
		assertEquals(3, chart.getLiveDataSet(false).getItemCount(0));
	}

	@Test
	void seesAChangedLivePointCountAndComparesAxisLinesByValue() throws Exception {
		File appFile = app();
		XYHistChart chart = (XYHistChart) Design.load(appFile).getComponentFromName("Hist").getGAppBean();
		XYHistChart other = (XYHistChart) Design.load(appFile).getComponentFromName("Hist").getGAppBean();
		// Each chart gets its own AxisLine object with the same variable, so the equality check
		// below holds only if lines are compared by value.
		for (XYHistChart c : new XYHistChart[] { chart, other }) {
			AxisLine line = new AxisLine();
			line.setVariable("M.X.r0");
			c.setAxisLines(new AxisLine[] { line });
		}
		assertTrue(chart.hasSameConfiguration(other));
		// Changing only the live point count, from 5 to 50, must make the two configurations
		// differ.
		other.setNumberOfLivePoints(50);
		assertFalse(chart.hasSameConfiguration(other));
	}

	@Test
	void aLoadedDataSetThatIsDroppedIsCollected() throws Exception {
		File csv = dir.resolve("points.csv").toFile();
		// The headers and values have a space after each comma, while the column names passed
		// below have none.
		Files.writeString(csv.toPath(), "X, Y\n1, 2\n");
		HistoricalChartDataSet set = new HistoricalChartDataSet();
		set.loadHistoryData(csv.getPath(), "X", "Y");
		WeakReference<HistoricalChartDataSet> ref = new WeakReference<>(set);
		// With its only strong reference dropped, the data set should be cleared from the weak
		// reference by garbage collection. The wait never ends if loading leaves the set reachable
		// elsewhere.
		set = null;
		waitFor(() -> {
			System.gc();
			return ref.get() == null;
		});
		assertNull(ref.get());
	}
}
