/*
 * Tests NeuralBatchTrainerCustomizer on a trainer placed alone in a design. open writes a training
 * CSV, saves a model named NBTC Base on it and selects that model, which fills the training file
 * field from the model. Each test then edits structures, threads or the file and checks either
 * what commitChanges writes into the trainer's configuration or the dialog text of a refusal.
 */
package com.norsavia.components.neuralbatchtrainer;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.norsavia.models.ModelTestData;

class NeuralBatchTrainerCustomizerTest {
	private final NeuralBatchTrainer trainer = new NeuralBatchTrainer();
	private final NeuralBatchTrainerCustomizer customizer = new NeuralBatchTrainerCustomizer();
	private File csv;

	private void open() throws Exception {
		// The model's training file must exist, since a path that does not exist is refused below.
		csv = ModelTestData.writeCsv("nbtc_train.csv", 10, null);
		ModelTestData.saveModel("NBTC Base", csv, "y");
		design(trainer, "B");
		customizer.setBean(trainer);
		((JComboBox<?>) field(customizer, "neuralModelCB")).setSelectedItem("NBTC Base");
	}

	@Test
	void commitWritesTheBaseModelStructuresAndThreads() throws Exception {
		open();
		assertEquals(csv.getPath(), ((JTextField) field(customizer, "trainingFileTF")).getText(), "the model's training file");
		((JButton) field(customizer, "addButton")).doClick();
		((JSpinner) field(customizer, "maxThreadsSpinner")).setValue(2);
		assertTrue(customizer.commitChanges());
		assertEquals("NBTC Base", trainer.getConfiguration().getBaseModel());
		assertEquals(2, trainer.getConfiguration().getStructures().length);
		assertEquals(2, trainer.getConfiguration().getMaxTrainThreads());
		// The commit sizes TestErrors to one entry per structure, here 2 for two structures.
		assertEquals(2, trainer.getDesign().getNumberArrayVariableSize("B.TestErrors"));
	}

	@Test
	void refusesAMissingTrainingFileAndNoStructures() throws Exception {
		open();
		((JTextField) field(customizer, "trainingFileTF")).setText("/no/such.csv");
		assertEquals(List.of("Invalid training file"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		((JTextField) field(customizer, "trainingFileTF")).setText(csv.getPath());
		((JTable) field(customizer, "structureJTable")).setRowSelectionInterval(0, 0);
		((JButton) field(customizer, "removeButton")).doClick();
		assertEquals(List.of("No training structures defined"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// Neither refusal writes the base model, which stays at its empty default.
		assertEquals("", trainer.getConfiguration().getBaseModel());
	}
}
