/*
 * Exercises the MixedFifoMatrix customizer's table model and its column editor dialog. Both edit
 * the layout apart from the component and write it only when commitChanges succeeds. Columns and
 * rows may be added in any order, and the FIFO size set in the spinner is applied to every cell at
 * commit. A failed commit reports through a dialog, which answeringDialogs captures as a message,
 * and leaves the component untouched.
 */
package com.norsavia.components.mixedfifomatrix;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class MixedFifoMatrixCustomizerTest {
	private final MixedFifoMatrix matrix = new MixedFifoMatrix();
	private final MixedFifoMatrixCustomizer customizer = new MixedFifoMatrixCustomizer();

	@Test
	void commitWritesColumnsAddedBeforeRowsWithFifosOfTheChosenSize() throws Exception {
		design(matrix, "M");
		customizer.setBean(matrix);
		((JSpinner) field(customizer, "fifoSizeSpinner")).setValue(4);
		customizer.tableModel.addColumn("A");
		customizer.tableModel.addColumn("B");
		customizer.tableModel.addRow("r0");
		// setNumRows grows the table from 1 to 2 rows; the generated second row is the one
		// addressed as row1 below.
		customizer.tableModel.setNumRows(2);
		assertTrue(customizer.commitChanges());
		assertEquals(4, matrix.getColumns()[0].getFifos()[1].getSize());
		assertEquals(4, matrix.getColumns()[1].getFifos()[1].getSize());
		// With FIFOs of 4, slots run from 0 to 3, so Fifo[3] is the last valid slot of column A,
		// row row1.
		assertTrue(matrix.isValidNumberVariable("A.row1.Fifo[3]"));
	}

	@Test
	void theColumnEditorRenamesAndRetypesTheColumn() throws Exception {
		// The dialog is a real window, so the test is skipped when no display is present.
		assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
		MixedFifoMatrixColumn column = new MixedFifoMatrixColumn("A", 0, 2, 3);
		MixedFifoMatrixColumnEditorDialog dialog = new MixedFifoMatrixColumnEditorDialog(null, column);
		((JTextField) field(dialog, "nameTF")).setText("La bel");
		((JComboBox<?>) field(dialog, "typeCB")).setSelectedIndex(1);
		((JButton) field(dialog, "okButton")).doClick();
		// The space in the typed name is replaced with an underscore, and the selected type index
		// 1 is stored as type 2. The FIFO size of 3 is not touched by the dialog.
		assertEquals("La_bel", column.getName());
		assertEquals(2, column.getType());
		assertEquals(3, column.getFifos()[1].getSize());
	}

	@Test
	void refusesAnEmptyMatrixAndRepeatedNames() throws Exception {
		design(matrix, "M");
		customizer.setBean(matrix);
		// With no rows or columns, the commit fails at the first check.
		assertEquals(List.of("Matrix needs to have atleast 1 row and 1 column."), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		customizer.tableModel.addColumn("A");
		customizer.tableModel.addRow("r0");
		// "R0 " clashes with r0 because names are compared ignoring case and trailing blanks. The
		// message gives the repeated row as 2, counting from one.
		customizer.tableModel.addRow("R0 ");
		assertEquals(List.of("Matrix row name r0 is not unique.\nRepeated at row 2."), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// Neither refused commit wrote anything, so the component still has no columns.
		assertNull(matrix.getColumns());
	}
}
