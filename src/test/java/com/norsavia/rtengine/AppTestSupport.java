/*
 * Base class for engine tests. It writes an app JSON file into a temporary directory and clears
 * runtime data that an earlier run left under the name "Test App". It then starts a GAppEngine and
 * records it, so every engine is shut down after each test. Static helpers read number variables
 * and their status from the engine's design by "Component.Variable" references.
 */
package com.norsavia.rtengine;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.Design;

/**
 * Writes an app file and runs it in the engine. Apps whose thread "Main" is EVENT_TRIGGERED
 * run a cycle only when the test calls cycle().
 */
public abstract class AppTestSupport {
	@TempDir
	protected Path dir;
	/**
	 * Every engine started through start(); all are shut down after each test.
	 */
	private final List<GAppEngine> engines = new ArrayList<>();

	/**
	 * JSON fragment meant to follow an opening "{"; it declares a single EVENT_TRIGGERED thread
	 * named Main, which runs only on runCycle.
	 */
	protected static final String EVENT_MAIN = "\"threads\": [{\"name\": \"Main\", \"executionType\": \"EVENT_TRIGGERED\"}],";

	/**
	 * Writes Test_App.gappj and removes the runtime data an earlier test left for that app.
	 */
	protected File writeApp(String json) throws Exception {
		// Every test uses the same file name, which is why stale runtime data for "Test App" is
		// removed here.
		File file = dir.resolve("Test_App.gappj").toFile();
		Files.writeString(file.toPath(), json);
		File runtime = new File(PlatformSettings.GetApplicationRuntimeDataDirectory("Test App"));
		if (runtime.exists())
			Files.walk(runtime.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		return file;
	}

	protected GAppEngine start(File appFile) throws Exception {
		GAppEngine engine = new GAppEngine(appFile);
		engines.add(engine);
		engine.start();
		return engine;
	}

	protected GAppEngine startApp(String json) throws Exception {
		return start(writeApp(json));
	}

	/** Waits up to 5 s for a condition that another thread makes true. */
	protected static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 5000;
		// Returns quietly when the 5 s run out, so callers must assert the condition themselves
		// afterwards.
		while (!condition.call() && System.currentTimeMillis() < deadline)
			Thread.sleep(20);
	}

	protected static double value(GAppEngine engine, String ref) throws Exception {
		return engine.getDesign().getNumberVariableValue(ref).getDoubleValue();
	}

	protected static int status(GAppEngine engine, String ref) throws Exception {
		return engine.getDesign().getNumberVariableValue(ref).getStatus();
	}

	protected static Design design(GAppEngine engine) {
		return engine.getDesign();
	}

	@AfterEach
	void shutdown() {
		// Shuts down every engine started in the test, including ones from failed tests.
		engines.forEach(GAppEngine::shutdown);
	}
}
