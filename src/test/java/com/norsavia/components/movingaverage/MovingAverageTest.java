/*
 * Runs a MovingAverage over a buffer of four samples and steps it by writing Holder's variables
 * directly before each Main cycle. The sequence checks three things. The result stays status 2
 * until half the buffer holds good samples. A sample written with status 2 is skipped. A nonzero
 * flush variable empties the buffer.
 */
package com.norsavia.components.movingaverage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.norsavia.design.Design;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

class MovingAverageTest extends AppTestSupport {

	@Test
	void averagesOnlyOnceEnoughGoodSamplesAndFlushesOnRequest() throws Exception {
		// Holder is never triggered: the test writes its Second (input) and Minute (flush).
		GAppEngine engine = startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Holder"},
				  {"class": "com.norsavia.components.movingaverage.MovingAverage", "name": "Avg",
				   "properties": {"inputVariable": "Holder.Second", "maxSamples": 4, "flushBufferVariable": "Holder.Minute"}}],
				"links": [{"from": "S", "output": 0, "to": "Avg", "input": 0}]}""");
		Design design = engine.getDesign();
		design.setNumberVariableValue("Holder.Second", 10, 0);
		engine.runCycle("Main");
		assertEquals(2, status(engine, "Avg.Result"), "1 of 4 samples is under 50%");

		design.setNumberVariableValue("Holder.Second", 20, 0);
		engine.runCycle("Main");
		assertEquals(0, status(engine, "Avg.Result"));
		// Two good samples of four reach half the buffer, so the result is (10 + 20) / 2 = 15 with
		// status 0.
		assertEquals(15, value(engine, "Avg.Result"));

		// The third argument is the status written with the value, and status 2 keeps 40 out of
		// the buffer.
		design.setNumberVariableValue("Holder.Second", 40, 2);
		engine.runCycle("Main");
		assertEquals(15, value(engine, "Avg.Result"), "a bad sample is left out");

		// A nonzero Minute asks for a flush. The buffer empties, so the result drops to 0 with
		// status 2.
		design.setNumberVariableValue("Holder.Minute", 1, 0);
		engine.runCycle("Main");
		assertEquals(2, status(engine, "Avg.Result"));
		assertEquals(0, value(engine, "Avg.Result"));

		// Minute goes back to 0 first so the next cycle does not flush again. The single new
		// sample is then one of four, under half.
		design.setNumberVariableValue("Holder.Minute", 0, 0);
		design.setNumberVariableValue("Holder.Second", 30, 0);
		engine.runCycle("Main");
		assertEquals(2, status(engine, "Avg.Result"), "the flushed buffer starts again");
	}
}
