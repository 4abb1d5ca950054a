/*
 * Runs FileOut in the engine and checks the CSV it writes: a header, then one row per trigger with
 * a timestamp, and rotation of an oversized file. startWith builds an app whose Out writes
 * In.Second as column T and the literal 'abc as string column S. Each runCycle of Main triggers
 * Out once.
 */
package com.norsavia.components.fileout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

/**
 * FileOut run by the engine: one row appended per trigger, and the file rotated once it is big.
 * In is never triggered: the test writes its Second.
 */
class FileOutTest extends AppTestSupport {

	/**
	 * more goes inside Out's properties after the column list, so it must start with a comma when
	 * it is not empty.
	 */
	private GAppEngine startWith(File file, String more) throws Exception {
		return startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "In"},
				  {"class": "com.norsavia.components.fileout.FileOut", "name": "Out", "properties": {"filePath": "%s",
				   "columnVariablePairs": [{"columnName": "T", "variableName": "In.Second"}, {"columnName": "S", "variableName": "'abc", "columnType": 1}]%s}}],
				"links": [{"from": "S", "output": 0, "to": "Out", "input": 0}]}""".formatted(file.getPath(), more));
	}

	@Test
	void appendsARowPerTriggerUnderAHeader() throws Exception {
		// The out folder does not exist beforehand, so the first write creates it along with the
		// file.
		File file = dir.resolve("out/plant.csv").toFile();
		GAppEngine engine = startWith(file, "");
		for (double second : new double[] { 21.5, 7 }) {
			design(engine).setNumberVariableValue("In.Second", second, 0);
			engine.runCycle("Main");
		}
		List<String> lines = Files.readAllLines(file.toPath());
		// The header starts with Date_Time and then lists the column names in pair order.
		assertEquals("Date_Time,T,S", lines.get(0));
		// Each row starts with a timestamp of the form dd/dd/dd dd:dd:dd. The 'abc pair is written
		// without its leading quote.
		assertTrue(lines.get(1).matches("\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d,21.5,abc"), lines.get(1));
		assertTrue(lines.get(2).endsWith(",7,abc"), lines.get(2));
		assertEquals(3, lines.size());
	}

	@Test
	void rotatesABigFileKeepingItsLastRows() throws Exception {
		File file = dir.resolve("plant.csv").toFile();
		List<String> old = new ArrayList<>(List.of("Date_Time,T,S"));
		String text = "x".repeat(250);
		// About 5000 lines of roughly 274 bytes each make a file of some 1.37 million bytes, large
		// enough to pass the rotate threshold.
		for (int i = 0; i < 5000; i++)
			old.add("01/02/25 13:04:05," + i + "," + text);
		Files.write(file.toPath(), old);
		GAppEngine engine = startWith(file, ", \"enableRotate\": true, \"rotateSizeThreshold\": 1, \"numPatternsToRetain\": 2");
		design(engine).setNumberVariableValue("In.Second", 5, 0);
		engine.runCycle("Main");

		List<String> lines = Files.readAllLines(file.toPath());
		// After rotation the file is rebuilt from the header plus the last two old rows, as
		// numPatternsToRetain asks, and then the new row is appended.
		assertEquals(List.of("Date_Time,T,S", "01/02/25 13:04:05,4998," + text, "01/02/25 13:04:05,4999," + text), lines.subList(0, 3));
		assertTrue(lines.get(3).endsWith(",5,abc"), lines.get(3));
		assertEquals(4, lines.size());
		File[] rotated = dir.toFile().listFiles((d, name) -> name.matches("\\d{8}_\\d{6}_plant\\.csv"));
		assertEquals(1, rotated.length);
		// The rotated copy has a date and time prefix and keeps all 5001 old lines: the header and
		// 5000 rows.
		assertEquals(5001, Files.readAllLines(rotated[0].toPath()).size());
	}
}
