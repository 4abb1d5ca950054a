package com.norsavia.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs short tasks (database writes and loads) in the background on a shared pool of daemon
 * threads, so the caller (an engine thread, the Swing thread) does not wait for them. A task that
 * throws is logged.
 */
public final class BackgroundTaskExecutor implements Executor {
	private static final BackgroundTaskExecutor INSTANCE = new BackgroundTaskExecutor();

	private final AtomicInteger threadCount = new AtomicInteger();
	private final ExecutorService pool = Executors.newCachedThreadPool(task -> {
		Thread thread = new Thread(task, "Background task " + threadCount.incrementAndGet());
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
