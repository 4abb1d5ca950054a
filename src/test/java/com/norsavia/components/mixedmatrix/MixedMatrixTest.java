/*
 * Checks a MixedMatrix with a number column and a string column. Cells are written and read
 * through variables by row name and by index, and saved to MM.csv in the runtime folder. The file
 * is written in the background, so tests wait for its contents before going on. Restarts read the
 * file back: parsing by column header and falling back to defaults on bad cells are both covered.
 */
package com.norsavia.components.mixedmatrix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

import com.norsavia.design.Design;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

/**
 * A MixedMatrix run by the engine: a number column and a string column, filled and read through
 * their variables and kept across a restart.
 */
class MixedMatrixTest extends AppTestSupport {
	/** MixedMatrix MM (rows r0, r1; Price = [5, 1]; Tag = [x, y]) in a cyclic thread. */
	static final String APP = """
			{"threads": [{"name": "Main", "executionType": "CYCLIC", "cycleTime": 20}],
			"components": [
			  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
			  {"class": "com.norsavia.components.mixedmatrix.MixedMatrix", "name": "MM",
			   "properties": {"persistAcrossRestarts": true, "displayAsTable": true, "rowNames": ["r0", "r1"],
			     "columns": [{"name": "Price", "columnDisplayHeader": "Price", "initialData": [5, 1], "userEditable": true},
			                 {"name": "Tag", "columnDisplayHeader": "Tag", "columnDisplayType": 3, "initialStringData": ["x", "y"], "userEditable": true}]}}],
			"links": []}""";


	@Test
	void isFilledAndReadThroughItsVariablesAndKeptAcrossARestart() throws Exception {
		File appFile = writeApp(APP);
		GAppEngine engine = start(appFile);
		Design design = design(engine);
		// Values[0][1] is column Price, row r1, as the check of MM.Price.r1 below shows.
		design.setNumberVariableValue("MM.Values[0][1]", 7, 0);
		design.setStringVariableValue("MM.Tag.r0", "a, b");
		assertEquals(7, value(engine, "MM.Price.r1"));
		// Price[0] is row r0, which keeps its initial 5.
		assertEquals(5, value(engine, "MM.Price[0]"));
		assertEquals(2, value(engine, "MM.NumberOfRows"));
		assertEquals("a, b", design.getStringVariableValue("MM.Tag.r0"));
		// Reading the string column as an array gives one string per row, in row order.
		assertArrayEquals(new String[] { "a, b", "y" }, design.getStringArrayVariableValue("MM.Tag"));
		assertFalse(design.isValidNumberVariable("MM.Tag.r0"), "a string cell is no number");

		File csv = new File(design.getRuntimeFolder(), "MM.csv");
		// The file is written in the background, hence the wait. In the file the comma inside "a,
		// b" appears as "~", because ", " separates the fields.
		waitFor(() -> csv.exists() && Files.readString(csv.toPath()).contains("r0, 5.0, a~ b\nr1, 7.0"));
		engine.shutdown();
		GAppEngine restarted = start(appFile);
		assertEquals(7, value(restarted, "MM.Price.r1"));
		// After the restart the "~" from the file reads back as "a, b".
		assertEquals("a, b", design(restarted).getStringVariableValue("MM.Tag.r0"));
	}

	@Test
	void aPersistedCellThatDoesNotParseKeepsItsDefault() throws Exception {
		File appFile = writeApp(APP);
		GAppEngine engine = start(appFile);
		engine.shutdown();
		File csv = new File(design(engine).getRuntimeFolder(), "MM.csv");
		// The file is overwritten after shutdown, so the restart reads these values.
		Files.writeString(csv.toPath(), "RowNames, Price, Tag\nr0, oops, z\nr1, 3.0, w\n");
		GAppEngine restarted = start(appFile);
		assertEquals(5, value(restarted, "MM.Price.r0"));
		// The unparsable "oops" is dropped: r0 keeps its initial 5 with status 0 rather than a bad
		// value.
		assertEquals(0, status(restarted, "MM.Price.r0"));
		assertEquals(3, value(restarted, "MM.Price.r1"));
		assertEquals("z", design(restarted).getStringVariableValue("MM.Tag.r0"));
	}

	@Test
	void persistedValuesAreReadFromTheirOwnColumnInTheFile() throws Exception {
		File appFile = writeApp(APP);
		GAppEngine engine = start(appFile);
		engine.shutdown();
		// saved while the app still had a column Old before Price
		File csv = new File(design(engine).getRuntimeFolder(), "MM.csv");
		Files.writeString(csv.toPath(), "RowNames, Old, Price, Tag\nr0, 9.0, 3.0, z\n");
		GAppEngine restarted = start(appFile);
		// Values are matched to columns by the header names, so Price gets 3.0 rather than the 9.0
		// under Old.
		assertEquals(3, value(restarted, "MM.Price.r0"));
		assertEquals("z", design(restarted).getStringVariableValue("MM.Tag.r0"));
	}

	@Test
	void valuesSetAsJsonAreSaved() throws Exception {
		GAppEngine engine = start(writeApp(APP));
		MixedMatrix matrix = (MixedMatrix) design(engine).getComponentFromName("MM").getGAppBean();
		// The outer JSON array holds one array per column: Price gets [8, 9] and Tag gets [p, q].
		matrix.resolveMultidimensionalDataVariable("Values").setJSONData(new JSONArray("[[8, 9], [\"p\", \"q\"]]"));
		File csv = new File(design(engine).getRuntimeFolder(), "MM.csv");
		waitFor(() -> csv.exists() && Files.readString(csv.toPath()).contains("r0, 8.0, p\nr1, 9.0, q"));
		// The write is asynchronous, so the wait above is what makes this check hold.
		assertTrue(Files.readString(csv.toPath()).contains("r0, 8.0, p\nr1, 9.0, q"));
	}
}
