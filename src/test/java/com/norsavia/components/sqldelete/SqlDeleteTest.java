/*
 * Runs SqlDelete in an engine against the in-memory H2 database deletetest and checks which output
 * fires and which rows remain. run() builds the app on the given data source, writes the two
 * Holder values the condition binds, runs one cycle and shuts the engine down. The caller must
 * call createReadings before each run to reset the three rows.
 */
package com.norsavia.components.sqldelete;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.norsavia.components.sqlread.SqlTestSupport;
import com.norsavia.rtengine.GAppEngine;

class SqlDeleteTest extends SqlTestSupport {

	/** Runs the app once on that data source and tells which output fired. */
	private String run(String source) throws Exception {
		// Holder is never triggered: the test writes the DateTimeString and Second the condition compares with.
		GAppEngine engine = startApp("{" + EVENT_MAIN + dataSources("Plant", 1, url("deletetest", 1), "sa", "", "WrongPw", 1, url("deletetest", 1), "sa", "nope") + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Holder"},
				  {"class": "com.norsavia.components.sqldelete.SqlDelete", "name": "Delete", "properties": {
				    "dataSourceName": "%s", "sqlTableName": "Readings",
				    "deleteFilterCondition": {"condition": "Tag = {{Holder.DateTimeString}} OR Qty > {{Holder.Second}}",
				      "filterParameters": [{"variableName": "Holder.DateTimeString", "sqlDataType": "VARCHAR"},
				                           {"variableName": "Holder.Second", "sqlDataType": "INTEGER"}]}}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Done"},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Failed"}],
				"links": [{"from": "S", "output": 0, "to": "Delete", "input": 0},
				          {"from": "Delete", "output": 0, "to": "Done", "input": 0},
				          {"from": "Delete", "output": 1, "to": "Failed", "input": 0}]}""".formatted(source));
		design(engine).setStringVariableValue("Holder.DateTimeString", "a");
		design(engine).setNumberVariableValue("Holder.Second", 5, 0);
		engine.runCycle("Main");
		// Done firing gives "Done" and Failed firing gives "Failed"; both would give "DoneFailed"
		// and neither gives "".
		String fired = (value(engine, "Done.Year") != 0 ? "Done" : "") + (value(engine, "Failed.Year") != 0 ? "Failed" : "");
		engine.shutdown();
		return fired;
	}

	@Test
	void deletesTheRowsOfTheConditionAndFailsOnAWrongPassword() throws Exception {
		createReadings("deletetest");
		assertEquals("Done", run("Plant"));
		// c stays because its NULL Qty makes Qty > 5 unknown, so that row does not match the
		// condition.
		assertEquals(List.of("c 3.5 null"), rows("deletetest", "SELECT * FROM Readings"), "a by its tag, b by Qty 7 > 5");
		// The table is rebuilt so the wrong-password run starts from all three rows.
		createReadings("deletetest");
		assertEquals("Failed", run("WrongPw"));
		// The failed login deleted nothing.
		assertEquals(3, rows("deletetest", "SELECT * FROM Readings").size());
	}
}
