/*
 * Runs FileIn in the engine on CSV files written into the test folder. It checks loading a file
 * into a Matrix (dates turned into seconds, columns that forward to other variables) and reading
 * one row into variables with string, number, duration and empty fields. It also checks that a
 * file read again after a failed rewind is picked up. Each trigger comes from one runCycle of
 * Main, which Start S passes on to In.
 */
package com.norsavia.components.filein;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.norsavia.common.Data;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

/**
 * FileIn run by the engine: a CSV file read row by row into variables, or loaded whole into a
 * Matrix.
 */
class FileInTest extends AppTestSupport {

	/**
	 * Writes csv to data.csv and builds the app around it. fileInProperties is placed inside In's
	 * properties, and more, when not empty, must start with a comma because it is appended to the
	 * component list.
	 */
	private GAppEngine startWith(String csv, String fileInProperties, String more) throws Exception {
		File file = dir.resolve("data.csv").toFile();
		Files.writeString(file.toPath(), csv);
		return startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.filein.FileIn", "name": "In", "properties": {"filePath": "%s", %s}}%s],
				"links": [{"from": "S", "output": 0, "to": "In", "input": 0}]}""".formatted(file.getPath(), fileInProperties, more));
	}

	@Test
	void loadsTheFileIntoAMatrixWithDatesInSeconds() throws Exception {
		// The second date has no seconds field, so both the longer and the shorter date forms are
		// read.
		GAppEngine engine = startWith("Name,Temp,When\npump,42,2024-03-01 13:45:00\nfan,7.5,2024-03-01 13:46\n",
				"\"loadToMatrix\": true, \"matrixComponent\": \"M\"", """
				,
				  {"class": "com.norsavia.components.matrix.Matrix", "name": "M", "properties": {"rowNames": ["r0"],
				     "columns": [{"name": "Temp", "columnDisplayHeader": "Temp", "initialData": [0]},
				                 {"name": "When", "columnDisplayHeader": "When", "columnDisplayType": 1, "initialData": [0]}]}}""");
		engine.runCycle("Main");
		// The matrix declares one row r0 but ends up with 2, one per data row of the file.
		assertEquals(2, value(engine, "M.NumberOfRows"));
		assertArrayEquals(new double[] { 42, 7.5 }, new double[] { value(engine, "M.Temp[0]"), value(engine, "M.Temp[1]") });
		// The expected seconds come from 2024-03-01 13:46 in the system's own time zone, so the
		// file's dates are read as local time.
		long seconds = LocalDateTime.of(2024, 3, 1, 13, 46).atZone(ZoneId.systemDefault()).toEpochSecond();
		assertEquals(seconds, value(engine, "M.When[1]"));
	}

	@Test
	void readsARowIntoItsVariablesWithAStringColumnFirstAndAnEmptyLastField() throws Exception {
		// Span's 1:30 is read as hours and minutes and gives 1×3600 + 30×60 = 5400 seconds. Extra
		// is empty because the line ends in a comma.
		GAppEngine engine = startWith("Name,Temp,Span,Extra\npump,42,1:30,\n", """
				"columnVariablePairs": [{"columnName": "Name", "variableName": "Name", "columnType": 1},
				  {"columnName": "Temp", "variableName": "Temp"}, {"columnName": "Span", "variableName": "Span"},
				  {"columnName": "Extra", "variableName": "Extra"}]""", "");
		engine.runCycle("Main");
		assertEquals("pump", design(engine).getStringVariableValue("In.Name"));
		assertEquals(42, value(engine, "In.Temp"));
		assertEquals(5400, value(engine, "In.Span"));
		// An empty field yields -99999 with status 2 rather than 0.
		assertEquals(-99999, value(engine, "In.Extra"));
		assertEquals(2, status(engine, "In.Extra"));
		// element i of Values is named after pair i
		assertArrayEquals(new double[] { 0, 42, 5400, -99999 }, Arrays.stream(design(engine).getNumberArrayVariableValue("In.Values"))
				.mapToDouble(Data::getDoubleValue).toArray());
	}

	@Test
	void loadsTheFileIntoAMatrixColumnHeldInOtherVariables() throws Exception {
		// M's column A holds its data in N.A.r0 and N.A.r1, so loading the file writes 10 and 20
		// into N and not into M's initial 1 and 2.
		GAppEngine engine = startWith("A\n10\n20\n", "\"loadToMatrix\": true, \"matrixComponent\": \"M\"", """
				,
				  {"class": "com.norsavia.components.matrix.Matrix", "name": "N", "properties": {"rowNames": ["r0", "r1"],
				     "columns": [{"name": "A", "columnDisplayHeader": "A", "initialData": [0, 0]}]}},
				  {"class": "com.norsavia.components.matrix.Matrix", "name": "M", "properties": {"rowNames": ["r0", "r1"],
				     "columns": [{"name": "A", "columnDisplayHeader": "A", "initialData": [1, 2],
				                  "useVariableValues": true, "columnDataVariables": ["N.A.r0", "N.A.r1"]}]}}""");
		engine.runCycle("Main");
		assertArrayEquals(new double[] { 10, 20 }, new double[] { value(engine, "N.A.r0"), value(engine, "N.A.r1") });
	}

	@Test
	void readsTheFileAgainOnceItIsBackAfterAFailedRewind() throws Exception {
		File file = dir.resolve("data.csv").toFile();
		Files.writeString(file.toPath(), "Temp\n42\n");
		// the path comes from a variable, so it is not checked before the file is opened
		GAppEngine engine = startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Holder"},
				  {"class": "com.norsavia.components.filein.FileIn", "name": "In", "properties": {"filePath": "Holder.DateTimeString",
				    "columnVariablePairs": [{"columnName": "Temp", "variableName": "Temp"}]}}],
				"links": [{"from": "S", "output": 0, "to": "In", "input": 0}]}""");
		// The path must be in the variable before the first cycle, since In reads it when
		// triggered.
		design(engine).setStringVariableValue("Holder.DateTimeString", file.getPath());
		engine.runCycle("Main");
		assertEquals(42, value(engine, "In.Temp"));
		Files.delete(file.toPath());
		// at the end of the file it rewinds, which fails while the file is away
		engine.runCycle("Main");
		Files.writeString(file.toPath(), "Temp\n43\n");
		engine.runCycle("Main");
		assertEquals(43, value(engine, "In.Temp"));
	}
}
