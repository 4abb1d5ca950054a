/*
 * Drives the SwitchBranch customizer through its conditions table and checks what commitChanges
 * writes back to the bean. Each test first calls open, which places the branch in a design beside
 * a DateTime named Now so that Now.Second resolves, then binds the customizer and fetches its
 * table and add button. Table columns 0, 1 and 2 hold the left variable, the operator and the
 * right variable.
 */
package com.norsavia.components.switchbranch;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;

class SwitchBranchCustomizerTest {
	private final SwitchBranch branch = new SwitchBranch();
	private final SwitchBranchCustomizer customizer = new SwitchBranchCustomizer();
	private JTable conditions;
	private JButton add;

	private void open() throws Exception {
		design(branch, "Switch", new DateTime(), "Now");
		customizer.setBean(branch);
		conditions = field(customizer, "conditionsJTable");
		add = field(customizer, "addButton");
	}

	@Test
	void commitWritesTheConditionsAndTheirOutputs() throws Exception {
		open();
		// The table starts with no rows, so a row must be added before it can be edited. One
		// condition gives two outputs: its own and the default.
		add.doClick();
		conditions.setValueAt("Now.Second", 0, 0);
		conditions.setValueAt(">", 0, 1);
		conditions.setValueAt("30", 0, 2);
		assertTrue(customizer.commitChanges());
		assertArrayEquals(new Condition[] { new Condition("Now.Second", "30", Condition.ComparisonOperator.GreaterThan) },
				branch.getConditions());
		assertEquals(2, branch.getTriggerOutputs().length);
	}

	@Test
	void refusesNoConditionOrAnUnknownVariable() throws Exception {
		open();
		assertEquals(List.of("Add at least one condition."), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		add.doClick();
		conditions.setValueAt("Now.Nope", 0, 0);
		conditions.setValueAt("30", 0, 2);
		// The unknown Now.Nope is refused with a 1-based condition number, and the branch keeps
		// its empty conditions.
		assertEquals(List.of("Condition 1 is not configured."), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		assertEquals(0, branch.getConditions().length);
	}
}
