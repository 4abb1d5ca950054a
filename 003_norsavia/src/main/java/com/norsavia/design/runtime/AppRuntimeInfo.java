/*
 * Carries the two port numbers, data then log, and converts them to and from an 8-byte form.
 * toByteArray writes each as a big-endian int through DataOutputStream, and the byte-array
 * constructor reads them back in the same order.
 */
package com.norsavia.design.runtime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The ports a running app serves on 127.0.0.1, as registered with the process manager. A port of
 * 0 is not served.
 */
public class AppRuntimeInfo {
	private final int dataSocket;
	private final int logSocket;

	public AppRuntimeInfo(int dataSocket, int logSocket) {
		this.dataSocket = dataSocket;
		this.logSocket = logSocket;
	}

	/**
	 * Fewer than 8 bytes make readInt throw EOFException; bytes past the eighth are ignored.
	 */
	public AppRuntimeInfo(byte[] data) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		dataSocket = in.readInt();
		logSocket = in.readInt();
	}

	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(dataSocket);
		out.writeInt(logSocket);
		return bytes.toByteArray();
	}

	public int getDataSocket() {
		return dataSocket;
	}

	public int getLogSocket() {
		return logSocket;
	}
}
