/*
 * Checks the runtime view panel of a ParametricTest. The helper builds a test with one output SP,
 * one input PV and a given number of named tests, with its output file set to a CSV in a temporary
 * folder. The panel first loads earlier results from that CSV into its table, then listens to a
 * MapRuntimeData. Each update call rewrites the active row and the status label. Closing the panel
 * must remove every listener it registered.
 */
package com.norsavia.components.parametrictest;

import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norsavia.design.runtime.data.MapRuntimeData;

/**
 * The ParametricTest runtime table: rows from the CSV of earlier runs, the active row from live
 * data.
 */
class ParametricTestViewPanelTest {
	@TempDir
	Path dir;

	/**
	 * Tests are named from one (T1, T2 and so on), so a CSV row naming T2 lands in table row 1.
	 */
	private static ParametricTest test(File csv, int tests) throws Exception {
		ParametricTest test = new ParametricTest();
		test.setName("PT");
		test.setTestOutputFilename(csv.getPath());
		TestInfo[] infos = new TestInfo[tests];
		for (int i = 0; i < tests; i++) {
			infos[i] = new TestInfo();
			infos[i].setName("T" + (i + 1));
		}
		test.setTests(infos);
		test.setOutputs(new String[] { "SP" });
		test.setInputs(new String[] { "PV" });
		return test;
	}

	@Test
	void showsEarlierResultsAndTheActiveTestFromLiveData() throws Exception {
		File csv = dir.resolve("results.csv").toFile();
		// The header is Timestamp, Test Name, SP, PV, so table column 3 shows PV, and the single
		// T2 row puts 41 in row 1.
		Files.writeString(csv.toPath(), "Timestamp, Test Name, SP, PV\n01/02/2026 10:00:00,T2,20,41\n");
		MapRuntimeData data = new MapRuntimeData();
		ParametricTestViewPanel panel = (ParametricTestViewPanel) test(csv, 2).getRuntimeViewPanel(data, null);
		assertEquals("41", panel.tableModel.getValueAt(1, 3));
		assertEquals("PV", panel.tableModel.getColumnName(3));
		// ActiveTestIndex 0 makes row 0 (T1) show the live SP and PV. They are shown as whole
		// numbers, "10" and "42", even though they arrive as doubles.
		data.update("PT.OnHold", 0.0, "PT.ActiveTestIndex", 0.0, "PT.SP", 10.0, "PT.PV", 42.0);
		assertEquals("10", panel.tableModel.getValueAt(0, 2));
		assertEquals("42", panel.tableModel.getValueAt(0, 3));
		assertEquals("In progress", ((JLabel) field(panel, "statusL")).getText());
		data.update("PT.OnHold", 1.0, "PT.ActiveTestIndex", 0.0);
		assertEquals("On hold", ((JLabel) field(panel, "statusL")).getText());
		// An index of -99999 means no test is active, so the status reads Complete.
		data.update("PT.OnHold", 0.0, "PT.ActiveTestIndex", -99999.0);
		assertEquals("Complete", ((JLabel) field(panel, "statusL")).getText());
		panel.close();
		// A listener count of zero shows that close unhooked the panel from the data.
		assertEquals(0, data.listenerCount());
	}

	@Test
	void opensWithNoTests() throws Exception {
		// This CSV file is never created. With zero tests the table still has four columns, two
		// fixed ones plus one each for SP and PV, and no rows.
		ParametricTestViewPanel panel = (ParametricTestViewPanel) test(dir.resolve("none.csv").toFile(), 0).getRuntimeViewPanel(new MapRuntimeData(), null);
		assertEquals(4, panel.tableModel.getColumnCount());
		assertEquals(0, panel.tableModel.getRowCount());
	}
}
