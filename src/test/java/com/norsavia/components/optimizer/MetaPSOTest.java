/*
 * Runs MetaPSO on the bowl model. MetaPSO reads its model list from the griffin.metapso.models
 * system property at construction time. Each test sets the property only around the constructor,
 * then sets mode and calls run or loadAllModels. The tests check the Pareto front in front, the
 * log file written to the log directory, and the errors for having no usable model.
 */
package com.norsavia.components.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.norsavia.common.PlatformSettings;

class MetaPSOTest {

	@Test
	void findsTheBalancedFrontMemberOfAModel() throws Exception {
		BowlModel.save("Meta Bowl");
		// The property is read while the constructor runs, and the finally clears it so that it
		// cannot leak into other tests in the same JVM.
		System.setProperty("griffin.metapso.models", "Meta Bowl");
		MetaPSO meta;
		try {
			meta = new MetaPSO();
		} finally {
			System.clearProperty("griffin.metapso.models");
		}
		// Setting mode directly selects the front search; run uses it to fill front.
		meta.mode = "front";
		meta.run();
		// y1 + y2 is least at a = b = 5, where each is 8
		assertEquals(1, meta.front.size());
		assertEquals(8, meta.front.get(0).getCosts()[0], 0.5);
		assertEquals(8, meta.front.get(0).getCosts()[1], 0.5);
		assertTrue(new File(PlatformSettings.GetLogDirectory(), "MetaPSO.log").exists());
	}

	@Test
	void noModelToOptimizeEndsTheRunWithAMessage() throws Exception {
		System.setProperty("griffin.metapso.models", "No Such Meta Model");
		MetaPSO meta;
		try {
			meta = new MetaPSO();
		} finally {
			System.clearProperty("griffin.metapso.models");
		}
		meta.mode = "front";
		meta.run();
		assertEquals(0, meta.front.size());
	}

	@Test
	void theSearchOfSettingsNeedsAModel() {
		MetaPSO meta = new MetaPSO();
		// With every entry of useModels false, loadAllModels has no model to load and is expected
		// to throw IllegalStateException.
		Arrays.fill(meta.useModels, false);
		assertThrows(IllegalStateException.class, meta::loadAllModels);
	}
}
