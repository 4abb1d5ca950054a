/*
 * Drives the Statistics customizer through its Swing controls and checks what commitChanges writes
 * back to the bean or refuses. Each test calls open first: it places the bean, named Stat, in a
 * design beside a DateTime named Now, binds the customizer, pulls the private variable field and
 * conditions table out by name, and presses Add so the table starts with one condition row.
 * Refused commits run inside answeringDialogs, which collects the messages shown, and the bean's
 * variable and conditions stay null afterwards.
 */
package com.norsavia.components.statistics;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;

class StatisticsCustomizerTest {
	/**
	 * JUnit builds a new test instance per test method, so each test gets a fresh bean and
	 * customizer.
	 */
	private final Statistics statistics = new Statistics();
	private final StatisticsCustomizer customizer = new StatisticsCustomizer();
	private JTextField variable;
	private JTable conditions;

	private void open() throws Exception {
		design(statistics, "Stat", new DateTime(), "Now");
		customizer.setBean(statistics);
		variable = field(customizer, "varTF");
		conditions = field(customizer, "conditionsJTable");
		// Now.Second is a variable the design holds, so commits pass the variable check unless a
		// test changes this text.
		variable.setText("Now.Second");
		((JButton) field(customizer, "addButton")).doClick();
	}

	@Test
	void commitWritesTheVariableCyclesConditionsAndLogic() throws Exception {
		open();
		// Row 0 is the row Add created in open; column 0 takes the condition type and column 1 its
		// right-hand value.
		conditions.setValueAt(StateCondition.ConditionType.GREATER_THAN, 0, 0);
		conditions.setValueAt("30", 0, 1);
		((JTextField) field(customizer, "numCyclesTF")).setText("5");
		((JComboBox<?>) field(customizer, "combineLogicCombo")).setSelectedIndex(1);
		// commitChanges returns true only when every check passes; combo index 1 is stored as
		// combine logic 1 and the cycle text 5 as the int 5.
		assertTrue(customizer.commitChanges());
		assertEquals("Now.Second", statistics.getVariable());
		assertEquals(5, statistics.getNumCyclesForPercentCalc());
		assertEquals(StateCondition.ConditionType.GREATER_THAN, statistics.getStateConditions()[0].getType());
		assertEquals("30", statistics.getStateConditions()[0].getRightHandValue());
		assertEquals(1, statistics.getCombineLogic());
	}

	@Test
	void refusesAnUnknownVariableAndABadNumberOfCycles() throws Exception {
		open();
		variable.setText("Now.Nope");
		// The variable is checked first, and each commit shows only the first failure; once the
		// variable is valid again, a cycle count of 0 is refused.
		assertEquals(List.of("Invalid Variable Now.Nope"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		variable.setText("Now.Second");
		((JTextField) field(customizer, "numCyclesTF")).setText("0");
		assertEquals(List.of("Enter a valid number of cycles"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// Neither refused commit wrote anything, so the bean's variable is still unset.
		assertNull(statistics.getVariable());
	}

	@Test
	void refusesAnEmptyConditionOrNone() throws Exception {
		open();
		// the table drops an unknown variable, so the value stays empty
		conditions.setValueAt("Now.Nope", 0, 1);
		// A row with no value fails with its own message, ahead of the empty-table check.
		assertEquals(List.of("Update all conditions with valid values"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// The only row is selected first so Remove has a row to drop; with the table empty, the
		// commit asks for at least one condition instead.
		conditions.setRowSelectionInterval(0, 0);
		((JButton) field(customizer, "removeButton")).doClick();
		assertEquals(List.of("Enter at least one condition"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// No refused commit wrote conditions, so they are still null.
		assertNull(statistics.getStateConditions());
	}
}
