/*
 * Drains a shared queue of prepared NeuralStructure jobs, training each in this thread. Several
 * threads can share one queue, and each job goes to one of them. A thread ends once poll finds the
 * queue empty, so jobs must be queued before it starts.
 */
package com.norsavia.models.neuralnet.batchtrain;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.Logger;

/**
 * Takes structures from the queue and trains them one after the other until the queue is empty.
 * A failed training is logged and the next one goes on.
 */
public class TrainerThread extends Thread {
	private final LinkedBlockingQueue<NeuralStructure> jobs;
	private final Logger logger;

	public TrainerThread(LinkedBlockingQueue<NeuralStructure> jobs, Logger logger) {
		this.jobs = jobs;
		this.logger = logger;
		setDaemon(true);
	}

	@Override
	public void run() {
		NeuralStructure job;
		while ((job = jobs.poll()) != null) {
			try {
				job.train(logger);
			} catch (Throwable t) {
				if (logger != null)
					logger.error("{}: {}", getName(), t.getMessage(), t);
			}
		}
	}
}
