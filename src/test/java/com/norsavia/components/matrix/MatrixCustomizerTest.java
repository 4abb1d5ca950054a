/*
 * Checks the Matrix customizer. open gives the matrix columns A and B of two values each and rows
 * r0 and r1 before binding, so the customizer's tableModel starts from that layout. In the model,
 * column 0 holds the row names and columns 1 and up hold the matrix columns. refusals runs a
 * commit that must fail and returns the dialog messages.
 */
package com.norsavia.components.matrix;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;

class MatrixCustomizerTest {
	private final Matrix matrix = new Matrix();
	private final MatrixCustomizer customizer = new MatrixCustomizer();

	private void open() throws Exception {
		design(matrix, "M");
		matrix.setColumnAndRowName(new MatrixColumn[] { new MatrixColumn("A", 2), new MatrixColumn("B", 2) }, new String[] { "r0", "r1" });
		customizer.setBean(matrix);
	}

	private List<String> refusals() throws Exception {
		return answeringDialogs(() -> assertFalse(customizer.commitChanges()));
	}

	@Test
	void commitWritesValuesAndSettings() throws Exception {
		open();
		// Row 1, column 2 is column B at row r1, which the assertion reads back as B.r1.
		customizer.tableModel.setValueAt(4.5, 1, 2);
		// Adding r2 makes three rows once committed.
		customizer.tableModel.addRow("r2");
		((JCheckBox) field(customizer, "persistCB")).setSelected(true);
		assertTrue(customizer.commitChanges());
		assertEquals(4.5, matrix.getNumberVariableValue("B.r1").getDoubleValue());
		assertEquals(3, matrix.getRowNames().length);
		assertTrue(matrix.isPersistAcrossRestarts());
	}

	@Test
	void refusesRepeatedOrEmptyNamesAndUnknownVariables() throws Exception {
		open();
		// "a" repeats "A" despite the case; the message reports the repeat as column 2, counting
		// from 1.
		customizer.tableModel.getMatrixColumn(1).setName("a");
		assertEquals(List.of("Matrix column/array name A is not unique.\nRepeated at column 2."), refusals());
		customizer.tableModel.getMatrixColumn(1).setName("B");
		// Column 0 holds the row names, so this empties r0's name.
		customizer.tableModel.setValueAt("", 0, 0);
		assertEquals(List.of("Row 0 name cannot be empty"), refusals());
		customizer.tableModel.setValueAt("r0", 0, 0);
		// In variable mode, Nope.X does not resolve and is listed; the "1" in row 1 is not listed.
		customizer.tableModel.getMatrixColumn(0).setUseVariableValues(true);
		customizer.tableModel.setValueAt("Nope.X", 0, 1);
		customizer.tableModel.setValueAt("1", 1, 1);
		assertEquals(List.of("Column A has invalid variables:\nNope.X"), refusals());
		// The bean's column A was never switched to variable values, because the commit was
		// refused.
		assertFalse(matrix.getColumns()[0].isUseVariableValues());
	}
}
