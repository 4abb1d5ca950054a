/*
 * Runs one loaded design until shutdown. start loads and compiles it, calls each bean's start
 * hook, opens the control thread, registers its port with the process manager and starts one
 * runner per design thread; runThread paces each runner and runCycle fires that thread's Start
 * blocks. reloadDesign swaps in a fresh design under a write lock while cycles hold the read lock.
 * shutdown, reached from a direct call or the JVM shutdown hook, undoes start only once and
 * releases waitUntilShutdown. Remote clients set variables, call bean methods and read recorded
 * execution paths through the public methods.
 */
package com.norsavia.rtengine;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.norsavia.common.Data;
import com.norsavia.common.PlatformSettings;
import com.norsavia.design.Design;
import com.norsavia.design.DesignComponent;
import com.norsavia.design.GAppBean;
import com.norsavia.design.GAppThread;
import com.norsavia.design.GAppThread.ThreadExecutionType;
import com.norsavia.design.IGAppThreadCycleListener;
import com.norsavia.design.IPrecompilable;
import com.norsavia.design.Start;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.runtime.AppRuntimeInfo;
import com.norsavia.design.runtime.RuntimeApp;
import com.norsavia.design.runtime.ThreadExecutionPath;
import com.norsavia.processmanager.client.ProcessManagerInterface;
import com.norsavia.utils.dyncompiler.DynamicCompiler;

/**
 * The runtime engine: runs one application until it is shut down. While it runs it is registered
 * with the process manager and serves remote control (ClientHandler) on its data port.
 * <p>
 * Usage: GAppEngine &lt;app file&gt;
 */
public class GAppEngine extends RuntimeApp {
	/** The app's .gapp file, which names the app to remote clients. */
	private final File appFile;
	/**
	 * The absolute path the design is loaded from, also used in log messages; appFile,
	 * canonicalized, keys the registry entry.
	 */
	private final File loadFile;
	private final Logger logger;
	/**
	 * Volatile so runners and remote calls see a design swapped by reloadDesign without taking the
	 * lock.
	 */
	private volatile Design design;
	/**
	 * reloadDesign adds to it under this object's monitor; shutdown iterates it after running has
	 * been cleared.
	 */
	private final List<Thread> runners = new ArrayList<>();
	/**
	 * Counted down once by shutdown; waitUntilShutdown blocks on it.
	 */
	private final CountDownLatch stopped = new CountDownLatch(1);
	/**
	 * Runner loops and the Start loop inside a cycle stop when this turns false.
	 */
	private volatile boolean running;
	/** Cycles run under the read lock; a refresh swaps the design under the write lock. */
	private final ReadWriteLock designLock = new ReentrantReadWriteLock();
	private GAppEngineControlThread controlThread;
	private final ProcessManagerInterface processManager = new ProcessManagerInterface("Griffin Application");
	/**
	 * Number of clients watching execution paths; while it is above zero, each cycle's
	 * TriggerContext is created with recording on.
	 */
	private final AtomicInteger executionPathClients = new AtomicInteger();
	/**
	 * Latest recorded path per thread name, replaced by each cycle that records one.
	 */
	private final Map<String, ThreadExecutionPath> executionPaths = new ConcurrentHashMap<>();

	public GAppEngine(File appFile) {
		this.appFile = PlatformSettings.GetCanonicalAppFile(appFile.toPath().toAbsolutePath().normalize().toFile());
		this.loadFile = appFile.getAbsoluteFile();
		String appName = PlatformSettings.GetApplicationNameFromFile(this.appFile);
		// The log file property is set before this class first calls getLogger, so it is already
		// in place when the app's logger is created.
		System.setProperty("griffin.logfile", new File(PlatformSettings.GetLogDirectory(), appName + ".log").getPath());
		logger = LogManager.getLogger(appName);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("Usage: GAppEngine <app file>");
			System.exit(2);
		}
		GAppEngine engine = new GAppEngine(new File(args[0]));
		// Covers termination from outside, such as ProcessHandle.destroy from ProcessManagerCalls;
		// shutdown does its work only once, so the hook that runs after a normal shutdown returns
		// at once.
		Runtime.getRuntime().addShutdownHook(new Thread(engine::shutdown));
		engine.start();
		engine.waitUntilShutdown();
		LogManager.shutdown();
		// remote clients may still hold handler threads
		System.exit(0);
	}

	/**
	 * Loads the design, compiles the beans' sources, calls applicationStarting on every bean and
	 * starts the threads.
	 */
	public void start() throws Exception {
		// A load or compile error propagates before anything is registered or started.
		design = Design.load(loadFile);
		logger.info("Starting {}", loadFile.getName());
		compile(design);
		setRunningApp(this);
		for (GAppBean bean : design.getBeans()) {
			try {
				// A bean that fails to start is logged, and the remaining beans still start.
				bean.applicationStarting();
			} catch (Exception ex) {
				logger.error("{}: error starting", bean.getName(), ex);
			}
		}
		// Set before the control thread and the runners start, because runThread exits at once
		// while it is false and shutdown would return early.
		running = true;
		controlThread = new GAppEngineControlThread(this, logger);
		controlThread.start();
		// Registered only after the control thread has started, because the stored runtime info
		// carries its port.
		processManager.setApplicationData(appFile, new AppRuntimeInfo(controlThread.getPort(), 0).toByteArray());
		for (GAppThread thread : design.getGAppThreads()) {
			String name = thread.getName();
			// Runners capture the thread's name, not the GAppThread itself, so after a refresh
			// they pick up the new design's thread of that name.
			Thread runner = new Thread(() -> runThread(name), name);
			runners.add(runner);
			runner.start();
		}
	}

	private static void compile(Design design) {
		Map<String, String> sources = new HashMap<>();
		// All beans' sources go into one map and one precompile call; a later bean's source under
		// the same key replaces an earlier one.
		for (IPrecompilable bean : design.getBeanStream(IPrecompilable.class).collect(Collectors.toList()))
			sources.putAll(bean.getSourceToCompile());
		if (!sources.isEmpty())
			DynamicCompiler.precompile(sources);
	}

	public void waitUntilShutdown() throws InterruptedException {
		stopped.await();
	}

	/**
	 * Stops the threads and calls applicationEnding on every bean; only the first call does so.
	 */
	public void shutdown() {
		// The check and clear happen under the monitor, so two callers (the hook and a direct
		// call) cannot both proceed. reloadDesign adds runners under the same monitor only while
		// running is true, so none is added after this point.
		synchronized (this) {
			if (!running)
				return;
			running = false;
		}
		controlThread.close();
		processManager.removeApplicationData(appFile);
		for (Thread runner : runners)
			runner.interrupt();
		for (Thread runner : runners) {
			try {
				runner.join(5000);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
		// Bean end hooks run only after the runners have been joined.
		for (GAppBean bean : design.getBeans()) {
			try {
				bean.applicationEnding();
			} catch (Exception ex) {
				logger.error("{}: error ending", bean.getName(), ex);
			}
		}
		logger.info("Stopped {}", loadFile.getName());
		setRunningApp(null);
		// Releases waitUntilShutdown, which lets main finish.
		stopped.countDown();
	}

	public Design getDesign() {
		return design;
	}

	/** @return the absolute path of the app's .gapp file */
	public String getAppPath() {
		return appFile.getPath();
	}

	/**
	 * Refresh: calls applicationPreRefresh on the running beans, loads the saved app, gives each new
	 * bean the runtime state of the old bean of the same name and class (copyTransientProperties),
	 * calls applicationRefreshed on the new beans and runs them from the next cycle on.
	 */
	public void reloadDesign() throws Exception {
		// The write lock waits for running cycles to finish and holds new cycles off until the new
		// design is in place.
		designLock.writeLock().lock();
		try {
			Design old = design;
			for (GAppBean bean : old.getBeans())
				bean.applicationPreRefresh();
			Design fresh = Design.load(loadFile);
			compile(fresh);
			for (GAppBean bean : fresh.getBeans()) {
				DesignComponent previous = old.getComponentFromName(bean.getName());
				// Runtime state is carried over only for the same name and exactly the same class;
				// a renamed or retyped bean starts fresh.
				if (previous != null && previous.getGAppBean().getClass() == bean.getClass())
					bean.copyTransientProperties(previous.getGAppBean());
			}
			for (GAppBean bean : fresh.getBeans())
				bean.applicationRefreshed();
			// From here on, runners find their thread in the new design; a runner whose thread is
			// gone ends because runThread then gets null.
			design = fresh;
			synchronized (this) {
				for (GAppThread thread : fresh.getGAppThreads()) {
					// Only threads new to the design get a runner, since existing ones already run
					// under their name; none are added once shutdown has cleared running.
					if (!running || old.getGAppThread(thread.getName()) != null)
						continue;
					String name = thread.getName();
					Thread runner = new Thread(() -> runThread(name), name);
					runners.add(runner);
					runner.start();
				}
			}
			logger.info("Refreshed {}", loadFile.getName());
		} finally {
			designLock.writeLock().unlock();
		}
	}

	/**
	 * Sets a variable from a remote client: type 1 a number (Double, status good), 2 a string (as the
	 * variable sets it).
	 */
	public void remoteVariableUpdates(String name, byte type, Object value) throws Exception {
		if (type == 1)
			design.resolveNumberVariable(name).setNumberValue(new Data(System.currentTimeMillis(), (Double) value, 0));
		else if (type == 2)
			design.resolveStringVariable(name).setStringValue((String) value);
		else
			throw new Exception("Unknown value type " + type + " for " + name);
	}

	/**
	 * Calls the public method of that name, taking the arguments given, on the named bean.
	 */
	public Object remoteFunctionCall(String beanName, String methodName, Object[] args) throws Exception {
		DesignComponent component = design.getComponentFromName(beanName);
		if (component == null)
			throw new Exception("No component " + beanName);
		Object bean = component.getGAppBean();
		// A null args array means a call with no arguments.
		Object[] arguments = args == null ? new Object[0] : args;
		// getMethods lists public methods, inherited ones included, in no fixed order. Among
		// overloads with the same argument count, the first whose parameter types accept the
		// arguments runs, e.g. a String argument is rejected by a double overload and reaches a
		// String one.
		for (Method method : bean.getClass().getMethods()) {
			if (!method.getName().equals(methodName) || method.getParameterCount() != arguments.length)
				continue;
			try {
				return method.invoke(bean, arguments);
			} catch (IllegalArgumentException ex) {
				// argument types differ: try the next method of that name
			} catch (InvocationTargetException ex) {
				// The method's own Exception is rethrown unwrapped; an Error it throws stays
				// wrapped in the InvocationTargetException.
				throw ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
			}
		}
		throw new Exception("No method " + methodName + " with " + arguments.length + " arguments in " + beanName);
	}

	public void executionPathClientConnected() {
		executionPathClients.incrementAndGet();
	}

	public void executionPathClientDisconnected() {
		executionPathClients.decrementAndGet();
	}

	/**
	 * @return per thread, the links its last recorded cycle went through
	 */
	public ThreadExecutionPath[] getExecutionPaths() {
		return executionPaths.values().toArray(new ThreadExecutionPath[0]);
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
		// Event-triggered threads are skipped; the result is null when the design has no other
		// thread.
		for (GAppThread thread : design.getGAppThreads()) {
			if (thread.getExecutionType() != ThreadExecutionType.EVENT_TRIGGERED)
				return thread.getName();
		}
		return null;
	}

	/**
	 * Runs the cycles of the thread of that name in the current design (a refresh may replace it).
	 */
	private void runThread(String name) {
		try {
			while (running) {
				// The start time is taken before the cycle so the period stays fixed, e.g. with a
				// cycle time of 100 a 30 ms cycle is followed by 70 ms of sleep, and a 130 ms
				// cycle by none.
				long cycleStart = System.currentTimeMillis();
				// Looked up on each pass, so a refresh that changes or removes the thread takes
				// effect from the next cycle.
				GAppThread thread = design.getGAppThread(name);
				if (thread == null)
					return;
				if (thread.getExecutionType() == ThreadExecutionType.EVENT_TRIGGERED) {
					// When takeEvent returns null, the loop goes round without running a cycle and
					// checks running again.
					if (thread.takeEvent(1000) == null)
						continue;
				}
				runCycle(name);
				if (thread.getExecutionType() != ThreadExecutionType.EVENT_TRIGGERED)
					Thread.sleep(Math.max(0, cycleStart + thread.getCycleTime() - System.currentTimeMillis()));
			}
		} catch (InterruptedException ex) {
			// shut down
		}
	}

	/**
	 * One cycle: fires the thread's Start blocks in sequence-number order, going on at the Start a
	 * JumpTo asked for; then tells the cycle listeners and the remote clients. An exception ends the
	 * cycle.
	 */
	public void runCycle(String threadName) {
		// The read lock is shared, so cycles of different threads run side by side and only a
		// refresh excludes them.
		designLock.readLock().lock();
		try {
			runCycle(design, threadName);
		} finally {
			designLock.readLock().unlock();
		}
		// Null until start has created the control thread; clients are told after the lock has
		// been released.
		if (controlThread != null)
			controlThread.threadsCompleted(List.of(threadName));
	}

	private void runCycle(Design design, String threadName) {
		// Start blocks are matched to the thread by name, ignoring case.
		List<Start> starts = design.getBeanList(Start.class, s -> threadName.equalsIgnoreCase(s.getThreadName()));
		starts.sort(Comparator.comparingInt(Start::getSequenceNumber));
		// The last argument turns recording of the execution path on when at least one client
		// watches.
		TriggerContext context = new TriggerContext(threadName, logger, executionPathClients.get() > 0);
		try {
			int i = 0;
			while (i < starts.size() && running) {
				Start start = starts.get(i);
				// Each Start fires only its first trigger output.
				start.getTriggerOutputs()[0].processTrigger(start, context);
				// A positive jump restarts the search from the first Start, e.g. with Starts 10,
				// 20 and 30, a jump to 10 raised during 20 runs 10 next and then 20 again. A
				// number that no Start has leaves i equal to the size, which ends the cycle after
				// the error is logged.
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
			// An exception skips the remaining Starts, but the path is still stored and the
			// listeners are still called.
			logger.error("Thread {}: cycle ended by an error", threadName, ex);
		}
		if (context.getExecutionPath() != null)
			executionPaths.put(threadName, new ThreadExecutionPath(threadName, context.getExecutionPath()));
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
		// A listener that names no threads hears every thread.
		if (names == null || names.length == 0)
			return true;
		for (String name : names) {
			if (threadName.equalsIgnoreCase(name))
				return true;
		}
		return false;
	}
}
