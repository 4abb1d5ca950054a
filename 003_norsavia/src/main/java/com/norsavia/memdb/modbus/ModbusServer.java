/*
 * Runs a Modbus TCP listener that turns requests into reads and writes of memdb tags. start opens
 * the server socket and an accept thread, and each client socket gets its own thread in serve.
 * serve reads MBAP frames, hands the PDU to process and writes the answer back under the same
 * identifiers. process dispatches to the read, write and status helpers, which look up maps in
 * four address-sorted indices and convert values with encode and decode. close shuts the listener
 * and every client socket, which ends all of these threads.
 */
package com.norsavia.memdb.modbus;

import com.norsavia.common.Data;
import com.norsavia.memdb.server.MemDBServer;
import com.norsavia.memdb.server.TagGroup;
import com.norsavia.memdb.server.TagValue;
import com.norsavia.protocols.modbustcp.ModbusDataUtils;
import com.norsavia.protocols.modbustcp.ModbusTcpMaster;
import com.norsavia.utils.InvalidArgumentException;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Logger;

/**
 * Modbus TCP slave of the memdb: serves the tags mapped in a ModbusServerConfig as coils, discrete
 * inputs, holding registers and input registers (0-based addresses) on
 * MemDBServer.getServerBindAddress() at the configured port. It answers FC01-06, 15 and 16, and
 * the project-specific status requests FC65 (coils, then discrete inputs) and FC66 (holding, then
 * input registers): one flag per address, set when the tag is good and was written within the
 * given period. Unmapped addresses read as 0; a write to an unmapped address gets exception 2, a
 * value the tag refuses exception 4.
 */
public class ModbusServer {

	private static final int ILLEGAL_FUNCTION = 1;
	private static final int ILLEGAL_DATA_ADDRESS = 2;
	private static final int ILLEGAL_DATA_VALUE = 3;
	private static final int SLAVE_DEVICE_FAILURE = 4;

	private final MemDBServer dbServer;
	private final ModbusServerConfig config;
	private final Logger logger;
	private final TreeMap<Integer, ModbusAddressMap> coils;
	private final TreeMap<Integer, ModbusAddressMap> discreteInputs;
	private final TreeMap<Integer, ModbusAddressMap> holdingRegisters;
	private final TreeMap<Integer, ModbusAddressMap> inputRegisters;
	/**
	 * Open client sockets; the copy-on-write list lets close iterate while serve threads remove
	 * their own socket.
	 */
	private final List<Socket> connections = new CopyOnWriteArrayList<>();
	private ServerSocket serverSocket;

	public ModbusServer(MemDBServer dbServer, ModbusServerConfig config, Logger logger) {
		this.dbServer = dbServer;
		this.config = config;
		this.logger = logger;
		// The indices are built once, so later changes to the config's arrays are not seen by this
		// server.
		coils = index(config.getCoils());
		discreteInputs = index(config.getDiscreteInputs());
		holdingRegisters = index(config.getHoldingRegisters());
		inputRegisters = index(config.getInputRegisters());
	}

	/**
	 * Keys the maps by start address; putIfAbsent keeps the first map for a duplicated address,
	 * and a null array gives an empty index in which every address is unmapped.
	 */
	private static TreeMap<Integer, ModbusAddressMap> index(ModbusAddressMap[] maps) {
		TreeMap<Integer, ModbusAddressMap> index = new TreeMap<>();
		if (maps != null) {
			for (ModbusAddressMap map : maps)
				index.putIfAbsent(map.getAddress(), map);
		}
		return index;
	}

	public synchronized void start() throws IOException {
		// Backlog of 50 pending connections; getPort works only once this socket exists.
		serverSocket = new ServerSocket(config.getPort(), 50, InetAddress.getByName(MemDBServer.getServerBindAddress()));
		Thread thread = new Thread(this::acceptConnections, "Modbus server");
		thread.setDaemon(true);
		thread.start();
		logger.info("Modbus server listening on {}:{}", MemDBServer.getServerBindAddress(), getPort());
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/**
	 * Closing the server socket makes the blocked accept throw, which ends its loop. Closing the
	 * client sockets makes their reads fail, and serve does not log those failures because the
	 * server socket is closed.
	 */
	public synchronized void close() {
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException ex) {
			// closed already
		}
		for (Socket socket : connections) {
			try {
				socket.close();
			} catch (IOException ex) {
				// closed already
			}
		}
	}

	private void acceptConnections() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				connections.add(socket);
				Thread thread = new Thread(() -> serve(socket), "Modbus client " + socket.getPort());
				thread.setDaemon(true);
				thread.start();
			} catch (IOException ex) {
				if (!serverSocket.isClosed())
					logger.error("Modbus server connection failed", ex);
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				byte[] header = new byte[7];
				in.readFully(header);
				// Bytes 4-5 of the MBAP header count the bytes that follow them: the unit id in
				// byte 6 plus the PDU.
				int length = ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);
				// A length of at least 2 guarantees a function code; a length outside 2..254
				// throws and ends this connection.
				if (length < 2 || length > 254)
					throw new IOException("Invalid Modbus frame length " + length);
				byte[] request = new byte[length - 1];
				in.readFully(request);
				byte[] response = process(request);
				if (config.isDebug())
					logger.info("Modbus request function {}: {} response bytes", request[0], response.length);
				byte[] frame = new byte[7 + response.length];
				// The answer echoes the transaction and protocol ids (bytes 0-3) and the unit id,
				// with a new length of the PDU plus one unit-id byte; a 5-byte response gives
				// length 6 and a 12-byte frame.
				System.arraycopy(header, 0, frame, 0, 4);
				ModbusDataUtils.unsignedShortToBytes(response.length + 1, frame, 4);
				frame[6] = header[6];
				System.arraycopy(response, 0, frame, 7, response.length);
				out.write(frame);
				out.flush();
			}
		} catch (EOFException ex) {
			// master closed the connection
		} catch (IOException ex) {
			if (!serverSocket.isClosed())
				logger.error("Modbus server connection failed", ex);
		} finally {
			connections.remove(socket);
		}
	}

	/**
	 * Answers one request PDU.
	 */
	byte[] process(byte[] pdu) {
		int function = pdu[0] & 0xFF;
		try {
			// Bytes 1-4 hold the start address and quantity for reads and multiple writes, but the
			// value for FC05 and FC06. A PDU shorter than 5 bytes leaves both 0, which the read
			// helpers reject with exception 3.
			int address = pdu.length >= 5 ? word(pdu, 1) : 0;
			int count = pdu.length >= 5 ? word(pdu, 3) : 0;
			switch (function) {
			case ModbusTcpMaster.FC_READ_COILS:
				return readBits(function, coils, address, count);
			case ModbusTcpMaster.FC_READ_DISCRETE_INPUTS:
				return readBits(function, discreteInputs, address, count);
			case ModbusTcpMaster.FC_READ_HOLDING_REGISTERS:
				return readRegisters(function, holdingRegisters, address, count);
			case ModbusTcpMaster.FC_READ_INPUT_REGISTERS:
				return readRegisters(function, inputRegisters, address, count);
			case ModbusTcpMaster.FC_WRITE_SINGLE_COIL:
				// FC05 accepts only 0xFF00 (on) or 0x0000 (off); its normal answer echoes the
				// request.
				if (count != 0xFF00 && count != 0)
					throw new ModbusError(ILLEGAL_DATA_VALUE);
				writeCoils(address, new boolean[] { count == 0xFF00 });
				return pdu;
			case ModbusTcpMaster.FC_WRITE_SINGLE_REGISTER:
				// FC06 data is one big-endian register taken from bytes 3-4.
				writeRegisters(address, new byte[] { pdu[3], pdu[4] });
				return pdu;
			case ModbusTcpMaster.FC_WRITE_MULTIPLE_COILS: {
				// FC15 data starts at byte 6, after a byte-count byte that is not checked. 10
				// coils need (10+7)/8 = 2 data bytes, so the PDU must be at least 8 bytes long.
				if (count < 1 || count > 1968 || pdu.length < 6 + (count + 7) / 8)
					throw new ModbusError(ILLEGAL_DATA_VALUE);
				boolean[] values = new boolean[count];
				// Coils are packed least significant bit first: coil i is bit i%8 of data byte
				// i/8.
				for (int i = 0; i < count; i++)
					values[i] = (pdu[6 + i / 8] & (1 << (i % 8))) != 0;
				writeCoils(address, values);
				return new byte[] { pdu[0], pdu[1], pdu[2], pdu[3], pdu[4] };
			}
			case ModbusTcpMaster.FC_WRITE_MULTIPLE_REGISTERS: {
				if (count < 1 || count > 123 || pdu.length < 6 + count * 2)
					throw new ModbusError(ILLEGAL_DATA_VALUE);
				byte[] data = new byte[count * 2];
				System.arraycopy(pdu, 6, data, 0, data.length);
				writeRegisters(address, data);
				return new byte[] { pdu[0], pdu[1], pdu[2], pdu[3], pdu[4] };
			}
			case ModbusTcpMaster.FC_READ_COIL_STATUS:
				// The status requests take a validity period in seconds from bytes 5-6. A shorter
				// PDU throws ArrayIndexOutOfBoundsException, which is answered below as exception
				// 3.
				return readStatus(function, coils, discreteInputs, address, count, word(pdu, 5));
			case ModbusTcpMaster.FC_READ_REGISTER_STATUS:
				return readStatus(function, holdingRegisters, inputRegisters, address, count, word(pdu, 5));
			default:
				throw new ModbusError(ILLEGAL_FUNCTION);
			}
		} catch (ModbusError ex) {
			// An exception response is the function code with bit 7 set, followed by the code; for
			// example 0x90 0x02 for FC16 to an unmapped holding register.
			return new byte[] { (byte) (function | 0x80), (byte) ex.code };
		} catch (ArrayIndexOutOfBoundsException ex) {
			return new byte[] { (byte) (function | 0x80), ILLEGAL_DATA_VALUE };
		}
	}

	private static int word(byte[] pdu, int offset) {
		return ((pdu[offset] & 0xFF) << 8) | (pdu[offset + 1] & 0xFF);
	}

	/** The map whose registers include address, or null. */
	private static ModbusAddressMap find(TreeMap<Integer, ModbusAddressMap> maps, int address) {
		// floorEntry finds the map that starts at or below the address, and the address belongs to
		// it only if it falls inside its span. A Float_32 at 10 covers 10 and 11, so 11 finds it
		// and 12 does not unless another map starts there.
		Map.Entry<Integer, ModbusAddressMap> entry = maps.floorEntry(address);
		if (entry == null || address >= entry.getKey() + entry.getValue().getRegisterCount())
			return null;
		return entry.getValue();
	}

	private TagValue tagValue(ModbusAddressMap map) {
		// A missing group or tag gives null, which the callers treat like an unmapped address.
		TagGroup group = dbServer.getTagGroup(map.getTagGroup(), false);
		return group == null ? null : group.getTagValue(map.getTag());
	}

	private Data value(ModbusAddressMap map) {
		TagValue tag = tagValue(map);
		return tag == null ? null : tag.getValue();
	}

	private static byte[] packBits(int function, boolean[] bits) {
		// The bits follow the function code and byte count, least significant bit first; 10 bits
		// take (10+7)/8 = 2 bytes, so the answer is 4 bytes long with byte count 2.
		byte[] response = new byte[2 + (bits.length + 7) / 8];
		response[0] = (byte) function;
		response[1] = (byte) (response.length - 2);
		for (int i = 0; i < bits.length; i++) {
			if (bits[i])
				response[2 + i / 8] |= (byte) (1 << (i % 8));
		}
		return response;
	}

	private byte[] readBits(int function, TreeMap<Integer, ModbusAddressMap> maps, int address, int count) throws ModbusError {
		if (count < 1 || count > 2000)
			throw new ModbusError(ILLEGAL_DATA_VALUE);
		boolean[] bits = new boolean[count];
		for (int i = 0; i < count; i++) {
			// Bit maps match only their exact address; a missing map, tag or value reads as off.
			ModbusAddressMap map = maps.get(address + i);
			Data val = map == null ? null : value(map);
			bits[i] = val != null && val.getDigtialValue();
		}
		return packBits(function, bits);
	}

	private byte[] readRegisters(int function, TreeMap<Integer, ModbusAddressMap> maps, int address, int count) throws ModbusError {
		if (count < 1 || count > 125)
			throw new ModbusError(ILLEGAL_DATA_VALUE);
		// The answer starts as zeros, so unmapped registers and tags without a value read 0.
		byte[] response = new byte[2 + count * 2];
		response[0] = (byte) function;
		response[1] = (byte) (count * 2);
		for (int i = 0; i < count; i++) {
			ModbusAddressMap map = find(maps, address + i);
			Data val = map == null ? null : value(map);
			if (val == null)
				continue;
			byte[] data = encode(map.getDataType(), val);
			// Each register takes its own word of the tag's encoded value; an Int_32 at 100 read
			// at 101 gives offset 2, the less significant word.
			int offset = (address + i - map.getAddress()) * 2;
			response[2 + i * 2] = data[offset];
			response[3 + i * 2] = data[offset + 1];
		}
		return response;
	}

	private byte[] readStatus(int function, TreeMap<Integer, ModbusAddressMap> maps, TreeMap<Integer, ModbusAddressMap> otherMaps,
			int address, int count, int validPeriodSecs) throws ModbusError {
		if (count < 1 || count > 2000)
			throw new ModbusError(ILLEGAL_DATA_VALUE);
		boolean[] bits = new boolean[count];
		for (int i = 0; i < count; i++) {
			// Both tables are searched at the same address: a map from the first table wins, and
			// the second table is used only when the first has none.
			ModbusAddressMap map = find(maps, address + i);
			if (map == null)
				map = find(otherMaps, address + i);
			TagValue tag = map == null ? null : tagValue(map);
			// A flag is set only for a present tag whose value is not bad and that isFresh reports
			// within validPeriodSecs.
			bits[i] = tag != null && !tag.getValue().isBad() && tag.isFresh(validPeriodSecs);
		}
		return packBits(function, bits);
	}

	private void writeCoils(int address, boolean[] values) throws ModbusError {
		// All addresses are checked before any write, so one unmapped coil answers exception 2 and
		// nothing is written. The writes then go tag by tag, so a refusal at the third coil leaves
		// the first two written.
		for (int i = 0; i < values.length; i++) {
			if (!coils.containsKey(address + i))
				throw new ModbusError(ILLEGAL_DATA_ADDRESS);
		}
		for (int i = 0; i < values.length; i++)
			write(coils.get(address + i), new Data(values[i] ? 1.0 : 0.0));
	}

	/**
	 * Writes whole or partial register values: the registers not written keep the tag's current
	 * value.
	 */
	private void writeRegisters(int address, byte[] data) throws ModbusError {
		int count = data.length / 2;
		// Only holding registers are writable, and every address in the request must lie inside
		// some map before anything is written.
		for (int i = 0; i < count; i++) {
			if (find(holdingRegisters, address + i) == null)
				throw new ModbusError(ILLEGAL_DATA_ADDRESS);
		}
		int i = 0;
		// Each pass handles one map. It starts from the tag's current encoded bytes, or zeros if
		// the tag has no value, overlays the registers this request covers, and writes the decoded
		// result. An FC06 to the second register of an Int_32 at 20 therefore changes only its low
		// word.
		while (i < count) {
			ModbusAddressMap map = find(holdingRegisters, address + i);
			Data current = value(map);
			byte[] bytes = current == null ? new byte[map.getRegisterCount() * 2] : encode(map.getDataType(), current);
			for (; i < count && address + i < map.getAddress() + map.getRegisterCount(); i++) {
				int offset = (address + i - map.getAddress()) * 2;
				bytes[offset] = data[i * 2];
				bytes[offset + 1] = data[i * 2 + 1];
			}
			write(map, decode(map.getDataType(), bytes));
		}
	}

	private void write(ModbusAddressMap map, Data value) throws ModbusError {
		try {
			// Each write goes to memdb as a one-tag array; a refusal is logged and becomes
			// exception 4.
			dbServer.writeValues(map.getTagGroup(), new String[] { map.getTag() }, new Data[] { value });
		} catch (InvalidArgumentException ex) {
			logger.error("Modbus server: write to {}::{} refused: {}", map.getTagGroup(), map.getTag(), ex.getMessage());
			throw new ModbusError(SLAVE_DEVICE_FAILURE);
		}
	}

	/**
	 * The register bytes of a value (Binary: 1 or 0).
	 */
	static byte[] encode(ModbusAddressMap.DataType type, Data value) {
		switch (type == null ? ModbusAddressMap.DataType.Binary : type) {
		case U_Int_16:
			return ModbusDataUtils.unsignedShortToBytes(value.getIntValue());
		case Int_16:
			return ModbusDataUtils.shortToBytes((short) value.getIntValue());
		case Int_32:
			return ModbusDataUtils.intToBytes(value.getIntValue());
		case Float_32:
			return ModbusDataUtils.floatToBytes((float) value.getDoubleValue());
		case U_Int_32:
			return ModbusDataUtils.unsignedIntToBytes(value.getLongValue());
		case Int_64:
			return ModbusDataUtils.longToBytes(value.getLongValue());
		case Float_64:
			return ModbusDataUtils.doubleToBytes(value.getDoubleValue());
		default:
			return new byte[] { 0, (byte) (value.getDigtialValue() ? 1 : 0) };
		}
	}

	/**
	 * The value of register bytes (Binary: 1 for any non-zero register).
	 */
	static Data decode(ModbusAddressMap.DataType type, byte[] data) {
		// A null type decodes as Binary, so any non-zero 16-bit register becomes 1.0.
		switch (type == null ? ModbusAddressMap.DataType.Binary : type) {
		case U_Int_16:
			return new Data(ModbusDataUtils.bytesToUnsignedShort(data));
		case Int_16:
			return new Data(ModbusDataUtils.bytesToShort(data));
		case Int_32:
			return new Data(ModbusDataUtils.bytesToInt(data));
		case Float_32:
			return new Data(ModbusDataUtils.bytesToFloat(data));
		case U_Int_32:
			return new Data(ModbusDataUtils.bytesToUnsignedInt(data));
		case Int_64:
			return new Data(ModbusDataUtils.bytesToLong(data));
		case Float_64:
			return new Data(ModbusDataUtils.bytesToDouble(data));
		default:
			return new Data(ModbusDataUtils.bytesToUnsignedShort(data) != 0 ? 1.0 : 0.0);
		}
	}

	/** A Modbus exception response code. */
	private static class ModbusError extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		ModbusError(int code) {
			this.code = code;
		}
	}
}
