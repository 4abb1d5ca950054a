/*
 * Tests the CheckList customizer. open puts the list and a DateTime Now into a design. The tests
 * fill rows of the customizer's table model (left variable, operator, right side) and its
 * result-type combo, then check what commitChanges writes or which dialog it raises.
 */
package com.norsavia.components.checklist;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;

class CheckListCustomizerTest {
	private final CheckList list = new CheckList();
	private final CheckListCustomizer customizer = new CheckListCustomizer();

	private void open() throws Exception {
		design(list, "CL", new DateTime(), "Now");
		customizer.setBean(list);
	}

	@Test
	void commitWritesTheResultTypeAndTheItems() throws Exception {
		open();
		customizer.tableModel.addRow();
		// Column 0 is the left variable, column 1 the operator and column 2 the right side, so
		// this row reads Now.Second >= 30.
		customizer.tableModel.setValueAt("Now.Second", 0, 0);
		customizer.tableModel.setValueAt(">=", 0, 1);
		customizer.tableModel.setValueAt("30", 0, 2);
		((JComboBox<?>) field(customizer, "resultTypeCB")).setSelectedIndex(1);
		// Index 1 of the result-type combo stands for ATLEAST_ONE_TRUE_RESULT_TYPE, as the next
		// assert checks.
		assertTrue(customizer.commitChanges());
		assertEquals(CheckList.ATLEAST_ONE_TRUE_RESULT_TYPE, list.getResultType());
		assertEquals("Now.Second >= 30", list.getCheckItems()[0].toString());
	}

	@Test
	void refusesNoItemsAndAnUnknownVariable() throws Exception {
		open();
		// An empty table is refused before any item is checked.
		assertEquals(List.of("Add at least one check"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		customizer.tableModel.addRow();
		customizer.tableModel.setValueAt("Now.Second", 0, 0);
		// The right side is checked as a variable name, and Now has no Nope, so the dialog names
		// it.
		customizer.tableModel.setValueAt("Now.Nope", 0, 2);
		assertEquals(List.of("Invalid variable Now.Nope"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// The refused commits wrote no items to the bean.
		assertNull(list.getCheckItems());
	}
}
