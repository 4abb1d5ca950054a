package com.norsavia.rtengine;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.Design;
import com.norsavia.design.GAppBean;
import com.norsavia.design.GAppThread;
import com.norsavia.design.GAppThread.ThreadExecutionType;
import com.norsavia.design.IGAppThreadCycleListener;
import com.norsavia.design.IPrecompilable;
import com.norsavia.design.Start;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.runtime.RuntimeApp;
import com.norsavia.utils.dyncompiler.DynamicCompiler;

/**
 * The runtime engine: runs one application until it is shut down.
 * <p>
 * Usage: GAppEngine &lt;app file&gt;
 */
public class GAppEngine extends RuntimeApp {
	private final File appFile;
	private final Logger logger;
	private volatile Design design;
	private final List<Thread> runners = new ArrayList<>();
	private final CountDownLatch stopped = new CountDownLatch(1);
	private volatile boolean running;

	public GAppEngine(File appFile) {
		this.appFile = appFile.getAbsoluteFile();
		String appName = PlatformSettings.GetApplicationNameFromFile(this.appFile);
		System.setProperty("griffin.logfile", new File(PlatformSettings.GetLogDirectory(), appName + ".log").getPath());
		logger = LogManager.getLogger(appName);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("Usage: GAppEngine <app file>");
			System.exit(2);
		}
		GAppEngine engine = new GAppEngine(new File(args[0]));
		Runtime.getRuntime().addShutdownHook(new Thread(engine::shutdown));
		engine.start();
		engine.waitUntilShutdown();
		LogManager.shutdown();
	}

	/**
	 * Loads the design, compiles the beans' sources, calls applicationStarting on every bean and
	 * starts the threads.
	 */
	public void start() throws Exception {
		design = Design.load(appFile);
		logger.info("Starting {}", appFile.getName());
		Map<String, String> sources = new HashMap<>();
		for (IPrecompilable bean : design.getBeanStream(IPrecompilable.class).collect(Collectors.toList()))
			sources.putAll(bean.getSourceToCompile());
		if (!sources.isEmpty())
			DynamicCompiler.precompile(sources);
		// set before applicationStarting: beans log through the running app while they start
		setRunningApp(this);
		for (GAppBean bean : design.getBeans()) {
			try {
				bean.applicationStarting();
			} catch (Exception ex) {
				logger.error("{}: error starting", bean.getName(), ex);
			}
		}
		running = true;
		for (GAppThread thread : design.getGAppThreads()) {
			Thread runner = new Thread(() -> runThread(thread), thread.getName());
			runners.add(runner);
			runner.start();
		}
	}

	public void waitUntilShutdown() throws InterruptedException {
		stopped.await();
	}

	/**
	 * Stops the threads and calls applicationEnding on every bean; only the first call does so.
	 */
	public void shutdown() {
		synchronized (this) {
			if (!running)
				return;
			running = false;
		}
		for (Thread runner : runners)
			runner.interrupt();
		for (Thread runner : runners) {
			try {
				runner.join(5000);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
		for (GAppBean bean : design.getBeans()) {
			try {
				bean.applicationEnding();
			} catch (Exception ex) {
				logger.error("{}: error ending", bean.getName(), ex);
			}
		}
		logger.info("Stopped {}", appFile.getName());
		setRunningApp(null);
		stopped.countDown();
	}

	public Design getDesign() {
		return design;
	}

	public String getAppPath() {
		return appFile.getPath();
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	/**
	 * @return the first cyclic thread of the design
	 */
	@Override
	public String getMainThreadName() {
		for (GAppThread thread : design.getGAppThreads()) {
			if (thread.getExecutionType() != ThreadExecutionType.EVENT_TRIGGERED)
				return thread.getName();
		}
		return null;
	}

	private void runThread(GAppThread thread) {
		try {
			while (running) {
				long cycleStart = System.currentTimeMillis();
				if (thread.getExecutionType() == ThreadExecutionType.EVENT_TRIGGERED) {
					if (thread.takeEvent(1000) == null)
						continue;
				}
				runCycle(thread.getName());
				if (thread.getExecutionType() != ThreadExecutionType.EVENT_TRIGGERED)
					Thread.sleep(Math.max(0, cycleStart + thread.getCycleTime() - System.currentTimeMillis()));
			}
		} catch (InterruptedException ex) {
			// shut down
		}
	}

	/**
	 * One cycle: fires the thread's Start blocks in sequence-number order, going on at the Start a
	 * JumpTo asked for; then tells the cycle listeners. An exception ends the cycle.
	 */
	public void runCycle(String threadName) {
		List<Start> starts = design.getBeanList(Start.class, s -> threadName.equalsIgnoreCase(s.getThreadName()));
		starts.sort(Comparator.comparingInt(Start::getSequenceNumber));
		TriggerContext context = new TriggerContext(threadName, logger);
		try {
			int i = 0;
			while (i < starts.size() && running) {
				Start start = starts.get(i);
				start.getTriggerOutputs()[0].processTrigger(start, context);
				int jumpTo = context.takeJumpTo();
				if (jumpTo > 0) {
					i = 0;
					while (i < starts.size() && starts.get(i).getSequenceNumber() != jumpTo)
						i++;
					if (i == starts.size())
						logger.error("Thread {}: no Start block with sequence number {}", threadName, jumpTo);
				} else {
					i++;
				}
			}
		} catch (Exception ex) {
			logger.error("Thread {}: cycle ended by an error", threadName, ex);
		}
		for (IGAppThreadCycleListener listener : design.getBeanList(IGAppThreadCycleListener.class,
				l -> isListening(l, threadName))) {
			try {
				listener.threadCycleCompleted(threadName);
			} catch (Exception ex) {
				logger.error("Thread {}: cycle listener failed", threadName, ex);
			}
		}
	}

	private static boolean isListening(IGAppThreadCycleListener listener, String threadName) {
		String[] names = listener.getListeningThreadNames();
		if (names == null || names.length == 0)
			return true;
		for (String name : names) {
			if (threadName.equalsIgnoreCase(name))
				return true;
		}
		return false;
	}
}
