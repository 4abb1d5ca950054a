/*
 * Checks DataIn against tags written by a second app. One pair of apps goes through a MemDBServer,
 * another through a separate InfluxDB stub process. Both servers are started once for the class,
 * and their ports are published as system properties that the apps read. The writer app runs its
 * cycles first, and only then is the reader app started and cycled. Reads of live tags and of
 * time-series windows are covered, along with the Ok or Bad output that follows unknown tags, an
 * unreachable server or an empty configuration.
 */
package com.norsavia.components.datain;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.norsavia.common.Data;
import com.norsavia.common.PlatformSettings;
import com.norsavia.histdb.client.InfluxDbInfo;
import com.norsavia.memdb.server.MemDBServer;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

/**
 * One app writes tags with DataOut, another reads them with DataIn: through a memdb server and
 * through the InfluxDB stand-in, both on free loopback ports.
 */
class DataInTest extends AppTestSupport {
	private static MemDBServer server;
	private static Process stub;

	@BeforeAll
	static void startServers() throws Exception {
		// Port 0 lets the OS pick a free port; getPort then gives the real one, which the next
		// line publishes.
		server = new MemDBServer(0, LogManager.getLogger("DataInTest"));
		server.start();
		System.setProperty(MemDBServer.PORT_PROPERTY, Integer.toString(server.getPort()));
		File tokenDir = new File(PlatformSettings.GetInfluxDBDirectory(), "cfg");
		tokenDir.mkdirs();
		// The token written here is the same "test-token" the stub is started with on the next
		// lines.
		Files.writeString(new File(tokenDir, "readwrite.token").toPath(), "test-token\n");
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		// The stub runs as a separate JVM in source-file mode, with port 0 so it picks its own
		// port. The error stream is merged so that a single reader sees its output.
		stub = new ProcessBuilder(java, "stubs/influxdb/InfluxDbStub.java", "0", "test-token").redirectErrorStream(true).start();
		// readLine blocks until the stub prints its first line, so the URL is only set once the
		// stub is listening.
		String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
		// The port is taken as the text after the last colon of that line.
		System.setProperty(InfluxDbInfo.URL_PROPERTY, "http://127.0.0.1:" + line.substring(line.lastIndexOf(':') + 1));
	}

	@AfterAll
	static void stopServers() {
		server.close();
		stub.destroy();
		// Clearing both properties keeps later test classes from reaching servers that are now
		// closed.
		System.clearProperty(MemDBServer.PORT_PROPERTY);
		System.clearProperty(InfluxDbInfo.URL_PROPERTY);
	}

	/** Starts an app file of that name; the test's own app is Test_App. */
	private GAppEngine startApp(String fileName, String json) throws Exception {
		// The writer gets its own file name, so it runs as an app separate from the reader's
		// Test_App.
		File file = dir.resolve(fileName).toFile();
		Files.writeString(file.toPath(), json);
		return start(file);
	}

	/** An app whose DataIn reads per the given properties; Ok and Bad mark the output that fired. */
	private static String reader(String properties) {
		// Output 0 of In goes to Ok and output 1 goes to Bad. A DateTime's Year stays 0 until that
		// DateTime is triggered.
		return "{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.datain.DataIn", "name": "In", "properties": """ + properties + """
				},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Ok"},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Bad"}],
				"links": [{"from": "S", "output": 0, "to": "In", "input": 0},
				          {"from": "In", "output": 0, "to": "Ok", "input": 0},
				          {"from": "In", "output": 1, "to": "Bad", "input": 0}]}""";
	}

	@Test
	void readsTheTagsAnotherAppWroteAndAnUnknownTagBad() throws Exception {
		GAppEngine writer = startApp("Writer_App.gappj", "{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Now"},
				  {"class": "com.norsavia.components.dataout.DataOut", "name": "Out", "properties": {"pairs": [
				    {"groupName": "Plant", "tagName": "Flow", "variableName": "Now.Second"},
				    {"groupName": "Plant", "tagName": "Name", "variableName": "Now.DateTimeString", "valueType": 2}]}}],
				"links": [{"from": "S", "output": 0, "to": "Now", "input": 0}, {"from": "Now", "output": 0, "to": "Out", "input": 0}]}""");
		// The writer runs one cycle before the reader starts, so the tags already exist on the
		// server when the reader reads.
		writer.runCycle("Main");
		GAppEngine reader = startApp(reader("""
				{"pairs": [
				  {"groupName": "Plant", "tagName": "Flow", "variableName": "Flow"},
				  {"groupName": "Plant", "tagName": "Name", "variableName": "Name", "valueType": 2},
				  {"groupName": "Plant", "tagName": "Missing", "variableName": "Missing", "critical": true}]}"""));
		// Missing was never written, and it is marked critical.
		reader.runCycle("Main");
		assertEquals(value(writer, "Now.Second"), value(reader, "In.Flow"));
		assertEquals(0, status(reader, "In.Flow"));
		assertEquals(design(writer).getStringVariableValue("Now.DateTimeString"), design(reader).getStringVariableValue("In.Name"));
		assertEquals(2, status(reader, "In.Missing"));
		// The one bad critical tag keeps Ok from firing, even though Flow and Name read fine.
		assertEquals(0, value(reader, "Ok.Year"), "a critical tag is bad");
		// Index 1 is the pair for the string tag Name.
		assertEquals(2, status(reader, "In.Values[1]"));
	}

	@Test
	void aReadThatCannotReachTheMemdbTakesTheBadOutput() throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			// The socket is closed on leaving the try block, so the port is free but nothing
			// listens on it.
			closedPort = socket.getLocalPort();
		}
		System.setProperty(MemDBServer.PORT_PROPERTY, Integer.toString(closedPort));
		try {
			GAppEngine reader = startApp(reader("{\"pairs\": [{\"groupName\": \"Plant\", \"tagName\": \"Flow\", \"variableName\": \"Flow\"}]}"));
			reader.runCycle("Main");
			assertEquals(0, value(reader, "Ok.Year"));
			assertNotEquals(0, value(reader, "Bad.Year"));
		} finally {
			// The real port is restored even if an assertion fails, so the other tests still reach
			// the server.
			System.setProperty(MemDBServer.PORT_PROPERTY, Integer.toString(server.getPort()));
		}
	}

	@Test
	void readsTheHistoryAnotherAppWroteToTheTimeSeriesDb() throws Exception {
		// The points carry the times of K.T, so the windows of the read are known.
		GAppEngine writer = startApp("Writer_App.gappj", "{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.constants.Constants", "name": "K",
				   "properties": {"constants": [{"name": "Flow", "valueString": "0"}, {"name": "T", "valueString": "0"}]}},
				  {"class": "com.norsavia.components.dataout.DataOut", "name": "Out", "properties": {"enableTSDB": true, "overrideTimestamp": true,
				   "pairs": [{"groupName": "Hist", "tagName": "Flow", "variableName": "K.Flow", "timestampVariable": "K.T"}]}}],
				"links": [{"from": "S", "output": 0, "to": "Out", "input": 0}]}""");
		// t0 is the reader's startTime, so the writer's points fall at 1 s and 12 s into the read.
		long t0 = 1_700_000_000_000L;
		// Each pass sets the value and its timestamp, then runs a cycle, so DataOut writes one
		// point per pass.
		for (double[] point : new double[][] { { 5, t0 + 1000 }, { 7, t0 + 12_000 } }) {
			design(writer).setNumberVariableValue("K.Flow", point[0], 0);
			design(writer).setNumberVariableValue("K.T", point[1], 0);
			writer.runCycle("Main");
		}
		// The read spans t0 to t0 + 30 s in 10 s windows, taking the last value in each window.
		GAppEngine reader = startApp(reader("""
				{"timeSeriesRead": true, "timeSeriesReadConfig": {"retentionName": "1 Year", "relativeTime": false,
				 "startTime": "1700000000000", "endTime": "1700000030000", "samplePeriodValue": "10", "samplePeriodUnit": "Seconds",
				 "sampleAggregateFunc": "last", "fillDataGapsWithBadValue": true,
				 "tags": [{"groupName": "", "tagName": "Flow", "variableName": "Flow"}, {"groupName": "", "tagName": "Unknown", "variableName": "Unknown"}]}}"""));
		reader.runCycle("Main");
		Data[] flow = design(reader).getNumberArrayVariableValue("In.Flow");
		// The window [t0, t0+10 s) holds 5 and [t0+10 s, t0+20 s) holds 7. The window [t0+20 s,
		// t0+30 s) has no points, so it is filled with -99999.
		assertArrayEquals(new double[] { 5, 7, -99999 }, Arrays.stream(flow).mapToDouble(Data::getDoubleValue).toArray());
		assertArrayEquals(new int[] { 0, 0, 2 }, Arrays.stream(flow).mapToInt(Data::getStatus).toArray(), "an empty window is bad");
		// A tag with no points gets a bad entry in every one of the three windows.
		assertArrayEquals(new int[] { 2, 2, 2 }, Arrays.stream(design(reader).getNumberArrayVariableValue("In.Unknown")).mapToInt(Data::getStatus).toArray());
		assertEquals(3, value(reader, "In.HistorySize"));
		// The first window's timestamp is t0 + 10 000, the end of that window rather than its
		// start.
		assertEquals(t0 + 10_000, design(reader).getNumberArrayVariableValue("In.HistoryTimestamps")[0].getLongValue());
		// The unknown tag still does not fire the Bad output.
		assertEquals(0, value(reader, "Bad.Year"));
	}

	@Test
	void aTimeSeriesReadWithTheDefaultEmptyTagListLoadsAndFiresTheBadOutput() throws Exception {
		// The empty config has no tags; the app must still load, and the read then fires Bad.
		GAppEngine reader = startApp(reader("{\"timeSeriesRead\": true, \"timeSeriesReadConfig\": {}}"));
		reader.runCycle("Main");
		assertEquals(0, value(reader, "Ok.Year"));
		assertEquals(java.time.Year.now().getValue(), value(reader, "Bad.Year"));
	}
}
