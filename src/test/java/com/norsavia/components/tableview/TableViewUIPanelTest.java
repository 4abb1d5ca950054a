/*
 * Builds a one-row TableView with four columns, opens its runtime panel over a MapRuntimeData, and
 * checks what the panel's model and JTable show. Values go in only through data.update and
 * model.setValueAt, and come back through getValueAt or getCellValue. The third test drives the
 * export and import buttons while a Swing timer answers the file choosers. Each test gives the
 * design a save file in the temporary directory before asking for the runtime panel.
 */
package com.norsavia.components.tableview;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norsavia.design.Design;
import com.norsavia.design.gui.CustomizerTestSupport;
import com.norsavia.design.runtime.data.MapRuntimeData;

/**
 * The TableView runtime table fed by live data.
 */
class TableViewUIPanelTest {
	/**
	 * JUnit makes a fresh directory for each test; the design's save file and the exported CSV
	 * both go there.
	 */
	@TempDir
	Path dir;

	/**
	 * Builds a column from a header, a numeric type code passed straight to setColumnType, and an
	 * editable flag; all other settings keep TableColumnInfo's defaults.
	 */
	static TableColumnInfo column(String header, int type, boolean editable) {
		TableColumnInfo info = new TableColumnInfo();
		info.setColumnHeader(header);
		info.setColumnType(type);
		info.setEditable(editable);
		return info;
	}

	/** Table T: one row "Pump 1", K.Flow (coloured 0 white .. 100 black), K.State (Off/On), a link to M. */
	static TableView table() throws Exception {
		TableView table = new TableView();
		TableColumnInfo flow = column("Flow", 0, true);
		// The Flow cell's background is taken from the value colours, which run from white at 0 to
		// black at 100.
		flow.setValueBasedBackgroundColor(true);
		flow.setValueColors(new ArrayList<>(List.of(new ValueColorPair(0, Color.white), new ValueColorPair(100, Color.black))));
		TableColumnInfo state = column("State", 2, false);
		// Maps the value 0 to "Off" and 1 to "On"; the second test shows that a value outside this
		// array displays as BAD.
		state.setStringMap(new String[] { "Off", "On" });
		table.setColumnInfos(new TableColumnInfo[] { column("Name", 4, false), flow, state, column("Go", 3, false) });
		TableRowInfo row = new TableRowInfo();
		// There is one variable per column, in order. The quoted entry shows as the literal text
		// Pump 1. The link entry shows the text before the bar with K.Flow filled in, and its
		// target is M.
		row.setVariables(new String[] { "'Pump 1", "K.Flow", "K.State", "Open {{K.Flow}} | M" });
		table.setRows(new TableRowInfo[] { row });
		table.setFirstColumnHeader(true);
		return table;
	}

	@Test
	void showsLiveValuesInTheirColoursAndFollowsALink() throws Exception {
		TableView table = table();
		Design design = CustomizerTestSupport.design(table, "T");
		design.setSaveFile(new File(dir.toFile(), "Test_App.gapp"));
		MapRuntimeData data = new MapRuntimeData();
		List<String> links = new ArrayList<>();
		TableViewUIPanel panel = (TableViewUIPanel) table.getRuntimeViewPanel(data, links::add);

		// Updating both variables refreshes the model: Flow shows 25 with no decimals, and State
		// 1.0 becomes "On".
		data.update("K.Flow", 25.0, "K.State", 1.0);
		assertEquals("Pump 1", panel.model.getValueAt(0, 0));
		assertEquals("25", panel.model.getValueAt(0, 1));
		assertEquals("On", panel.model.getValueAt(0, 2));
		assertEquals("Open 25", ((HyperText) panel.model.getValueAt(0, 3)).getDisplayValue());
		JTable jTable = panel.jTable;
		// The value 25 lies a quarter of the way from 0 (white) to 100 (black), and the renderer
		// is expected to give the grey (192, 192, 192).
		Color background = jTable.getCellRenderer(0, 1).getTableCellRendererComponent(jTable, "25", false, false, 0, 1).getBackground();
		assertEquals(new Color(192, 192, 192), background);

		Rectangle cell = jTable.getCellRect(0, 3, true);
		// A left-button release two pixels inside the link cell follows the link, so links::add
		// receives its target M.
		jTable.dispatchEvent(new MouseEvent(jTable, MouseEvent.MOUSE_RELEASED, 0, 0, cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1));
		assertEquals(List.of("M"), links);
		panel.close();
	}

	@Test
	void showsBadForAnUnmappedValueAndIgnoresTextInANumberCell() throws Exception {
		TableView table = table();
		CustomizerTestSupport.design(table, "T").setSaveFile(new File(dir.toFile(), "Test_App.gapp"));
		MapRuntimeData data = new MapRuntimeData();
		TableViewUIPanel panel = (TableViewUIPanel) table.getRuntimeViewPanel(data, null);
		// 3.0 has no entry in the two-element string map, so the state cell shows BAD.
		data.update("K.Flow", 25.0, "K.State", 3.0);
		assertEquals("BAD", panel.model.getValueAt(0, 2));
		// Text that is not a number is dropped and the cell keeps the live 25. A numeric "30" is
		// kept as 30.0 with a trailing asterisk.
		panel.model.setValueAt("abc", 0, 1);
		assertEquals("25", panel.model.getValueAt(0, 1));
		panel.model.setValueAt("30", 0, 1);
		assertEquals("30.0*", panel.model.getValueAt(0, 1));
	}

	@Test
	void importsBackAnExportedTextCellHoldingAComma() throws Exception {
		TableView table = table();
		table.getColumnInfos()[0].setEditable(true);
		CustomizerTestSupport.design(table, "T").setSaveFile(new File(dir.toFile(), "Test_App.gapp"));
		MapRuntimeData data = new MapRuntimeData();
		TableViewUIPanel panel = (TableViewUIPanel) table.getRuntimeViewPanel(data, null);
		data.update("K.Flow", 25.0, "K.State", 1.0);
		// The comma in this edited name is what the CSV export and import must carry through
		// unchanged.
		panel.model.setValueAt("Pump 1, north", 0, 0);
		// Answers each file chooser with t.csv
		File csv = new File(dir.toFile(), "t.csv");
		// Polls every 50 ms on the Swing event thread for a showing dialog whose first content
		// component is a JFileChooser. This way both the export chooser and the import chooser are
		// answered without a user.
		Timer chooser = new Timer(50, e -> {
			for (Window window : Window.getWindows())
				if (window instanceof JDialog dialog && dialog.isShowing() && dialog.getContentPane().getComponent(0) instanceof JFileChooser fileChooser) {
					fileChooser.setSelectedFile(csv);
					fileChooser.approveSelection();
				}
		});
		chooser.start();
		try {
			// Each button click is expected to raise no other dialog, so answeringDialogs must
			// collect nothing.
			assertEquals(List.of(), answeringDialogs(((JButton) field(panel, "exportButton"))::doClick));
			// Overwriting the name after the export means only a working import can bring the
			// comma text back.
			panel.model.setValueAt("Pump 2", 0, 0);
			assertEquals(List.of(), answeringDialogs(((JButton) field(panel, "importButton"))::doClick));
		} finally {
			// Stopping the timer in finally keeps it from firing into later tests.
			chooser.stop();
		}
		assertEquals("Pump 1, north", panel.model.getCellValue(0, 0));
		panel.close();
	}
}
