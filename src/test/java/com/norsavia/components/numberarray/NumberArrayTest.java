/*
 * Checks that a NumberArray with persistValues set saves its values to a CSV in the app's runtime
 * data directory and restores them on the next start. The APP constant defines Arr, which
 * persists, and Fixed, which is also marked fixed. One test changes values, shuts down and
 * restarts. The other writes the CSV by hand to test parsing. persisted gives the file path for an
 * array name, so tests can prepare or inspect the file directly.
 */
package com.norsavia.components.numberarray;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.norsavia.common.PlatformSettings;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

class NumberArrayTest extends AppTestSupport {

	/**
	 * Both arrays start from initialValues; only Arr's runtime changes are expected to survive a
	 * restart.
	 */
	private static final String APP = "{" + EVENT_MAIN + """
			"components": [
			  {"class": "com.norsavia.components.numberarray.NumberArray", "name": "Arr",
			   "properties": {"initialValues": [1, 2, 3], "persistValues": true}},
			  {"class": "com.norsavia.components.numberarray.NumberArray", "name": "Fixed",
			   "properties": {"initialValues": [4, 5], "persistValues": true, "fixed": true}}]}""";

	/**
	 * The file is named after the component, for example Arr gives Arr.csv, in the runtime data
	 * directory of "Test App".
	 */
	private static File persisted(String name) {
		return new File(PlatformSettings.GetApplicationRuntimeDataDirectory("Test App"), name + ".csv");
	}

	@Test
	void keepsRuntimeChangesAcrossARestartUnlessFixed() throws Exception {
		File appFile = writeApp(APP);
		GAppEngine first = start(appFile);
		assertEquals(3, value(first, "Arr.Size"));
		assertEquals(2, value(first, "Arr.Value[1]"));
		// a change in the millisecond of the restore would not be newer than it
		Thread.sleep(5);
		// Only Value[1] changes, so after the restart Value[0] and Value[2] are expected to still
		// hold their initial 1 and 3.
		first.getDesign().setNumberVariableValue("Arr.Value[1]", 7.5, 0);
		first.getDesign().setNumberVariableValue("Fixed.Value[0]", 9, 0);
		first.shutdown();

		// A second engine on the same app file reads the file the first one wrote at shutdown.
		GAppEngine second = start(appFile);
		assertEquals(1, value(second, "Arr.Value[0]"));
		assertEquals(7.5, value(second, "Arr.Value[1]"));
		assertEquals(3, value(second, "Arr.Value[2]"));
		assertEquals(4, value(second, "Fixed.Value[0]"), "a fixed array is never persisted");
	}

	@Test
	void restoresOneValuePerLineAndLeavesAFileThatDoesNotParse() throws Exception {
		File appFile = writeApp(APP);
		persisted("Arr").getParentFile().mkdirs();
		// Three lines with one blank: 10 fills index 0, the blank is skipped, 20 fills index 1,
		// and index 2 gets no value.
		Files.writeString(persisted("Arr").toPath(), "10\n\n20\n");
		GAppEngine engine = start(appFile);
		assertEquals(10, value(engine, "Arr.Value[0]"));
		assertEquals(20, value(engine, "Arr.Value[1]"), "blank lines are skipped");
		assertEquals(0, value(engine, "Arr.Value[2]"), "a short file leaves 0");
		engine.shutdown();

		// "abc" makes the whole file unparseable, so even the valid 10 on the first line is
		// expected to be ignored.
		Files.writeString(persisted("Arr").toPath(), "10\nabc\n");
		engine = start(appFile);
		assertEquals(1, value(engine, "Arr.Value[0]"), "nothing is restored from a bad file");
		engine.shutdown();
		// The values never changed from their initial ones, so shutdown leaves the unparseable
		// file as it was.
		assertEquals("10\nabc\n", Files.readString(persisted("Arr").toPath()), "unchanged values are not written back");
	}
}
