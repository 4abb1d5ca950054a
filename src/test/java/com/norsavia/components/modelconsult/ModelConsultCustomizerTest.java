/*
 * Checks the ModelConsult customizer against a model saved as "MCC Rule" with outputs y and z.
 * open saves the model and places the consult in a design next to a DateTime named In, so
 * In.Second is a known variable. It then binds the customizer and selects the model, which fills
 * the inputs table with one row per model input: the input name in column 0 and the value to feed
 * it in column 1. commitChanges accepts a variable name or a number for each value and refuses
 * anything else.
 */
package com.norsavia.components.modelconsult;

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

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;
import com.norsavia.models.ModelTestData;

class ModelConsultCustomizerTest {
	private final ModelConsult consult = new ModelConsult();
	private final ModelConsultCustomizer customizer = new ModelConsultCustomizer();
	private JTable inputs;

	private void open() throws Exception {
		ModelTestData.saveModel("MCC Rule", ModelTestData.writeCsv("mcc_train.csv", 10, null), "y", "z");
		design(consult, "C", new DateTime(), "In");
		customizer.setBean(consult);
		((JComboBox<?>) field(customizer, "modelComboBox")).setSelectedItem("MCC Rule");
		inputs = field(customizer, "inputsTable");
	}

	@Test
	void commitWritesTheModelAndTheConsultInputs() throws Exception {
		open();
		// Row 0 lists the model's first input, a.
		assertEquals("a", inputs.getValueAt(0, 0));
		inputs.setValueAt("In.Second", 0, 1);
		inputs.setValueAt("2", 1, 1);
		assertTrue(customizer.commitChanges());
		assertEquals("MCC Rule", consult.getModelFileName());
		assertArrayEquals(new String[] { "In.Second", "2" }, consult.getConsultInputs());
		// Committing turns the model's outputs into variables named after the component, so the
		// second one is C.z.
		assertEquals("C.z", consult.getDesignVariables()[1].getUniqueName());
	}

	@Test
	void refusesAnInputThatIsNoVariableOrNumber() throws Exception {
		open();
		// In.Nope is neither a design variable nor a number, so the commit fails with a message
		// naming input a and writes nothing, not even the model name.
		inputs.setValueAt("In.Nope", 0, 1);
		inputs.setValueAt("2", 1, 1);
		assertEquals(List.of("Consult input value for a is not a valid variable or number"),
				answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		assertNull(consult.getModelFileName());
	}
}
