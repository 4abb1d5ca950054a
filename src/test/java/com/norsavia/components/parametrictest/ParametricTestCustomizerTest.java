/*
 * Exercises the ParametricTest customizer by filling the output file field, the output and input
 * lists and the test table, then calling commitChanges. addOutput puts a tag both in the list and
 * in the table model's columns, so the table gets a value column for it. One test checks that a
 * commit copies the file name, tests, values and design variables into the bean. The other checks
 * the three refusals in the order the customizer makes them.
 */
package com.norsavia.components.parametrictest;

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

class ParametricTestCustomizerTest {
	private final ParametricTest test = new ParametricTest();
	private final ParametricTestCustomizer customizer = new ParametricTestCustomizer();

	private void open() throws Exception {
		design(test, "PT");
		customizer.setBean(test);
	}

	/**
	 * The list and the table columns are kept in step by hand: setOutputs gives the table a column
	 * for the tag, which column 2 of the first test relies on.
	 */
	private void addOutput(String tag) {
		customizer.outputListModel.addElement(tag);
		customizer.testTableModel.setOutputs(new String[] { tag });
	}

	@Test
	void commitWritesTheFileOutputsTestsAndTheirValues() throws Exception {
		open();
		((JTextField) field(customizer, "outputFileTF")).setText(" /tmp/results.csv ");
		addOutput("SP");
		customizer.inputListModel.addElement("PV");
		customizer.testTableModel.addTest();
		customizer.testTableModel.setValueAt("Low", 0, 0);
		customizer.testTableModel.setValueAt(60, 0, 1);
		// "12.5" is accepted. The later "abc" is not a number, so the cell is expected to keep
		// 12.5.
		customizer.testTableModel.setValueAt("12.5", 0, 2);
		customizer.testTableModel.setValueAt("abc", 0, 2);
		((JCheckBox) field(customizer, "checkBoxRepeatTests")).setSelected(false);
		assertTrue(customizer.commitChanges());
		assertEquals("/tmp/results.csv", test.getTestOutputFilename());
		assertEquals("12.5", test.getTests()[0].getParameters()[0].getValue(), "a value that is no number is dropped");
		assertEquals(60, test.getTests()[0].getDurationInSeconds());
		// Design variables are named after the component, so the input PV becomes PT.PV, at index
		// 4.
		assertEquals("PT.PV", test.getDesignVariables()[4].getUniqueName());
	}

	@Test
	void refusesNoFileNoOutputAndNoTest() throws Exception {
		open();
		// The file name is checked first, then the outputs, then the tests. Each step fixes one
		// problem and shows the next refusal.
		assertEquals(List.of("Enter a valid file name"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		((JTextField) field(customizer, "outputFileTF")).setText("out.csv");
		assertEquals(List.of("Enter at least one output parameter"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		addOutput("SP");
		assertEquals(List.of("Enter at least one test"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// After the refusals, the file name in the bean is still empty, so nothing was written.
		assertEquals("", test.getTestOutputFilename());
	}
}
