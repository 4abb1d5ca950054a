/*
 * Runs ParametricTest against a memdb server that the tests start themselves. Each test is written
 * to SP in WriteTags, and PV is read back from ReadTags, preset to 42. The server is started once,
 * on port 0, and its real port goes into a system property that the connection pool reads. The
 * tests run engine cycles with sleeps between them and check the active test index, the SP
 * written, the hold, and the CSV. A second CSV test covers an earlier file that cannot be moved
 * aside, and the last test covers a CSV that cannot be written.
 */
package com.norsavia.components.parametrictest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.norsavia.common.Data;
import com.norsavia.memdb.client.GriffinMemDBConnection;
import com.norsavia.memdb.client.GriffinMemDBConnectionPool;
import com.norsavia.memdb.server.MemDBServer;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

/**
 * A ParametricTest run by the engine against a memdb server on a free loopback port: tests T1
 * (SP = 10) and T2 (SP = K.Level), 1 s each, reading PV; held while Hold.Second is 1.
 */
class ParametricTestTest extends AppTestSupport {
	/**
	 * Shared by every test in the class, started in startServer and closed in stopServer.
	 */
	private static MemDBServer server;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the server pick a free port, read back with getPort, so runs never clash on
		// a fixed port.
		server = new MemDBServer(0, LogManager.getLogger("ParametricTestTest"));
		server.start();
		// Connections made after this point go to the test server, which is why the property is
		// set before the first getConnection.
		System.setProperty(MemDBServer.PORT_PROPERTY, Integer.toString(server.getPort()));
		try (GriffinMemDBConnection conn = GriffinMemDBConnectionPool.getInstance().getConnection()) {
			// Presets PV = 42 so that each CSV row and PT.PV have a known input value.
			conn.write("ReadTags", new String[] { "PV" }, new Data[] { new Data(42) });
		}
	}

	@AfterAll
	static void stopServer() {
		server.close();
		System.clearProperty(MemDBServer.PORT_PROPERTY);
	}

	private String app(File csv) {
		// replace swaps every "CSV" in the template for the path. Only the testOutputFilename
		// value contains that text. Done is linked from output 2 of PT.
		return "{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.constants.Constants", "name": "K",
				   "properties": {"constants": [{"name": "Level", "valueString": "20"}]}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Hold"},
				  {"class": "com.norsavia.components.parametrictest.ParametricTest", "name": "PT",
				   "properties": {"testOutputFilename": "CSV", "testHoldCondition": "Hold.Second", "repeatTests": false,
				     "outputs": ["SP"], "inputs": ["PV"],
				     "tests": [{"name": "T1", "durationInSeconds": 1, "parameters": [{"tag": "SP", "value": "10"}]},
				               {"name": "T2", "durationInSeconds": 1, "parameters": [{"tag": "SP", "value": "K.Level"}]}]}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Done"}],
				"links": [{"from": "S", "output": 0, "to": "PT", "input": 0},
				          {"from": "PT", "output": 2, "to": "Done", "input": 0}]}""".replace("CSV", csv.getPath());
	}

	/**
	 * Reads back the SP that the active test last wrote.
	 */
	private static double sp() throws Exception {
		try (GriffinMemDBConnection conn = GriffinMemDBConnectionPool.getInstance().getConnection()) {
			return conn.read("WriteTags", new String[] { "SP" })[0].getDoubleValue();
		}
	}

	@Test
	void stepsThroughTheTestsHoldingEachForItsDurationAndWritesTheCsv() throws Exception {
		File csv = dir.resolve("results.csv").toFile();
		Files.writeString(csv.toPath(), "an earlier run\n");
		GAppEngine engine = startApp(app(csv));
		engine.runCycle("Main");
		assertEquals(0, value(engine, "PT.ActiveTestIndex"));
		assertEquals(10, sp());
		assertEquals(42, value(engine, "PT.PV"));
		// Cycles every 200 ms for up to 5 s, which covers the two 1 s tests plus slack, until
		// output 2 fires Done.
		long deadline = System.currentTimeMillis() + 5000;
		while (value(engine, "Done.Year") == 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
			engine.runCycle("Main");
		}
		assertTrue(value(engine, "Done.Year") > 0, "Complete fires after the last test");
		engine.runCycle("Main");
		// The expected -99999 shows the index after the tests have run out.
		assertEquals(-99999, value(engine, "PT.ActiveTestIndex"), "and no test is active on the next trigger");
		assertEquals(20, sp());
		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals("Timestamp, Test Name, SP, PV", lines.get(0));
		assertTrue(lines.get(1).endsWith(",T1,10,42"), lines.get(1));
		assertTrue(lines.get(lines.size() - 1).endsWith(",T2,20,42"), lines.get(lines.size() - 1));
		long t1Rows = lines.stream().filter(l -> l.contains(",T1,")).count();
		// At 200 ms per cycle, 1 s of T1 gives about 5 rows; 5 to 7 allows for timing jitter.
		assertTrue(t1Rows >= 5 && t1Rows <= 7, "T1 held for 1 s of 200 ms steps: " + t1Rows);
		// Two files starting with "results" are expected: the new CSV and the earlier one moved to
		// another name.
		assertEquals(2, dir.toFile().list((d, name) -> name.startsWith("results")).length, "the earlier file is kept under a new name");
	}

	@Test
	void heldTimeDoesNotCountTowardTheDuration() throws Exception {
		GAppEngine engine = startApp(app(dir.resolve("held.csv").toFile()));
		engine.runCycle("Main");
		// Hold.Second = 1 puts PT on hold; the 0.9 s that follows must not count toward T1's 1 s.
		design(engine).setNumberVariableValue("Hold.Second", 1, 0);
		for (int i = 0; i < 3; i++) {
			Thread.sleep(300);
			engine.runCycle("Main");
		}
		assertEquals(1, value(engine, "PT.OnHold"));
		design(engine).setNumberVariableValue("Hold.Second", 0, 0);
		// 1.1 s outside the hold completes T1. The two cycles are expected to bring T2 in.
		Thread.sleep(1100);
		engine.runCycle("Main");
		engine.runCycle("Main");
		assertEquals(1, value(engine, "PT.ActiveTestIndex"), "T1 ran 1 s outside the hold: T2 is on");
	}

	@Test
	void anEarlierFileThatCannotBeMovedAsideIsKept() throws Exception {
		File csv = dir.resolve("kept.csv").toFile();
		Files.writeString(csv.toPath(), "an earlier run\n");
		// Builds the name the earlier file would be moved to: the file's base name, a dash, its
		// modification time as yyyyMMddHHmm, then .csv.
		String stamp = new java.text.SimpleDateFormat("yyyyMMddHHmm").format(new java.util.Date(csv.lastModified()));
		// A non-empty directory under that name blocks the move. The expectation is that the old
		// content stays and new rows are appended after it.
		Files.createDirectories(dir.resolve("kept-" + stamp + ".csv").resolve("taken"));
		GAppEngine engine = startApp(app(csv));
		engine.runCycle("Main");
		assertEquals(10, sp());
		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals("an earlier run", lines.get(0));
		assertTrue(lines.get(1).endsWith(",T1,10,42"), lines.get(1));
	}

	@Test
	void anUnwritableCsvIsLoggedAndTheTestsStillRun() throws Exception {
		// The parent directories do not exist, so the CSV cannot be written, yet T1 and then T2
		// are still expected to write SP.
		GAppEngine engine = startApp(app(dir.resolve("no/such/dir/out.csv").toFile()));
		engine.runCycle("Main");
		assertEquals(10, sp());
		Thread.sleep(1100);
		engine.runCycle("Main");
		engine.runCycle("Main");
		assertEquals(20, sp(), "T2 is on");
	}
}
