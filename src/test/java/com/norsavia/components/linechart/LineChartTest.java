/*
 * Starts an in-process memdb server once for the class and keeps LineChart history in its
 * historical table LINES. The port chosen by the server is published through a system property so
 * the engine's connection pool can find it. Before each test the table is created if needed and
 * emptied. The first test records three cycles, restarts the app, reads the saved history, then
 * feeds a live value through LiveChartPanel. The second writes rows directly, one of them 40 days
 * old.
 */
package com.norsavia.components.linechart;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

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
 * A LineChart keeping its history in the memdb server's historical table LINES of "Test App".
 */
class LineChartTest extends AppTestSupport {
	/**
	 * Shared by all tests; opened in startServer and closed in stopServer.
	 */
	private static MemDBServer server;

	/** Line Level of M.A.r0; history by number of values. */
	static final String APP = "{" + EVENT_MAIN + """
			"components": [
			  {"class": "com.norsavia.components.matrix.Matrix", "name": "M",
			   "properties": {"rowNames": ["r0"], "columns": [{"name": "A", "columnDisplayHeader": "A", "initialData": [0]}]}},
			  {"class": "com.norsavia.components.linechart.LineChart", "name": "Lines",
			   "properties": {"title": "Lines", "useTimePeriodForHistory": false, "maxNumberOfValues": 100,
			     "lineSeries": [{"label": "Level", "variable": "M.A.r0"}]}}],
			"links": []}""";

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the server pick a free port, which getPort then reports.
		server = new MemDBServer(0, LogManager.getLogger("LineChartTest"));
		server.start();
		System.setProperty(MemDBServer.PORT_PROPERTY, Integer.toString(server.getPort()));
	}

	@AfterAll
	static void stopServer() {
		server.close();
		// Clearing the property keeps later test classes from reaching the closed server.
		System.clearProperty(MemDBServer.PORT_PROPERTY);
	}

	@BeforeEach
	void clearHistory() throws Exception {
		try (GriffinMemDBConnection conn = GriffinMemDBConnectionPool.getInstance().getConnection()) {
			// Creating or updating first ensures the clear has a table to act on; column M_A_R0
			// holds the chart's one series, M.A.r0.
			conn.createOrUpdateHistoricalTable("Test App", "LINES", new String[] { "M_A_R0" });
			conn.clearHistoricalTable("Test App", "LINES");
		}
	}


	private static int rows() throws Exception {
		try (GriffinMemDBConnection conn = GriffinMemDBConnectionPool.getInstance().getConnection()) {
			// Counts the stored rows, reading at most 100.
			return conn.getHistoricalTableValuesByNumRows("Test App", "LINES", 100).rows.length;
		}
	}

	private static double[] values(LineChartDataset ds) {
		double[] values = new double[ds.getNumSamples()];
		for (int i = 0; i < values.length; i++)
			values[i] = ds.getYValue(0, i);
		return values;
	}

	@Test
	void recordsEachCycleAndShowsTheHistoryAfterARestartThenLiveValues() throws Exception {
		File appFile = writeApp(APP);
		GAppEngine engine = start(appFile);
		// Three cycles record the values 1, 2 and 3, each a few milliseconds after the last.
		for (int v = 1; v <= 3; v++) {
			engine.getDesign().setNumberVariableValue("M.A.r0", v, 0);
			engine.runCycle("Main");
			Thread.sleep(5);
		}
		// Rows are written to the server outside the test thread, so the test polls until all
		// three arrive before shutting down.
		waitFor(() -> rows() == 3);
		engine.shutdown();

		GAppEngine restarted = start(appFile);
		LineChart chart = (LineChart) restarted.getDesign().getComponentFromName("Lines").getGAppBean();
		// After the restart the chart's data comes only from the stored table, so 1, 2, 3 proves
		// the history survived.
		LineChartData history = chart.getUIDataSet(false);
		assertArrayEquals(new double[] { 1, 2, 3 }, values(history.getLineDataset()[0]));

		MapRuntimeData data = new MapRuntimeData();
		LiveChartPanel panel = new LiveChartPanel(chart, data, history);
		// The panel listens to data and appends the live 9 to the same dataset it was given,
		// giving 4 samples.
		data.update("M.A.r0", 9.0);
		assertArrayEquals(new double[] { 1, 2, 3, 9 }, values(history.getLineDataset()[0]));
		panel.close();
	}

	@Test
	void showsRecentHistoryWhoseOldestRowIsOverThirtyDaysOld() throws Exception {
		LineChart chart = (LineChart) Design.load(writeApp(APP)).getComponentFromName("Lines").getGAppBean();
		long now = System.currentTimeMillis();
		try (GriffinMemDBConnection conn = GriffinMemDBConnectionPool.getInstance().getConnection()) {
			// 40 days is 40 × 24 × 3600 × 1000 = 3,456,000,000 ms; that exceeds the int range,
			// hence 40L. The old row is still shown because this chart keeps history by number of
			// values.
			conn.appendHistoricalTable("Test App", "LINES", now - 40L * 24 * 3600 * 1000, new double[] { 1 }, 0, 0);
			conn.appendHistoricalTable("Test App", "LINES", now - 1000, new double[] { 2 }, 0, 0);
		}
		assertArrayEquals(new double[] { 1, 2 }, values(chart.getUIDataSet(false).getLineDataset()[0]));
	}
}
