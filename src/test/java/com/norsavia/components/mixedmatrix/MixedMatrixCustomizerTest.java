/*
 * Checks the MixedMatrix customizer, whose table model holds row names in table column 0 and the
 * matrix columns from table column 1 on, and the dialog that edits a single column. open places MM
 * in a design with a number column Price and a string column Tag over rows r0 and r1, then binds
 * the customizer to it; every test needs this first. Edits stay in the table model until
 * commitChanges passes its checks. A failed check shows a dialog, returns false and writes
 * nothing.
 */
package com.norsavia.components.mixedmatrix;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class MixedMatrixCustomizerTest {
	private final MixedMatrix matrix = new MixedMatrix();
	private final MixedMatrixCustomizer customizer = new MixedMatrixCustomizer();

	private void open() throws Exception {
		design(matrix, "MM");
		// Tag is made a string column before the matrix is built, so the customizer opens with one
		// column of each type.
		MixedMatrixColumn tag = new MixedMatrixColumn("Tag", 2);
		tag.setColumnType(MixedMatrixColumn.STRING_TYPE);
		matrix.setColumnAndRowName(new MixedMatrixColumn[] { new MixedMatrixColumn("Price", 2), tag }, new String[] { "r0", "r1" });
		customizer.setBean(matrix);
	}

	@Test
	void commitWritesNumberAndStringValuesAndSettings() throws Exception {
		open();
		// Row 1, table column 1 is Price at r1. Table column 2 is Tag, so the next line sets Tag
		// at r0.
		customizer.tableModel.setValueAt(4.5, 1, 1);
		customizer.tableModel.setValueAt("blue", 0, 2);
		// Adding a row in the table model gives three rows on commit.
		customizer.tableModel.addRow("r2");
		((JCheckBox) field(customizer, "persistCB")).setSelected(true);
		assertTrue(customizer.commitChanges());
		assertEquals(4.5, matrix.getNumberVariableValue("Price.r1").getDoubleValue());
		assertEquals("blue", matrix.getStringVariableValue("Tag.r0"));
		assertEquals(3, matrix.getRowNames().length);
		assertTrue(matrix.isPersistAcrossRestarts());
	}

	@Test
	void refusesRepeatedOrEmptyNames() throws Exception {
		open();
		// Renaming Tag to "price" clashes with Price because names are compared ignoring case. The
		// message counts columns from one, so the renamed column is column 2.
		customizer.tableModel.getMatrixColumn(1).setName("price");
		assertEquals(List.of("Matrix column/array name Price is not unique.\nRepeated at column 2."),
				answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		customizer.tableModel.getMatrixColumn(1).setName("Tag");
		// Table column 0 holds the row names, so clearing r1's name fails the commit with the
		// message below.
		customizer.tableModel.setValueAt("", 1, 0);
		assertEquals(List.of("Row 1 name cannot be empty"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// The refused commits leave the component's rows as they were.
		assertEquals("r1", matrix.getRowNames()[1]);
	}

	@Test
	void theColumnEditorChangesTheTypeAndRefusesAnEmptyName() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
		open();
		MixedMatrixColumn column = customizer.tableModel.getMatrixColumn(0);
		MixedMatrixColumnEditorDialog dialog = new MixedMatrixColumnEditorDialog(null, column, matrix.getDesign(), matrix);
		JButton ok = field(dialog, "okButton");
		((JTextField) field(dialog, "nameTF")).setText(" ");
		assertEquals(List.of("Column name cannot be empty"), answeringDialogs(ok::doClick));
		((JTextField) field(dialog, "nameTF")).setText("Note");
		((JComboBox<?>) field(dialog, "typeCB")).setSelectedIndex(MixedMatrixColumn.STRING_TYPE);
		ok.doClick();
		assertEquals("Note", column.getName());
		assertEquals(MixedMatrixColumn.STRING_TYPE, column.getColumnType());
		// After Price is retyped to strings, its first cell reads as the text "0".
		assertEquals("0", column.getColumnStringData(0));
	}
}
