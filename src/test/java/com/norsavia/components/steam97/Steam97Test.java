/*
 * Runs two chained Steam97 components in the engine and checks their outputs against expected
 * numbers within a tolerance. HS feeds PT's outputs back through the reverse lookup, so it should
 * return the inputs PT was given. The second test shows that a bad or out-of-range input makes
 * PT's outputs bad and fires Err, and that the next good input clears both.
 */
package com.norsavia.components.steam97;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.norsavia.design.Design;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

class Steam97Test extends AppTestSupport {

	/**
	 * In (never triggered) holds pressure (Second) and temperature (Minute); PT looks them up, HS
	 * looks PT's enthalpy and entropy up again, and PT's Error fires the DateTime Err.
	 */
	private GAppEngine startSteamApp() throws Exception {
		return startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "In"},
				  {"class": "com.norsavia.components.steam97.Steam97", "name": "PT",
				   "properties": {"variable1": "In.Second", "variable2": "In.Minute", "unitType": 3}},
				  {"class": "com.norsavia.components.steam97.Steam97", "name": "HS",
				   "properties": {"variable1": "PT.Enthalpy", "variable2": "PT.Entropy", "unitType": 3, "lookupType": 3}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Err"}],
				"links": [{"from": "S", "output": 0, "to": "PT", "input": 0},
				          {"from": "PT", "output": 0, "to": "HS", "input": 0},
				          {"from": "PT", "output": 1, "to": "Err", "input": 0}]}""");
	}

	/**
	 * Only the pressure input takes the given status, so a test can mark it bad; Err.Year is reset
	 * to 0 first so a later check sees only this cycle's Error.
	 */
	private static void run(GAppEngine engine, double bar, double celsius, int status) throws Exception {
		Design design = engine.getDesign();
		design.setNumberVariableValue("In.Second", bar, status);
		design.setNumberVariableValue("In.Minute", celsius, 0);
		design.setNumberVariableValue("Err.Year", 0, 0);
		engine.runCycle("Main");
	}

	@Test
	void looksUpPressureAndTemperatureAndBackFromEnthalpyAndEntropy() throws Exception {
		GAppEngine engine = startSteamApp();
		run(engine, 10, 200, 0);
		assertEquals(2828.2675, value(engine, "PT.Enthalpy"), 1e-3);
		assertEquals(6.69549, value(engine, "PT.Entropy"), 1e-5);
		assertEquals(0.206004, value(engine, "PT.Volume"), 1e-6);
		assertEquals(4.85428, value(engine, "PT.Density"), 1e-5);
		// HS reverses PT's lookup, so it should recover the 10 and 200 written in run, within 1e-3
		// and 1e-2.
		assertEquals(10.0, value(engine, "HS.Pressure"), 1e-3);
		assertEquals(200.0, value(engine, "HS.Temperature"), 1e-2);

		run(engine, 1, 20, 0);
		assertEquals(84.0118, value(engine, "PT.Enthalpy"), 1e-3);
		assertEquals(998.205, value(engine, "PT.Density"), 1e-3);
		// The return to 20 is allowed a wider 0.05 error than the 1e-2 used for 200.
		assertEquals(20.0, value(engine, "HS.Temperature"), 0.05);
		// Err.Year still holds the 0 that run wrote, so Error did not fire for a good lookup.
		assertEquals(0, value(engine, "Err.Year"));
	}

	@Test
	void aBadOrOutOfRangeInputGivesBadOutputsUntilAGoodOne() throws Exception {
		GAppEngine engine = startSteamApp();
		// Status 2 on the pressure input makes PT.Enthalpy -99999 with status 2 and fires Error.
		run(engine, 10, 200, 2);
		assertEquals(-99999, value(engine, "PT.Enthalpy"));
		assertEquals(2, status(engine, "PT.Enthalpy"));
		assertTrue(value(engine, "Err.Year") > 0, "a bad input fires Error");

		// A temperature of 5000 with good status is still refused, giving the same bad value and
		// status.
		run(engine, 10, 5000, 0);
		assertEquals(-99999, value(engine, "PT.Density"));
		assertEquals(2, status(engine, "PT.Density"), "over 2000 C is out of range");
		assertTrue(value(engine, "Err.Year") > 0);

		// Nothing from the bad cycles carries over: a good input restores the density with status
		// 0, and Error does not fire.
		run(engine, 10, 200, 0);
		assertEquals(4.85428, value(engine, "PT.Density"), 1e-5);
		assertEquals(0, status(engine, "PT.Density"));
		assertEquals(0, value(engine, "Err.Year"));
	}
}
