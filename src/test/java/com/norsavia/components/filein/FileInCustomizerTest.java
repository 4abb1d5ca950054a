/*
 * Checks that the FileIn customizer writes the file path, the column table, stop-at-end and the
 * matrix target into the bean, and refuses a blank path or an unknown matrix. open places the bean
 * as In in a design beside a Matrix named M and fetches the form fields the tests set. Commits are
 * read back from the bean; failed ones are caught with answeringDialogs.
 */
package com.norsavia.components.filein;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.norsavia.components.matrix.Matrix;
import com.norsavia.design.gui.DesignComponentNameField;

/**
 * Needs mixedmatrix.MixedMatrix to compile (FileInCustomizer offers Matrix and MixedMatrix
 * targets); left out of the test build until it is in.
 */
class FileInCustomizerTest {
	private final FileIn fileIn = new FileIn();
	private final FileInCustomizer customizer = new FileInCustomizer();
	/**
	 * The file, toMatrix and matrix fields are looked up by open, so every test calls open first.
	 */
	private JTextField file;
	private JCheckBox toMatrix;
	private DesignComponentNameField matrix;

	private void open() throws Exception {
		design(fileIn, "In", new Matrix(), "M");
		customizer.setBean(fileIn);
		file = field(customizer, "fileTF");
		toMatrix = field(customizer, "loadToMatrixCB");
		matrix = field(customizer, "matrixCompTF");
	}

	@Test
	void commitWritesTheFileColumnsAndMatrix() throws Exception {
		open();
		// The padding around the path is trimmed on commit.
		file.setText(" /tmp/data.csv ");
		// This adds one table row per CSV column, and each row's variable name is taken from its
		// column name, as the check on Temp shows.
		customizer.tableModel.addColumns(new String[] { "Name", "Temp" }, -1);
		((JTable) field(customizer, "table")).setValueAt("String", 0, 1);
		((JCheckBox) field(customizer, "stopEofCB")).setSelected(true);
		toMatrix.setSelected(true);
		matrix.setComponentName("M");
		assertTrue(customizer.commitChanges());
		assertEquals("/tmp/data.csv", fileIn.getFilePath());
		assertEquals(2, fileIn.getColumnVariablePairs().length);
		assertEquals(ColumnVariablePair.COLUMN_TYPE_STRING, fileIn.getColumnVariablePairs(0).columnType);
		assertEquals("Temp", fileIn.getColumnVariablePairs(1).variableName);
		assertTrue(fileIn.isStopAtEOF());
		assertTrue(fileIn.isLoadToMatrix());
		assertEquals("M", fileIn.getMatrixComponent());
	}

	@Test
	void refusesABlankFileOrAnUnknownMatrix() throws Exception {
		open();
		file.setText(" ");
		// A path of spaces is refused as blank, so the check works on the trimmed text.
		assertEquals(List.of("Enter a valid file name."), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		file.setText("/tmp/data.csv");
		toMatrix.setSelected(true);
		// With loading to a matrix selected, the name must match a matrix component in the design;
		// the design only has M.
		matrix.setComponentName("Nope");
		assertEquals(List.of("Select a valid matrix component."), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// Neither refusal wrote the path, so it is still null.
		assertNull(fileIn.getFilePath());
	}
}
