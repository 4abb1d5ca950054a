/*
 * Checks that the FifoMatrix customizer writes its columns, rows, FIFO size and persistence flag
 * into the bean, and refuses an empty or repeated layout. Columns and rows are added through the
 * table model, the other settings through the fifoSizeSpinner and persistCB fields, and the bean
 * is read back after commit.
 */
package com.norsavia.components.fifomatrix;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JSpinner;

import org.junit.jupiter.api.Test;

class FifoMatrixCustomizerTest {
	private final FifoMatrix matrix = new FifoMatrix();
	private final FifoMatrixCustomizer customizer = new FifoMatrixCustomizer();

	@Test
	void commitWritesColumnsRowsFifoSizeAndPersistence() throws Exception {
		design(matrix, "M");
		customizer.setBean(matrix);
		customizer.tableModel.addColumn("A");
		customizer.tableModel.addRow("r0");
		// This builds one column A and two rows, so commit creates two FIFOs in that column, one
		// per row.
		customizer.tableModel.addRow("r1");
		((JSpinner) field(customizer, "fifoSizeSpinner")).setValue(4);
		((JCheckBox) field(customizer, "persistCB")).setSelected(true);
		assertTrue(customizer.commitChanges());
		// The spinner's size applies to every cell; getFifos()[1] is the FIFO for row r1.
		assertEquals(4, matrix.getColumns()[0].getFifos()[1].getSize());
		assertTrue(matrix.isPersistAcrossRestarts());
		// Cell variables are named column.row.statistic, here A.r1.Average.
		assertTrue(matrix.isValidNumberVariable("A.r1.Average"));
	}

	@Test
	void refusesAnEmptyMatrixAndRepeatedNames() throws Exception {
		design(matrix, "M");
		customizer.setBean(matrix);
		// The refusal text reads "atleast", exactly as the customizer spells it.
		assertEquals(List.of("Matrix needs to have atleast 1 row and 1 column."), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		customizer.tableModel.addColumn("A");
		// " a" counts as a repeat of A, so names are compared ignoring case and surrounding
		// spaces. The message names A and counts columns from 1.
		customizer.tableModel.addColumn(" a");
		customizer.tableModel.addRow("r0");
		assertEquals(List.of("Matrix column/array name A is not unique.\nRepeated at column 2."), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// No commit succeeded, so the bean's columns are still null.
		assertNull(matrix.getColumns());
	}
}
