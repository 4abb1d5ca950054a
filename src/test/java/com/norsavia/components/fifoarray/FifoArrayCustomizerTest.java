/*
 * Checks that the FifoArray customizer writes its FIFO table and size into the bean, and refuses
 * an empty table, an unknown variable and a repeated name. The tests edit the table model and the
 * fifoSizeSpinner directly, then read the result back from the bean and its design. open puts the
 * bean in a design as FA next to a DateTime named Now, whose Second and Minute serve as FIFO
 * sources.
 */
package com.norsavia.components.fifoarray;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JSpinner;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;

class FifoArrayCustomizerTest {
	private final FifoArray fifoArray = new FifoArray();
	private final FifoArrayCustomizer customizer = new FifoArrayCustomizer();

	private void open() throws Exception {
		design(fifoArray, "FA", new DateTime(), "Now");
		customizer.setBean(fifoArray);
	}

	@Test
	void commitWritesTheFifosAndTheirSize() throws Exception {
		open();
		customizer.tableModel.addFifo();
		// Column 0 holds the FIFO name and column 1 its source variable; the space in this name
		// becomes an underscore on commit, giving Sec_ond.
		customizer.tableModel.setValueAt("Sec ond", 0, 0);
		customizer.tableModel.setValueAt("Now.Second", 0, 1);
		((JSpinner) field(customizer, "fifoSizeSpinner")).setValue(5);
		assertTrue(customizer.commitChanges());
		assertEquals("Sec_ond", fifoArray.getFifos()[0].getName());
		assertEquals(5, fifoArray.getFifoSize());
		// A successful commit also makes derived variables such as FA.Sec_ond_Average valid, named
		// as component, dot, FIFO name, underscore and statistic.
		assertTrue(fifoArray.getDesign().isValidNumberVariable("FA.Sec_ond_Average"));
	}

	@Test
	void refusesNoFifoAnUnknownVariableAndARepeatedName() throws Exception {
		open();
		// The empty table is refused before any row is looked at.
		assertEquals(List.of("Configure at least one FIFO."), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		customizer.tableModel.addFifo();
		customizer.tableModel.setValueAt("A", 0, 0);
		customizer.tableModel.setValueAt("Now.Nope", 0, 1);
		// The variable must be a number variable known to the design; Now has no Nope.
		assertEquals(List.of("FIFO variable Now.Nope is not a valid number variable."), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		customizer.tableModel.setValueAt("Now.Second", 0, 1);
		customizer.tableModel.addFifo();
		customizer.tableModel.setValueAt("A", 1, 0);
		customizer.tableModel.setValueAt("Now.Minute", 1, 1);
		// The message holds a newline followed by a space, as asserted. A name repeated on any row
		// is refused even when the two variables differ.
		assertEquals(List.of("Duplicate FIFO name: A\n FIFO name must be unique."), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// All three refusals left the bean with no FIFOs.
		assertEquals(0, fifoArray.getFifos().length);
	}
}
