/*
 * Builds a batch training configuration from a base neural model and adds a trigonometric
 * structure plus one whose hidden-layer text cannot be read. Each structure is set up and put on
 * one shared queue, and two TrainerThreads take jobs from it until it is empty. The two good
 * structures must reach a test error between 0 and 1 and be saved under the base name followed by
 * the structure name. The bad structure fails on its own and keeps a test error of 0.
 */
package com.norsavia.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

import com.norsavia.common.PlatformSettings;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.models.neuralnet.batchtrain.BatchTrainConfiguration;
import com.norsavia.models.neuralnet.batchtrain.NeuralStructure;
import com.norsavia.models.neuralnet.batchtrain.TrainerThread;

class BatchTrainTest {

	@Test
	void trainsEachStructureInTrainerThreadsAndSavesIt() throws Exception {
		// The training file has 200 rows of y = 2a + b; the base model trains for 150 epochs.
		File csv = NeuralNetModelTest.writeCsv("batch_train.csv", 200, (a, b) -> 2 * a + b, null);
		NeuralNetModel base = NeuralNetModelTest.newModel("Batch Base", csv, 150);
		BatchTrainConfiguration config = new BatchTrainConfiguration(base);
		NeuralStructure trig = new NeuralStructure("3");
		trig.name = "trig";
		trig.networkType = NeuralNetModel.NETWORK_TRIGONOMETRIC;
		NeuralStructure wrong = new NeuralStructure("2,x");
		wrong.name = "wrong";
		config.setStructures(new NeuralStructure[] { config.getStructures()[0], trig, wrong });
		// The copy constructor must give a configuration equal to the original.
		assertEquals(config, new BatchTrainConfiguration(config));

		// as NeuralBatchTrainer does it; the structure with unreadable hidden layers fails alone
		LinkedBlockingQueue<NeuralStructure> jobs = new LinkedBlockingQueue<>();
		for (int i = 0; i < config.getStructures().length; i++) {
			NeuralStructure s = config.getStructures()[i];
			// Each structure is set up with its index in the array before it is queued, so every
			// job is complete when a thread takes it.
			s.setupTraining(base, i, config.getTrainingDataFile(), config.getTestDataFile(), 10);
			s.saveAfterTraining = true;
			jobs.put(s);
		}
		// Two threads drain one queue of three jobs, so one of them trains twice. Each join waits
		// at most 60 s.
		TrainerThread[] threads = { new TrainerThread(jobs, null), new TrainerThread(jobs, null) };
		for (TrainerThread t : threads)
			t.start();
		for (TrainerThread t : threads)
			t.join(60000);

		for (int i = 0; i < 2; i++) {
			NeuralStructure s = config.getStructures()[i];
			assertTrue(s.testError > 0 && s.testError < 1, s.name + " test error " + s.testError);
		}
		assertEquals(0, config.getStructures()[2].testError);
		assertTrue(PlatformSettings.GetModelFileFromName("Batch Base 1").exists());
		assertTrue(PlatformSettings.GetModelFileFromName("Batch Base trig").exists());
		// The trig model saved by its thread is loaded and consulted at a=5, b=2.5, where the rule
		// gives 12.5; any output above 10 passes.
		assertTrue(ModelCache.getModel("Batch Base trig").consult(new double[] { 5, 2.5 }, null)[0] > 10);
	}
}
