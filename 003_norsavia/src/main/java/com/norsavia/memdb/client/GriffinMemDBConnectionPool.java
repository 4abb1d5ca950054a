/*
 * One shared pool keeps up to 8 idle memdb connections in a stack and reuses the most recently
 * released first. Idle connections opened to an older port are disconnected when found, and
 * getConnection() opens a new connection outside the lock when no match is left.
 */
package com.norsavia.memdb.client;

import com.norsavia.memdb.server.MemDBServer;

import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Hands out connections to the memdb server on 127.0.0.1 at the configured port
 * (MemDBServer.getConfiguredPort()); closing a connection gives it back.
 */
public class GriffinMemDBConnectionPool {

	private static final int MAX_IDLE = 8;
	private static final GriffinMemDBConnectionPool INSTANCE = new GriffinMemDBConnectionPool();

	private final ArrayDeque<GriffinMemDBConnection> idle = new ArrayDeque<>();

	private GriffinMemDBConnectionPool() {
	}

	public static GriffinMemDBConnectionPool getInstance() {
		return INSTANCE;
	}

	/**
	 * An idle connection, or a new one.
	 * @throws IOException if the server cannot be reached
	 */
	public GriffinMemDBConnection getConnection() throws IOException, DBCallException {
		int port = MemDBServer.getConfiguredPort();
		synchronized (idle) {
			while (!idle.isEmpty()) {
				GriffinMemDBConnection conn = idle.pop();
				if (conn.getPort() == port)
					return conn.takenFromPool();
				conn.disconnect();
			}
		}
		return new GriffinMemDBConnection(this, port);
	}

	void release(GriffinMemDBConnection conn) {
		synchronized (idle) {
			// Closing a connection twice must not push it twice, or two callers could get the same
			// connection.
			if (idle.contains(conn))
				return;
			if (!conn.isBroken() && idle.size() < MAX_IDLE) {
				idle.push(conn);
				return;
			}
		}
		conn.disconnect();
	}
}
