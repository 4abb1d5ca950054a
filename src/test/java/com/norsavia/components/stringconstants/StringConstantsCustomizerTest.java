/*
 * Checks how the StringConstants customizer turns its table rows into the bean's constants on
 * commit: rows with blank names are dropped, and of two rows with the same name only the first is
 * kept. Each row is made by pressing Add and then filling the name in column 0 and the value in
 * column 1 of the new last row.
 */
package com.norsavia.components.stringconstants;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class StringConstantsCustomizerTest {
	private final StringConstants constants = new StringConstants();
	private final StringConstantsCustomizer customizer = new StringConstantsCustomizer();
	private JTable table;
	private JButton add;

	private void open() throws Exception {
		design(constants, "Texts");
		customizer.setBean(constants);
		table = field(customizer, "jtable");
		add = field(customizer, "addButton");
	}

	@Test
	void commitWritesTheConstantsWithoutBlankOrRepeatedNames() throws Exception {
		open();
		// Three rows go in: Site with North, a blank name, and Site again; only the first is kept,
		// so one constant with value North is written.
		for (String[] row : new String[][] { { "Site", "North" }, { " ", "x" }, { "Site", "South" } }) {
			add.doClick();
			table.setValueAt(row[0], table.getRowCount() - 1, 0);
			table.setValueAt(row[1], table.getRowCount() - 1, 1);
		}
		assertTrue(customizer.commitChanges());
		assertEquals(1, constants.getConstants().length);
		assertEquals("North", constants.getStringVariableValue("Site"));
	}

	@Test
	void refusesNoNamedConstant() throws Exception {
		open();
		add.doClick();
		table.setValueAt("North", 0, 1);
		// A row with a value but no name counts as no constant, so the commit is refused and the
		// bean's constants stay null.
		assertEquals(List.of("No constants defined."), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		assertNull(constants.getConstants());
	}
}
