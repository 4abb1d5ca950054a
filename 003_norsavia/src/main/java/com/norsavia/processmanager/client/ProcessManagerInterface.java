/*
 * Keeps a one-file-per-app registry of running engines. setApplicationData writes the current pid,
 * a length and the caller's bytes. getProcess reads the pid back and keeps it only while that
 * process is alive, and getApplicationData uses it as a liveness check before returning the bytes.
 * The file is located from the app name, so all paths that map to the same name share one entry.
 * processType is only passed on to ProcessManagerCalls when an app is shut down.
 */
package com.norsavia.processmanager.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Optional;

import com.norsavia.common.PlatformSettings;

/**
 * The registry of running apps: a running engine writes its process id and its runtime info
 * (AppRuntimeInfo bytes) into process.dat under its app's runtime folder, and removes it when it
 * stops.
 */
public class ProcessManagerInterface {
	private static final String REGISTRY_FILE = "process.dat";
	private final String processType;

	public ProcessManagerInterface(String processType) {
		this.processType = processType;
	}

	private static File registryFile(File appPath) {
		String appName = PlatformSettings.GetApplicationNameFromFile(appPath);
		return new File(PlatformSettings.GetApplicationRuntimeDataDirectory(appName), REGISTRY_FILE);
	}

	/** Registers this process as the running app of appPath. */
	public void setApplicationData(File appPath, byte[] data) throws IOException {
		File file = registryFile(appPath);
		// Creates the runtime folder on first registration; an existing file is overwritten, so
		// the last engine to register owns the entry.
		file.getParentFile().mkdirs();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeLong(ProcessHandle.current().pid());
			out.writeInt(data.length);
			out.write(data);
		}
	}

	public void removeApplicationData(File appPath) {
		registryFile(appPath).delete();
	}

	/**
	 * @return the live process registered for appPath; a stale entry is removed
	 */
	Optional<ProcessHandle> getProcess(File appPath) throws IOException {
		File file = registryFile(appPath);
		if (!file.exists())
			return Optional.empty();
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			// A pid with no process, or with a process that has ended, is stale: the file is
			// deleted, so the next lookup returns empty without reading it.
			Optional<ProcessHandle> process = ProcessHandle.of(in.readLong()).filter(ProcessHandle::isAlive);
			if (process.isEmpty())
				file.delete();
			return process;
		}
	}

	/**
	 * @return the data the running app registered, or null when it does not run
	 */
	public byte[] getApplicationData(File appPath) throws Exception {
		if (getProcess(appPath).isEmpty())
			return null;
		try (DataInputStream in = new DataInputStream(new FileInputStream(registryFile(appPath)))) {
			// Skips the pid to reach the length-prefixed bytes written by setApplicationData.
			in.readLong();
			return in.readNBytes(in.readInt());
		}
	}

	/**
	 * Ends the app's process, if one runs, and clears its entry.
	 */
	public void shutdownApplication(File appPath) throws Exception {
		ProcessManagerCalls.stopApplication(processType, appPath.getPath());
	}
}
