/*
 * Writes an 11-row CSV, builds an app whose DataSieve reads it and writes out.csv plus a cluster
 * folder named out, runs one cycle and returns the engine. The tests compare manual clusters with
 * breakpoint states by reading the Sieve count variables and the cluster files, and they check
 * that a missing input file fires the failure output. DateTimes named Succeeded and Failed record
 * which output fired.
 */
package com.norsavia.components.datasieve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

class DataSieveTest extends AppTestSupport {

	/** Sieve takes input (data.csv holds x = 0..9 and 15, y = 2x) into out.csv, with a cluster folder out. */
	private GAppEngine run(String input, String sieveProperties) throws Exception {
		// data.csv is written on every call, even when input names another file, so the
		// missing-file case differs only in the path given.
		try (PrintWriter w = new PrintWriter(dir.resolve("data.csv").toFile())) {
			w.println("x,y");
			for (int x = 0; x < 10; x++)
				w.println(x + "," + 2 * x);
			// x 15 lies outside both manual clusters, and in breakpoint mode it sits alone in the
			// state above 11.
			w.println("15,30");
		}
		GAppEngine engine = startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.datasieve.DataSieve", "name": "Sieve", "properties": {
				   "inputFileName": "%s", "outputFileName": "%s", "minNumberOfPatternsPerClusterToBeSignificant": 2, %s}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Succeeded"},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Failed"}],
				"links": [{"from": "S", "output": 0, "to": "Sieve", "input": 0},
				          {"from": "Sieve", "output": 0, "to": "Succeeded", "input": 0},
				          {"from": "Sieve", "output": 1, "to": "Failed", "input": 0}]}""".formatted(
				dir.resolve(input), dir.resolve("out.csv"), sieveProperties));
		engine.runCycle("Main");
		return engine;
	}

	@Test
	void splitsTheRowsIntoClustersAndRejectsTheRowsOutOfRange() throws Exception {
		// Low takes x 0..4 and High takes x 5..10, so of the 11 rows the one with x 15 fits
		// neither.
		GAppEngine engine = run("data.csv", """
				"useManualClusterDefinition": true, "clusters": [
				  {"name": "Low", "variableNames": ["x"], "mins": [0], "useMin": [true], "maxs": [4], "useMax": [true]},
				  {"name": "High", "variableNames": ["x"], "mins": [5], "useMin": [true], "maxs": [10], "useMax": [true]}]""");
		assertTrue(value(engine, "Succeeded.Year") > 0);
		// 11 rows are read and 10 are written. The x 15 row goes to RejectedData.csv instead.
		assertEquals(11, value(engine, "Sieve.NumPatternsProcessed"));
		assertEquals(10, value(engine, "Sieve.NumOutputPatterns"));
		assertEquals(2, value(engine, "Sieve.NumClusters"));
		File clusters = dir.resolve("out").toFile();
		// 6 lines means one header and five rows: x 0..4 in Low, x 5..9 in High.
		assertEquals(6, Files.readAllLines(new File(clusters, "Low.csv").toPath()).size());
		assertEquals(6, Files.readAllLines(new File(clusters, "High.csv").toPath()).size());
		List<String> rejected = Files.readAllLines(new File(clusters, "RejectedData.csv").toPath());
		assertTrue(rejected.get(rejected.size() - 1).contains("15,30"), rejected.toString());
	}

	@Test
	void breakpointsMakeAClusterPerState() throws Exception {
		GAppEngine engine = run("data.csv", "\"breakpoints\": [{\"variableName\": \"x\", \"breakpoints\": [4, 11]}]");
		assertTrue(value(engine, "Succeeded.Year") > 0);
		// x 0..4, 5..9 and 15: the last has too few rows to count
		assertEquals(2, value(engine, "Sieve.NumClusters"));
		// All 11 rows count as output here: the x 15 row is written even though its state has too
		// few rows to be counted as a cluster.
		assertEquals(11, value(engine, "Sieve.NumOutputPatterns"));
	}

	@Test
	void aMissingInputFileFiresFailure() throws Exception {
		// nowhere.csv does not exist, so the sieve fires output 1 and never output 0.
		GAppEngine engine = run("nowhere.csv", "\"breakpoints\": [{\"variableName\": \"x\", \"breakpoints\": [4]}]");
		assertTrue(value(engine, "Failed.Year") > 0);
		assertEquals(0, value(engine, "Succeeded.Year"));
	}
}
