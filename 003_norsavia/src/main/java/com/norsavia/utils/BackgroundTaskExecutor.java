/*
 * Provides one process-wide executor, reached through getInstance, whose tasks run on a cached
 * pool. Idle threads are reused, and new ones are made when all are busy.
 */
package com.norsavia.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs short tasks off the caller's thread (the MQTT callback thread, the event dispatch thread),
 * on a shared pool of daemon threads that grows as needed. A task that throws is logged; it does
 * not end its thread or reach the caller.
 */
public class BackgroundTaskExecutor implements java.util.concurrent.Executor {
	private static final BackgroundTaskExecutor INSTANCE = new BackgroundTaskExecutor();

	private final AtomicInteger threadCount = new AtomicInteger();
	private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
		// The counter only numbers the thread names; daemon threads do not keep the process alive.
		Thread thread = new Thread(runnable, "Background task " + threadCount.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	});

	private BackgroundTaskExecutor() {
	}

	public static BackgroundTaskExecutor getInstance() {
		return INSTANCE;
	}

	@Override
	public void execute(Runnable task) {
		pool.execute(() -> {
			try {
				task.run();
			} catch (Throwable t) {
				GriffinLogger.error("Background task failed", t);
			}
		});
	}
}
