/*
 * Tests the Correlation customizer. open makes a fresh customizer for the shared bean and waits
 * for the event thread. openWithModel writes a 10-row CSV and saves models CRC Rule (output y) and
 * CRC Other (output q) from it. It then designs the bean as R and fills in the file path and the
 * model.
 */
package com.norsavia.components.correlation;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.norsavia.models.ModelTestData;

class CorrelationCustomizerTest {
	private final Correlation correlation = new Correlation();
	private File csv;

	private CorrelationCustomizer open() throws Exception {
		CorrelationCustomizer customizer = new CorrelationCustomizer();
		customizer.setBean(correlation);
		// the customizer finishes setting up on the event thread
		SwingUtilities.invokeAndWait(() -> {
		});
		return customizer;
	}

	/**
	 * The model is chosen after the path is set, so the chosen model can be checked against the
	 * file's columns.
	 */
	private CorrelationCustomizer openWithModel(String model) throws Exception {
		csv = ModelTestData.writeCsv("crc_data.csv", 10, null);
		ModelTestData.saveModel("CRC Rule", csv, "y");
		ModelTestData.saveModel("CRC Other", csv, "q");
		design(correlation, "R");
		CorrelationCustomizer customizer = open();
		((JTextField) field(customizer, "csvFileTF")).setText(csv.getPath());
		((JComboBox<?>) field(customizer, "modelComboBox")).setSelectedItem(model);
		return customizer;
	}

	@Test
	void commitWritesTheFileAndModelAndTheCustomizerOpensAgain() throws Exception {
		CorrelationCustomizer customizer = openWithModel("CRC Rule");
		assertTrue(customizer.commitChanges());
		assertEquals(csv.getPath(), correlation.getCsvFilePath());
		assertEquals("CRC Rule", correlation.getModelName());
		assertTrue(correlation.isUseModelIO());
		// Each model output gets a design variable named r_ plus the output, here R.r_y.
		assertEquals("R.r_y", correlation.getDesignVariables()[0].getUniqueName());

		// reopened with the model chosen, committed (the file's columns are then left out), reopened
		assertTrue(open().commitChanges());
		// The customizer now opens on a bean that already has its model and file.
		customizer = open();
		assertEquals(2, ((JList<?>) field(customizer, "csvXList")).getModel().getSize(), "the model's inputs");
	}

	@Test
	void refusesAModelOutputMissingFromTheFileAndNoColumns() throws Exception {
		CorrelationCustomizer customizer = openWithModel("CRC Other");
		// CRC Other's output q is not a column of the file, so the commit is refused.
		assertEquals(List.of("Model output q not found in CSV"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		((JCheckBox) field(customizer, "useModelCB")).doClick();
		// With the model box unticked, the X columns must be picked from the file, and none are.
		assertEquals(List.of("Select a list of columns for X"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// The refused commits left the model name empty.
		assertEquals("", correlation.getModelName());
	}
}
