/*
 * Checks that the TableView customizer writes its title and cell text to the bean on commit, and
 * that it refuses an unknown variable. open gives the table one Flow column and one row holding
 * the literal 'none, places it in a design beside a Constants named K, and binds the customizer.
 * Cells are edited through the customizer's tableModel.
 */
package com.norsavia.components.tableview;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.norsavia.components.constants.Constants;

class TableViewCustomizerTest {
	private final TableView table = new TableView();
	private final TableViewCustomizer customizer = new TableViewCustomizer();

	private void open() throws Exception {
		table.setColumnInfos(new TableColumnInfo[] { TableViewUIPanelTest.column("Flow", 0, true) });
		TableRowInfo row = new TableRowInfo();
		row.setVariables(new String[] { "'none" });
		table.setRows(new TableRowInfo[] { row });
		design(table, "T", new Constants(), "K");
		customizer.setBean(table);
	}

	@Test
	void commitWritesTheTitleAndCells() throws Exception {
		open();
		((JTextField) field(customizer, "titleTF")).setText("Pumps");
		customizer.tableModel.setValueAt("3", 0, 0);
		assertTrue(customizer.commitChanges());
		assertEquals("Pumps", table.getTitle());
		assertEquals("3", table.getRows(0).getVariables(0));
	}

	@Test
	void refusesAnUnknownVariableInANumberColumn() throws Exception {
		open();
		// K has no Nope, so the commit fails with a 0-based row and column in the message, and the
		// row keeps 'none.
		customizer.tableModel.setValueAt("K.Nope", 0, 0);
		assertEquals(List.of("Invalid variable K.Nope at row 0 column 0"),
				answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		assertEquals("'none", table.getRows(0).getVariables(0));
	}
}
