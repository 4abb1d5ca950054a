/*
 * Runs a command as a child process and logs its output while it runs. start launches the process,
 * closes its standard input and starts one daemon reader thread per output stream. waitFor then
 * blocks on the process and joins both readers, so every line is logged before the exit code comes
 * back; start must be called first. close may be called at any time and destroys a process that
 * still runs, which also ends its streams and so the readers.
 */
package com.norsavia.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.Logger;

/**
 * Runs an outside program to its end, logging each line of its standard output to one logger
 * (info) and each line of its error output to another (error).
 */
public class ExternalProcess implements AutoCloseable {
	private final String[] command;
	private final Logger outLog;
	private final Logger errLog;
	private Process process;
	private Thread outReader;
	private Thread errReader;

	/**
	 * @param command the program and its arguments
	 */
	public ExternalProcess(String[] command, Logger outLog, Logger errLog) {
		this.command = command;
		this.outLog = outLog;
		this.errLog = errLog;
	}

	public void start() throws IOException {
		process = new ProcessBuilder(command).start();
		// Closing standard input at once means a program that reads input sees end of input
		// instead of waiting forever.
		process.getOutputStream().close();
		// Both streams are drained at the same time, so a full pipe on either one cannot stall the
		// child.
		outReader = logLines(process.getInputStream(), false);
		errReader = logLines(process.getErrorStream(), true);
	}

	/**
	 * Waits for the program to end and for its output to be logged.
	 * @return the program's exit code
	 */
	public int waitFor() throws InterruptedException {
		int exitCode = process.waitFor();
		// Joining after the exit makes sure the last lines still buffered in the pipes are logged
		// before returning.
		outReader.join();
		errReader.join();
		return exitCode;
	}

	private Thread logLines(InputStream in, boolean error) {
		Thread reader = new Thread(() -> {
			try (BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				String line;
				while ((line = lines.readLine()) != null) {
					if (error)
						errLog.error("{}: {}", command[0], line);
					else
						outLog.info("{}: {}", command[0], line);
				}
			} catch (IOException ex) {
				// The stream closed: the program ended or was ended
			}
		}, "ExternalProcess output");
		// Daemon threads do not keep the JVM alive when waitFor is never called.
		reader.setDaemon(true);
		reader.start();
		return reader;
	}

	/**
	 * Ends the program if it still runs.
	 */
	@Override
	public void close() {
		if (process != null && process.isAlive())
			process.destroy();
	}
}
