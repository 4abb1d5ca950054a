/*
 * Stops a registered app from another process: it looks up the live pid recorded for the app path,
 * ends that process with ProcessHandle.destroy if it exists, and then deletes the entry either
 * way.
 */
package com.norsavia.processmanager.client;

import java.io.File;

/**
 * Direct calls on registered apps.
 */
public final class ProcessManagerCalls {
	private ProcessManagerCalls() {
	}

	/**
	 * Ends the process registered for the app (its shutdown hooks run) and removes its entry.
	 */
	public static void stopApplication(String processType, String appPath) throws Exception {
		ProcessManagerInterface registry = new ProcessManagerInterface(processType);
		File app = new File(appPath);
		registry.getProcess(app).ifPresent(ProcessHandle::destroy);
		registry.removeApplicationData(app);
	}
}
