package com.norsavia.design.runtime;

import org.apache.logging.log4j.Logger;

/**
 * The application running in this process, or null where none runs (in the designer).
 */
public abstract class RuntimeApp {
	private static volatile RuntimeApp runningApp;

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
}
