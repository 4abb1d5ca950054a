/*
 * A daemon thread that reads a stream to its end, logging each line at error level and keeping a
 * bounded history. The caller must start it. getLines may be called from any thread while it runs,
 * because both sides lock on the list. close closes the stream, which makes the read end or fail
 * and so ends run.
 */
package com.norsavia.utils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.logging.log4j.Logger;

/**
 * Reads a child process's error stream line by line on its own thread, logs each line as an error
 * (when it has a logger) and keeps the last lines for getLines.
 */
public class StreamLogger extends Thread implements Closeable {
	private static final int MAX_LINES = 200;

	private final InputStream stream;
	private final Logger logger;
	private final ArrayList<String> lines = new ArrayList<>();

	/**
	 * @param logger may be null: the lines are then only kept
	 */
	public StreamLogger(InputStream stream, Logger logger) {
		super("StreamLogger");
		setDaemon(true);
		this.stream = stream;
		this.logger = logger;
	}

	@Override
	public void run() {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (logger != null)
					logger.error(line);
				synchronized (lines) {
					lines.add(line);
					// When the 201st line arrives the oldest is dropped, so the list never holds
					// more than MAX_LINES.
					if (lines.size() > MAX_LINES)
						lines.remove(0);
				}
			}
		} catch (IOException ex) {
			// The stream closed: the process ended or the logger was closed
		}
	}

	/**
	 * @return the lines read so far, the last 200 at most
	 */
	public String[] getLines() {
		synchronized (lines) {
			// Returns a copy, so the caller may keep it while reading goes on.
			return lines.toArray(new String[0]);
		}
	}

	@Override
	public void close() throws IOException {
		stream.close();
	}
}
