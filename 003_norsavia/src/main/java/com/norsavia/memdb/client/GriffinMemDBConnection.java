/*
 * Holds one loopback socket to the memdb server and sends each call as a serialized Object array:
 * the call code followed by its arguments. Every public method goes through call(), which is
 * synchronized, so requests and answers on one connection never interleave. The server replies
 * with a success flag and then either the result or an error text, which becomes DBCallException.
 * An I/O failure marks the connection broken so the pool discards it; the exception is the first
 * call after leaving the idle list, which reopens the socket and repeats the call once.
 */
package com.norsavia.memdb.client;

import com.norsavia.common.Data;
import com.norsavia.common.TagInfo;
import com.norsavia.memdb.server.HistoricalTableDataSet;
import com.norsavia.memdb.server.MemDBServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A connection to the memdb server, got from GriffinMemDBConnectionPool; close() gives it back to
 * the pool. Calls that the server refuses throw DBCallException, lost connections IOException.
 */
public class GriffinMemDBConnection implements AutoCloseable {

	private static final int CONNECT_TIMEOUT_MS = 5000;
	private static final int READ_TIMEOUT_MS = 60000;
	/**
	 * Answers may hold only these classes and java.lang types, at most 8 levels deep; anything
	 * else is rejected while reading, as an IOException.
	 */
	private static final String RESPONSE_FILTER = "maxdepth=8;com.norsavia.common.Data;com.norsavia.common.TagInfo;"
			+ "com.norsavia.memdb.server.HistoricalTableDataSet;com.norsavia.memdb.server.HistoricalTableRow;java.lang.*;!*";

	private final GriffinMemDBConnectionPool pool;
	private final int port;
	private Socket socket;
	private ObjectOutputStream out;
	private ObjectInputStream in;
	/**
	 * Once true, call() refuses all work and the pool won't keep the connection.
	 */
	private boolean broken = false;
	/** True from leaving the pool's idle list to the next call: the connection may be stale. */
	private boolean fromPool = false;

	GriffinMemDBConnection(GriffinMemDBConnectionPool pool, int port) throws IOException {
		this.pool = pool;
		this.port = port;
		connect();
	}

	private void connect() throws IOException {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), CONNECT_TIMEOUT_MS);
			// Reads block at most 60 s; a slower answer throws SocketTimeoutException, an
			// IOException, which breaks the connection.
			s.setSoTimeout(READ_TIMEOUT_MS);
			out = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));
			// The stream header must go out at once, because the server's ObjectInputStream
			// constructor blocks until it has read that header.
			out.flush();
			in = new ObjectInputStream(new BufferedInputStream(s.getInputStream()));
			in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(RESPONSE_FILTER));
		} catch (IOException ex) {
			s.close();
			throw ex;
		}
		socket = s;
	}

	int getPort() {
		return port;
	}

	boolean isBroken() {
		return broken;
	}

	/**
	 * One value per tag, in order; unknown tags come back bad.
	 */
	public Data[] read(String group, String[] tags) throws IOException, DBCallException {
		return (Data[]) call(MemDBServer.CALL_READ, group, tags);
	}

	/**
	 * Writes the values, creating missing tags. A good value of another type than the tag was
	 * created with is refused (DBCallException); the other tags are written.
	 */
	public void write(String group, String[] tags, Data[] values) throws IOException, DBCallException {
		call(MemDBServer.CALL_WRITE, group, tags, values);
	}

	/**
	 * Creates the tags, or updates type, valid period and description of existing ones.
	 */
	public void createTags(String group, TagInfo[] tags) throws IOException, DBCallException {
		call(MemDBServer.CALL_CREATE_TAGS, group, tags);
	}

	/** The tag group names, sorted. */
	public String[] getTagGroupNames() throws IOException, DBCallException {
		return (String[]) call(MemDBServer.CALL_GET_GROUPS);
	}

	/** The tags of a group, sorted by name. */
	public TagInfo[] getTags(String group) throws IOException, DBCallException {
		return (TagInfo[]) call(MemDBServer.CALL_GET_TAGS, group);
	}

	/**
	 * Rows from startMs to endMs (both included; endMs 0 = now), newest first.
	 */
	public HistoricalTableDataSet getHistoricalTableValuesByTime(String app, String table, long startMs, long endMs)
			throws IOException, DBCallException {
		return (HistoricalTableDataSet) call(MemDBServer.CALL_HIST_READ_BY_TIME, app, table, startMs, endMs);
	}

	/**
	 * The n newest rows, newest first.
	 */
	public HistoricalTableDataSet getHistoricalTableValuesByNumRows(String app, String table, int n)
			throws IOException, DBCallException {
		return (HistoricalTableDataSet) call(MemDBServer.CALL_HIST_READ_BY_ROWS, app, table, n);
	}

	/**
	 * Creates the table, or adds and drops columns to match tags.
	 */
	public void createOrUpdateHistoricalTable(String app, String table, String[] tags) throws IOException, DBCallException {
		call(MemDBServer.CALL_HIST_CREATE_OR_UPDATE, app, table, tags);
	}

	/** The table's tags in column order (empty if there is no such table). */
	public String[] getHistoricalTableTags(String app, String table) throws IOException, DBCallException {
		return (String[]) call(MemDBServer.CALL_HIST_GET_TAGS, app, table);
	}

	/**
	 * Adds a row (values in the order of getHistoricalTableTags). maxRows and oldestTimestampMs
	 * limit the table (0 = no limit); the table is purged every 1002 appends.
	 */
	public void appendHistoricalTable(String app, String table, long timestampMs, double[] values, long maxRows,
			long oldestTimestampMs) throws IOException, DBCallException {
		call(MemDBServer.CALL_HIST_APPEND, app, table, timestampMs, values, maxRows, oldestTimestampMs);
	}

	public void clearHistoricalTable(String app, String table) throws IOException, DBCallException {
		call(MemDBServer.CALL_HIST_CLEAR, app, table);
	}

	/**
	 * Gives the connection back to the pool.
	 */
	@Override
	public void close() {
		// Only hands the connection back; the pool decides whether to keep it or disconnect it.
		pool.release(this);
	}

	void disconnect() {
		// Set before closing, so later calls fail fast instead of using the closed socket.
		broken = true;
		try {
			socket.close();
		} catch (IOException ex) {
			// closed already
		}
	}

	/**
	 * Sends a call and returns its result. A pooled connection that fails at its first call is
	 * opened again and the call sent once more (all calls can be repeated safely).
	 */
	private synchronized Object call(Object... request) throws IOException, DBCallException {
		if (broken)
			throw new IOException("MemDB connection is closed");
		try {
			return send(request);
		} catch (IOException ex) {
			// Only the first call after leaving the pool gets a second try; any other failure
			// disconnects and rethrows.
			if (fromPool)
				return retry(request, ex);
			disconnect();
			throw ex;
		} catch (ClassNotFoundException ex) {
			disconnect();
			// An answer whose class can't be loaded also ends the connection, since the stream
			// position is then unknown.
			throw new IOException("Invalid memdb response", ex);
		} finally {
			// Runs after a retry too, so a connection is retried at most once per trip out of the
			// pool.
			fromPool = false;
		}
	}

	private Object retry(Object[] request, IOException first) throws IOException, DBCallException {
		disconnect();
		// disconnect() set broken, so it is cleared before reconnecting; if the reconnect or the
		// resend fails, the connection is broken again.
		broken = false;
		try {
			connect();
			return send(request);
		} catch (IOException | ClassNotFoundException ex) {
			disconnect();
			first.addSuppressed(ex);
			// The caller sees the original failure, with the retry's failure attached as
			// suppressed.
			throw first;
		}
	}

	private Object send(Object[] request) throws IOException, ClassNotFoundException, DBCallException {
		out.writeObject(request);
		// reset() clears the stream's record of written objects, so an array written again later
		// is sent with its new contents rather than as a reference to the earlier copy.
		out.reset();
		out.flush();
		boolean success = in.readBoolean();
		Object result = in.readObject();
		// On failure the server's object is its error text, cast to String.
		if (!success)
			throw new DBCallException((String) result);
		return result;
	}

	/** Marks a connection taken from the pool's idle list. */
	GriffinMemDBConnection takenFromPool() {
		fromPool = true;
		return this;
	}
}
