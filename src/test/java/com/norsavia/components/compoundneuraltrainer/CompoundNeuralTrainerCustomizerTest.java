/*
 * Tests the compound neural trainer customizer. open writes a 10-row mode CSV, saves a compound
 * model and a plain model from it, puts the trainer in a design and binds the customizer. The
 * tests then set its private text fields, checkboxes and model combo and check what commitChanges
 * writes or which dialog messages it raises.
 */
package com.norsavia.components.compoundneuraltrainer;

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
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.norsavia.models.ModelTestData;

class CompoundNeuralTrainerCustomizerTest {
	private final CompoundNeuralTrainer trainer = new CompoundNeuralTrainer();
	private final CompoundNeuralTrainerCustomizer customizer = new CompoundNeuralTrainerCustomizer();

	/**
	 * Anything set on the bean before this call is what the customizer shows, which the refusal
	 * test relies on.
	 */
	private void open() throws Exception {
		File csv = ModelTestData.writeModeCsv("cntc_mode.csv", 10);
		ModelTestData.saveCompoundModel("CNTC Mode", csv);
		ModelTestData.saveModel("CNTC Plain", csv, "y");
		design(trainer, "T");
		customizer.setBean(trainer);
	}

	/**
	 * field looks up a private field of the customizer by name, so these strings must match the
	 * customizer's field names.
	 */
	private void text(String field, String text) throws Exception {
		((JTextField) field(customizer, field)).setText(text);
	}

	@Test
	void commitWritesTheModelTrainingSettingsAndRotation() throws Exception {
		open();
		JComboBox<?> models = field(customizer, "modelCombo");
		models.setSelectedItem("CNTC Mode");
		// The spaces around the path are trimmed on commit, as the assert on the training file
		// shows.
		text("trainFileTF", " /data/mode.csv ");
		text("testPercentTF", "10");
		text("maxEpochsTF", "500");
		((JCheckBox) field(customizer, "autoStopCB")).doClick();
		// The auto-stop values are entered after the box is ticked, so they go with auto stop
		// turned on.
		text("autoStopDecreaseTF", "0.001");
		text("autoStopIterationsTF", "50");
		((JCheckBox) field(customizer, "rotateCB")).doClick();
		// The history only counts with rotation on, which the click above turns on.
		text("historyTF", "4");
		assertTrue(customizer.commitChanges());
		assertEquals("CNTC Mode", trainer.getModelName());
		assertEquals("/data/mode.csv", trainer.getTrainingConfig().getTrainDataFile());
		assertEquals(10, trainer.getTrainingConfig().getTestDataPercent());
		assertEquals(500, trainer.getTrainingConfig().getMaxIterations());
		assertTrue(trainer.getTrainingConfig().isAutoStopIfErrorDecrease());
		assertEquals(0.001, trainer.getTrainingConfig().getAutoStopErrorDecrease());
		assertEquals(50, trainer.getTrainingConfig().getAutoStopIterations());
		assertTrue(trainer.isRotateTrainingFile());
		assertEquals(4, trainer.getTrainingFileRotateHistory());
		// The combo never offers the plain model, since it lists only compound models.
		for (int i = 0; i < models.getItemCount(); i++)
			assertFalse("CNTC Plain".equals(models.getItemAt(i)), "only compound models are offered");
	}

	@Test
	void refusesAPlainModelNoTrainingFileAndABadPercent() throws Exception {
		// The model is set before open, so the customizer starts with a plain model and the first
		// commit is refused with its name.
		trainer.setModelName("CNTC Plain");
		open();
		text("trainFileTF", "/data/mode.csv");
		assertEquals(List.of("CNTC Plain is not a Compound Neural Model"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		((JComboBox<?>) field(customizer, "modelCombo")).setSelectedItem("CNTC Mode");
		// A path of spaces counts as no file, so trimming comes before the empty check.
		text("trainFileTF", " ");
		assertEquals(List.of("Enter the training data file"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		text("trainFileTF", "/data/mode.csv");
		// 150 is outside 0 to 99, the range the message states.
		text("testPercentTF", "150");
		assertEquals(List.of("Test data percent must be a whole number from 0 to 99"),
				answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// Three refused commits left the bean with its old model and an empty training data file.
		assertEquals("CNTC Plain", trainer.getModelName());
		assertEquals("", trainer.getTrainingConfig().getTrainDataFile());
	}
}
