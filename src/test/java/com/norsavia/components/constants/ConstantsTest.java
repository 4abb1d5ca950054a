/*
 * Tests Constants running in an engine. app builds an app with Start, a DateTime Holder and
 * whatever Constants JSON is passed in. The tests check the published values, the Values array and
 * its count, a .gappj round trip, and values kept in a per-component text file across restarts.
 */
package com.norsavia.components.constants;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.Design;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

class ConstantsTest extends AppTestSupport {

	/**
	 * The passed text follows Holder's trailing comma, so it must be one or more component objects
	 * separated by commas.
	 */
	private static String app(String constants) {
		return "{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Holder"},""" + constants + "]}";
	}

	@Test
	void publishesNumbersAndReferencesToOtherVariables() throws Exception {
		// Holder is never triggered: the test writes its Second, which K.Sec refers to.
		GAppEngine engine = startApp(app("""
				{"class": "com.norsavia.components.constants.Constants", "name": "K",
				 "properties": {"constants": [{"name": "Gain", "valueString": "2.5"}, {"name": "Sec", "valueString": "Holder.Second"}]}}"""));
		// No cycle runs in this loop. K.Sec follows Holder.Second straight away, first for 7 and
		// then for 9.
		for (double second : new double[] { 7, 9 }) {
			design(engine).setNumberVariableValue("Holder.Second", second, 0);
			assertEquals(second, value(engine, "K.Sec"));
			// Values is indexed in the order of the constants, so Sec is index 1 and Gain is index
			// 0.
			assertEquals(second, value(engine, "K.Values[1]"));
		}
		assertEquals(2.5, value(engine, "K.Gain"));
		assertEquals(2.5, value(engine, "K.Values[0]"));
		assertEquals(2, value(engine, "K.NumberOfVariables"));

		// saved as .gappj and loaded again, Values still shows the variables
		File copy = dir.resolve("Copy.gappj").toFile();
		design(engine).save(copy);
		// save also writes Copy.gapp. Deleting it makes the load read the .gappj file.
		Files.delete(dir.resolve("Copy.gapp"));
		Design reloaded = Design.load(copy);
		reloaded.setNumberVariableValue("K.Gain", 8, 0);
		// On the loaded design, setting Gain to 8 shows in Values[0], so the link between the two
		// survives the round trip.
		assertEquals(8, reloaded.getNumberVariableValue("K.Values[0]").getDoubleValue());
	}

	@Test
	void keepsChangedValuesAcrossARestartUnlessFixed() throws Exception {
		// Both engines start from the same written file. K keeps changed values, and F has
		// fixedValues set as well.
		File appFile = writeApp(app("""
				{"class": "com.norsavia.components.constants.Constants", "name": "K",
				 "properties": {"persistValues": true, "constants": [{"name": "Gain", "valueString": "2.5"}]}},
				{"class": "com.norsavia.components.constants.Constants", "name": "F",
				 "properties": {"persistValues": true, "fixedValues": true, "constants": [{"name": "Gain", "valueString": "2.5"}]}}"""));
		GAppEngine first = start(appFile);
		first.runCycle("Main");
		// a change counts only when it is later than the values were loaded
		Thread.sleep(5);
		design(first).setNumberVariableValue("K.Gain", 7, 0);
		design(first).setNumberVariableValue("F.Gain", 7, 0);
		first.shutdown();

		// The second engine's K starts with 7, the value written before the first engine shut
		// down.
		GAppEngine second = start(appFile);
		assertEquals(7, value(second, "K.Gain"));
		assertEquals(2.5, value(second, "F.Gain"), "fixed values are not saved");
	}

	@Test
	void loadsSavedValuesByNameIgnoringCaseAndSkipsMalformedLines() throws Exception {
		File appFile = writeApp(app("""
				{"class": "com.norsavia.components.constants.Constants", "name": "K",
				 "properties": {"persistValues": true, "constants": [{"name": "Gain", "valueString": "2.5"}, {"name": "Z", "valueString": "0.5"}]}}"""));
		// The saved values live in K.txt, named after the component, in the runtime data directory
		// for Test App.
		File saved = new File(PlatformSettings.GetApplicationRuntimeDataDirectory("Test App"), "K.txt");
		saved.getParentFile().mkdirs();
		// gain = 4 sets Gain, ignoring case. The lines with no '=' or with two are skipped. Bad =
		// x ends the read, so Z = 9 is never applied and Z stays 0.5.
		Files.writeString(saved.toPath(), "gain = 4\nno equals sign\nZ = 1 = 2\nBad = x\nZ = 9\n");
		GAppEngine engine = start(appFile);
		assertEquals(4, value(engine, "K.Gain"));
		assertEquals(0.5, value(engine, "K.Z"), "lines without one '=' are skipped, and a bad value ends the read");
	}
}
