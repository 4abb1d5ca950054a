/*
 * Saves an untrained neural model whose name, inputs and outputs hold accented letters and µ. It
 * then reads the .gmdl file back by path and checks the header names, the input maxima, and the
 * names of the model rebuilt from the file.
 */
package com.norsavia.models;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.norsavia.common.PlatformSettings;
import com.norsavia.models.neuralnet.ModelConfig;
import com.norsavia.models.neuralnet.NeuralNetModel;

class ModelFileTest {

	@Test
	void keepsNonAsciiNamesInTheHeader() throws Exception {
		String[] inputs = { "Température", "Débit µ" };
		String[] outputs = { "Größe" };
		NeuralNetModel model = new NeuralNetModel("Modèle", inputs, new double[] { 0, 0 }, new double[] { 1, 1 },
				outputs, new double[] { 0 }, new double[] { 1 }, new ModelConfig());
		PlatformSettings.GetModelDirectory().mkdirs();
		new ModelFile(model).saveModel();

		// The file is opened by path rather than by model name, so the name on disk must keep the
		// accented model name.
		ModelFile read = new ModelFile(new File(PlatformSettings.GetModelDirectory(), "Modèle.gmdl"));
		assertArrayEquals(inputs, read.getInputNames());
		assertArrayEquals(outputs, read.getOutputNames());
		assertArrayEquals(new double[] { 1, 1 }, read.getInputMaxs());
		assertArrayEquals(inputs, read.getModel().getInputNames());
	}
}
