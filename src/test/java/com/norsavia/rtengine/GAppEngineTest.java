/*
 * Runs small apps written as JSON through the engine and checks what their components produce.
 * Most apps use an event-triggered Main thread and call runCycle, so one cycle runs on demand and
 * results can be asserted right after it. Tests with cyclic threads poll until a value appears.
 * Loading is tested both from JSON and from the binary saved form, along with Start sequencing and
 * JumpTo, function calls, branching and merging, delays, error outputs, and reloading a changed
 * design.
 */
package com.norsavia.rtengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.Year;

import org.junit.jupiter.api.Test;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.Design;
import com.norsavia.design.GAppBean;

/**
 * The engine's jobs: loading an app, threads, Start order and JumpTo, and trigger chains.
 */
class GAppEngineTest extends AppTestSupport {

	@Test
	void runsAnAppFromJsonAndFromItsBinarySave() throws Exception {
		// One Start on Main linked to a DateTime; a cycle makes Now fill in the current date,
		// including its Year.
		File appFile = writeApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Now"}],
				"links": [{"from": "S", "output": 0, "to": "Now", "input": 0}]}""");
		GAppEngine fromJson = start(appFile);
		fromJson.runCycle("Main");
		// The lowercase "now" reference must still resolve to component Now.
		assertEquals(Year.now().getValue(), value(fromJson, "now.Year"));

		// The design is saved, then the JSON file is deleted, so the second engine has to load the
		// binary variant.
		fromJson.getDesign().save(appFile);
		assertTrue(PlatformSettings.GetJsonAppFile(appFile).delete());
		File binary = PlatformSettings.GetAppVariant(appFile, false, null);
		GAppEngine fromBinary = start(binary);
		fromBinary.runCycle("Main");
		assertEquals(Year.now().getValue(), value(fromBinary, "Now.Year"));
		// Every bean loaded from binary must have the same configuration as the bean loaded from
		// JSON.
		for (GAppBean bean : fromJson.getDesign().getBeans())
			assertTrue(bean.hasSameConfiguration(fromBinary.getDesign().getComponentFromName(bean.getName()).getGAppBean()));
	}

	@Test
	void loadsAComponentThatReadsAVariableOfOneListedAfterIt() throws Exception {
		// Dev derives Dev.Mean only on load; a reference that names nothing still fails
		String app = "{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.components.constants.Constants", "name": "K",
				   "properties": {"constants": [{"name": "M", "valueString": "Dev.Mean"}]}},
				  {"class": "com.norsavia.components.stddev.StdDev", "name": "Dev", "properties": {"variable": "K.M"}}]}""";
		GAppEngine engine = startApp(app);
		// K's constant M is defined by the text "Dev.Mean", so setting Dev.Mean to 3 must show up
		// as K.M = 3, even though Dev is listed after K.
		design(engine).setNumberVariableValue("Dev.Mean", 3, 0);
		assertEquals(3, value(engine, "K.M"));
		// The same app referring to a component that does not exist must fail to load.
		assertThrows(Exception.class, () -> Design.load(writeApp(app.replace("Dev.Mean", "Nobody.Mean"))));
	}

	@Test
	void runsACyclicThreadAndTheEventThreadItTriggers() throws Exception {
		GAppEngine engine = startApp("""
				{"threads": [{"name": "Main", "executionType": "CYCLIC", "cycleTime": 20},
				             {"name": "Events", "executionType": "EVENT_TRIGGERED"}],
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S1", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.triggerthread.TriggerThread", "name": "Fire", "properties": {"threadName": "Events"}},
				  {"class": "com.norsavia.design.Start", "name": "S2", "properties": {"threadName": "Events"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "EventTime"}],
				"links": [{"from": "S1", "output": 0, "to": "Fire", "input": 0},
				          {"from": "S2", "output": 0, "to": "EventTime", "input": 0}]}""");
		// Main runs on its own every 20 ms and triggers Events, so the test polls until EventTime
		// has a year instead of calling runCycle.
		long deadline = System.currentTimeMillis() + 5000;
		while (value(engine, "EventTime.Year") == 0 && System.currentTimeMillis() < deadline)
			Thread.sleep(20);
		assertEquals(Year.now().getValue(), value(engine, "EventTime.Year"));
		assertEquals("Main", engine.getMainThreadName());
	}

	@Test
	void firesStartBlocksInSequenceOrderAndJumps() throws Exception {
		// Start blocks are listed out of order, and First names its thread "main" in lowercase;
		// the engine must still start with sequence 1.
		GAppEngine engine = startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "Second", "properties": {"threadName": "Main", "sequenceNumber": 2}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Skipped"},
				  {"class": "com.norsavia.design.Start", "name": "First", "properties": {"threadName": "main", "sequenceNumber": 1}},
				  {"class": "com.norsavia.components.jumpto.JumpTo", "name": "Jump", "properties": {"sequenceNumber": 3}},
				  {"class": "com.norsavia.design.Start", "name": "Third", "properties": {"threadName": "Main", "sequenceNumber": 3}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Reached"}],
				"links": [{"from": "Second", "output": 0, "to": "Skipped", "input": 0},
				          {"from": "First", "output": 0, "to": "Jump", "input": 0},
				          {"from": "Third", "output": 0, "to": "Reached", "input": 0}]}""");
		// Sequence 1 runs First, then Jump goes to sequence 3 (Third and then Reached), so Second
		// and its linked Skipped never run.
		engine.runCycle("Main");
		assertEquals(0, value(engine, "Skipped.Year"));
		assertEquals(Year.now().getValue(), value(engine, "Reached.Year"));
	}

	@Test
	void callFunctionBindsArgumentsToTheCallersVariables() throws Exception {
		// Call passes Src.Year as argument X to function Copy; inside the function, Avg averages
		// Copy.X over a single sample; After runs once the call returns.
		GAppEngine engine = startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Src"},
				  {"class": "com.norsavia.components.callfunction.CallFunction", "name": "Call",
				   "properties": {"functionName": "Copy", "argumentNames": ["X"], "arguments": ["Src.Year"]}},
				  {"class": "com.norsavia.components.functionstart.FunctionStart", "name": "Copy",
				   "properties": {"functionArguments": [{"name": "X", "type": 1, "description": "value"}]}},
				  {"class": "com.norsavia.components.movingaverage.MovingAverage", "name": "Avg",
				   "properties": {"inputVariable": "Copy.X", "maxSamples": 1}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "After"}],
				"links": [{"from": "S", "output": 0, "to": "Src", "input": 0},
				          {"from": "Src", "output": 0, "to": "Call", "input": 0},
				          {"from": "Copy", "output": 0, "to": "Avg", "input": 0},
				          {"from": "Call", "output": 0, "to": "After", "input": 0}]}""");
		engine.runCycle("Main");
		// A result equal to the current year shows that Copy.X was bound to the caller's Src.Year.
		assertEquals(Year.now().getValue(), value(engine, "Avg.Result"));
		// Status 0 means the averaged value is good.
		assertEquals(0, status(engine, "Avg.Result"));
		assertEquals(Year.now().getValue(), value(engine, "After.Year"));
	}

	@Test
	void branchTwoFiresEveryOutputAndMergeTwoPassesEachOn() throws Exception {
		// Branch has three outputs: one fires First, and the other two feed both Merge inputs.
		// Count averages the constant 1 in a two-sample buffer that needs every sample to be good.
		GAppEngine engine = startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.branchtwo.BranchTwo", "name": "Branch", "outputs": ["Out 1", "Out 2", "Out 3"]},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "First"},
				  {"class": "com.norsavia.components.mergetwo.MergeTwo", "name": "Merge"},
				  {"class": "com.norsavia.components.movingaverage.MovingAverage", "name": "Count",
				   "properties": {"inputVariable": "1", "maxSamples": 2, "minGoodSamplePercent": "100"}}],
				"links": [{"from": "S", "output": 0, "to": "Branch", "input": 0},
				          {"from": "Branch", "output": 0, "to": "First", "input": 0},
				          {"from": "Branch", "output": 1, "to": "Merge", "input": 0},
				          {"from": "Branch", "output": 2, "to": "Merge", "input": 1},
				          {"from": "Merge", "output": 0, "to": "Count", "input": 0}]}""");
		engine.runCycle("Main");
		assertEquals(Year.now().getValue(), value(engine, "First.Year"));
		// two samples of a two-sample buffer: Merge passed both branches on
		assertEquals(0, status(engine, "Count.Result"));
	}

	@Test
	void timeDelayHoldsTheChainAndDateTimeConvertsSeconds() throws Exception {
		// 907200 s is 10.5 days (907200 / 86400), which lands on 11 January 1970; Wait holds the
		// chain for 200 ms first.
		GAppEngine engine = startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.delay.TimeDelay", "name": "Wait", "properties": {"milliseconds": 200}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Date",
				   "properties": {"operationType": "SecondsToTime", "calculateTimeTotalSeconds": "907200"}}],
				"links": [{"from": "S", "output": 0, "to": "Wait", "input": 0},
				          {"from": "Wait", "output": 0, "to": "Date", "input": 0}]}""");
		long before = System.currentTimeMillis();
		engine.runCycle("Main");
		// The cycle cannot return before Wait's 200 ms have passed, which shows the delay holds
		// the chain.
		assertTrue(System.currentTimeMillis() - before >= 200);
		assertEquals(1970, value(engine, "Date.Year"));
		assertEquals(1, value(engine, "Date.Month"));
		assertEquals(11, value(engine, "Date.Date"));
		assertEquals(907200, value(engine, "Date.SecondsSince1970"));
	}

	@Test
	void anUnknownVariableTakesTheComponentsErrorPathAndTheEngineGoesOn() throws Exception {
		// Avg reads a variable of a component that does not exist, and Parse parses text from one.
		// Only Parse's output 1 is linked, to OnError, so the error path must fire it.
		GAppEngine engine = startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.movingaverage.MovingAverage", "name": "Avg", "properties": {"inputVariable": "Nobody.X"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Parse",
				   "properties": {"operationType": "StringToTime", "stringToConvert": "Nobody.Text"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "OnError"}],
				"links": [{"from": "S", "output": 0, "to": "Avg", "input": 0},
				          {"from": "Avg", "output": 0, "to": "Parse", "input": 0},
				          {"from": "Parse", "output": 1, "to": "OnError", "input": 0}]}""");
		// Two cycles run; the second shows the engine keeps running after components fail.
		engine.runCycle("Main");
		engine.runCycle("Main");
		assertEquals(Year.now().getValue(), value(engine, "OnError.Year"));
		// Avg reports status 2 for its result and is marked not configured.
		assertEquals(2, status(engine, "Avg.Result"));
		Design design = engine.getDesign();
		assertTrue(!design.getComponentFromName("Avg").getGAppBean().isConfigured());
	}

	@Test
	void aThreadAddedByARefreshRuns() throws Exception {
		// The engine starts with an app that has no components.
		File appFile = writeApp("{" + EVENT_MAIN + "\"components\": []}");
		GAppEngine engine = start(appFile);
		// The file is rewritten to add a cyclic thread Added whose Start drives a DateTime.
		Files.writeString(appFile.toPath(), """
				{"threads": [{"name": "Main", "executionType": "EVENT_TRIGGERED"},
				             {"name": "Added", "executionType": "CYCLIC", "cycleTime": 20}],
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Added"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Now"}],
				"links": [{"from": "S", "output": 0, "to": "Now", "input": 0}]}""");
		// After the reload, only the new Added thread can fill Now, and it does so without any
		// runCycle call.
		engine.reloadDesign();
		waitFor(() -> value(engine, "Now.Year") != 0);
		assertEquals(Year.now().getValue(), value(engine, "Now.Year"));
	}
}
