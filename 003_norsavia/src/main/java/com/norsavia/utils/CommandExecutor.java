/*
 * Wraps one started process. readAllOutput drains its standard output to the end and then waits
 * for it to exit, and close ends it if it is still running.
 */
package com.norsavia.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs an outside program and reads its standard output. Its error output goes to this
 * process's error output.
 */
public class CommandExecutor implements AutoCloseable {
	private final Process process;

	/**
	 * Starts the program: command[0] is the program, the rest its arguments.
	 */
	public CommandExecutor(String[] command) throws IOException {
		// Error output goes to this process's error output, so only standard output has to be
		// drained.
		process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}

	/**
	 * @return the lines the program wrote to its standard output, once it has ended
	 */
	public String[] readAllOutput() throws IOException {
		List<String> lines = new ArrayList<>();
		// Reading to the end of the stream before waitFor keeps the program from stalling on a
		// full output pipe.
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null)
				lines.add(line);
		}
		try {
			process.waitFor();
		} catch (InterruptedException ex) {
			// Restores the interrupt flag before turning the interruption into an IOException.
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while waiting for " + process.info().command().orElse("the program"), ex);
		}
		return lines.toArray(new String[0]);
	}

	/**
	 * Ends the program if it still runs.
	 */
	public void close() {
		if (process.isAlive())
			process.destroy();
	}
}
