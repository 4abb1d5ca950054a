/*
 * Checks SteamCalc end to end: it runs a steam67 program found in the platform bin directory and
 * publishes the values that program reports. Before the app starts, the test writes that program
 * as a shell script that runs a Java source file with the IF97 library from the test class path.
 * run writes a temperature and pressure into In, clears Done.Year and runs one cycle, so Done.Year
 * above 0 shows that the chain reached Done.
 */
package com.norsavia.components.steamcalc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.hummeling.if97.IF97;
import com.norsavia.common.PlatformSettings;
import com.norsavia.design.Design;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

class SteamCalcTest extends AppTestSupport {

	/**
	 * Puts a steam67 into the bin directory that runs the stand-in stubs/steam67/Steam67.java with
	 * the IF97 library of this test's class path.
	 */
	private static void installStandIn() throws Exception {
		File bin = PlatformSettings.GetBinDirectory();
		bin.mkdirs();
		File script = new File(bin, "steam67");
		// Finds the jar or directory IF97 was loaded from, to put on the script's class path.
		String if97 = new File(IF97.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		// exec replaces the shell with the java process, and "$@" passes the script's own
		// arguments on to the Java program.
		Files.writeString(script.toPath(), "#!/bin/sh\nexec \"" + java + "\" -cp \"" + if97 + "\" \""
				+ new File("stubs/steam67/Steam67.java").getAbsolutePath() + "\" \"$@\"\n");
		// Without the execute bit the script could not be launched as a program.
		script.setExecutable(true);
	}

	private static void run(GAppEngine engine, double fahrenheit, double psia, int status) throws Exception {
		Design design = engine.getDesign();
		design.setNumberVariableValue("In.Second", fahrenheit, 0);
		// Only the pressure input takes the given status, so a test can mark just that one bad.
		design.setNumberVariableValue("In.Minute", psia, status);
		design.setNumberVariableValue("Done.Year", 0, 0);
		engine.runCycle("Main");
	}

	@Test
	void looksUpSteamThroughTheProgramInTheBinDirectory() throws Exception {
		installStandIn();
		GAppEngine engine = startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "In"},
				  {"class": "com.norsavia.components.steamcalc.SteamCalc", "name": "Steam",
				   "properties": {"temperature": "In.Second", "pressure": "In.Minute"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Done"}],
				"links": [{"from": "S", "output": 0, "to": "Steam", "input": 0},
				          {"from": "Steam", "output": 0, "to": "Done", "input": 0}]}""");
		run(engine, 300, 14.696, 0);
		assertEquals(1192.73, value(engine, "Steam.enthalpy"), 0.01);
		assertEquals(88.05, value(engine, "Steam.degrees_superheat"), 0.01);
		assertEquals(0, status(engine, "Steam.enthalpy"));
		assertEquals(true, value(engine, "Done.Year") > 0);

		// The 1192.73 checked here is the enthalpy from the previous cycle, left unchanged.
		run(engine, 5000, 14.696, 0);
		assertEquals(1192.73, value(engine, "Steam.enthalpy"), 0.01, "out of range: the program reports nothing");

		// With pressure marked bad, temperature is the only good input, so enthalpy becomes -99999
		// with status 2, yet the chain still goes on to Done.
		run(engine, 300, 14.696, 2);
		assertEquals(-99999, value(engine, "Steam.enthalpy"), "one good input is too few");
		assertEquals(2, status(engine, "Steam.enthalpy"));
		assertEquals(true, value(engine, "Done.Year") > 0);
	}
}
