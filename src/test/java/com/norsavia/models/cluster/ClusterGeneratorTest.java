/*
 * Feeds small CSV files to ClusterGenerator.CreateClusterFiles and checks where each row goes:
 * into a cluster, into the rejected file under one reason, and into the combined output. The
 * cluster helper writes six dated rows and defines A on x 0..5 and B on X 5..10; B names its
 * variable in upper case. It runs once with and once without input limits. The last test
 * serialises breakpoints whose array was set out of order by reflection, and the object read back
 * must still split rows in ascending order.
 */
package com.norsavia.models.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norsavia.utils.ReasonsCounter;

class ClusterGeneratorTest {
	@TempDir
	Path dir;

	/** Two clusters on x (0..5 and 5..10) over rows that fit each, fit none, are old or have no date. */
	private ClusteringResult cluster(boolean clean) throws Exception {
		File csv = dir.resolve("data.csv").toFile();
		// Yesterday's date in the file's own format keeps these rows inside the 30-day age limit
		// passed below.
		String recent = LocalDateTime.now().minusDays(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
		try (PrintWriter w = new PrintWriter(csv)) {
			w.println("Date,x,y");
			w.println(recent + ",1,10");
			w.println(recent + ",7,20");
			// x=12 lies above the maximum of both clusters.
			w.println(recent + ",12,30");
			w.println(recent + ",abc,40");
			// A row from 2000 is older than 30 days and is rejected for age.
			w.println("2000-01-01 00:00,2,50");
			// The row with an empty date is not rejected for age; it lands in A.
			w.println(",3,60");
		}
		ClusterInfo a = new ClusterInfo("", "A", new String[] { "x" }, new double[] { 0 }, new boolean[] { true },
				new double[] { 5 }, new boolean[] { true });
		ClusterInfo b = new ClusterInfo("", "B", new String[] { "X" }, new double[] { 5 }, new boolean[] { true },
				new double[] { 10 }, new boolean[] { true });
		// The 30 is the age limit named by the AGE > 30 DAYS reason. With clean set, x is limited
		// to -100..100 and y to 0..100.
		return ClusterGenerator.CreateClusterFiles(csv.getPath(), dir.resolve("clusters").toString(),
				dir.resolve("out.csv").toString(), clean ? new String[] { "x", "y" } : null,
				clean ? new double[] { -100, 0 } : null, clean ? new double[] { 100, 100 } : null,
				new ClusterInfo[] { a, b }, false, 30, 5, 1000, 2, null, null);
	}

	@Test
	void splitsRowsIntoClustersAndCountsEachRejectedRowOnce() throws Exception {
		ClusteringResult result = cluster(false);
		assertEquals(6, result.numPatternsProcessed);
		// x=1 and the row without a date (x=3) in A, x=7 in B
		assertEquals(2, result.clusters[0].getNumPatternsInCluster());
		assertEquals(1, result.clusters[1].getNumPatternsInCluster());
		assertEquals(3, result.numPatternsOutput);
		assertEquals(1, result.numClusters);
		ReasonsCounter totals = result.rejectCount;
		assertEquals(6, totals.getNumProcessed());
		assertEquals(3, totals.getNumSuccessful());
		// Each bad row counts once in the totals. The two per-cluster counters below add up to 4,
		// more than these 3, so the totals are not their sum.
		assertEquals(3, totals.getNumRejected());
		String reasons = totals.getTopReasons();
		assertTrue(reasons.contains("x above max - 1 patterns"), reasons);
		assertTrue(reasons.contains("x bad value - 1 patterns"), reasons);
		assertTrue(reasons.contains("AGE > 30 DAYS - 1 patterns"), reasons);
		assertEquals(2, result.clusters[0].getReasonsCounter().getNumRejected());
		assertEquals(2, result.clusters[1].getReasonsCounter().getNumRejected());
		List<String> rejected = Files.readAllLines(dir.resolve("clusters").resolve("RejectedData.csv"));
		assertEquals(4, rejected.size());
		List<String> out = Files.readAllLines(dir.resolve("out.csv"));
		assertEquals("Date,x,y", out.get(0));
		assertTrue(out.get(2).endsWith(",3,60"), out.toString());
	}

	@Test
	void cleanedInputKeepsTheTotalsRight() throws Exception {
		// With limits given, the "abc" row is rejected as a bad value in the row instead of as an
		// x bad value, yet the totals stay the same.
		ReasonsCounter totals = cluster(true).rejectCount;
		assertEquals(6, totals.getNumProcessed());
		assertEquals(3, totals.getNumSuccessful());
		assertEquals(3, totals.getNumRejected());
		String reasons = totals.getTopReasons();
		assertTrue(reasons.contains("bad value in row - 1 patterns"), reasons);
		assertTrue(reasons.contains("x above max - 1 patterns"), reasons);
		assertTrue(reasons.contains("AGE > 30 DAYS - 1 patterns"), reasons);
	}

	@Test
	void breakpointsReadBackOutOfOrderSplitTheRowsInOrder() throws Exception {
		File csv = dir.resolve("bp.csv").toFile();
		try (PrintWriter w = new PrintWriter(csv)) {
			w.println("x,y");
			for (int x = 0; x < 10; x++)
				w.println(x + "," + 2 * x);
		}
		// as a hand-written .gappj or an older file may hold them: 6 before 3
		VariableBreakpoints written = new VariableBreakpoints("x", new double[] { 3, 6 });
		Field field = VariableBreakpoints.class.getDeclaredField("breakpoints");
		field.setAccessible(true);
		field.set(written, new double[] { 6, 3 });
		// A round trip through Java serialization makes the split run on the deserialized object.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(written);
		}
		VariableBreakpoints read;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			read = (VariableBreakpoints) in.readObject();
		}
		ClusteringResult result = ClusterGenerator.CreateClusterFiles(csv.getPath(), dir.resolve("bpc").toString(),
				dir.resolve("bp_out.csv").toString(), null, null, null, new VariableBreakpoints[] { read }, false, 0, 5, 1000,
				1, null, null);
		// x 0..3, 4..6 and 7..9 (a breakpoint value belongs to the lower cluster)
		assertEquals(4, result.clusters[0].getNumPatternsInCluster());
		assertEquals(3, result.clusters[1].getNumPatternsInCluster());
		assertEquals(3, result.clusters[2].getNumPatternsInCluster());
		assertEquals(3, result.numClusters);
	}
}
