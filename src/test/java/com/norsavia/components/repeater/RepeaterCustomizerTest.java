/*
 * Drives the Repeater customizer's Swing fields by reflection and checks what commitChanges writes
 * back to the bean, or which dialog message it shows instead. open places the Repeater in a design
 * beside a DateTime named Now, so variable names such as Now.Second can be checked, and then binds
 * the customizer; each test calls it first.
 */
package com.norsavia.components.repeater;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;
import com.norsavia.design.gui.DesignVariableTextField;

class RepeaterCustomizerTest {
	private final Repeater repeater = new Repeater();
	private final RepeaterCustomizer customizer = new RepeaterCustomizer();
	/**
	 * The combo box that chooses the repeat mode; its selected index is stored as repeatType.
	 */
	private JComboBox<?> type;

	private void open() throws Exception {
		design(repeater, "Loop", new DateTime(), "Now");
		customizer.setBean(repeater);
		type = field(customizer, "typeCB");
	}

	/**
	 * answeringDialogs collects the messages of the dialogs shown while the commit is refused, and
	 * the list must hold exactly this one message.
	 */
	private void refuses(String message) throws Exception {
		assertEquals(List.of(message), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
	}

	@Test
	void commitWritesTheModeAndItsSettings() throws Exception {
		open();
		// Index 1 is the start/stop mode; the stop may be a variable name instead of a number.
		type.setSelectedIndex(1);
		JTextField start = field(customizer, "startIdxTF");
		start.setText("2");
		JTextField end = field(customizer, "endIdxTF");
		end.setText("Now.Second");
		JCheckBox useStep = field(customizer, "useStepSizeCB");
		useStep.setSelected(true);
		JTextField step = field(customizer, "stepSizeTF");
		step.setText("2");
		assertTrue(customizer.commitChanges());
		assertEquals(1, repeater.getRepeatType());
		assertEquals("2", repeater.getRepeatIndexStart());
		assertEquals("Now.Second", repeater.getRepeatIndexStop());
		assertTrue(repeater.isUseStepSize());
		assertEquals("2", repeater.getStepSizeVar());
	}

	@Test
	void refusesAnInvalidEntryOfTheChosenMode() throws Exception {
		open();
		JTextField count = field(customizer, "countTextField");
		count.setText("many");
		refuses("Invalid Repeat Count.");
		// Switching the mode keeps the earlier entries but validates only the fields of the chosen
		// mode, so the message changes with each mode.
		type.setSelectedIndex(1);
		refuses("Invalid Repeat Start Index.");
		JTextField start = field(customizer, "startIdxTF");
		start.setText("0");
		refuses("Invalid Repeat End Index.");
		type.setSelectedIndex(2);
		DesignVariableTextField rhs = field(customizer, "rhsVarTF");
		rhs.setSelectedVariable("Now.Nope");
		refuses("Invalid condition variable Now.Nope");
		type.setSelectedIndex(3);
		refuses("Select a valid array variable ");
		// Ticking the step box with an empty step replaces the array message, so the step size is
		// checked before the array variable.
		JCheckBox useStep = field(customizer, "useStepSizeCB");
		useStep.setSelected(true);
		refuses("Invalid Step Size.");
		// The refused commits wrote nothing, so the bean keeps its default mode 0.
		assertEquals(0, repeater.getRepeatType());
	}
}
