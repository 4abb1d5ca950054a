/*
 * Checks the PID controller customizer. open puts the bean in a design beside a DateTime named
 * Now, binds the customizer and fills its seven variable fields with constants or Now variables.
 * commitChanges writes these into the bean. On a refusal it shows one dialog, which
 * answeringDialogs collects, and leaves the bean unchanged.
 */
package com.norsavia.components.pidcontroller;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;
import com.norsavia.design.gui.DesignVariableTextField;

class PIDControllerCustomizerTest {
	private final PIDController pid = new PIDController();
	private final PIDControllerCustomizer customizer = new PIDControllerCustomizer();

	private void open() throws Exception {
		design(pid, "PID", new DateTime(), "Now");
		customizer.setBean(pid);
		// Field names and values pair up by index. processVal takes a variable reference, while
		// the setpoint, gains and limits take literal numbers.
		String[] fields = { "targetValue", "processVal", "propGain", "intGain", "derGain", "controlMin", "controlMax" };
		String[] values = { "30", "Now.Second", "2", "0.1", "0", "0", "100" };
		for (int i = 0; i < fields.length; i++)
			((DesignVariableTextField) field(customizer, fields[i])).setSelectedVariable(values[i]);
	}

	@Test
	void commitWritesTheLoopSettings() throws Exception {
		// The derivative box is cleared and the output field set here, so commit must carry both
		// into the bean.
		open();
		((JCheckBox) field(customizer, "derToggle")).setSelected(false);
		((JTextField) field(customizer, "controlOutputField")).setText("Now.Minute");
		assertTrue(customizer.commitChanges());
		assertEquals("Now.Second", pid.getProcessValue());
		assertEquals("0.1", pid.getIntGain());
		assertFalse(pid.isUseDer());
		// The text of the control output field is stored as the result name.
		assertEquals("Now.Minute", pid.getResultName());
	}

	@Test
	void refusesAnEmptyOrUnknownVariable() throws Exception {
		open();
		((DesignVariableTextField) field(customizer, "targetValue")).setSelectedVariable("");
		assertEquals(List.of("Enter a valid target value."), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		((DesignVariableTextField) field(customizer, "targetValue")).setSelectedVariable("30");
		((JTextField) field(customizer, "controlOutputField")).setText("Now.Nope");
		// Once the target is valid, a control output naming no variable of Now is refused.
		assertEquals(List.of("Variable for control output is not valid."), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// The target stays empty because neither commit succeeded.
		assertEquals("", pid.getTargetValue());
	}
}
