/*
 * Runs an app in which Start triggers F, F triggers G and G triggers the DateTime Done. F filters
 * the Matrix M and G filters the MixedMatrix MM, and both rebuild on every Main cycle. The first
 * test checks F's row names, column arrays, indexed cells and counts, and that a write through
 * F.Values lands in the source row of M. It also checks G's string column and that a later cycle
 * re-filters using the written value. The second test shows that an unresolvable compare variable
 * stops F before Done, and that a column missing from the source has no variable.
 */
package com.norsavia.components.filteredmatrix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.norsavia.common.Data;
import com.norsavia.design.Design;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

/**
 * FilteredMatrix views of a Matrix and of a MixedMatrix, rebuilt by the engine on each cycle.
 */
class FilteredMatrixTest extends AppTestSupport {
	/**
	 * Matrix M and MixedMatrix MM (rows r0, r1, r2; Price = [5, 1, 3]; MM.Name = [pump, valve,
	 * pipe]). F keeps M's rows with Price > Limit.Second (2), ascending by Price; G keeps MM's rows
	 * whose Name contains "p", descending by Price.
	 */
	static final String APP = "{" + EVENT_MAIN + """
			"components": [
			  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
			  {"class": "com.norsavia.components.datetime.DateTime", "name": "Limit"},
			  {"class": "com.norsavia.components.matrix.Matrix", "name": "M",
			   "properties": {"rowNames": ["r0", "r1", "r2"],
			     "columns": [{"name": "Price", "columnDisplayHeader": "Price", "initialData": [5, 1, 3]},
			                 {"name": "Qty", "columnDisplayHeader": "Qty", "initialData": [10, 20, 30]}]}},
			  {"class": "com.norsavia.components.mixedmatrix.MixedMatrix", "name": "MM",
			   "properties": {"rowNames": ["r0", "r1", "r2"],
			     "columns": [{"name": "Price", "columnDisplayHeader": "Price", "initialData": [5, 1, 3]},
			                 {"name": "Name", "columnDisplayHeader": "Name", "columnDisplayType": 3, "initialStringData": ["pump", "valve", "pipe"]}]}},
			  {"class": "com.norsavia.components.filteredmatrix.FilteredMatrix", "name": "F",
			   "properties": {"sourceMatrix": "M", "displayAsTable": true,
			     "filters": [{"columnName": "Price", "comparision": 2, "compareVariable": "Limit.Second"}],
			     "sorts": [{"columnName": "Price", "descending": false}]}},
			  {"class": "com.norsavia.components.filteredmatrix.FilteredMatrix", "name": "G",
			   "properties": {"sourceMatrix": "MM", "displayAsTable": true,
			     "filters": [{"columnName": "Name", "comparision": 10, "compareVariable": "p"}],
			     "sorts": [{"columnName": "Price", "descending": true}]}},
			  {"class": "com.norsavia.components.datetime.DateTime", "name": "Done"}],
			"links": [{"from": "S", "output": 0, "to": "F", "input": 0},
			          {"from": "F", "output": 0, "to": "G", "input": 0},
			          {"from": "G", "output": 0, "to": "Done", "input": 0}]}""";

	/**
	 * Turns a Data array into its double values so that assertArrayEquals can compare it.
	 */
	private static double[] values(Data[] data) {
		return Arrays.stream(data).mapToDouble(Data::getDoubleValue).toArray();
	}

	@Test
	void filtersAndSortsAMatrixAndAMixedMatrixAndWritesThrough() throws Exception {
		GAppEngine engine = startApp(APP);
		Design design = design(engine);
		// With Limit.Second at 2, Price > 2 keeps r0 (5) and r2 (3) and drops r1 (1). Sorting
		// ascending by Price then gives r2, r0.
		design.setNumberVariableValue("Limit.Second", 2, 0);
		engine.runCycle("Main");
		assertArrayEquals(new String[] { "r2", "r0" }, design.getStringArrayVariableValue("F.RowNames"));
		assertArrayEquals(new double[] { 3, 5 }, values(design.getNumberArrayVariableValue("F.Price")));
		// F.Qty[0] is r2's Qty of 30, so columns that are not filtered travel with the kept row.
		assertEquals(30, value(engine, "F.Qty[0]"));
		assertEquals(2, value(engine, "F.NumberOfRows"));
		// The row names are not counted: the two columns are Price and Qty.
		assertEquals(2, value(engine, "F.NumberOfColumns"));
		// Values[0][0] is row 0 (r2) in column 0 (Price), so the 9 is written to M's r2 row.
		design.setNumberVariableValue("F.Values[0][0]", 9, 0);
		assertEquals(9, value(engine, "M.Price.r2"), "a write reaches the source row");

		// pump and pipe contain "p" and valve does not. Sorting descending by Price (5, then 3)
		// gives r0, r2.
		assertArrayEquals(new String[] { "r0", "r2" }, design.getStringArrayVariableValue("G.RowNames"));
		assertArrayEquals(new String[] { "pump", "pipe" }, design.getStringArrayVariableValue("G.Name"));
		assertEquals("pipe", design.getStringVariableValue("G.Name[1]"));

		// r2's Price is now 9 after the write, so both r0 (5) and r2 (9) pass > 4. Sorting
		// ascending gives r0, r2.
		design.setNumberVariableValue("Limit.Second", 4, 0);
		engine.runCycle("Main");
		assertArrayEquals(new String[] { "r0", "r2" }, design.getStringArrayVariableValue("F.RowNames"), "Price 9 and 5 are over 4");
		// Done only has a year once the chain S, F, G has run through to it.
		assertTrue(value(engine, "Done.Year") > 0);
	}

	@Test
	void anUnknownCompareVariableStopsTheUpdateAndAnUnknownColumnIsNoVariable() throws Exception {
		// Only F's compare variable is broken; G is unchanged.
		GAppEngine engine = startApp(APP.replace("Limit.Second", "Limit.Nope"));
		engine.runCycle("Main");
		assertEquals(0, value(engine, "Done.Year"), "Continue does not fire");
		// Reading F.Cost[0] throws because M has no Cost column, so F gets no such variable.
		assertThrows(Exception.class, () -> value(engine, "F.Cost[0]"));
	}
}
