/*
 * Runs the InfluxDB write and query clients against a stub server started as a separate java
 * process from stubs/influxdb/InfluxDbStub.java. Before the start, a token file is written under
 * the InfluxDB directory, holding the same token the stub is given. The stub's port is read from
 * its first output line and handed to the clients through the InfluxDbInfo.URL_PROPERTY system
 * property. That property is cleared, and the stub destroyed, after all tests.
 */
package com.norsavia.histdb.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.norsavia.common.Data;
import com.norsavia.common.PlatformSettings;

/**
 * The InfluxDB clients against the stand-in stubs/influxdb/InfluxDbStub.java, started on a free
 * loopback port.
 */
class InfluxDbClientTest {
	private static Process stub;

	@BeforeAll
	static void startStub() throws Exception {
		File tokenDir = new File(PlatformSettings.GetInfluxDBDirectory(), "cfg");
		tokenDir.mkdirs();
		Files.writeString(new File(tokenDir, "readwrite.token").toPath(), "test-token\n");
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		// Port 0 and the token are passed as arguments. Because stderr is merged into stdout, the
		// first line read may come from either stream.
		stub = new ProcessBuilder(java, "stubs/influxdb/InfluxDbStub.java", "0", "test-token").redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
		// readLine blocks until the stub prints its first line. The port is the text after that
		// line's last colon.
		System.setProperty(InfluxDbInfo.URL_PROPERTY, "http://127.0.0.1:" + line.substring(line.lastIndexOf(':') + 1));
	}

	@AfterAll
	static void stopStub() {
		stub.destroy();
		System.clearProperty(InfluxDbInfo.URL_PROPERTY);
	}

	@Test
	void writtenValuesAreReadBackInSampleWindows() throws Exception {
		String bucket = InfluxDbInfo.HIST_BUCKET_NAMES[3];
		// Floors the current time to a 10 s boundary, then moves back 100 s. For example,
		// 1_234_567 ms gives (123 - 10) * 10_000 = 1_130_000. Windows therefore start at t0, and
		// every write (t0 + 1 s up to t0 + 21 s) lies in the past.
		long t0 = (System.currentTimeMillis() / 10_000 - 10) * 10_000;
		InfluxDbWriteClient writer = new InfluxDbWriteClient(bucket);
		String[] tags = { "Flow", "Unit" };
		byte[] types = { 0, 2 };
		writer.writeHistTags("Plant", tags, types, new Data[] { new Data(1), new Data("Boiler 1") }, new long[] { t0 + 1000, t0 + 1000 });
		writer.writeHistTags("Plant", tags, types, new Data[] { new Data(3), new Data() }, new long[] { t0 + 2000, t0 + 2000 });
		// The test expects this value not to be stored, so the first window's mean is (1 + 3) / 2
		// = 2.0.
		writer.writeHistTags("Plant", tags, types, new Data[] { new Data(0L, 99, 2), new Data() }, new long[] { t0 + 3000, t0 + 3000 });
		writer.writeHistTags("Plant", tags, types, new Data[] { new Data(10), new Data() }, new long[] { t0 + 21000, t0 + 21000 });
		writer.close();

		InfluxDbQueryClient reader = new InfluxDbQueryClient(InfluxDbInfo.getBucketNameFromRetention("1 Year"));
		// With 10 s windows and the true flag, three windows are expected. The first is stamped t0
		// + 10 s and holds 1 and 3. The second, t0 + 10 to 20 s, is empty and comes back as null.
		// The third holds 10, written at t0 + 21 s.
		HistoricalTagValues flow = reader.readHistTags(new String[] { "Flow" }, t0, t0 + 30_000, "10s", "mean", true)[0];
		assertEquals(3, flow.values.length);
		assertEquals(t0 + 10_000, flow.values[0].timestamp);
		assertEquals(2.0, flow.values[0].value, "the bad value was not written");
		assertNull(flow.values[1].value, "an empty window is a gap");
		assertEquals(10.0, flow.values[2].value);
		// With false, the empty window is left out, leaving 2 values.
		assertEquals(2, reader.readHistTags(new String[] { "Flow" }, t0, t0 + 30_000, "10s", "mean", false)[0].values.length);

		// Covers the last 5 minutes, which includes t0, in 5-minute windows using "last". Results
		// follow the requested order, Unit then Flow. The empty Data() writes are not expected to
		// replace "Boiler 1".
		HistoricalTagValues[] recent = reader.readHistTagsRelativeToNow(new String[] { "Unit", "Flow" },
				"-" + 5 + InfluxDbInfo.getTimeUnitSymbol("Minutes"), "5" + InfluxDbInfo.getTimeUnitSymbol("Minutes"), "last", false);
		assertEquals("Boiler 1", recent[0].values[recent[0].values.length - 1].value);
		assertEquals(10.0, recent[1].values[recent[1].values.length - 1].value);
		reader.close();
	}
}
