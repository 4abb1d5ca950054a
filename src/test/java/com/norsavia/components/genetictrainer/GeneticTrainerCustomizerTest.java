/*
 * Tests the GeneticTrainer customizer. open writes a one-row CSV into a temp folder and saves a
 * neural model "GA Screen" with inputs a and b in the platform's model folder. It then designs
 * trainer GA with a save file, binds the customizer and selects that model. The first test checks
 * that commit writes the model name, the replace option and a config named after the model and the
 * app file. The second test checks the refusals for a missing stopping criterion and for no
 * selected model, and that neither leaves the trainer configured.
 */
package com.norsavia.components.genetictrainer;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norsavia.common.PlatformSettings;
import com.norsavia.models.ModelFile;
import com.norsavia.models.genetictrainer.ui.GeneticTrainerConfigEditor;
import com.norsavia.models.neuralnet.ModelConfig;
import com.norsavia.models.neuralnet.NeuralNetModel;

class GeneticTrainerCustomizerTest {
	@TempDir
	Path dir;
	private final GeneticTrainer trainer = new GeneticTrainer();
	private final GeneticTrainerCustomizer customizer = new GeneticTrainerCustomizer();

	/** The customizer of GA in My App, with the neural model GA Screen (inputs a and b) chosen. */
	private void open() throws Exception {
		Files.writeString(dir.resolve("data.csv"), "a,b,y\n1,2,3\n");
		// Inputs a and b both range from 0 to 10, and output y ranges from 0 to 20.
		NeuralNetModel model = new NeuralNetModel("GA Screen", new String[] { "a", "b" }, new double[] { 0, 0 },
				new double[] { 10, 10 }, new String[] { "y" }, new double[] { 0 }, new double[] { 20 }, new ModelConfig());
		model.getTrainingConfig().setTrainDataFile(dir.resolve("data.csv").toString());
		// Creates the model folder so that saveModel has a place to write.
		PlatformSettings.GetModelDirectory().mkdirs();
		new ModelFile(model).saveModel();
		// The save file's name feeds into the name the committed config receives.
		design(trainer, "GA").setSaveFile(dir.resolve("My_App.gapp").toFile());
		customizer.setBean(trainer);
		((JComboBox<?>) field(customizer, "modelCombo")).setSelectedItem("GA Screen");
		// the model is taken into the editor on the event thread
		SwingUtilities.invokeAndWait(() -> {
		});
	}

	@Test
	void commitWritesTheModelTheOptionsAndANamedConfig() throws Exception {
		open();
		((JCheckBox) field(customizer, "replaceIfBetterCB")).setSelected(false);
		assertTrue(customizer.commitChanges());
		assertEquals("GA Screen", trainer.getModelName());
		assertFalse(trainer.isReplaceOnlyIfBetter());
		assertTrue(trainer.isConfigured());
		// The name is the model name, then "[GeneticTrainer]", then the hashCode of the save
		// file's name "My_App.gapp".
		assertEquals("GA Screen [GeneticTrainer] " + "My_App.gapp".hashCode(), trainer.getConfig().getName());
		// The config takes its input names from the selected model.
		assertArrayEquals(new String[] { "a", "b" }, trainer.getConfig().getInputNames());
	}

	@Test
	void refusesNoModelAndNoStoppingCriterion() throws Exception {
		open();
		GeneticTrainerConfigEditor editor = field(customizer, "editor");
		JCheckBox stop = field(editor, "stopCB");
		stop.setSelected(false);
		// The stopping criterion is checked while a model is still selected, so this refusal comes
		// first.
		assertEquals(List.of("Stopping criteria is required."), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		stop.setSelected(true);
		((JComboBox<?>) field(customizer, "modelCombo")).setSelectedItem(null);
		// With the criterion restored, only the empty model selection is left to refuse.
		assertEquals(List.of("No model selected."), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// Neither refused commit configured the trainer or set its model name.
		assertFalse(trainer.isConfigured());
		assertEquals("", trainer.getModelName());
	}
}
