/*
 * Runs a private mosquitto process for MQTT tests. The constructor picks a free loopback port and
 * writes a config file next to a log in the given directory. It then calls start(), which launches
 * the binary and waits until the port accepts TCP connections. stop() ends the process but keeps
 * the port and files, so start() can bring the same broker back, which is how broker restarts are
 * simulated. close() only calls stop().
 */
package com.norsavia.mqtt.client;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * A mosquitto broker of the test's own, on a free port of 127.0.0.1, anonymous, without
 * persistence. Tests that need it are skipped when the mosquitto binary is not installed
 * (Debian: apt-get install mosquitto).
 */
public class MosquittoBroker implements AutoCloseable {
	/**
	 * Path of the mosquitto executable found on PATH or in the sbin directories.
	 */
	private final File binary;
	private final Path config;
	private final Path log;
	/**
	 * Fixed for the broker's lifetime, so clients can reconnect to the same URL after a restart.
	 */
	public final int port;
	/**
	 * The running process, or null after stop().
	 */
	private Process process;

	private MosquittoBroker(File binary, Path dir) throws Exception {
		this.binary = binary;
		// Binding port 0 lets the OS choose a free port; the socket is closed at once so mosquitto
		// can bind it.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		config = dir.resolve("mosquitto.conf");
		log = dir.resolve("mosquitto.log");
		Files.writeString(config, "listener " + port + " 127.0.0.1\nallow_anonymous true\npersistence false\n");
		start();
	}

	/**
	 * Starts a broker whose files go in dir; skips the test when mosquitto is not installed.
	 */
	public static MosquittoBroker start(Path dir) throws Exception {
		File binary = find();
		assumeTrue(binary != null, "mosquitto is not installed (apt-get install mosquitto): MQTT test skipped");
		return new MosquittoBroker(binary, dir);
	}

	private static File find() {
		// A missing PATH is treated as empty, leaving only the sbin directories to search.
		String path = System.getenv("PATH") == null ? "" : System.getenv("PATH");
		// The sbin directories are searched as well because they are often not on a normal user's
		// PATH.
		for (String dir : (path + File.pathSeparator + "/usr/sbin" + File.pathSeparator + "/usr/local/sbin").split(File.pathSeparator)) {
			File file = new File(dir, "mosquitto");
			// Empty entries are skipped, since new File("", "mosquitto") would not point into a
			// real search directory.
			if (!dir.isEmpty() && file.canExecute())
				return file;
		}
		return null;
	}

	public String url() {
		return "tcp://127.0.0.1:" + port;
	}

	/** Starts the broker and waits until it takes connections. */
	public void start() throws Exception {
		// Output and errors are appended to one log, so output from earlier runs survives a
		// restart and can be shown if startup fails.
		process = new ProcessBuilder(binary.getPath(), "-c", config.toString()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(log.toFile())).start();
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			try (Socket socket = new Socket()) {
				// A successful TCP connect means mosquitto is listening; each try waits at most
				// 200 ms.
				socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
				return;
			} catch (IOException ex) {
				// Gives up at once if the process has exited, or after 10 s, and puts the log
				// contents in the error.
				if (!process.isAlive() || System.currentTimeMillis() > end)
					throw new IllegalStateException("mosquitto did not start: " + Files.readString(log));
				Thread.sleep(50);
			}
		}
	}

	/** Stops the broker; start() starts it again on the same port. */
	public void stop() throws Exception {
		if (process != null) {
			// A normal destroy comes first; a forced kill follows only if the process has not
			// ended within 5 s.
			process.destroy();
			if (!process.waitFor(5, TimeUnit.SECONDS))
				process.destroyForcibly().waitFor();
		}
		// Set to null so a later stop() or close() does nothing.
		process = null;
	}

	@Override
	public void close() throws Exception {
		stop();
	}
}
