/*
 * Runs the Matrix component inside a started engine and checks that Values[column][row],
 * column.rowName and column[rowIndex] all reach the same cells. Each test writes the app JSON and
 * starts an engine. It then either edits cells or hand-writes the persisted M.csv in the runtime
 * folder before a second start, and what the restarted engine reads back shows how the file is
 * matched to columns and rows. A MovingAverage with one sample copies a matrix cell into
 * Avg.Result, so a reading component sees the value on its own cycle.
 */
package com.norsavia.components.matrix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.norsavia.common.Data;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

/**
 * A Matrix run by the engine: filled and read through its variables, kept across a restart.
 */
class MatrixTest extends AppTestSupport {
	/** Matrix M (columns A, B; rows r0, r1; A = [1, 2]); every 20 ms Avg reads M.Values[1][0]. */
	static final String APP = """
			{"threads": [{"name": "Main", "executionType": "CYCLIC", "cycleTime": 20}],
			"components": [
			  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
			  {"class": "com.norsavia.components.movingaverage.MovingAverage", "name": "Avg",
			   "properties": {"inputVariable": "M.Values[1][0]", "maxSamples": 1}},
			  {"class": "com.norsavia.components.matrix.Matrix", "name": "M",
			   "properties": {"persistAcrossRestarts": true, "displayAsTable": true, "rowNames": ["r0", "r1"],
			     "columns": [{"name": "A", "columnDisplayHeader": "A", "initialData": [1, 2], "userEditable": true},
			                 {"name": "B", "columnDisplayHeader": "B", "initialData": [0, 0], "userEditable": true}]}}],
			"links": [{"from": "S", "output": 0, "to": "Avg", "input": 0}]}""";


	@Test
	void isFilledAndReadThroughItsVariablesAndKeptAcrossARestart() throws Exception {
		File appFile = writeApp(APP);
		GAppEngine engine = start(appFile);
		// Values is indexed column first: [1][0] is column B, row r0. That is why M.B later reads
		// [7.0, 0.0], and why Avg, which reads the same cell, settles on 7.
		engine.getDesign().setNumberVariableValue("M.Values[1][0]", 7, 0);
		// Names reach the same cells as indexes: A.r1 is column A, row index 1, which is read back
		// below as M.A[1].
		engine.getDesign().setNumberVariableValue("M.A.r1", 5, 0);
		// Avg picks the value up only on a cycle of the 20 ms thread, so the check has to wait for
		// it.
		waitFor(() -> value(engine, "Avg.Result") == 7);
		assertEquals(7, value(engine, "Avg.Result"));
		assertEquals(5, value(engine, "M.A[1]"));
		assertEquals(2, value(engine, "M.NumberOfRows"));
		assertEquals("[7.0, 0.0]", Arrays.toString(Arrays.stream(engine.getDesign().getNumberArrayVariableValue("M.B"))
				.mapToDouble(Data::getDoubleValue).toArray()));

		File csv = new File(engine.getDesign().getRuntimeFolder(), "M.csv");
		// Rows are written as "rowName, value, ..." lines. Waiting until row r1 shows 5.0 makes
		// sure the edits are on disk before shutdown; otherwise the restart could read older
		// values.
		waitFor(() -> csv.exists() && Files.readString(csv.toPath()).contains("r1, 5.0"));
		engine.shutdown();
		// A second engine on the same app file loads M.csv because persistAcrossRestarts is true,
		// so both edits replace initialData (B at r0 was 0, A at r1 was 2).
		GAppEngine restarted = start(appFile);
		assertEquals(7, value(restarted, "M.B.r0"));
		assertEquals(5, value(restarted, "M.A[1]"));
	}

	@Test
	void aMissingColumnIsNoVariableAndItsPersistedValuesAreSkipped() throws Exception {
		File appFile = writeApp(APP);
		GAppEngine engine = start(appFile);
		// Only the declared columns A and B become variables, so C is rejected both by the
		// validity check and by the getter, whose message names the variable.
		assertFalse(engine.getDesign().isValidNumberVariable("M.C[0]"));
		assertEquals("Invalid variable M.C[0]", assertThrows(Exception.class,
				() -> engine.getDesign().getNumberVariableValue("M.C[0]")).getMessage());
		engine.shutdown();

		File csv = new File(engine.getDesign().getRuntimeFolder(), "M.csv");
		// The hand-written file has an unknown column C and an unparseable cell: r0 gives A = 3.0,
		// r1 gives "x", and B is absent.
		Files.writeString(csv.toPath(), "RowNames, A, C\nr0, 3.0, 4.0\nr1, x, 6.0\n");
		GAppEngine restarted = start(appFile);
		// A[0] takes 3 from the file. A[1] keeps its initialData 2 because "x" does not parse, and
		// C's values 4.0 and 6.0 are dropped.
		assertArrayEquals(new double[] { 3, 2 }, new double[] { value(restarted, "M.A[0]"), value(restarted, "M.A[1]") });
		// B has no column in the file, so it keeps its initialData 0.
		assertEquals(0, value(restarted, "M.B[0]"));
	}

	@Test
	void persistedValuesAreReadFromTheirOwnColumnInTheFile() throws Exception {
		File appFile = writeApp(APP);
		GAppEngine engine = start(appFile);
		engine.shutdown();
		File csv = new File(engine.getDesign().getRuntimeFolder(), "M.csv");
		// The header order B, A differs from the declared A, B. Values are matched by header name,
		// so A gets 4.0 and B gets 3.0, not the other way round.
		Files.writeString(csv.toPath(), "RowNames, B, A\nr0, 3.0, 4.0\n");
		GAppEngine restarted = start(appFile);
		assertEquals(4, value(restarted, "M.A[0]"));
		assertEquals(3, value(restarted, "M.B[0]"));
	}
}
