/*
 * Checks the JumpTo customizer's sequence number field. number() places the bean alone in a
 * design, binds the customizer and returns the text field. A commit trims and parses the text; 0
 * and non-numeric text are refused with the text echoed, and the bean keeps its default of 0.
 */
package com.norsavia.components.jumpto;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class JumpToCustomizerTest {
	private final JumpTo jumpTo = new JumpTo();
	private final JumpToCustomizer customizer = new JumpToCustomizer();

	private JTextField number() throws Exception {
		design(jumpTo, "Jump");
		customizer.setBean(jumpTo);
		return field(customizer, "sequenceNumberTF");
	}

	@Test
	void commitWritesTheSequenceNumber() throws Exception {
		// Surrounding spaces are accepted: " 3 " is stored as 3.
		number().setText(" 3 ");
		assertTrue(customizer.commitChanges());
		assertEquals(3, jumpTo.getSequenceNumber());
	}

	@Test
	void refusesNoNumberAndNumbersBelowOne() throws Exception {
		JTextField number = number();
		// Numbers below 1 are refused even though they parse.
		number.setText("0");
		assertEquals(List.of("Invalid sequence number 0"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		number.setText("two");
		assertEquals(List.of("Invalid sequence number two"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// Neither refusal wrote to the bean.
		assertEquals(0, jumpTo.getSequenceNumber());
	}
}
