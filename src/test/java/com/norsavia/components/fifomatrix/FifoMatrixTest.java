/*
 * Fills a FifoMatrix through its variables and reads its cells back by name, by index and as whole
 * arrays, then checks that a restart restores the data from M.ser. APP has one cyclic thread and
 * no links, and the tests write the cells' Value variables directly. Index variables take the
 * column first, then the row, then the FIFO position, so M.Values[1][0] is column B, row r0. Each
 * FIFO is newest first.
 */
package com.norsavia.components.fifomatrix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.norsavia.common.Data;
import com.norsavia.design.Design;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

/**
 * A FifoMatrix (columns A, B; rows r0, r1; FIFOs of 3) filled and read through its variables and
 * kept across a restart.
 */
class FifoMatrixTest extends AppTestSupport {
	/**
	 * persistAcrossRestarts makes the engine write M.ser to the runtime folder, which the first
	 * test reads back after a restart.
	 */
	static final String APP = """
			{"threads": [{"name": "Main", "executionType": "CYCLIC", "cycleTime": 20}],
			"components": [
			  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
			  {"class": "com.norsavia.components.fifomatrix.FifoMatrix", "name": "M",
			   "properties": {"persistAcrossRestarts": true, "rowNames": ["r0", "r1"],
			     "columns": [{"name": "A", "fifos": [{"size": 3}, {"size": 3}]},
			                 {"name": "B", "fifos": [{"size": 3}, {"size": 3}]}]}}],
			"links": []}""";


	/**
	 * Turns an array variable into plain doubles so assertArrayEquals can compare it.
	 */
	private static double[] values(Data[] data) {
		return Arrays.stream(data).mapToDouble(Data::getDoubleValue).toArray();
	}

	@Test
	void isFilledAndReadThroughItsVariablesAndKeptAcrossARestart() throws Exception {
		File appFile = writeApp(APP);
		GAppEngine engine = start(appFile);
		Design design = design(engine);
		// Each write pushes one value into the A.r1 FIFO with no engine cycle. The 10 ms pause
		// keeps the writes apart in time, and the positive slope checked below rests on it.
		for (double v : new double[] { 10, 20, 30, 40 }) {
			design.setNumberVariableValue("M.A.r1.Value", v, 0);
			Thread.sleep(10);
		}
		// Column index 1 and row index 0 address B.r0, which the assertion on M.B.r0.Value
		// confirms.
		design.setNumberVariableValue("M.Values[1][0]", 7, 0);
		assertEquals(40, value(engine, "M.A.r1.Value"));
		// Of the four pushes only 20, 30 and 40 fit in a FIFO of 3, so the average is 30.
		assertEquals(30, value(engine, "M.A.r1.Average"));
		assertEquals(20, value(engine, "M.A.r1.Min"));
		assertEquals(40, value(engine, "M.A.r1.Max"));
		assertTrue(value(engine, "M.A.r1.Slope") > 0);
		assertEquals(30, value(engine, "M.A.r1.Fifo[1]"), "Fifo[0] is the newest");
		// Column 0, row 1, position 2 is the oldest of the three values, 20.
		assertEquals(20, value(engine, "M.Fifo[0][1][2]"));
		assertEquals(30, value(engine, "M.Averages[0][1]"));
		assertEquals(40, value(engine, "M.A.Values[1]"));
		assertEquals(7, value(engine, "M.B.r0.Value"));
		assertEquals(2, value(engine, "M.NumberOfRows"));
		// The whole FIFO comes back newest first: 40, 30, 20.
		assertArrayEquals(new double[] { 40, 30, 20 }, values(design.getNumberArrayVariableValue("M.Fifos[0][1]")));
		// Row r0 of column A never received a value, so its entry in A.Averages carries status 2.
		assertEquals(2, design.getNumberArrayVariableValue("M.A.Averages")[0].getStatus(), "an empty FIFO has no average");

		File ser = new File(design.getRuntimeFolder(), "M.ser");
		// The engine writes the file in the background, so the test waits for it and then 100 ms
		// more before shutting down.
		waitFor(ser::exists);
		Thread.sleep(100);
		engine.shutdown();
		GAppEngine restarted = start(appFile);
		assertEquals(40, value(restarted, "M.A.r1.Value"));
		// After the restart the FIFO contents are back too: position 2 is still the oldest, 20.
		assertEquals(20, value(restarted, "M.A.r1.Fifo[2]"));
		assertEquals(7, value(restarted, "M.B.r0.Value"));
	}

	@Test
	void anIndexPastTheFifoOrAnUnknownRowIsRefusedAndBadValuesHaveNoMin() throws Exception {
		GAppEngine engine = startApp(APP);
		// Positions run from 0 to 2, so index 3 is refused with a message that names the cell.
		assertEquals("A.r0.Fifo[3] FIFO index 3 out of range for FIFO length 3",
				assertThrows(Exception.class, () -> value(engine, "M.A.r0.Fifo[3]")).getMessage());
		// Only declared rows make variables; there is no r9.
		assertFalse(design(engine).isValidNumberVariable("M.A.r9.Value"));
		// The value is written with status 2, so the cell holds only a bad value.
		design(engine).setNumberVariableValue("M.A.r0.Value", 5, 2);
		assertEquals(2, status(engine, "M.A.r0.Min"), "a cell of bad values has no min");
		assertEquals(2, status(engine, "M.A.r0.Max"));
	}

	@Test
	void aFifoWhoseGoodValuesArePushedOutHasNoAverageOrSlope() throws Exception {
		GAppEngine engine = startApp(APP);
		// Trace for a FIFO of 3: 5 then 6 gives [6,5]. Three bad writes then give [bad,6,5],
		// [bad,bad,6] and finally [bad,bad,bad], leaving nothing to average.
		design(engine).setNumberVariableValue("M.A.r0.Value", 5, 0);
		Thread.sleep(10);
		design(engine).setNumberVariableValue("M.A.r0.Value", 6, 0);
		for (int i = 0; i < 3; i++)
			design(engine).setNumberVariableValue("M.A.r0.Value", 0, 2);
		assertEquals(2, status(engine, "M.A.r0.Average"));
		assertEquals(2, status(engine, "M.A.r0.Slope"));
	}
}
