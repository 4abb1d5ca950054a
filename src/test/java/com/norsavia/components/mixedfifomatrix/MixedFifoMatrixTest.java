/*
 * Fills and reads a MixedFifoMatrix through the design's variables, with no cycles run. The cells
 * are addressed both by name (M.column.row) and by index (M.Values[column][row],
 * M.Fifo[column][row][slot]). Writing a cell's Value pushes the earlier values down its FIFO. The
 * second test switches a column's type at run time and checks that the column then holds strings.
 */
package com.norsavia.components.mixedfifomatrix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.norsavia.design.Design;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

/**
 * A MixedFifoMatrix (number column N, string column S; rows r0, r1; FIFOs of 3) filled and read
 * through its variables.
 */
class MixedFifoMatrixTest extends AppTestSupport {
	/**
	 * Column type 0 is used for numbers and type 2 for strings, and each cell's FIFO holds 3
	 * entries. With no links, the app runs nothing.
	 */
	static final String APP = "{" + EVENT_MAIN + """
			"components": [
			  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
			  {"class": "com.norsavia.components.mixedfifomatrix.MixedFifoMatrix", "name": "M",
			   "properties": {"rowNames": ["r0", "r1"], "columns": [
			     {"name": "N", "type": 0, "fifos": [{"dataType": 0, "size": 3}, {"dataType": 0, "size": 3}]},
			     {"name": "S", "type": 2, "fifos": [{"dataType": 2, "size": 3}, {"dataType": 2, "size": 3}]}]}}],
			"links": []}""";

	@Test
	void numberAndStringCellsAreFilledAndReadThroughTheirVariables() throws Exception {
		GAppEngine engine = startApp(APP);
		Design design = design(engine);
		design.setNumberVariableValue("M.N.r0.Value", 1, 0);
		// Values[0][0] is column N, row r0: the same cell as the line above, so 2 pushes 1 down to
		// slot 1.
		design.setNumberVariableValue("M.Values[0][0]", 2, 0);
		assertEquals(2, value(engine, "M.N.r0.Value"));
		assertEquals(1, value(engine, "M.N.r0.Fifo[1]"));
		// Only two values were written, so slot 2 of that FIFO is still empty.
		assertEquals(2, status(engine, "M.Fifo[0][0][2]"), "an empty slot is bad");
		assertEquals(2, value(engine, "M.NumberOfRows"));

		design.setStringVariableValue("M.S.r1.Value", "open");
		design.setStringVariableValue("M.S.r1.Value", "shut");
		assertEquals("shut", design.getStringVariableValue("M.S.r1.Value"));
		assertEquals("open", design.getStringVariableValue("M.S.r1.Fifo[1]"));
		assertEquals("open", design.getStringVariableValue("M.Fifo[1][1][1]"));
		// After two writes the FIFO holds the newest value first: shut, open, then an empty slot.
		assertArrayEquals(new String[] { "shut", "open", null }, design.getStringArrayVariableValue("M.S.r1.Fifo"));
		assertEquals("shut, open, null", design.getStringVariableValue("M.S.r1.Fifo"), "a cell's fifo joined");

		// This sets the Value of every row in column S: r0 gets "a" and r1 gets "b".
		design.resolveStringArrayVariable("M.S.Values").setStringArray(new String[] { "a", "b" });
		assertArrayEquals(new String[] { "a", "b" }, design.getStringArrayVariableValue("M.S.Values"));
		// Writing "b" to r1 pushed its FIFO to [b, shut, open], so slot 1 is now shut.
		assertEquals("shut", design.getStringVariableValue("M.S.r1.Fifo[1]"));
		assertFalse(design.isValidNumberVariable("M.S.r0.Value"), "a string cell is no number");
	}

	@Test
	void aColumnTurnedToStringsTakesStrings() throws Exception {
		GAppEngine engine = startApp(APP);
		MixedFifoMatrix matrix = (MixedFifoMatrix) design(engine).getComponentFromName("M").getGAppBean();
		// The type is changed on the live bean, and the cell variables that follow then act as
		// strings.
		matrix.getColumns()[0].setType(2);
		assertEquals(2, matrix.getColumns()[0].getType());
		design(engine).setStringVariableValue("M.N.r0.Value", "text");
		assertEquals("text", design(engine).getStringVariableValue("M.N.r0.Value"));
		assertFalse(design(engine).isValidNumberVariable("M.N.r0.Value"));
	}
}
