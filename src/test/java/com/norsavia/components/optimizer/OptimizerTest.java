/*
 * Runs the Optimizer component in an app over the bowl model. The @BeforeAll method saves the bowl
 * once for all tests. app builds the JSON, with inputs a and b limited to 0..10 and starting at 5,
 * and with Opt's outputs 0 and 1 linked to the Continued and Failed DateTimes. The tests cover a
 * constrained optimum, Pareto fronts written to Opt.csv in the runtime folder, reloading a changed
 * design, recompiling custom code, and an unknown model.
 */
package com.norsavia.components.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.norsavia.design.Design;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

class OptimizerTest extends AppTestSupport {

	/**
	 * The bowl is saved once, before any engine starts, because Opt loads its model by name when
	 * it runs.
	 */
	@BeforeAll
	static void model() throws Exception {
		BowlModel.save("Bowl");
	}

	/** S starts Opt (inputs a and b of the bowl, from 5), Continue starts Continued, Failure Failed. */
	private static String app(String optimizerProperties, String targets) {
		// optimizerProperties is spliced in right before "constraints", so it must end with a
		// comma. targets must be a JSON array.
		return "{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.optimizer.Optimizer", "name": "Opt", "properties": {%s
				   "constraints": [{"name": "a", "min": "0", "max": "10", "currentValue": "5"},
				                   {"name": "b", "min": "0", "max": "10", "currentValue": "5"}],
				   "targets": %s}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Continued"},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Failed"}],
				"links": [{"from": "S", "output": 0, "to": "Opt", "input": 0},
				          {"from": "Opt", "output": 0, "to": "Continued", "input": 0},
				          {"from": "Opt", "output": 1, "to": "Failed", "input": 0}]}""".formatted(optimizerProperties, targets);
	}

	/**
	 * In MIN_Y1 only y1 carries objectiveType 2. In MIN_BOTH both targets carry it.
	 */
	private static final String MIN_Y1 = "[{\"name\": \"y1\", \"objectiveType\": \"2\"}, {\"name\": \"y2\"}]";
	private static final String MIN_BOTH = "[{\"name\": \"y1\", \"objectiveType\": \"2\"}, {\"name\": \"y2\", \"objectiveType\": \"2\"}]";

	@Test
	void findsTheInputsThatMinimiseAnOutputWithinACustomConstraint() throws Exception {
		// The custom constraint caps a at 2. The best point left for y1 is then (2, 7), where y1 =
		// (2-3)^2 + 0 = 1.
		GAppEngine engine = startApp(app("\"modelFileName\": \"Bowl\", \"enableCustomConstraint\": true,"
				+ " \"customConstraintCode\": \"if (a > 2) a = 2; // a at most 2\",", MIN_Y1));
		engine.runCycle("Main");
		assertTrue(value(engine, "Continued.Year") > 0);
		assertEquals(2, value(engine, "Opt.a"), 0.05);
		assertEquals(7, value(engine, "Opt.b"), 0.05);
		assertEquals(1, value(engine, "Opt.y1"), 0.05);
		assertEquals(2, engine.getDesign().getNumberArrayVariableValue("Opt.OptimizedInputs")[0].getDoubleValue(), 0.05);
		// The expected cost of 1/200 equals y1 = 1 divided by the 200 span of y1's 0..200 output
		// range.
		assertEquals(1 / 200.0, value(engine, "Opt.FinalCost"), 0.001);
	}

	@Test
	void paretoModeWritesTheFrontAndPicksTheBalancedSolution() throws Exception {
		GAppEngine engine = startApp(app("\"modelFileName\": \"Bowl\", \"paretoMode\": true, \"paretoTarget1\": \"y1\","
				+ " \"paretoTarget2\": \"y2\",", MIN_BOTH));
		engine.runCycle("Main");
		assertTrue(value(engine, "Continued.Year") > 0);
		assertEquals(5, value(engine, "Opt.a"), 0.5);
		assertEquals(5, value(engine, "Opt.b"), 0.5);
		List<String> csv = Files.readAllLines(new File(engine.getDesign().getRuntimeFolder(), "Opt.csv").toPath());
		assertEquals("y1,y2", csv.get(0));
		assertTrue(csv.size() > 5, csv.toString());
		// each member lies on the line from (3, 7) to (7, 3): sqrt(y1) + sqrt(y2) = sqrt(32)
		for (String row : csv.subList(1, csv.size())) {
			// On the segment from (3, 7) to (7, 3), the distances to the two minima add up to the
			// segment's length, sqrt(16 + 16) = sqrt(32), and each bowl value is the square of one
			// of those distances. For example, (5, 5) gives y1 = y2 = 8 and 2*sqrt(8) = sqrt(32).
			String[] y = row.split(",");
			assertEquals(Math.sqrt(32), Math.sqrt(Double.parseDouble(y[0])) + Math.sqrt(Double.parseDouble(y[1])), 0.3, row);
		}
	}

	@Test
	void aParetoCustomCostWithoutDistancePenaltyIsWrittenToTheFront() throws Exception {
		GAppEngine engine = startApp(app("\"modelFileName\": \"Bowl\", \"paretoMode\": true, \"paretoTarget1\": \"y1\","
				+ " \"paretoTarget2\": \"Custom Cost\", \"enableCustomCost\": true, \"customCostCode\": \"return (10 - b) / 10;\",",
				MIN_Y1));
		engine.runCycle("Main");
		List<String> csv = Files.readAllLines(new File(engine.getDesign().getRuntimeFolder(), "Opt.csv").toPath());
		assertEquals("y1,y2,Custom Cost", csv.get(0));
		for (String row : csv.subList(1, csv.size())) {
			String[] costs = row.split(",");
			// The custom cost is (10 - b)/10, so b = 10 - 10 * cost; a cost of 0.2 gives b = 8.
			double b = 10 - 10 * Double.parseDouble(costs[2]);
			// the row is that of a member with b between 7 (least y1) and 10 (least custom cost)
			assertTrue(b > 6.5 && b <= 10.001, row);
			// y1 = (a-3)^2 + (b-7)^2 can never be less than (b-7)^2, so every row must meet this
			// bound.
			assertTrue(Double.parseDouble(costs[0]) >= (b - 7) * (b - 7) - 0.01, row);
		}
	}

	@Test
	void refreshCarriesTheValuesOverByName() throws Exception {
		// writeApp keeps the file so the test can rewrite it later and reload the same engine from
		// it.
		File file = writeApp(app("\"modelFileName\": \"Bowl\",", MIN_BOTH));
		GAppEngine engine = start(file);
		engine.runCycle("Main");
		double cost = value(engine, "Opt.FinalCost");
		assertTrue(cost > 0);
		// the saved app now has one target less: y2 and its variable are gone
		Files.writeString(file.toPath(), app("\"modelFileName\": \"Bowl\",", "[{\"name\": \"y1\", \"objectiveType\": \"2\"}]"));
		// After the reload, the values in FinalCost, a and OptimizedInputs are expected to
		// survive, matched by variable name, even though y2's variable no longer exists.
		engine.reloadDesign();
		assertEquals(cost, value(engine, "Opt.FinalCost"), 1e-12);
		assertEquals(5, value(engine, "Opt.a"), 0.1);
		assertEquals(5, engine.getDesign().getNumberArrayVariableValue("Opt.OptimizedInputs")[1].getDoubleValue(), 0.1);
	}

	@Test
	void customCodeChangedUnderTheSameNameIsCompiledAnew() throws Exception {
		String[] in = { "a", "b" };
		// Two CustomCost objects share the name "Same" but have different code. The second must
		// return a * b = 2 * 3 = 6, not the first's 1.
		assertEquals(1, new CustomCost(new Design(), "Same", "return 1;", in, new String[] { "y" }).getCost(null, null, null));
		assertEquals(6, new CustomCost(new Design(), "Same", "return a * b;", in, new String[] { "y" })
				.getCost(new double[] { 2, 3 }, null, null));
	}

	@Test
	void anUnknownModelFiresFailureAndMarksTheOutputsBad() throws Exception {
		// Starting from a model name that was never saved, Opt is expected to fire output 1 and
		// not output 0. It is also expected to leave y1 with status 2.
		GAppEngine engine = startApp(app("\"modelFileName\": \"No Such Model\",", MIN_Y1));
		engine.runCycle("Main");
		assertTrue(value(engine, "Failed.Year") > 0);
		assertEquals(0, value(engine, "Continued.Year"));
		assertEquals(2, status(engine, "Opt.y1"));
	}
}
