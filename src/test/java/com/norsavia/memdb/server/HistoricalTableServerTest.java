/*
 * Opens a HistoricalTableServer and checks how tag names become columns. Names are upper-cased and
 * the dash becomes an underscore. If two tags give the same column, createOrUpdateTable throws an
 * SQLException naming that column. Either way, the caller's array is left as it was.
 */
package com.norsavia.memdb.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;

class HistoricalTableServerTest {

	@Test
	void tagsGivingTheSameColumnAreRefusedAndTheCallersTagsAreKept() throws Exception {
		HistoricalTableServer hist = new HistoricalTableServer("Slip Test", LogManager.getLogger("HistoricalTableServerTest"));
		try {
			String[] colliding = { "CO2-ppm", "CO2_ppm" };
			// "CO2-ppm" and "CO2_ppm" both become CO2_PPM, which is the collision the message must
			// name.
			SQLException ex = assertThrows(SQLException.class, () -> hist.createOrUpdateTable("T1", colliding));
			assertTrue(ex.getMessage().contains("CO2_PPM"), ex.getMessage());
			assertArrayEquals(new String[] { "CO2-ppm", "CO2_ppm" }, colliding);

			String[] tags = { "co2-ppm", "NOx" };
			hist.createOrUpdateTable("T2", tags);
			assertArrayEquals(new String[] { "co2-ppm", "NOx" }, tags);
			assertArrayEquals(new String[] { "CO2_PPM", "NOX" }, hist.getTableTags("T2"));
		} finally {
			// close runs in finally, so the server is released even when an assertion fails.
			hist.close();
		}
	}
}
