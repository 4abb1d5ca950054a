/*
 * Runs the engine's control server. The constructor binds a loopback socket on a port the system
 * picks. run then accepts connections until close shuts the socket, starting a ClientHandler for
 * each and keeping it in a list. threadsCompleted forwards the names of completed threads to the
 * handlers that are still open.
 */
package com.norsavia.rtengine;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Logger;

import com.norsavia.rtengine.remote.ClientHandler;

/**
 * Accepts connections on the app's data port on 127.0.0.1 and runs a ClientHandler for each.
 */
public class GAppEngineControlThread extends Thread {
	private final GAppEngine engine;
	private final Logger logger;
	private final ServerSocket serverSocket;
	/**
	 * Copy-on-write, so run can add handlers while threadsCompleted and close walk a snapshot from
	 * other threads.
	 */
	private final List<ClientHandler> handlers = new CopyOnWriteArrayList<>();

	public GAppEngineControlThread(GAppEngine engine, Logger logger) throws IOException {
		super("Control " + engine.getAppPath());
		this.engine = engine;
		this.logger = logger;
		// Port 0 lets the system pick a free port, which getPort reports; binding here makes the
		// port known before start.
		serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		setDaemon(true);
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				ClientHandler handler = new ClientHandler(engine, this, socket, logger);
				handlers.add(handler);
				handler.start();
			} catch (IOException ex) {
				// close makes the blocked accept throw, and this check keeps that expected exit
				// out of the log.
				if (!serverSocket.isClosed())
					logger.error("Control connection failed", ex);
			}
		}
	}

	/**
	 * Tells the handlers that these threads completed a cycle.
	 */
	public void threadsCompleted(Collection<String> threadNames) {
		handlers.removeIf(ClientHandler::isClosed);
		for (ClientHandler handler : handlers)
			handler.threadsCompleted(threadNames);
	}

	/** Stops accepting connections and stops the handlers. */
	public void close() {
		try {
			serverSocket.close();
		} catch (IOException ex) {
			// closed already
		}
		for (ClientHandler handler : handlers)
			handler.stop();
	}
}
