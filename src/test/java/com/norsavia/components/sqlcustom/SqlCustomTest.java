/*
 * Runs SqlCustom in an engine on the in-memory H2 database customtest. The tests cover an UPDATE
 * whose text holds {{Holder.Second}}, a SELECT whose rows fire Success one at a time into a
 * Recorder, and a data source whose server cannot be reached. app() links Success to the recorder
 * Rec and Error to the DateTime Failed.
 */
package com.norsavia.components.sqlcustom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.norsavia.components.sqlread.SqlTestSupport;
import com.norsavia.rtengine.GAppEngine;
import com.norsavia.rtengine.Recorder;

class SqlCustomTest extends SqlTestSupport {

	private GAppEngine app(String source, String query, String columns) throws Exception {
		// Two sources: Plant on customtest, and Gone on a tcp URL at port 1 that no server
		// answers. The recorder prints Tag, Total and RowIndex on each firing.
		return startApp("{" + EVENT_MAIN + dataSources("Plant", 1, url("customtest", 1), "sa", "", "Gone", 1, "jdbc:h2:tcp://127.0.0.1:1/mem:gone", "sa", "") + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Holder"},
				  {"class": "com.norsavia.components.sqlcustom.SqlCustom", "name": "Query", "properties": {
				    "dataSourceName": "%s", "sqlQuery": "%s", "readColumns": [%s]}},
				  %s,
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Failed"}],
				"links": [{"from": "S", "output": 0, "to": "Query", "input": 0},
				          {"from": "Query", "output": 0, "to": "Rec", "input": 0},
				          {"from": "Query", "output": 1, "to": "Failed", "input": 0}]}""".formatted(source, query, columns,
				Recorder.json("Rec", "{{Query.Tag}} {{Query.Total}} {{Query.RowIndex}}")));
	}

	@Test
	void runsAStatementOrAQueryWithTheValuesPutInItsText() throws Exception {
		createReadings("customtest");
		// No read columns, because an UPDATE returns no rows.
		GAppEngine engine = app("Plant", "UPDATE Readings SET Qty = {{Holder.Second}} WHERE Qty IS NULL", "");
		// Holder is never triggered, so the test writes the value that is put into the query text.
		design(engine).setNumberVariableValue("Holder.Second", 9, 0);
		engine.runCycle("Main");
		assertEquals(1, Recorder.seen(engine, "Rec").size(), "one Success after the statement");
		// Only c had a NULL Qty, so only c becomes 9; a and b keep 4 and 7.
		assertEquals(List.of("a 1.5 4", "b 2.5 7", "c 3.5 9"), rows("customtest", "SELECT * FROM Readings ORDER BY Tag"));
		engine.shutdown();

		// Qty > 5 keeps b (7) and c (9 after the update); Total is 2.5·7 = 17.5 and 3.5·9 = 31.5,
		// and RowIndex counts from 0.
		engine = app("Plant", "SELECT Tag, Val * Qty AS Total FROM Readings WHERE Qty > {{Holder.Second}} ORDER BY Tag",
				column("Tag", "VARCHAR", "Tag") + ", " + column("total", "FLOAT", "Total"));
		design(engine).setNumberVariableValue("Holder.Second", 5, 0);
		engine.runCycle("Main");
		assertEquals(List.of("b 17.5 0", "c 31.5 1"), Recorder.seen(engine, "Rec"), "columns found by name, ignoring case");
		assertEquals(0, value(engine, "Failed.Year"));
	}

	@Test
	void anUnreachableServerFiresTheErrorOutput() throws Exception {
		// Connecting to Gone fails, so no row reaches Rec.
		GAppEngine engine = app("Gone", "SELECT 1", "");
		engine.runCycle("Main");
		assertEquals(List.of(), Recorder.seen(engine, "Rec"));
		// The error output triggered Failed, which then holds the current year.
		assertEquals(java.time.Year.now().getValue(), value(engine, "Failed.Year"));
	}
}
