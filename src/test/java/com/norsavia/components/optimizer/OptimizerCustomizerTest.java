/*
 * Drives the optimizer customizer against the saved bowl model. It fills the constraints and
 * targets tables, switches Pareto mode on, and then calls commitChanges. open saves the bowl and
 * designs the optimizer next to a DateTime named Now, so "Now.Second" can serve as a constraint's
 * current value. One test checks that a commit copies the tables, Pareto settings and design
 * variables into the bean. The other walks through four refused commits in order and checks that
 * the bean is untouched.
 */
package com.norsavia.components.optimizer;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;

class OptimizerCustomizerTest {
	private final Optimizer optimizer = new Optimizer();
	private final OptimizerCustomizer customizer = new OptimizerCustomizer();
	private JTable constraints;
	private JTable targets;

	/** The customizer on the bowl model: a row per input (a, b) and per output (y1, y2). */
	private void open() throws Exception {
		BowlModel.save("Bowl");
		// The DateTime named Now gives the customizer a variable, Now.Second, that it can resolve
		// as a constraint current value.
		design(optimizer, "Opt", new DateTime(), "Now");
		customizer.setBean(optimizer);
		((JComboBox<?>) field(customizer, "modelCB")).setSelectedItem("Bowl");
		constraints = field(customizer, "constraintsTable");
		targets = field(customizer, "targetsTable");
		// Column 4 of the constraints table holds the current value. Row 0 (a) gets a variable
		// name and row 1 (b) gets a number.
		constraints.setValueAt("Now.Second", 0, 4);
		constraints.setValueAt("5", 1, 4);
	}

	@Test
	void commitWritesTheModelConstraintsAndTargets() throws Exception {
		open();
		// Selecting the bowl fills one constraint row per model input, in the model's order, so
		// row 1 is b.
		assertEquals(2, constraints.getRowCount());
		assertEquals("b", constraints.getValueAt(1, 0));
		targets.setValueAt("2", 0, 1);
		((JCheckBox) field(customizer, "paretoCB")).doClick();
		((JComboBox<?>) field(customizer, "target1CB")).setSelectedItem("y1");
		((JComboBox<?>) field(customizer, "target2CB")).setSelectedItem("y2");
		assertTrue(customizer.commitChanges());
		assertEquals("Bowl", optimizer.getModelFileName());
		assertEquals("Now.Second", optimizer.getConstraints()[0].getCurrentValue());
		// The max is expected as "10.0", built from the model's input max of 10 rather than typed
		// into the table.
		assertEquals("10.0", optimizer.getConstraints()[1].getMax());
		assertEquals("2", optimizer.getTargets()[0].getObjectiveType());
		assertTrue(optimizer.isParetoMode());
		assertEquals("y2", optimizer.getParetoTarget2());
		// The design variables are named after the component, so y2 of Opt becomes Opt.y2, at
		// index 3, and FinalCost is at index 5.
		assertEquals("Opt.y2", optimizer.getDesignVariables()[3].getUniqueName());
		assertEquals("Opt.FinalCost", optimizer.getDesignVariables()[5].getUniqueName());
	}

	@Test
	void refusesNoModelAnUnknownVariableAndBadParetoSettings() throws Exception {
		open();
		((JComboBox<?>) field(customizer, "modelCB")).setSelectedItem(null);
		// The checks run one at a time and each refusal shows one message. Each later step fixes
		// the previous problem before introducing the next one.
		assertEquals(List.of("Select a model"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		((JComboBox<?>) field(customizer, "modelCB")).setSelectedItem("Bowl");
		// Now.Nope does not name a variable of the design, so the row's current value is refused,
		// and the message names the input, a.
		constraints.setValueAt("Now.Nope", 0, 4);
		assertEquals(List.of("Invalid current value Now.Nope of a"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		constraints.setValueAt("Now.Second", 0, 4);
		((JCheckBox) field(customizer, "paretoCB")).doClick();
		((JComboBox<?>) field(customizer, "target1CB")).setSelectedItem("y1");
		((JComboBox<?>) field(customizer, "target2CB")).setSelectedItem("y1");
		assertEquals(List.of("Select two different Pareto targets"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		((JComboBox<?>) field(customizer, "target2CB")).setSelectedItem("y2");
		((JTextField) field(customizer, "emphasisTF")).setText("2");
		assertEquals(List.of("Invalid emphasis 2: enter a number from 0 to 1"),
				answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// After four refused commits, the bean still has no constraints and Pareto mode is off, so
		// nothing was written partially.
		assertNull(optimizer.getConstraints());
		assertFalse(optimizer.isParetoMode());
	}
}
