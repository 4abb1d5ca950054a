/*
 * Keeps the app running in this process in a volatile static field that subclasses set and any
 * thread can read. It also gives out one remote interface per app file, from a map that only the
 * synchronized getRemoteInterface touches, so callers asking for the same file share one instance.
 */
package com.norsavia.design.runtime;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;

import com.norsavia.common.PlatformSettings;
import com.norsavia.rtengine.remote.AppEngineRemoteInterface;

/**
 * The application running in this process, or null where none runs (in the designer).
 */
public abstract class RuntimeApp {
	private static volatile RuntimeApp runningApp;
	private static final Map<File, IAppRemoteInterface> remoteInterfaces = new HashMap<>();

	public static RuntimeApp getRunningApp() {
		return runningApp;
	}

	protected static void setRunningApp(RuntimeApp app) {
		runningApp = app;
	}

	/** @return the app's log */
	public abstract Logger getLogger();

	/** @return the name of the thread whose cycles persistent beans save after */
	public abstract String getMainThreadName();

	/**
	 * @return the remote control of the app of that file, one per app
	 */
	public static synchronized IAppRemoteInterface getRemoteInterface(File appFile) throws Exception {
		// The path is made absolute and normalized so that the same file, reached with or without
		// "x/../" segments, maps to one entry.
		File app = PlatformSettings.GetCanonicalAppFile(appFile).toPath().toAbsolutePath().normalize().toFile();
		return remoteInterfaces.computeIfAbsent(app, AppEngineRemoteInterface::new);
	}
}
