/*
 * Checks the ModelDCC customizer: a model picked in modelCB, a data file typed in fileTF and a
 * deadband per model output in dbJTable. open saves a model "DCCC Rule" with the two outputs y and
 * z and binds the customizer to a ModelDCC placed in a design. Selecting the model fills the
 * deadband table with one row per output, each defaulting to 5.0. commitChanges writes model, file
 * and deadbands together, and only when a model is selected and the file name is not blank.
 */
package com.norsavia.components.modeldcc;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.norsavia.design.NumberArrayVariable;
import com.norsavia.models.ModelTestData;

class ModelDCCCustomizerTest {
	private final ModelDCC dcc = new ModelDCC();
	private final ModelDCCCustomizer customizer = new ModelDCCCustomizer();

	private void open() throws Exception {
		ModelTestData.saveModel("DCCC Rule", ModelTestData.writeCsv("dccc_train.csv", 10, null), "y", "z");
		design(dcc, "D");
		customizer.setBean(dcc);
	}

	@Test
	void commitWritesTheModelFileAndDeadbands() throws Exception {
		open();
		((JComboBox<?>) field(customizer, "modelCB")).setSelectedItem("DCCC Rule");
		((JTextField) field(customizer, "fileTF")).setText("/data/dcc.csv");
		((JTable) field(customizer, "dbJTable")).setValueAt(2.5, 0, 1);
		// Column 1 of row 0 is the first output's deadband; the untouched second row keeps 5.0.
		assertTrue(customizer.commitChanges());
		assertEquals("DCCC Rule", dcc.getModelName());
		assertEquals("/data/dcc.csv", dcc.getDataFile());
		assertArrayEquals(new double[] { 2.5, 5.0 }, dcc.getDeadbands());
		// Committing sizes the first design variable, a number array, to the model's two outputs.
		assertEquals(2, ((NumberArrayVariable) dcc.getDesignVariables()[0]).getArraySize(), "a DCC per output");
	}

	@Test
	void aClearedDeadbandKeepsItsValue() throws Exception {
		open();
		((JComboBox<?>) field(customizer, "modelCB")).setSelectedItem("DCCC Rule");
		((JTextField) field(customizer, "fileTF")).setText("/data/dcc.csv");
		// the table's number editor hands over null for a cell left empty
		((JTable) field(customizer, "dbJTable")).setValueAt(null, 0, 1);
		assertTrue(customizer.commitChanges());
		// A null cell is not taken as a value, so the deadband stays at the default 5.0.
		assertArrayEquals(new double[] { 5.0, 5.0 }, dcc.getDeadbands());
	}

	@Test
	void refusesNoModelAndNoDataFile() throws Exception {
		open();
		((JTextField) field(customizer, "fileTF")).setText("/data/dcc.csv");
		// With no model selected, the model check fails even though a file is given.
		assertEquals(List.of("Select a valid model"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		((JComboBox<?>) field(customizer, "modelCB")).setSelectedItem("DCCC Rule");
		((JTextField) field(customizer, "fileTF")).setText(" ");
		// A blank file name is refused as well.
		assertEquals(List.of("Enter a valid data file"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// Neither refused commit wrote deadbands.
		assertNull(dcc.getDeadbands());
	}
}
