/*
 * Tests DataOut against a memdb server in this JVM and a loopback HttpServer that records the body
 * of every InfluxDB write. Both use free ports published through system properties. Both tests run
 * the same APP: one checks that the templated group name is expanded in the time-series line and
 * in memdb, the other captures the engine log and checks the error for an unknown variable. The
 * servers and the written list are shared by both tests.
 */
package com.norsavia.components.dataout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.norsavia.common.PlatformSettings;
import com.norsavia.histdb.client.InfluxDbInfo;
import com.norsavia.memdb.client.GriffinMemDBConnection;
import com.norsavia.memdb.client.GriffinMemDBConnectionPool;
import com.norsavia.memdb.server.MemDBServer;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;
import com.sun.net.httpserver.HttpServer;

/**
 * DataOut against a memdb server and a loopback HTTP server that keeps the lines of the InfluxDB
 * writes, both on free ports.
 */
class DataOutTest extends AppTestSupport {
	private static MemDBServer server;
	private static HttpServer influx;
	/**
	 * The HTTP handler thread appends here while the test thread reads, which is why a
	 * CopyOnWriteArrayList is used.
	 */
	private static final List<String> written = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void startServers() throws Exception {
		server = new MemDBServer(0, LogManager.getLogger("DataOutTest"));
		server.start();
		System.setProperty(MemDBServer.PORT_PROPERTY, Integer.toString(server.getPort()));
		// The InfluxDB client reads its token from cfg/readwrite.token under the InfluxDB
		// directory, so it must exist before any write.
		File tokenDir = new File(PlatformSettings.GetInfluxDBDirectory(), "cfg");
		tokenDir.mkdirs();
		Files.writeString(new File(tokenDir, "readwrite.token").toPath(), "test-token\n");
		influx = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Each write request's body is kept as one string, and the server replies 204 with no body
		// (-1) as a successful write.
		influx.createContext("/api/v2/write", exchange -> {
			written.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		influx.start();
		System.setProperty(InfluxDbInfo.URL_PROPERTY, "http://127.0.0.1:" + influx.getAddress().getPort());
	}

	@AfterAll
	static void stopServers() {
		server.close();
		influx.stop(0);
		System.clearProperty(MemDBServer.PORT_PROPERTY);
		System.clearProperty(InfluxDbInfo.URL_PROPERTY);
	}

	/**
	 * The group Area_{{K.Unit}} expands to Area_7 at run time. The Broken pair points at K.Nope,
	 * which does not exist, so every run also exercises the unknown-variable path.
	 */
	private static final String APP = "{" + EVENT_MAIN + """
			"components": [
			  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
			  {"class": "com.norsavia.components.constants.Constants", "name": "K",
			   "properties": {"constants": [{"name": "Unit", "valueString": "7"}, {"name": "Flow", "valueString": "2.5"}]}},
			  {"class": "com.norsavia.components.dataout.DataOut", "name": "Out", "properties": {"enableTSDB": true, "pairs": [
			    {"groupName": "Area_{{K.Unit}}", "tagName": "Flow", "variableName": "K.Flow"},
			    {"groupName": "Area_{{K.Unit}}", "tagName": "Broken", "variableName": "K.Nope"}]}}],
			"links": [{"from": "S", "output": 0, "to": "Out", "input": 0}]}""";

	@Test
	void theHistoryGoesUnderTheResolvedGroupName() throws Exception {
		// written is static and the other test also runs APP, so it is cleared to count only this
		// test's requests.
		written.clear();
		startApp(APP).runCycle("Main");
		assertEquals(1, written.size());
		// In InfluxDB line protocol the measurement comes first, then field=value. The resolved
		// group is the measurement, the tag name is the field, and the Broken pair adds nothing.
		assertTrue(written.get(0).startsWith("Area_7 Flow=2.5 "), written.get(0));
		// memdb stores the value under the resolved group name as well, not under the template
		// text.
		try (GriffinMemDBConnection conn = GriffinMemDBConnectionPool.getInstance().getConnection()) {
			assertEquals(2.5, conn.read("Area_7", new String[] { "Flow" })[0].getDoubleValue());
		}
	}

	@Test
	void anUnknownVariableIsLoggedWithComponentVariableAndTag() throws Exception {
		GAppEngine engine = startApp(APP);
		List<String> messages = new CopyOnWriteArrayList<>();
		// Records the formatted text of each log event. It is started before being attached and
		// removed in finally, so it never stays on the engine's logger for later tests.
		AbstractAppender appender = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
			public void append(LogEvent event) {
				messages.add(event.getMessage().getFormattedMessage());
			}
		};
		appender.start();
		((Logger) engine.getLogger()).addAppender(appender);
		try {
			engine.runCycle("Main");
		} finally {
			((Logger) engine.getLogger()).removeAppender(appender);
		}
		// The message names the component, the unresolved variable and the tag, in that order.
		assertTrue(messages.contains("Out : Invalid variable 'K.Nope' provided for tag 'Broken'"), messages.toString());
	}
}
