/*
 * Runs a small app in the engine and checks FifoArray's running statistics, its history across a
 * property reload, its JSON save and its error output. APP starts thread Main at S, which triggers
 * FA; FA's output 1 triggers the DateTime named Err, so Err.Year turning nonzero shows that FA
 * fired its error output. push is the only way values enter: it sets H.Second and runs one cycle,
 * because H itself is never triggered.
 */
package com.norsavia.components.fifoarray;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.norsavia.common.Data;
import com.norsavia.design.Design;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

/**
 * A FifoArray of size 3 run by the engine on H.Second, which the test writes.
 */
class FifoArrayTest extends AppTestSupport {
	/**
	 * FA keeps a single FIFO X of size 3, fed from H.Second.
	 */
	static final String APP = "{" + EVENT_MAIN + """
			"components": [
			  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
			  {"class": "com.norsavia.components.datetime.DateTime", "name": "H"},
			  {"class": "com.norsavia.components.fifoarray.FifoArray", "name": "FA",
			   "properties": {"fifoSize": 3, "fifos": [{"name": "X", "variable": "H.Second"}]}},
			  {"class": "com.norsavia.components.datetime.DateTime", "name": "Err"}],
			"links": [{"from": "S", "output": 0, "to": "FA", "input": 0},
			          {"from": "FA", "output": 1, "to": "Err", "input": 0}]}""";

	/**
	 * Writes the value with status 0, runs one cycle of Main and then waits 20 ms before the next
	 * push.
	 */
	private static void push(GAppEngine engine, double value) throws Exception {
		design(engine).setNumberVariableValue("H.Second", value, 0);
		engine.runCycle("Main");
		Thread.sleep(20);
	}

	@Test
	void keepsTheLastValuesOldestFirstWithTheirStatistics() throws Exception {
		GAppEngine engine = startApp(APP);
		// Status 2 marks a value that is missing or bad; before any push the FIFO is empty.
		assertEquals(2, status(engine, "FA.X_LastValue"), "no value before the first push");
		for (double v : new double[] { 10, 20, 30, 40 })
			push(engine, v);
		assertEquals(40, value(engine, "FA.X_LastValue"));
		assertEquals(30, value(engine, "FA.X_Average"));
		assertEquals(20, value(engine, "FA.X_Min"));
		assertEquals(40, value(engine, "FA.X_Max"));
		assertTrue(value(engine, "FA.X_Slope") > 0 && status(engine, "FA.X_Slope") == 0);
		assertEquals(3, value(engine, "FA.FIFOSize"));
		// The array is oldest first, so 20 sits at index 0.
		assertArrayEquals(new double[] { 20, 30, 40 },
				Arrays.stream(design(engine).getNumberArrayVariableValue("FA.X_FIFOArray")).mapToDouble(Data::getDoubleValue).toArray());
		// The matrix's element [0][0] is the oldest value of the first FIFO.
		assertEquals(20, design(engine).resolveNumberMatrixVariable("FA.FIFOMatrix").getNumberMatrix()[0][0].getDoubleValue());
		// No error was fired, so Err was never triggered and its Year is still 0.
		assertEquals(0, value(engine, "Err.Year"));
	}

	@Test
	void aRefreshKeepsTheHistoryOfEachFifoByName() throws Exception {
		GAppEngine engine = startApp(APP);
		push(engine, 10);
		push(engine, 20);
		FifoArray running = (FifoArray) design(engine).getComponentFromName("FA").getGAppBean();
		FifoArray reloaded = new FifoArray();
		reloaded.setFifoSize(3);
		reloaded.setFifos(new FifoInfo[] { new FifoInfo("Y", "H.Second"), new FifoInfo("X", "H.Minute") });
		// Histories are matched by FIFO name, not by position or variable. Y is new and starts
		// empty, while X keeps its last value of 20 even though its variable moved to H.Minute.
		reloaded.copyTransientProperties(running);
		assertEquals(0, reloaded.getFifos()[0].getCurrentFifoSize());
		assertEquals(20, reloaded.getFifos()[1].getLastData().getDoubleValue());
	}

	@Test
	void isSavedAsJsonAndLoadedBack() throws Exception {
		Design design = Design.load(writeApp(APP));
		File copy = dir.resolve("Copy.gappj").toFile();
		// save also writes Copy.gapp, since Files.delete would throw if it were absent. Deleting
		// it leaves only the JSON copy to load.
		design.save(copy);
		Files.delete(dir.resolve("Copy.gapp"));
		FifoArray loaded = (FifoArray) Design.load(copy).getComponentFromName("FA").getGAppBean();
		assertEquals("H.Second", loaded.getFifos()[0].getVariable());
		// The reloaded bean has its derived variables again, so FA.X_Average is valid.
		assertTrue(loaded.getDesign().isValidNumberVariable("FA.X_Average"));
	}

	@Test
	void aFifoOfBadValuesHasNoMinOrMax() throws Exception {
		GAppEngine engine = startApp(APP);
		// The value 5 is written with status 2, so the FIFO holds only a bad value.
		design(engine).setNumberVariableValue("H.Second", 5, 2);
		engine.runCycle("Main");
		// With no good value, the minimum, maximum and last value all report status 2 instead of
		// 5.
		assertEquals(2, status(engine, "FA.X_Min"));
		assertEquals(2, status(engine, "FA.X_Max"));
		assertEquals(2, status(engine, "FA.X_LastValue"));
	}

	@Test
	void aFifoOnAnUnknownVariableFiresError() throws Exception {
		// Pointing the FIFO at a variable H does not have makes the first cycle fire FA's output
		// 1, which triggers Err and gives it a nonzero Year.
		GAppEngine engine = startApp(APP.replace("H.Second", "H.Nope"));
		engine.runCycle("Main");
		assertTrue(value(engine, "Err.Year") > 0);
	}
}
