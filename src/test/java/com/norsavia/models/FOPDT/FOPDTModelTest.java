/*
 * Checks a first-order-plus-dead-time model with gain 2, time constant 10 s and dead time 5 s,
 * around MV 50 and CV 20. The step helper gives the closed-form response, and the simulator's
 * prediction over a planned MV path must equal the sum of shifted steps. A second test saves the
 * model, reloads it through ModelCache, and checks its class name, input names, steady output and
 * config.
 */
package com.norsavia.models.FOPDT;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.norsavia.common.PlatformSettings;
import com.norsavia.models.IModel;
import com.norsavia.models.ModelCache;
import com.norsavia.models.ModelFile;

class FOPDTModelTest {
	/** gain 2, time constant 10 s, dead time 5 s, at MV 50 / CV 20 */
	static FOPDTModelConfig config() {
		FOPDTModelConfig c = new FOPDTModelConfig();
		c.setInputName("Valve");
		c.setOutputName("Flow");
		c.setGain(2);
		c.setTimeConstant(10);
		c.setDeadTime(5);
		c.setInputBias(50);
		c.setOutputBias(20);
		return c;
	}

	/** the response of the CV to a step of du at time 0, t seconds later */
	static double step(double du, double t) {
		// Nothing moves for the first 5 s. For example, at t=15 with du=10 the response is 2*10*(1
		// - e^-1) ≈ 12.64.
		return t <= 5 ? 0 : 2 * du * (1 - Math.exp(-(t - 5) / 10));
	}

	@Test
	void stepResponseFollowsFirstOrderPlusDeadTime() throws Exception {
		long t0 = 1_000_000;
		// Samples fall 1, 5, 10, 20 and 60 s after t0, in ms. At 1 s and 5 s the dead time hides
		// the step, so the CV stays 20.
		long[] times = { t0 + 1000, t0 + 5000, t0 + 10000, t0 + 20000, t0 + 60000 };
		SISOModel sim = new SISOModel(config());
		sim.setSteadyState(t0, 50, 20);
		// An MV of 60 against the bias of 50 is a step of 10 at t0.
		double[] planned = sim.predict(times, new double[] { 60, 60, 60, 60, 60 });
		for (int i = 0; i < times.length; i++)
			assertEquals(20 + step(10, (times[i] - t0) / 1000.0), planned[i], 1e-9);

		// the same step, made, and reported twice: the second report is no new step
		sim.updateModel(t0, 60);
		// Reporting the same move at the same time twice must leave the prediction unchanged.
		sim.updateModel(t0, 60);
		assertArrayEquals(planned, sim.predict(times, new double[] { 60, 60, 60, 60, 60 }), 1e-9);

		// a planned move back to 50 from the end of the first interval on
		sim.setSteadyState(t0, 50, 20);
		// The MV returns to 50 at the second sample, so the down step starts at 1 s; that is why
		// the expected value adds step(-10, t - 1).
		double[] back = sim.predict(times, new double[] { 60, 50, 50, 50, 50 });
		for (int i = 0; i < times.length; i++) {
			double t = (times[i] - t0) / 1000.0;
			assertEquals(20 + step(10, t) + step(-10, t - 1), back[i], 1e-9);
		}
		assertEquals(0, sim.getOutputMin());
		assertEquals(100, sim.getOutputMax());
	}

	@Test
	void savedModelGivesItsSteadyStateAndConfig() throws Exception {
		PlatformSettings.GetModelDirectory().mkdirs();
		FOPDTModel model = new FOPDTModel("FOPDT Test", config());
		new ModelFile(model).saveModel();
		IModel loaded = ModelCache.getModel("FOPDT Test");
		assertTrue(loaded instanceof FOPDTModel);
		assertEquals("com.norsavia.models.FOPDT.FOPDTModel", new ModelFile("FOPDT Test").getModelClassName());
		assertArrayEquals(new String[] { "Valve" }, loaded.getInputNames());
		// an extra value after the input is left alone
		assertEquals(40, loaded.consult(new double[] { 60, 99 }, null)[0], 1e-12);
		assertEquals(10, ((FOPDTModel) loaded).getModelConfig().getTimeConstant());
		assertTrue(loaded.isModelValid());
	}
}
