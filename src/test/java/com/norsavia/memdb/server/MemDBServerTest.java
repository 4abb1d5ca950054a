/*
 * Runs one MemDBServer for the whole class on a port the system picks. The bound port is published
 * in MemDBServer.PORT_PROPERTY before any test takes a connection from the pool singleton. The
 * tests cover writing and reading a group of mixed value types, type checks on write, values that
 * go bad when they are not rewritten within the valid period, and historical tables. The tests
 * share the server but use separate group and table names, so their tags never meet.
 */
package com.norsavia.memdb.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.norsavia.common.Data;
import com.norsavia.common.TagInfo;
import com.norsavia.memdb.client.DBCallException;
import com.norsavia.memdb.client.GriffinMemDBConnection;
import com.norsavia.memdb.client.GriffinMemDBConnectionPool;

/**
 * The client against a MemDBServer on a free loopback port.
 */
class MemDBServerTest {
	private static MemDBServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new MemDBServer(0, LogManager.getLogger("MemDBServerTest"));
		server.start();
		// getPort is read only after start, so the property carries the port actually bound rather
		// than the 0 that was requested.
		System.setProperty(MemDBServer.PORT_PROPERTY, Integer.toString(server.getPort()));
	}

	@AfterAll
	static void stop() {
		server.close();
		// Clearing the property keeps the closed server's port from outliving this class.
		System.clearProperty(MemDBServer.PORT_PROPERTY);
	}

	@Test
	void writesAndReadsATagGroupOfEveryValueType() throws Exception {
		try (GriffinMemDBConnection conn = GriffinMemDBConnectionPool.getInstance().getConnection()) {
			// Only Flow and Unit are created. Profile and Labels are written without being created
			// and still read back good. The last TagInfo number is the valid period in seconds, as
			// the stale test shows.
			conn.createTags("Plant", new TagInfo[] { new TagInfo("Plant", "Flow", (byte) 0, 60), new TagInfo("Plant", "Unit", (byte) 2, 60, "unit name") });
			conn.write("Plant", new String[] { "Flow", "Unit", "Profile", "Labels" },
					new Data[] { new Data(12.5), new Data("Boiler 1"), new Data(new double[] { 1, 2 }), new Data(new String[] { "a", "b" }) });
			// Results follow the order of the names asked for, not the order of the writes. The
			// unknown name Missing still gets a slot, at index 2.
			Data[] values = conn.read("Plant", new String[] { "Labels", "Flow", "Missing", "Unit", "Profile" });
			assertArrayEquals(new String[] { "a", "b" }, (String[]) values[0].getValue());
			assertEquals(12.5, values[1].getDoubleValue());
			assertTrue(values[2].isBad(), "an unknown tag reads bad");
			assertEquals("Boiler 1", values[3].getValue());
			assertArrayEquals(new double[] { 1, 2 }, (double[]) values[4].getValue());
			assertTrue(values[0].isGood() && values[1].isGood() && values[3].isGood() && values[4].isGood());
			// An unknown group gives a bad value instead of throwing.
			assertTrue(conn.read("No Group", new String[] { "Flow" })[0].isBad());
		}
	}

	@Test
	void aTagCreatedWithATypeRefusesGoodValuesOfAnotherType() throws Exception {
		try (GriffinMemDBConnection conn = GriffinMemDBConnectionPool.getInstance().getConnection()) {
			conn.createTags("Typed", new TagInfo[] { new TagInfo("Typed", "Level", (byte) 0, 0) });
			// The whole call throws because of Level, and the message names Level. The read below
			// shows that Other was still written.
			DBCallException ex = assertThrows(DBCallException.class,
					() -> conn.write("Typed", new String[] { "Level", "Other" }, new Data[] { new Data("high"), new Data(3) }));
			assertTrue(ex.getMessage().contains("Level"), ex.getMessage());
			// This Data is bad and carries a string; a bad value passes the type check even on a
			// type-0 tag.
			conn.write("Typed", new String[] { "Level" }, new Data[] { new Data(0L, (byte) 2, "failed", 2) });
			Data[] values = conn.read("Typed", new String[] { "Level", "Other" });
			assertEquals("failed", values[0].getValue(), "a bad value of any type is taken");
			assertEquals(3, values[1].getDoubleValue(), "the other tags are written");
		}
	}

	@Test
	void aValueNotWrittenAgainWithinTheValidPeriodReadsBad() throws Exception {
		try (GriffinMemDBConnection conn = GriffinMemDBConnectionPool.getInstance().getConnection()) {
			conn.createTags("Stale", new TagInfo[] { new TagInfo("Stale", "Temp", (byte) 0, 1) });
			conn.write("Stale", new String[] { "Temp" }, new Data[] { new Data(80) });
			assertTrue(conn.read("Stale", new String[] { "Temp" })[0].isGood());
			// 1100 ms passes the 1 s valid period of Temp by 100 ms.
			Thread.sleep(1100);
			Data value = conn.read("Stale", new String[] { "Temp" })[0];
			assertTrue(value.isBad());
			// The stale value keeps its last number, 80; only its status turns bad.
			assertEquals(80, value.getDoubleValue());
		}
	}

	@Test
	void historicalTablesAppendReadNewestFirstAndClear() throws Exception {
		try (GriffinMemDBConnection conn = GriffinMemDBConnectionPool.getInstance().getConnection()) {
			conn.createOrUpdateHistoricalTable("Test App", "Chart1", new String[] { "MW", "NOX" });
			// Clearing right after creation makes the row counts below start from an empty table,
			// whatever it held before.
			conn.clearHistoricalTable("Test App", "Chart1");
			assertArrayEquals(new String[] { "MW", "NOX" }, conn.getHistoricalTableTags("Test App", "Chart1"));
			long t0 = 1_700_000_000_000L;
			for (int i = 0; i < 3; i++)
				conn.appendHistoricalTable("Test App", "Chart1", t0 + i * 1000, new double[] { i, 10 + i }, 0, 0);

			// Asking for 2 of the 3 rows gives the newest two, newest first: t0+2000, then
			// t0+1000.
			HistoricalTableDataSet last2 = conn.getHistoricalTableValuesByNumRows("Test App", "Chart1", 2);
			assertEquals(2, last2.rows.length);
			assertEquals(t0 + 2000, last2.rows[0].timestamp);
			assertArrayEquals(new double[] { 2, 12 }, last2.rows[0].values);
			assertEquals(t0 + 1000, last2.rows[1].timestamp);

			// The range t0..t0+1000 includes both ends, so it returns two rows, again newest
			// first.
			HistoricalTableDataSet first2 = conn.getHistoricalTableValuesByTime("Test App", "Chart1", t0, t0 + 1000);
			assertEquals(t0 + 1000, first2.rows[0].timestamp);
			assertEquals(t0, first2.rows[1].timestamp);

			conn.clearHistoricalTable("Test App", "Chart1");
			assertEquals(0, conn.getHistoricalTableValuesByNumRows("Test App", "Chart1", 10).rows.length);
		}
	}
}
