/*
 * Runs on its own thread for each accepted socket, reading Java-serialized requests in a loop. It
 * passes each request to MemDBServer or to the application's HistoricalTableServer and writes back
 * a success flag and the result. A failed call is reported to the client and the loop goes on. The
 * loop ends when the client disconnects or MemDBServer.close closes the socket, and the handler
 * then deregisters itself.
 */
package com.norsavia.memdb.server;

import com.norsavia.common.Data;
import com.norsavia.common.TagInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.sql.SQLException;

import org.apache.logging.log4j.Logger;

/**
 * Serves one client connection. Each request is a serialized Object[] {call code, arguments...};
 * each answer is a boolean (true = success) followed by the result, or by the error message.
 */
class MemDBClientHandler implements Runnable {

	/** Only the classes the calls carry may be deserialized. */
	static final String REQUEST_FILTER = "maxdepth=8;com.norsavia.common.Data;com.norsavia.common.TagInfo;java.lang.*;!*";

	private final MemDBServer server;
	private final Socket socket;
	private final Logger logger;

	MemDBClientHandler(MemDBServer server, Socket socket, Logger logger) {
		this.server = server;
		this.socket = socket;
		this.logger = logger;
	}

	@Override
	public void run() {
		// The resource closes the socket on every exit path, and with it both object streams.
		try (Socket s = socket) {
			// The output stream is created and flushed first because ObjectInputStream's
			// constructor blocks until it has read the peer's stream header; if both sides opened
			// input first, neither would ever send one.
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));
			out.flush();
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(s.getInputStream()));
			in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(REQUEST_FILTER));
			while (true) {
				Object[] request = (Object[]) in.readObject();
				Object result;
				try {
					result = call(request);
					out.writeBoolean(true);
				} catch (Exception ex) {
					logger.debug("MemDB call failed", ex);
					// A null message falls back to toString, so the client always gets some text,
					// such as the exception class name.
					result = ex.getMessage() == null ? ex.toString() : ex.getMessage();
					out.writeBoolean(false);
				}
				out.writeObject(result);
				// reset drops the stream's record of objects already written, so a later answer
				// sends current contents rather than a back-reference to an earlier copy, and the
				// record does not grow with each request.
				out.reset();
				out.flush();
			}
		} catch (EOFException ex) {
			// client closed the connection
		} catch (Exception ex) {
			// After close() the blocked read fails on the closed socket; that is a normal stop and
			// is not logged.
			if (!socket.isClosed())
				logger.error("MemDB client connection failed", ex);
		} finally {
			server.handlerClosed(this);
		}
	}

	void close() {
		try {
			socket.close();
		} catch (IOException ex) {
			// closed already
		}
	}

	private Object call(Object[] r) throws Exception {
		// A code that is not an Integer, a missing argument or an argument of the wrong type
		// throws here and comes back to the client as a failed call.
		switch ((Integer) r[0]) {
		case MemDBServer.CALL_READ:
			return server.readValues((String) r[1], (String[]) r[2]);
		case MemDBServer.CALL_WRITE:
			server.writeValues((String) r[1], (String[]) r[2], (Data[]) r[3]);
			return null;
		case MemDBServer.CALL_CREATE_TAGS:
			server.createTags((String) r[1], (TagInfo[]) r[2]);
			return null;
		case MemDBServer.CALL_GET_GROUPS:
			return server.getTagGroupNames();
		case MemDBServer.CALL_GET_TAGS:
			return server.getTagInfos((String) r[1]);
		case MemDBServer.CALL_HIST_READ_BY_TIME:
			return histCall(r, h -> h.readTable((String) r[2], (Long) r[3], (Long) r[4]));
		case MemDBServer.CALL_HIST_READ_BY_ROWS:
			return histCall(r, h -> h.readTable((String) r[2], (Integer) r[3]));
		case MemDBServer.CALL_HIST_CREATE_OR_UPDATE:
			return histCall(r, h -> {
				h.createOrUpdateTable((String) r[2], (String[]) r[3]);
				return null;
			});
		case MemDBServer.CALL_HIST_GET_TAGS:
			return histCall(r, h -> h.getTableTags((String) r[2]));
		case MemDBServer.CALL_HIST_APPEND:
			return histCall(r, h -> {
				h.appendToTable((String) r[2], (Long) r[3], (double[]) r[4], (Long) r[5], (Long) r[6]);
				return null;
			});
		case MemDBServer.CALL_HIST_CLEAR:
			return histCall(r, h -> {
				h.clearTable((String) r[2]);
				return null;
			});
		default:
			throw new IllegalArgumentException("Unknown memdb call " + r[0]);
		}
	}

	private interface HistCall {
		Object run(HistoricalTableServer server) throws SQLException;
	}

	/**
	 * Runs a call on the application's (r[1]) historical table server, one call at a time; an
	 * unrecoverable database error resets that database.
	 */
	private Object histCall(Object[] r, HistCall call) throws SQLException {
		HistoricalTableServer hist = server.getHistoricalTableServer((String) r[1]);
		// Locking the per-application instance, which all connections share, lets only one
		// historical call run at a time for that application.
		synchronized (hist) {
			try {
				return call.run(hist);
			} catch (SQLException ex) {
				// The exception is rethrown after recovery so the client still sees the call fail.
				hist.checkAndRecoverDb(hist.getDbExceptionCode(ex));
				throw ex;
			}
		}
	}
}
