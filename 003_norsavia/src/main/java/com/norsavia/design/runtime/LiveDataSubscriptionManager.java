/*
 * One manager per canonical app file, shared through getInstance. subscribe and unsubscribe change
 * the subscriber map under the instance lock, then call reconnect, which closes the current socket
 * so the daemon thread in run takes a new snapshot of the map and connects again with the new
 * subscriptions. receive sends call type 4, waits for an acknowledgement byte, sends one merged
 * variable list per thread, then loops reading cycles and acknowledging each one. The thread ends
 * when it finds the map empty.
 */
package com.norsavia.design.runtime;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.runtime.data.ILiveData;
import com.norsavia.rtengine.livedata.StreamUtils;
import com.norsavia.rtengine.remote.AppCall;
import com.norsavia.rtengine.remote.AppEngineRemoteInterface;
import com.norsavia.rtengine.remote.LiveDataPublisher;

/**
 * The client of live-data subscriptions (call type 4) of one app. While it has subscribers it
 * keeps a connection to the running app (waiting for it to start), sends the subscriptions of all
 * of them, and hands each subscriber its variables after every cycle of their thread.
 */
public class LiveDataSubscriptionManager {
	/**
	 * Guarded by the class lock that getInstance takes.
	 */
	private static final Map<File, LiveDataSubscriptionManager> instances = new HashMap<>();
	private final File appFile;
	/**
	 * LinkedHashMap keeps subscribers in subscription order, which is the order their variables
	 * are merged and they are called back.
	 */
	private final Map<ILiveDataSubscriber, LiveDataSubscriptionInfo[]> subscribers = new LinkedHashMap<>();
	private Thread thread;
	/**
	 * volatile because reconnect closes it from a caller's thread while run sets it on the
	 * connection thread.
	 */
	private volatile Socket socket;

	private LiveDataSubscriptionManager(File appFile) {
		this.appFile = appFile;
	}

	public static synchronized LiveDataSubscriptionManager getInstance(File appFile) {
		// Different spellings of the same path map to one key, so every caller for an app shares
		// one manager.
		File app = PlatformSettings.GetCanonicalAppFile(appFile).toPath().toAbsolutePath().normalize().toFile();
		return instances.computeIfAbsent(app, LiveDataSubscriptionManager::new);
	}

	public synchronized void subscribe(LiveDataSubscriptionInfo[] subs, ILiveDataSubscriber subscriber) {
		subscribers.put(subscriber, subs);
		// A subscriber that subscribes again replaces its entry, and the new set goes out on the
		// next connection.
		reconnect();
	}

	public synchronized void unsubscribe(ILiveDataSubscriber subscriber) {
		subscribers.remove(subscriber);
		reconnect();
	}

	/** Drops the connection, so the subscriptions are sent again, and starts the thread if needed. */
	private void reconnect() {
		try {
			// Closing makes the blocked read in receive throw, which drops run into its retry wait
			// and back to the top of its loop.
			if (socket != null)
				socket.close();
		} catch (IOException ex) {
			// closed already
		}
		// thread is cleared by run itself, under the same lock, when the map empties, so at most
		// one connection thread runs.
		if (thread == null && !subscribers.isEmpty()) {
			thread = new Thread(this::run, "LiveData " + appFile.getName());
			thread.setDaemon(true);
			thread.start();
		}
	}

	private void run() {
		while (true) {
			Map<ILiveDataSubscriber, LiveDataSubscriptionInfo[]> current;
			synchronized (this) {
				// Checking and clearing thread under the lock pairs with reconnect: a subscribe
				// after this point sees thread null and starts a new one.
				if (subscribers.isEmpty()) {
					thread = null;
					return;
				}
				// A copy, so the connection works with a fixed set while callers keep changing the
				// map.
				current = new LinkedHashMap<>(subscribers);
			}
			try {
				AppRuntimeInfo info = RuntimeApp.getRemoteInterface(appFile).getApplicationRuntimeInfo();
				if (info == null) {
					// No ports registered means the app is not running; this polls every 2 seconds
					// until it is.
					Thread.sleep(2000);
					continue;
				}
				try (Socket s = new Socket(AppEngineRemoteInterface.APP_SERVER_HOST, info.getDataSocket())) {
					synchronized (this) {
						// The map changed while connecting; continue leaves the try block, closing
						// s, and the loop takes a fresh snapshot.
						if (!current.equals(subscribers))
							continue;
						// Stored only while the snapshot matches, so any reconnect after this
						// point closes this socket.
						socket = s;
					}
					// receive only ends by throwing, for example when the socket is closed or the
					// app stops.
					receive(s, current);
				}
			} catch (Exception ex) {
				try {
					// Any failure, a closed socket included, waits half a second before trying
					// again.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	private void receive(Socket s, Map<ILiveDataSubscriber, LiveDataSubscriptionInfo[]> current) throws Exception {
		ObjectOutputStream call = new ObjectOutputStream(s.getOutputStream());
		// The call names the app by path and asks for service 4; it goes out as a serialized
		// object before the raw byte protocol starts.
		call.writeObject(new AppCall(appFile.getPath(), 4));
		call.flush();
		InputStream in = new BufferedInputStream(s.getInputStream());
		OutputStream out = new BufferedOutputStream(s.getOutputStream());
		// The publisher answers with one acknowledgement byte before anything else.
		if ((byte) StreamUtils.readByte(in) != LiveDataPublisher.ACK_DATA)
			throw new IOException("No acknowledgement from " + appFile);
		// one list of variables per thread, for all subscribers
		Map<String, List<String>> variables = new LinkedHashMap<>();
		for (LiveDataSubscriptionInfo[] subs : current.values()) {
			for (LiveDataSubscriptionInfo sub : subs) {
				// Thread names are lowered so "Main" and "main" share one list, and a variable
				// asked for by several subscribers is sent once.
				List<String> names = variables.computeIfAbsent(sub.getUpdateThread().toLowerCase(), t -> new ArrayList<>());
				for (String name : sub.getVariableNames())
					if (!names.contains(name))
						names.add(name);
			}
		}
		// Wire form of the request: the thread count, then per thread its name, the number of
		// names and each name, strings in UTF-8.
		StreamUtils.writeInt(out, variables.size());
		for (Map.Entry<String, List<String>> entry : variables.entrySet()) {
			StreamUtils.writeString(out, entry.getKey(), StandardCharsets.UTF_8);
			StreamUtils.writeInt(out, entry.getValue().size());
			for (String name : entry.getValue())
				StreamUtils.writeString(out, name, StandardCharsets.UTF_8);
		}
		out.flush();
		while (true) {
			int threads = StreamUtils.readInt(in);
			for (int t = 0; t < threads; t++) {
				String thread = StreamUtils.readString(in, StandardCharsets.UTF_8);
				// Looked up by lowered name; the i-th value of a thread pairs with the i-th name
				// sent for it.
				List<String> names = variables.get(thread.toLowerCase());
				Map<String, LiveValue> values = new HashMap<>();
				int count = StreamUtils.readInt(in);
				for (int i = 0; i < count; i++) {
					LiveValue value = readValue(in, names.get(i));
					values.put(value.name, value);
				}
				// Each subscription of that thread gets an array in its own name order; a name
				// with no received value stays null.
				for (Map.Entry<ILiveDataSubscriber, LiveDataSubscriptionInfo[]> entry : current.entrySet()) {
					for (LiveDataSubscriptionInfo sub : entry.getValue()) {
						if (!sub.getUpdateThread().equalsIgnoreCase(thread))
							continue;
						ILiveData[] data = new ILiveData[sub.getVariableNames().length];
						for (int i = 0; i < data.length; i++)
							data[i] = values.get(sub.getVariableNames()[i]);
						entry.getKey().dataUpdated(thread, data);
					}
				}
			}
			// One acknowledgement byte goes back after each cycle has been handed to the
			// subscribers.
			StreamUtils.writeByte(out, LiveDataPublisher.ACK_DATA);
			out.flush();
		}
	}

	/** Reads one tagged value as LiveDataPublisher writes it. */
	private static LiveValue readValue(InputStream in, String name) throws IOException {
		// Tag 1 reads a double, 2 a string, 3 and 4 a number or string array with its length
		// first, and 5 and 6 a matrix.
		int type = StreamUtils.readByte(in);
		Object value = null;
		switch (type) {
		case 1:
			value = StreamUtils.readDouble(in);
			break;
		case 2:
			value = StreamUtils.readString(in, StandardCharsets.UTF_8);
			break;
		case 3:
		case 4:
			value = readArray(in, type == 3, StreamUtils.readInt(in));
			break;
		case 5:
		case 6:
			int cols = StreamUtils.readInt(in);
			// Matrices come by column: the column count, a row count only when there is at least
			// one column, then each column as an array of that length; 2 columns of 3 rows read 2,
			// 3, then 3 values twice.
			int rows = cols > 0 ? StreamUtils.readInt(in) : 0;
			Object[] matrix = type == 5 ? new double[cols][] : new String[cols][];
			for (int c = 0; c < cols; c++)
				matrix[c] = readArray(in, type == 5, rows);
			value = matrix;
			break;
		default:
			// An unknown tag reads nothing more and yields type 0 with a null value.
			type = 0;
		}
		return new LiveValue(name, type, value);
	}

	private static Object readArray(InputStream in, boolean numbers, int length) throws IOException {
		// Only the array of the wanted kind gets the length; the other stays empty and is not
		// returned.
		double[] doubles = new double[numbers ? length : 0];
		String[] strings = new String[numbers ? 0 : length];
		for (int i = 0; i < length; i++) {
			if (numbers)
				doubles[i] = StreamUtils.readDouble(in);
			else
				strings[i] = StreamUtils.readString(in, StandardCharsets.UTF_8);
		}
		return numbers ? doubles : strings;
	}

	private static final class LiveValue implements ILiveData {
		private final String name;
		private final int type;
		private final Object value;

		LiveValue(String name, int type, Object value) {
			this.name = name;
			this.type = type;
			this.value = value;
		}

		public String getVariableName() {
			return name;
		}

		public int getVariableType() {
			return type;
		}

		public Object getValue() {
			return value;
		}
	}
}
