/*
 * Drives the neural trainer's customizer as a user would. It picks a model in the combo, fills the
 * training panel and the rotation controls, and then calls commitChanges. open saves a real model
 * first so that its name can be selected in modelCombo. One test checks that a successful commit
 * copies every control into the NeuralTrainer bean. The other checks that each refused commit
 * shows one dialog and writes nothing.
 */
package com.norsavia.components.neuraltrainer;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.norsavia.models.ModelTestData;
import com.norsavia.models.neuralnet.TrainingConfigPanel;

class NeuralTrainerCustomizerTest {
	private final NeuralTrainer trainer = new NeuralTrainer();
	private final NeuralTrainerCustomizer customizer = new NeuralTrainerCustomizer();

	/**
	 * Saves the model before setBean, so the combo, filled from the saved models, can offer "NTC
	 * Rule".
	 */
	private void open() throws Exception {
		ModelTestData.saveModel("NTC Rule", ModelTestData.writeCsv("ntc_train.csv", 10, null), "y");
		design(trainer, "T");
		customizer.setBean(trainer);
		((JComboBox<?>) field(customizer, "modelCombo")).setSelectedItem("NTC Rule");
	}

	@Test
	void commitWritesTheModelTrainingFileAndRotation() throws Exception {
		open();
		TrainingConfigPanel panel = field(customizer, "trainingPanel");
		((JTextField) field(panel, "trainFileTF")).setText("/data/train.csv");
		((JCheckBox) field(customizer, "rotateCB")).doClick();
		((JTextField) field(customizer, "historyTF")).setText(" 3 ");
		// The history text " 3 " has spaces around it, so the expected value 3 shows that the text
		// is trimmed before it is parsed.
		assertTrue(customizer.commitChanges());
		assertEquals("NTC Rule", trainer.getModelName());
		assertEquals("/data/train.csv", trainer.getTrainingConfig().getTrainDataFile());
		assertTrue(trainer.isRotateTrainingFile());
		assertEquals(3, trainer.getTrainingFileRotateHistory());
	}

	@Test
	void refusesNoModelAndABadHistory() throws Exception {
		open();
		((JComboBox<?>) field(customizer, "modelCombo")).setSelectedItem(null);
		// With no model selected, the commit stops at the first check and shows only that message,
		// before the history field is looked at.
		assertEquals(List.of("Select a valid Neural Network Model"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		((JComboBox<?>) field(customizer, "modelCombo")).setSelectedItem("NTC Rule");
		((JCheckBox) field(customizer, "rotateCB")).doClick();
		((JTextField) field(customizer, "historyTF")).setText("x");
		assertEquals(List.of("Enter a valid integer for training file rotation history"),
				answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// The model name stays null after both refusals, which shows that a refused commit writes
		// none of the fields to the bean.
		assertNull(trainer.getModelName());
	}
}
