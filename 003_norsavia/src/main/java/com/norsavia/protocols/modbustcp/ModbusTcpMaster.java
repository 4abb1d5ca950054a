/*
 * Speaks Modbus TCP to one slave. Each public read or write builds a request PDU (function code,
 * then a 16-bit address and a count or value). transact wraps the PDU in the 7-byte MBAP header,
 * sends it and reads frames until one carries the same transaction id. readBits, readStatus and
 * readRegisters then check the response's byte count and unpack bits or copy register bytes.
 * transact and the connection methods synchronize on the instance, so requests from several
 * threads are serialized over the one socket.
 */
package com.norsavia.protocols.modbustcp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Modbus TCP master on one socket. Requests are sent one at a time; a response with an older
 * transaction id (left over from a timed-out request) is skipped. An I/O error closes the socket,
 * so the caller must connect again.
 */
public class ModbusTcpMaster implements IModbusLink {

	public static final int FC_READ_COILS = 1;
	public static final int FC_READ_DISCRETE_INPUTS = 2;
	public static final int FC_READ_HOLDING_REGISTERS = 3;
	public static final int FC_READ_INPUT_REGISTERS = 4;
	public static final int FC_WRITE_SINGLE_COIL = 5;
	public static final int FC_WRITE_SINGLE_REGISTER = 6;
	public static final int FC_WRITE_MULTIPLE_COILS = 15;
	public static final int FC_WRITE_MULTIPLE_REGISTERS = 16;
	/** Project-specific (user function code range): good/stale flags of coils. */
	public static final int FC_READ_COIL_STATUS = 65;
	/** Project-specific (user function code range): good/stale flags of registers. */
	public static final int FC_READ_REGISTER_STATUS = 66;

	private final String host;
	private final int port;
	/**
	 * Sent as the last header byte of every request.
	 */
	private final byte unitId;
	/**
	 * Used both as the connect timeout and as the read timeout for every response.
	 */
	private final int timeoutMs;

	private Socket socket;
	private DataInputStream in;
	private OutputStream out;
	/**
	 * Last transaction id used; transact keeps it within 16 bits.
	 */
	private int transactionId = 0;

	public ModbusTcpMaster(String host, int port, byte unitId, int timeoutMs) {
		this.host = host;
		this.port = port;
		this.unitId = unitId;
		this.timeoutMs = timeoutMs;
	}

	/**
	 * Opens the connection; an open one is closed first.
	 */
	@Override
	public synchronized void connect() throws IOException {
		// The previous socket is always closed first. The field socket is assigned only after all
		// setup succeeded, so on failure isConnected is false and transact refuses to send.
		disconnect();
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), timeoutMs);
			// This read timeout bounds each blocking read in transact, where the resulting
			// SocketTimeoutException, an IOException, closes the connection.
			s.setSoTimeout(timeoutMs);
			// Disables Nagle's algorithm so each small request frame is sent at once instead of
			// being held back.
			s.setTcpNoDelay(true);
			in = new DataInputStream(s.getInputStream());
			out = s.getOutputStream();
		} catch (IOException ex) {
			s.close();
			throw ex;
		}
		socket = s;
	}

	@Override
	public synchronized void disconnect() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ex) {
				// closed anyway
			}
		}
		socket = null;
	}

	public synchronized boolean isConnected() {
		return socket != null;
	}

	@Override
	public boolean isSlaveLocalhost() {
		try {
			InetAddress address = InetAddress.getByName(host);
			// True for loopback names such as localhost and for the machine's own resolved
			// address; a host that cannot be resolved counts as remote.
			return address.isLoopbackAddress() || address.equals(InetAddress.getLocalHost());
		} catch (IOException ex) {
			return false;
		}
	}

	@Override
	public boolean[] readCoil(int address, int count) throws IOException, ModbusException {
		return readBits(FC_READ_COILS, address, count);
	}

	@Override
	public boolean[] readDiscreteInput(int address, int count) throws IOException, ModbusException {
		return readBits(FC_READ_DISCRETE_INPUTS, address, count);
	}

	@Override
	public byte[] readHoldingRegister(int address, int count) throws IOException, ModbusException {
		return readRegisters(FC_READ_HOLDING_REGISTERS, address, count);
	}

	@Override
	public byte[] readInputRegister(int address, int count) throws IOException, ModbusException {
		return readRegisters(FC_READ_INPUT_REGISTERS, address, count);
	}

	@Override
	public boolean[] readCoilStatus(int address, int count, int validPeriodSecs) throws IOException, ModbusException {
		return readStatus(FC_READ_COIL_STATUS, address, count, validPeriodSecs);
	}

	@Override
	public boolean[] readHoldingRegisterStatus(int address, int count, int validPeriodSecs) throws IOException, ModbusException {
		return readStatus(FC_READ_REGISTER_STATUS, address, count, validPeriodSecs);
	}

	@Override
	public void writeCoil(int address, boolean[] values) throws IOException, ModbusException {
		if (values.length == 1) {
			byte[] pdu = new byte[5];
			pdu[0] = FC_WRITE_SINGLE_COIL;
			ModbusDataUtils.unsignedShortToBytes(address, pdu, 1);
			// FC05 encodes on as FF 00 and off as 00 00.
			ModbusDataUtils.unsignedShortToBytes(values[0] ? 0xFF00 : 0x0000, pdu, 3);
			transact(pdu);
			return;
		}
		// Coils are packed 8 per byte, rounded up, e.g. 10 coils need 2 bytes.
		int byteCount = (values.length + 7) / 8;
		byte[] pdu = new byte[6 + byteCount];
		pdu[0] = FC_WRITE_MULTIPLE_COILS;
		ModbusDataUtils.unsignedShortToBytes(address, pdu, 1);
		ModbusDataUtils.unsignedShortToBytes(values.length, pdu, 3);
		pdu[5] = (byte) byteCount;
		for (int i = 0; i < values.length; i++) {
			// Coil i goes to bit i % 8 of data byte i / 8, least significant bit first, e.g. coil
			// 9 sets bit 1 of the second byte.
			if (values[i])
				pdu[6 + i / 8] |= (byte) (1 << (i % 8));
		}
		transact(pdu);
	}

	@Override
	public void writeHoldingregister(int address, byte[] data) throws IOException, ModbusException {
		// Exactly one register is sent with FC06, its two bytes being the value.
		if (data.length == 2) {
			byte[] pdu = new byte[5];
			pdu[0] = FC_WRITE_SINGLE_REGISTER;
			ModbusDataUtils.unsignedShortToBytes(address, pdu, 1);
			pdu[3] = data[0];
			pdu[4] = data[1];
			transact(pdu);
			return;
		}
		// Empty or odd-length data cannot be split into 2-byte registers.
		if (data.length == 0 || data.length % 2 != 0)
			throw new IllegalArgumentException("Register data must be a whole number of registers");
		byte[] pdu = new byte[6 + data.length];
		pdu[0] = FC_WRITE_MULTIPLE_REGISTERS;
		ModbusDataUtils.unsignedShortToBytes(address, pdu, 1);
		ModbusDataUtils.unsignedShortToBytes(data.length / 2, pdu, 3);
		// E.g. 6 bytes are sent as a register count of 3 and a byte count of 6.
		pdu[5] = (byte) data.length;
		System.arraycopy(data, 0, pdu, 6, data.length);
		transact(pdu);
	}

	private boolean[] readBits(int function, int address, int count) throws IOException, ModbusException {
		byte[] pdu = new byte[5];
		pdu[0] = (byte) function;
		ModbusDataUtils.unsignedShortToBytes(address, pdu, 1);
		ModbusDataUtils.unsignedShortToBytes(count, pdu, 3);
		return unpackBits(transact(pdu), count);
	}

	private boolean[] readStatus(int function, int address, int count, int validPeriodSecs) throws IOException, ModbusException {
		byte[] pdu = new byte[7];
		pdu[0] = (byte) function;
		ModbusDataUtils.unsignedShortToBytes(address, pdu, 1);
		ModbusDataUtils.unsignedShortToBytes(count, pdu, 3);
		// The validity period follows address and count, making this request PDU 7 bytes instead
		// of the 5 of a standard read.
		ModbusDataUtils.unsignedShortToBytes(validPeriodSecs, pdu, 5);
		return unpackBits(transact(pdu), count);
	}

	private byte[] readRegisters(int function, int address, int count) throws IOException, ModbusException {
		byte[] pdu = new byte[5];
		pdu[0] = (byte) function;
		ModbusDataUtils.unsignedShortToBytes(address, pdu, 1);
		ModbusDataUtils.unsignedShortToBytes(count, pdu, 3);
		byte[] response = transact(pdu);
		// response[1] is the byte count after the function code. It must be exactly 2 per
		// requested register, and the PDU must really hold that many bytes, e.g. 3 registers need
		// a byte count of 6 and a PDU of at least 8 bytes.
		int byteCount = response[1] & 0xFF;
		if (byteCount != count * 2 || response.length < 2 + byteCount)
			throw new IOException("Modbus response has " + byteCount + " bytes for " + count + " registers");
		byte[] data = new byte[byteCount];
		System.arraycopy(response, 2, data, 0, byteCount);
		return data;
	}

	private static boolean[] unpackBits(byte[] response, int count) throws IOException {
		int byteCount = response[1] & 0xFF;
		// Accepts any byte count at least the packed size, e.g. 2 for 10 bits; bits are read least
		// significant first within each byte, the same order writeCoil uses.
		if (byteCount < (count + 7) / 8 || response.length < 2 + byteCount)
			throw new IOException("Modbus response has " + byteCount + " bytes for " + count + " bits");
		boolean[] values = new boolean[count];
		for (int i = 0; i < count; i++)
			values[i] = (response[2 + i / 8] & (1 << (i % 8))) != 0;
		return values;
	}

	/**
	 * Sends one request PDU and returns the response PDU (function code first).
	 */
	private synchronized byte[] transact(byte[] pdu) throws IOException, ModbusException {
		// Fails at once when not connected, which includes every call after an earlier I/O error
		// has disconnected.
		if (socket == null)
			throw new IOException("Not connected to Modbus slave " + host + ":" + port);
		try {
			// Ids wrap at 16 bits, e.g. the one after 65535 is 0.
			int tid = transactionId = (transactionId + 1) & 0xFFFF;
			// Header layout: transaction id in bytes 0-1, protocol id 0 in bytes 2-3 (left zero by
			// the new array), length in bytes 4-5 counting the unit id plus the PDU, and unit id
			// in byte 6.
			byte[] frame = new byte[7 + pdu.length];
			ModbusDataUtils.unsignedShortToBytes(tid, frame, 0);
			ModbusDataUtils.unsignedShortToBytes(pdu.length + 1, frame, 4);
			frame[6] = unitId;
			System.arraycopy(pdu, 0, frame, 7, pdu.length);
			out.write(frame);
			out.flush();
			while (true) {
				byte[] header = new byte[7];
				in.readFully(header);
				// The length counts the unit id plus the PDU, so the PDU read next is length - 1
				// bytes; a length below 2 would leave no function code.
				int length = ModbusDataUtils.bytesToUnsignedShort(new byte[] { header[4], header[5] });
				if (length < 2 || length > 254)
					throw new IOException("Invalid Modbus frame length " + length);
				byte[] response = new byte[length - 1];
				in.readFully(response);
				// A frame with another id, such as a late answer to a request that timed out, is
				// read in full and dropped, so the stream stays aligned on frame boundaries.
				if (ModbusDataUtils.bytesToUnsignedShort(header) != tid)
					continue;
				// The high bit marks an exception response, so the function code is compared with
				// that bit masked off.
				if ((response[0] & 0x7F) != pdu[0])
					throw new IOException("Modbus response for function " + (response[0] & 0x7F) + " to request " + pdu[0]);
				if ((response[0] & 0x80) != 0)
					throw new ModbusException(response[1] & 0xFF, "Modbus exception " + (response[1] & 0xFF) + " for function " + pdu[0]);
				return response;
			}
		} catch (IOException ex) {
			disconnect();
			throw ex;
		}
	}
}
