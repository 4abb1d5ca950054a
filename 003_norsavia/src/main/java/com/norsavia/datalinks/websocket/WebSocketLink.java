/*
 * Keeps the latest value of each configured JSON field that a WebSocket server pushes, so the
 * polling read cycle can answer without waiting on the network. connect opens the socket, sends
 * the connect message and starts the pinger. The Listener assembles text or binary fragments into
 * whole messages and hands them to messageReceived, which walks each mapped path with find and
 * converts the match with toData into the shared values map. readTags reconnects when needed and
 * copies the stored values out by tag name. closeLink, a server close and a connection error all
 * empty the map, so reads stay bad until fresh messages arrive.
 */
package com.norsavia.datalinks.websocket;

import com.norsavia.common.Data;
import com.norsavia.datalinks.AbstractDataLink;
import com.norsavia.datalinks.LinkTagInfo;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads the fields of the JSON messages that a WebSocket server sends. It connects to the server
 * URL (ws:// or wss://) within the timeout, sends the connect message once connected, and pings
 * every ping interval. Each field found in a message is kept as its tag's value, with the time it
 * came; a read gives the values kept (a field not received yet reads bad). A lost connection
 * makes the values bad and the next read connects again. The link only reads.
 * <p>
 * Per-message deflate is not offered: the JDK client has no extensions, so the messages come
 * uncompressed.
 */
public class WebSocketLink extends AbstractDataLink {

	private final WebSocketLinkConfig linkConfig;
	/**
	 * Keyed by field path, written on the client's listener threads and read by readTags; a
	 * concurrent map lets both run without taking the link's lock.
	 */
	private final ConcurrentHashMap<String, Data> values = new ConcurrentHashMap<String, Data>();
	/**
	 * Volatile because onClose and onError compare against it without the link's lock.
	 */
	private volatile WebSocket webSocket;
	/**
	 * Created per connection and shut down by closeLink; it stays null when the ping interval is 0
	 * or less.
	 */
	private ScheduledExecutorService pinger;

	public WebSocketLink(WebSocketLinkConfig linkConfig) {
		super(linkConfig);
		this.linkConfig = linkConfig;
	}

	/**
	 * Connects; a server that cannot be reached is tried again by the read cycles.
	 */
	@Override
	public synchronized void initLink() {
		if (linkConfig.isPerMessageDeflate())
			logger.info("Per-message deflate is not offered; the messages come uncompressed");
		// A failure here is only logged, because readTags calls connect on every cycle, so the
		// link still starts while the server is down.
		try {
			connect();
		} catch (Exception ex) {
			logger.warn("Cannot connect to {}: {}", linkConfig.getServerURL(), ex.toString());
		}
	}

	/**
	 * A socket counts as open only while both directions are open, so a half-closed one makes
	 * connect rebuild it.
	 */
	private boolean isOpen() {
		// Reads the volatile field once so that all three checks look at the same socket.
		WebSocket ws = webSocket;
		return ws != null && !ws.isInputClosed() && !ws.isOutputClosed();
	}

	private synchronized void connect() throws Exception {
		// Runs on every read, so an already open socket returns here at once.
		if (isOpen())
			return;
		// Stops any old pinger and aborts any half-closed socket before a new one is built, so two
		// pingers never run; this also empties the values.
		closeLink();
		// Values of 0 or less become 1 second, for example -5 gives 1, because the HttpClient
		// builder rejects a non-positive connect timeout.
		int timeout = Math.max(1, linkConfig.getTimeoutSeconds());
		HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(timeout)).build();
		// The same timeout bounds the handshake and the wait on its future; a TimeoutException or
		// a bad URL propagates to initLink (logged) or readTags (read fails).
		WebSocket ws = client.newWebSocketBuilder().connectTimeout(Duration.ofSeconds(timeout))
				.buildAsync(URI.create(linkConfig.getServerURL().trim()), new Listener()).get(timeout, TimeUnit.SECONDS);
		// Set only after the handshake completes, so isOpen stays false while connecting.
		webSocket = ws;
		logger.info("Connected to {}", linkConfig.getServerURL());
		String connectMessage = linkConfig.getConnectMessage();
		// A null or empty connect message sends nothing.
		if (connectMessage != null && !connectMessage.isEmpty())
			ws.sendText(connectMessage, true).get(timeout, TimeUnit.SECONDS);
		int pingInterval = linkConfig.getPingIntervalSeconds();
		if (pingInterval > 0) {
			// A daemon thread, so a pinger that was never shut down does not keep the JVM alive.
			pinger = Executors.newSingleThreadScheduledExecutor(runnable -> {
				Thread thread = new Thread(runnable, "WebSocket ping");
				thread.setDaemon(true);
				return thread;
			});
			// The task captures this connection's socket, so it pings that socket only; with an
			// interval of 30 the pings go out at 30 s, 60 s and so on.
			pinger.scheduleAtFixedRate(() -> {
				try {
					// scheduleAtFixedRate stops all later runs once a run throws, so thrown
					// exceptions are caught and logged here.
					ws.sendPing(ByteBuffer.allocate(0));
				} catch (RuntimeException ex) {
					logger.warn("Ping failed: {}", ex.toString());
				}
			}, pingInterval, pingInterval, TimeUnit.SECONDS);
		}
	}

	@Override
	protected synchronized Data[] readTags(LinkTagInfo[] tags) throws Exception {
		// If connecting fails, this cycle's read throws and the next cycle tries again.
		connect();
		Data[] result = new Data[tags.length];
		for (int i = 0; i < tags.length; i++) {
			Data value = values.get(tags[i].getLinkTagName());
			// A field not received since connecting or since the map was cleared has no entry and
			// reads as new Data(), the bad value.
			result[i] = value == null ? new Data() : new Data(value);
		}
		return result;
	}

	@Override
	protected synchronized HashMap<String, Data> writeTags(LinkTagInfo[] tags, Data[] values) throws Exception {
		// Nothing is sent to the server; an empty map is returned.
		logger.error("The WebSocket link only reads: {} write tags not written", tags.length);
		return new HashMap<String, Data>();
	}

	@Override
	public synchronized void closeLink() {
		// The pinger is stopped before the socket closes, so no ping goes to a closing socket.
		if (pinger != null)
			pinger.shutdownNow();
		pinger = null;
		WebSocket ws = webSocket;
		// Cleared before closing, so the onClose and onError callbacks for this socket no longer
		// match the field.
		webSocket = null;
		if (ws != null) {
			try {
				// Waits at most 2 seconds for the close handshake; any failure is ignored and
				// abort drops the socket either way.
				ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(2, TimeUnit.SECONDS);
			} catch (Exception ex) {
				// closed already
			}
			ws.abort();
		}
		// Old values are removed so that none survive into the next connection.
		values.clear();
		super.closeLink();
	}

	/**
	 * Keeps the value of each mapped field found in the message.
	 */
	void messageReceived(String message) {
		Object json;
		try {
			// Only the first JSON value of the message is read; it may be an object, an array or a
			// scalar.
			json = new JSONTokener(message).nextValue();
		} catch (RuntimeException ex) {
			logger.warn("Message is not JSON: {}", ex.getMessage());
			return;
		}
		// All fields of one message share one timestamp.
		long now = System.currentTimeMillis();
		for (MessageFieldInfo field : linkConfig.getMappings()) {
			Object value = find(json, field.getFieldPath());
			// A field missing from this message keeps its earlier value, for example {"a":1} with
			// paths a and b updates only a. The value is stored under the field path, and readTags
			// looks it up by link tag name, so the two must match.
			if (value != null)
				values.put(field.getFieldPath(), toData(value, field.getDataType(), now));
		}
	}

	/**
	 * The value at a field path (see MessageFieldInfo), JSONObject.NULL for a JSON null, or null
	 * when the message has no such field.
	 */
	static Object find(Object json, String path) {
		// A null or blank path never matches a field.
		if (path == null || path.trim().isEmpty())
			return null;
		// An optional "$." prefix is dropped, so "$.a.b" and "a.b" address the same field.
		String fieldPath = path.trim().startsWith("$.") ? path.trim().substring(2) : path.trim();
		Object node = json;
		// For example "data.items[2].v" on {"data":{"items":[1,2,{"v":5}]}} steps through data,
		// items, element 2 and v, and gives 5.
		for (String part : fieldPath.split("\\.")) {
			int bracket = part.indexOf('[');
			String name = bracket < 0 ? part : part.substring(0, bracket);
			// A part that starts with a bracket, such as "[0]", indexes the current node itself,
			// so "[0].x" reads x of a top-level array's first element.
			if (!name.isEmpty()) {
				if (!(node instanceof JSONObject) || !((JSONObject) node).has(name))
					return null;
				node = ((JSONObject) node).get(name);
			}
			// Several brackets in one part step into nested arrays, for example "m[1][0]" takes
			// element 1 and then its element 0.
			while (bracket >= 0) {
				int close = part.indexOf(']', bracket);
				if (close < 0 || !(node instanceof JSONArray))
					return null;
				int index;
				try {
					// An index that is not a whole number, such as "[x]" or "[]", means the field
					// is not found.
					index = Integer.parseInt(part.substring(bracket + 1, close).trim());
				} catch (NumberFormatException ex) {
					return null;
				}
				JSONArray array = (JSONArray) node;
				if (index < 0 || index >= array.length())
					return null;
				node = array.get(index);
				bracket = part.indexOf('[', close);
			}
		}
		return node;
	}

	/**
	 * A JSON value as a good Data of the data type (0 number, 1 number array, 2 string, 3 string
	 * array), or bad when it is null or, for numbers, not a number. True and false are 1 and 0; a
	 * single value for an array type gives an array of one.
	 */
	static Data toData(Object value, int dataType, long time) {
		// A missing field and a JSON null both give the bad value.
		if (value == null || value == JSONObject.NULL)
			return new Data(time, -99999.0, 2);
		switch (dataType) {
		case 0:
			// For example the string "3.5" gives 3.5, true gives 1, and "abc" gives NaN, which
			// turns into bad.
			double number = toNumber(value);
			return Double.isNaN(number) ? new Data(time, -99999.0, 2) : new Data(time, number, 0);
		case 1:
			// A single value is wrapped, so 7 gives [7.0]; an element that is not a number becomes
			// -99999.0 on its own while the array stays good.
			JSONArray numbers = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
			double[] array = new double[numbers.length()];
			for (int i = 0; i < array.length; i++) {
				array[i] = toNumber(numbers.get(i));
				if (Double.isNaN(array[i]))
					array[i] = -99999.0;
			}
			return new Data(time, (byte) 1, array, 0);
		case 2:
			// Any JSON value is kept as its text, for example the number 2 gives "2" and an object
			// gives its JSON text.
			return new Data(time, (byte) 2, value.toString(), 0);
		case 3:
			JSONArray strings = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
			String[] texts = new String[strings.length()];
			for (int i = 0; i < texts.length; i++)
				texts[i] = strings.isNull(i) ? null : strings.get(i).toString();
			return new Data(time, (byte) 3, texts, 0);
		default:
			return new Data(time, -99999.0, 2);
		}
	}

	/** NaN when the value is not a number. */
	private static double toNumber(Object value) {
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean) value) ? 1.0 : 0.0;
		if (value instanceof String) {
			try {
				// Trimmed so that " 12 " parses; the text "NaN" parses to NaN and so also counts
				// as not a number.
				return Double.parseDouble(((String) value).trim());
			} catch (NumberFormatException ex) {
				return Double.NaN;
			}
		}
		return Double.NaN;
	}

	/**
	 * Collects a message's parts; a binary message is taken as UTF-8 text.
	 */
	private class Listener implements WebSocket.Listener {
		/**
		 * Fragments build up until the last one arrives; request(1) lets only one message through
		 * at a time, so one buffer of each kind is enough.
		 */
		private final StringBuilder text = new StringBuilder();
		private final ByteArrayOutputStream binary = new ByteArrayOutputStream();

		@Override
		public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
			text.append(data);
			if (last) {
				String message = text.toString();
				text.setLength(0);
				messageReceived(message);
			}
			// Asks for the next fragment; without this call the client delivers nothing more.
			// Returning null lets the client reuse the data at once.
			ws.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
			// The bytes are copied out first because the client may reuse the buffer as soon as
			// this method returns.
			byte[] bytes = new byte[data.remaining()];
			data.get(bytes);
			binary.write(bytes, 0, bytes.length);
			if (last) {
				String message = new String(binary.toByteArray(), StandardCharsets.UTF_8);
				binary.reset();
				messageReceived(message);
			}
			ws.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
			logger.warn("The server closed the connection: {} {}", statusCode, reason);
			// Clears only when the closing socket is still the current one, so an old socket
			// closing cannot wipe values that a newer connection received.
			if (ws == webSocket)
				values.clear();
			return null;
		}

		@Override
		public void onError(WebSocket ws, Throwable error) {
			logger.error("Connection lost: {}", error.toString());
			if (ws == webSocket)
				values.clear();
		}
	}
}
