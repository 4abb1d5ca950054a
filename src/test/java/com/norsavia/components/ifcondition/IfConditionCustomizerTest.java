/*
 * Checks that the IfCondition customizer copies its two variable fields and its comparison choice
 * into the bean on commit, and that it refuses bad variables. Each test must call open first: it
 * places the condition in a design beside a DateTime named Now, binds the customizer, and fetches
 * the customizer's private text fields by name. Refusals are captured through answeringDialogs,
 * which returns the messages of the dialogs shown, and a refused commit leaves the bean's earlier
 * values in place.
 */
package com.norsavia.components.ifcondition;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;

class IfConditionCustomizerTest {
	private final IfCondition condition = new IfCondition();
	private final IfConditionCustomizer customizer = new IfConditionCustomizer();
	private JTextField lhs;
	private JTextField rhs;

	private void open() throws Exception {
		// Registering a DateTime as Now gives the design variables such as Now.Second, which the
		// customizer validates names against.
		design(condition, "Check", new DateTime(), "Now");
		customizer.setBean(condition);
		lhs = field(customizer, "lhsTextField");
		rhs = field(customizer, "rhsTextField");
	}

	@Test
	void commitWritesBothSidesAndTheComparison() throws Exception {
		open();
		lhs.setText("Now.Second");
		rhs.setText("30");
		JComboBox<?> compare = field(customizer, "compareCombo");
		// The combo holds the comparison symbols; choosing ">=" must store
		// GREATER_OR_EQUAL_CONDITION in the bean.
		compare.setSelectedItem(">=");
		assertTrue(customizer.commitChanges());
		assertEquals("Now.Second", condition.getLhsVariable());
		assertEquals("30", condition.getRhsVariable());
		assertEquals(IfCondition.GREATER_OR_EQUAL_CONDITION, condition.getCompareType());
	}

	@Test
	void refusesAnUnknownLeftOrEmptyRightVariable() throws Exception {
		open();
		lhs.setText("Now.Nope");
		assertEquals(List.of("Left variable Now.Nope is not a valid variable"),
				answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// With the left side fixed, the empty right side is the next refusal; the empty name
		// leaves two spaces in the message.
		lhs.setText("Now.Second");
		rhs.setText("");
		assertEquals(List.of("Right variable  is not a valid variable"),
				answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// Neither refused commit wrote to the bean, so the right side is still empty.
		assertEquals("", condition.getRhsVariable());
	}
}
