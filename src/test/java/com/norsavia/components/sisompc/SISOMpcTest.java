/*
 * Runs a SISOMpc component in a real engine against a process simulated from the same FOPDT model,
 * and checks that it drives the CV to the setpoint; a second test checks that an unknown model
 * fires the failure output. model() saves Fast Tank once before the tests and is also reused by
 * the customizer test. Each loop pass runs one cycle, applies the first optimized MV to the
 * simulated process and writes the new MV and CV back into P's constants, which Ctl reads on the
 * next cycle.
 */
package com.norsavia.components.sisompc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.norsavia.common.PlatformSettings;
import com.norsavia.models.FOPDT.FOPDTModel;
import com.norsavia.models.FOPDT.FOPDTModelConfig;
import com.norsavia.models.FOPDT.SISOModel;
import com.norsavia.models.ModelFile;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

class SISOMpcTest extends AppTestSupport {

	/** gain 2, time constant 0.4 s, no dead time, MV 50 gives CV 20; both 0..100 */
	static FOPDTModelConfig config() {
		FOPDTModelConfig c = new FOPDTModelConfig();
		c.setInputName("Valve");
		c.setOutputName("Level");
		// In steady state CV = 20 + 2·(MV − 50), so setpoint 40 needs MV 60, the value the drive
		// test expects in P.MV.
		c.setGain(2);
		c.setTimeConstant(0.4);
		c.setInputBias(50);
		c.setOutputBias(20);
		return c;
	}

	@BeforeAll
	static void model() throws Exception {
		// Makes sure the model directory exists before saveModel writes into it; this does nothing
		// if the directory is already there.
		PlatformSettings.GetModelDirectory().mkdirs();
		new ModelFile(new FOPDTModel("Fast Tank", config())).saveModel();
	}

	/** Ctl reads the process from P.MV and P.CV; Continue starts Continued, Failure Failed. */
	private GAppEngine startApp(String model, String setpoint) throws Exception {
		// The first %s is the model name and the second is the CV's objectiveParameter, which the
		// drive test sets to its setpoint 40.
		return startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.constants.Constants", "name": "P",
				   "properties": {"constants": [{"name": "MV", "valueString": "50"}, {"name": "CV", "valueString": "20"}]}},
				  {"class": "com.norsavia.components.sisompc.SISOMpc", "name": "Ctl", "properties": {"modelName": "%s",
				   "timeHorizonBlocksSeconds": [1, 1, 2], "psoSettings": {"maxEvaluations": 1000},
				   "mv": {"name": "Valve", "min": "0", "max": "100", "maxRateOfChange": "50", "currentValue": "P.MV", "deadband": "0.1"},
				   "cv": {"name": "Level", "currentValue": "P.CV", "deadband": "0.1", "objectiveType": "3", "objectiveParameter": "%s"}}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Continued"},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Failed"}],
				"links": [{"from": "S", "output": 0, "to": "Ctl", "input": 0},
				          {"from": "Ctl", "output": 0, "to": "Continued", "input": 0},
				          {"from": "Ctl", "output": 1, "to": "Failed", "input": 0}]}""".formatted(model, setpoint));
	}

	@Test
	void drivesTheProcessToItsSetpoint() throws Exception {
		GAppEngine engine = startApp("Fast Tank", "40");
		// the process, simulated from the same model
		SISOModel process = new SISOModel(config());
		long start = System.currentTimeMillis();
		// The process starts settled at MV 50 and CV 20, the same values P's constants hold.
		process.setSteadyState(start, 50, 20);
		double cv = 20;
		// About 2.5 s of wall-clock time at roughly 100 ms per pass gives around 25 cycles, many
		// times the 0.4 s time constant, so the process has time to settle.
		while (System.currentTimeMillis() - start < 2500) {
			engine.runCycle("Main");
			// Only the first element of the optimized MV trajectory is applied to the process.
			double mv = engine.getDesign().getNumberArrayVariableValue("Ctl.OptimizedMV")[0].getDoubleValue();
			long now = System.currentTimeMillis();
			// The model takes the MV at the current time; after the sleep, predict gives the CV at
			// the later time.
			process.updateModel(now, mv);
			Thread.sleep(100);
			now = System.currentTimeMillis();
			cv = process.predict(new long[] { now }, new double[] { mv })[0];
			// Writing back closes the loop, since Ctl reads the process only through P.MV and
			// P.CV.
			engine.getDesign().setNumberVariableValue("P.MV", mv, 0);
			engine.getDesign().setNumberVariableValue("P.CV", cv, 0);
		}
		// Failed.Year stays 0 unless the failure output triggered that DateTime.
		assertEquals(0, value(engine, "Failed.Year"));
		assertEquals(40, cv, 1);
		assertEquals(60, value(engine, "P.MV"), 1);
		assertEquals(4, engine.getDesign().getNumberArrayVariableSize("Ctl.OptimizedCV"));
	}

	@Test
	void aModelThatIsNoFOPDTModelFiresFailure() throws Exception {
		// No Such Tank was never saved, so a single cycle is enough for the failure output to
		// fire.
		GAppEngine engine = startApp("No Such Tank", "40");
		engine.runCycle("Main");
		assertTrue(value(engine, "Failed.Year") > 0);
	}
}
