/*
 * Runs SqlRead in an engine on in-memory H2 databases. The tests check that each row meeting a
 * bound filter fires Success once, that array mode fires once with TOP or LIMIT depending on the
 * source type, and that an unknown column fires the error output. app() takes the SqlRead
 * properties and the recorder template, and links Success to Rec and Error to Failed.
 */
package com.norsavia.components.sqlread;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.norsavia.rtengine.GAppEngine;
import com.norsavia.rtengine.Recorder;

class SqlReadTest extends SqlTestSupport {

	/**
	 * Plant is type 1 on readtest and PlantPg is type 2 on readtest_pg, the database kept in
	 * PostgreSQL mode.
	 */
	private GAppEngine app(String sqlReadProperties, String recorded) throws Exception {
		// Holder is never triggered: the test writes the Second the filter condition compares with.
		return startApp("{" + EVENT_MAIN + dataSources("Plant", 1, url("readtest", 1), "sa", "", "PlantPg", 2, url("readtest_pg", 2), "sa", "") + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Holder"},
				  {"class": "com.norsavia.components.sqlread.SqlRead", "name": "Read", "properties": {%s}},
				  %s,
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Failed"}],
				"links": [{"from": "S", "output": 0, "to": "Read", "input": 0},
				          {"from": "Read", "output": 0, "to": "Rec", "input": 0},
				          {"from": "Read", "output": 1, "to": "Failed", "input": 0}]}""".formatted(sqlReadProperties, Recorder.json("Rec", recorded)));
	}

	@Test
	void firesOncePerRowThatMeetsTheConditionBoundAsAParameter() throws Exception {
		createReadings("readtest");
		// The filter keeps Val > 2, ordered by Val descending with at most 5 rows; a NULL in Qty
		// is read as -1.
		GAppEngine engine = app("""
				"dataSourceName": "Plant", "sqlTableName": "Readings", "orderResultsBy": "Val DESC", "limitNumberOfRows": "5",
				"filterCondition": {"condition": "Val > {{Holder.Second}}", "filterParameters": [{"variableName": "Holder.Second", "sqlDataType": "FLOAT"}]},
				"readColumns": [%s, %s, {"columnName": "Qty", "sqlDataType": "INTEGER", "variableName": "Qty", "replaceNull": true, "nullReplacementValue": "-1"}]
				""".formatted(column("Tag", "VARCHAR", "Tag"), column("Val", "FLOAT", "Val")),
				"{{Read.Tag}} {{Read.Val}} {{Read.Qty}} {{Read.RowIndex}} [{{Read.ColumnValues}}]");
		design(engine).setNumberVariableValue("Holder.Second", 2, 0);
		engine.runCycle("Main");
		// c (3.5) and b (2.5) pass Val > 2, in descending order, with RowIndex 0 and 1;
		// ColumnValues lists the number columns Val and Qty but not the VARCHAR Tag.
		assertEquals(List.of("c 3.5 -1 0 [3.5, -1]", "b 2.5 7 1 [2.5, 7]"), Recorder.seen(engine, "Rec"), "NULL Qty replaced by -1");

		// No Val is above 10, so nothing fires and Failed still holds 0.
		design(engine).setNumberVariableValue("Holder.Second", 10, 0);
		engine.runCycle("Main");
		assertEquals(List.of(), Recorder.seen(engine, "Rec"), "no row, no output");
		assertEquals(0, value(engine, "Failed.Year"));
	}

	@Test
	void givesArraysOnceWithTopOrLimitByTheSourceType() throws Exception {
		createReadings("readtest");
		// Builds a second table with lowercase names in the PostgreSQL-mode database.
		sql("readtest_pg", "DROP TABLE IF EXISTS readings", "CREATE TABLE readings (tag VARCHAR(20), val DOUBLE PRECISION)",
				"INSERT INTO readings VALUES ('x', 1), ('y', 2), ('z', 3)");
		String columns = column("Tag", "VARCHAR", "Tags") + ", " + column("Val", "FLOAT", "Vals");
		// In array mode the rows come as arrays in one firing: ordered by Val ascending and
		// limited to 2, they are a and b.
		GAppEngine engine = app("\"dataSourceName\": \"Plant\", \"sqlTableName\": \"Readings\", \"resultAsArray\": true, \"limitNumberOfRows\": \"2\", \"orderResultsBy\": \"Val\", \"readColumns\": ["
				+ columns + "]", "{{Read.Tags}} / {{Read.Vals}} / {{Read.ArraySize}}");
		engine.runCycle("Main");
		assertEquals(List.of("a, b / 1.5, 2.5 / 2"), Recorder.seen(engine, "Rec"), "SELECT TOP 2");
		engine.shutdown();

		engine = app("\"dataSourceName\": \"PlantPg\", \"sqlTableName\": \"readings\", \"resultAsArray\": true, \"limitNumberOfRows\": \"2\", \"orderResultsBy\": \"val DESC\", \"readColumns\": ["
				+ columns.replace("\"Tag\"", "\"tag\"").replace("\"Val\"", "\"val\"") + "]", "{{Read.Tags}} / {{Read.Vals}} / {{Read.ArraySize}}");
		engine.runCycle("Main");
		// Descending by val with at most 2 rows gives z (3) and y (2), with ArraySize 2.
		assertEquals(List.of("z, y / 3, 2 / 2"), Recorder.seen(engine, "Rec"), "LIMIT 2");
	}

	@Test
	void anUnknownColumnFiresTheErrorOutput() throws Exception {
		createReadings("readtest");
		// The table has no column Nope, so the read fails.
		GAppEngine engine = app("\"dataSourceName\": \"plant \", \"sqlTableName\": \"Readings\", \"readColumns\": [" + column("Nope", "FLOAT", "Nope") + "]", "");
		engine.runCycle("Main");
		assertEquals(List.of(), Recorder.seen(engine, "Rec"));
		assertEquals(java.time.Year.now().getValue(), value(engine, "Failed.Year"));
	}
}
