/*
 * Holds the tag groups in concurrent maps shared by all client threads. start opens a loopback
 * ServerSocket whose daemon accept thread gives each connection its own MemDBClientHandler thread,
 * then tries the OPC UA and Modbus servers, which receive this object to reach the tags. close
 * tears everything down once and releases the latch that main waits on. start must run before
 * getPort, and close may run from any thread, including the shutdown hook.
 */
package com.norsavia.memdb.server;

import com.norsavia.common.Data;
import com.norsavia.common.PlatformSettings;
import com.norsavia.common.TagInfo;
import com.norsavia.memdb.modbus.ModbusServer;
import com.norsavia.memdb.modbus.ModbusServerConfig;
import com.norsavia.memdb.opcserver.GriffinOpcUaServer;
import com.norsavia.memdb.opcserver.UaServerConfig;
import com.norsavia.utils.InvalidArgumentException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The in-memory tag database. It keeps tag groups, serves the memdb.client protocol on a loopback
 * port, keeps one HistoricalTableServer per application, and starts the OPC UA and Modbus servers
 * when their saved configs enable them.
 * <p>
 * Settings (system properties): griffin.memdb.port (client port, default 4560) and
 * griffin.memdb.bindAddress (address of the OPC UA and Modbus servers, default 127.0.0.1).
 */
public class MemDBServer implements AutoCloseable {

	public static final String PORT_PROPERTY = "griffin.memdb.port";
	public static final int DEFAULT_PORT = 4560;
	public static final String BIND_ADDRESS_PROPERTY = "griffin.memdb.bindAddress";
	public static final String DEFAULT_BIND_ADDRESS = "127.0.0.1";

	/** Client calls: a request is an Object[] of the call code and its arguments. */
	public static final int CALL_READ = 1;
	public static final int CALL_WRITE = 2;
	public static final int CALL_CREATE_TAGS = 3;
	public static final int CALL_GET_GROUPS = 4;
	public static final int CALL_GET_TAGS = 5;
	/**
	 * Historical calls carry the application name as their first argument, and it picks the
	 * HistoricalTableServer.
	 */
	public static final int CALL_HIST_READ_BY_TIME = 10;
	public static final int CALL_HIST_READ_BY_ROWS = 11;
	public static final int CALL_HIST_CREATE_OR_UPDATE = 12;
	public static final int CALL_HIST_GET_TAGS = 13;
	public static final int CALL_HIST_APPEND = 14;
	public static final int CALL_HIST_CLEAR = 15;

	private final int requestedPort;
	private final Logger logger;
	/**
	 * Maps group names to groups; entries are added on demand and never removed, so a TagGroup
	 * once handed out stays the live one for its name.
	 */
	private final ConcurrentHashMap<String, TagGroup> groups = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<String, HistoricalTableServer> histServers = new ConcurrentHashMap<>();
	/**
	 * Copy-on-write so that close can iterate while handler threads remove themselves.
	 */
	private final List<MemDBClientHandler> handlers = new CopyOnWriteArrayList<>();
	/**
	 * Counted down once, at the end of close; it both marks the server as closed and releases
	 * waitUntilClosed.
	 */
	private final CountDownLatch closed = new CountDownLatch(1);

	private ServerSocket serverSocket;
	private GriffinOpcUaServer opcUaServer;
	private ModbusServer modbusServer;

	/**
	 * @param port the client port on 127.0.0.1; 0 picks a free one
	 */
	public MemDBServer(int port, Logger logger) {
		this.requestedPort = port;
		this.logger = logger;
	}

	/**
	 * The client port from griffin.memdb.port, else 4560.
	 */
	public static int getConfiguredPort() {
		// Integer.getInteger also falls back to 4560 when the property is set but is not a number.
		return Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
	}

	/**
	 * The address the OPC UA and Modbus servers bind to, from griffin.memdb.bindAddress.
	 */
	public static String getServerBindAddress() {
		return System.getProperty(BIND_ADDRESS_PROPERTY, DEFAULT_BIND_ADDRESS);
	}

	/**
	 * Opens the client port, then starts the OPC UA and Modbus servers whose saved configs are
	 * enabled (a failure there is logged, the tag database keeps running).
	 */
	public synchronized void start() throws IOException {
		// Backlog 50, bound to loopback only, so only local processes reach the client protocol
		// whatever the bind-address property says.
		serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
		// A daemon thread never keeps the JVM alive; main stays alive by waiting on the latch
		// instead.
		Thread acceptThread = new Thread(this::acceptConnections, "MemDB accept");
		acceptThread.setDaemon(true);
		acceptThread.start();
		logger.info("MemDB server listening on {}:{}", serverSocket.getInetAddress().getHostAddress(), getPort());
		startOpcUaServer();
		startModbusServer();
	}

	/**
	 * Valid only after start; when the requested port was 0 it reports the port the system picked.
	 */
	public int getPort() {
		return serverSocket.getLocalPort();
	}

	private void startOpcUaServer() {
		try {
			UaServerConfig config = UaServerConfig.loadConfig();
			// A disabled config leaves opcUaServer null, as does a missing file.
			if (!config.isEnable())
				return;
			opcUaServer = new GriffinOpcUaServer(this, config, logger);
			opcUaServer.startup();
		} catch (FileNotFoundException ex) {
			logger.info("No OPC UA server config saved");
		} catch (Exception | LinkageError ex) {
			// LinkageError is caught too, so OPC UA library classes that are missing or
			// incompatible only disable that server and do not abort start.
			logger.error("OPC UA server not started", ex);
			// Reset so that a server whose startup threw is never returned by getOpcUaServer or
			// shut down by close.
			opcUaServer = null;
		}
	}

	private void startModbusServer() {
		try {
			ModbusServerConfig config = ModbusServerConfig.loadConfig();
			if (!config.isEnable())
				return;
			modbusServer = new ModbusServer(this, config, logger);
			modbusServer.start();
		} catch (FileNotFoundException ex) {
			logger.info("No Modbus server config saved");
		} catch (Exception ex) {
			logger.error("Modbus server not started", ex);
			modbusServer = null;
		}
	}

	/** The running OPC UA server, or null. */
	public GriffinOpcUaServer getOpcUaServer() {
		return opcUaServer;
	}

	/** The running Modbus server, or null. */
	public ModbusServer getModbusServer() {
		return modbusServer;
	}

	private void acceptConnections() {
		// Loops until close closes the socket; accept then throws, and the isClosed check keeps
		// that expected exception out of the log.
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				MemDBClientHandler handler = new MemDBClientHandler(this, socket, logger);
				// Registered before its thread starts, so the handler is already in the list
				// whenever its own handlerClosed can run.
				handlers.add(handler);
				Thread thread = new Thread(handler, "MemDB client " + socket.getPort());
				thread.setDaemon(true);
				thread.start();
			} catch (IOException ex) {
				if (!serverSocket.isClosed())
					logger.error("MemDB client connection failed", ex);
			}
		}
	}

	void handlerClosed(MemDBClientHandler handler) {
		handlers.remove(handler);
	}

	/**
	 * Stops the servers, closes the client connections and the historical databases.
	 */
	@Override
	public synchronized void close() {
		// A second call, such as the shutdown hook after an explicit close, returns at once;
		// synchronized keeps two calls from overlapping.
		if (closed.getCount() == 0)
			return;
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException ex) {
			// closed already
		}
		// Closing each socket makes that handler's blocked read fail, and the handler then removes
		// itself; the iteration runs over a snapshot.
		for (MemDBClientHandler handler : handlers)
			handler.close();
		if (opcUaServer != null)
			opcUaServer.shutdown();
		if (modbusServer != null)
			modbusServer.close();
		for (HistoricalTableServer server : histServers.values()) {
			try {
				server.close();
			} catch (Exception ex) {
				logger.error("Error closing historical database", ex);
			}
		}
		histServers.clear();
		logger.info("MemDB server stopped");
		// Released last, so waitUntilClosed returns only after every server and database has been
		// closed.
		closed.countDown();
	}

	public void waitUntilClosed() throws InterruptedException {
		closed.await();
	}

	/**
	 * The group; when absent, a new one if createIfMissing, else null.
	 */
	public TagGroup getTagGroup(String group, boolean createIfMissing) {
		// computeIfAbsent is atomic, so concurrent first writes to one group share a single
		// TagGroup.
		if (createIfMissing)
			return groups.computeIfAbsent(group, TagGroup::new);
		return groups.get(group);
	}

	/** The group names, sorted. */
	public String[] getTagGroupNames() {
		return groups.keySet().stream().sorted().toArray(String[]::new);
	}

	/**
	 * One value per tag, in order; an unknown tag gives a bad value.
	 */
	public Data[] readValues(String group, String[] tags) {
		TagGroup tagGroup = getTagGroup(group, false);
		Data[] values = new Data[tags.length];
		for (int i = 0; i < tags.length; i++) {
			// Without the group every entry is a fresh Data, and a missing tag does not fail the
			// others: for tags {a, x} with only a present the result is {a's value, new Data()}.
			TagValue tag = tagGroup == null ? null : tagGroup.getTagValue(tags[i]);
			values[i] = tag == null ? new Data() : tag.getValue();
		}
		return values;
	}

	/**
	 * Writes the values, creating missing groups and tags. All other tags are written when some
	 * are refused.
	 * @throws InvalidArgumentException naming the tags refused (a good value of another type than
	 * the tag's), or when the arrays differ in length
	 */
	public void writeValues(String group, String[] tags, Data[] values) throws InvalidArgumentException {
		// Checked before any write, so a length mismatch writes nothing.
		if (tags.length != values.length)
			throw new InvalidArgumentException(tags.length + " tags but " + values.length + " values");
		TagGroup tagGroup = getTagGroup(group, true);
		StringBuilder errors = new StringBuilder();
		for (int i = 0; i < tags.length; i++) {
			try {
				tagGroup.getOrCreateTagValue(tags[i]).setValue(values[i]);
			} catch (InvalidArgumentException ex) {
				// Refusals are joined with "; ", so two refused tags give one message naming both,
				// and the loop still writes the remaining tags.
				errors.append(errors.length() > 0 ? "; " : "").append(ex.getMessage());
			}
		}
		if (errors.length() > 0)
			throw new InvalidArgumentException(errors.toString());
	}

	/**
	 * Creates the tags, or sets type, valid period and description of existing ones.
	 */
	public void createTags(String group, TagInfo[] tags) {
		// An existing tag keeps its current value even when update gives it a type that value does
		// not have.
		TagGroup tagGroup = getTagGroup(group, true);
		for (TagInfo tag : tags)
			tagGroup.getOrCreateTagValue(tag.getTagName()).update(tag);
	}

	/** The tags of a group (empty for an unknown group). */
	public TagInfo[] getTagInfos(String group) {
		TagGroup tagGroup = getTagGroup(group, false);
		if (tagGroup == null)
			return new TagInfo[0];
		List<TagInfo> infos = new ArrayList<>();
		// Names come sorted and tags are never removed, so every listed name has a TagValue here.
		for (String name : tagGroup.getTagNames())
			infos.add(tagGroup.getTagValue(name).getTagInfo(group));
		return infos.toArray(new TagInfo[0]);
	}

	/**
	 * The historical table server of an application, created on first use.
	 */
	public HistoricalTableServer getHistoricalTableServer(String appName) {
		// The factory runs at most once per name, so every caller, including concurrent handlers,
		// gets the same instance to lock on.
		return histServers.computeIfAbsent(appName, name -> new HistoricalTableServer(name, logger));
	}

	/**
	 * Starts the server on the configured port and runs until the process is stopped.
	 */
	public static void main(String[] args) throws Exception {
		System.setProperty("griffin.logfile", new File(PlatformSettings.GetLogDirectory(), "MemDBServer.log").getPath());
		Logger logger = LogManager.getLogger("MemDBServer");
		MemDBServer server = new MemDBServer(getConfiguredPort(), logger);
		server.start();
		// The hook closes the server when the JVM stops, and close also releases waitUntilClosed
		// below.
		Runtime.getRuntime().addShutdownHook(new Thread(server::close));
		server.waitUntilClosed();
		LogManager.shutdown();
	}
}
