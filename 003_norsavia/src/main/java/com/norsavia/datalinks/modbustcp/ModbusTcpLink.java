/*
 * Reads and writes tag values over Modbus TCP through a master connection that is opened on first
 * use. A read resolves each tag name to its mapping, groups the tags by address type and sorts
 * them by address. It then merges nearby tags into batched requests, and falls back to one read
 * per tag when a batch fails. A write goes out one tag at a time. Both entry points are
 * synchronized, and on an exception they close the connection and retry once, so the retry
 * reconnects through getLink. Register bytes pass through the configured word order before
 * decoding and after encoding.
 */
package com.norsavia.datalinks.modbustcp;

import com.norsavia.common.Data;
import com.norsavia.datalinks.AbstractDataLink;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.modbustcp.ModbusMapInfo.AddressType;
import com.norsavia.datalinks.modbustcp.ModbusMapInfo.DataType;
import com.norsavia.datalinks.modbustcp.ModbusTcpLinkConfig.WordOrder;
import com.norsavia.protocols.modbustcp.IModbusLink;
import com.norsavia.protocols.modbustcp.ModbusDataUtils;
import com.norsavia.protocols.modbustcp.ModbusException;
import com.norsavia.protocols.modbustcp.ModbusTcpMaster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data link type that uses modbus TCP for communications.
 */
public class ModbusTcpLink extends AbstractDataLink {

	ModbusTcpLinkConfig linkConfig;
	/**
	 * Stays null until getLink creates it; closeLink resets it to null so that the next call
	 * reconnects.
	 */
	IModbusLink link = null;

	/**
	 * Upper limits on how many registers/coils one batched read request may carry.
	 */
	private static final int MAX_REGISTERS_PER_READ = 120;
	/**
	 * A coil read needs a single bit per coil, so its limit is far higher than the register limit.
	 */
	private static final int MAX_COILS_PER_READ = 2000;
	/**
	 * Holes longer than this (in registers/coils) end a batch; the next tag starts a
	 * new request.
	 */
	private static final int MAX_REGISTER_GAP = 8;
	private static final int MAX_COIL_GAP = 64;

	public ModbusTcpLink(ModbusTcpLinkConfig linkConfig) {
		super(linkConfig);
		this.linkConfig = linkConfig;
	}

	public void initLink() {
	}

	/**
	 * Lazily builds and connects the master from the current config, so config changes take effect
	 * only after closeLink clears the field.
	 */
	IModbusLink getLink() throws Exception {
		if (null == link) {
			link = new ModbusTcpMaster(linkConfig.getSlaveHostName(), linkConfig.getSlavePort(), (byte) linkConfig.getSlaveId(),
					linkConfig.getConnectionTimeout());
			link.connect();
		}
		return link;
	}

	/**
	 * A first failure of any kind closes the link and runs the whole read again on a fresh
	 * connection; if the retry also throws, the exception reaches the caller.
	 */
	protected synchronized Data[] readTags(LinkTagInfo[] inTags) throws Exception {
		try {
			return modbusRead(inTags);
		} catch (Exception ex) {
			logger.error("Error reading tags. Restarting link.", ex);
			closeLink();
			return modbusRead(inTags);
		}
	}

	/**
	 * Retries the same way as readTags, so on a retry any tags written before the failure are
	 * written a second time.
	 */
	protected synchronized HashMap<String, Data> writeTags(LinkTagInfo[] outTags, Data[] outValues) throws Exception {
		try {
			return modbusWrite(outTags, outValues);
		} catch (Exception ex) {
			logger.error("Error writing tags. Restarting link.", ex);
			closeLink();
			return modbusWrite(outTags, outValues);
		}
	}

	// Writes each tag individually and returns the ones that were written successfully.
	private synchronized HashMap<String, Data> modbusWrite(LinkTagInfo[] outTags, Data[] outValues) throws Exception {
		// outValues is indexed in step with outTags. Bad values, unmapped tags and read-only
		// address types are logged and left out of the returned map, so the caller can tell which
		// writes went through.
		HashMap<String, Data> successfulWrites = new HashMap<String, Data>();
		for (int i = 0; i < outTags.length; ++i) {
			if (outValues[i].isBad()) {
				logger.error("Data value for tag {} is bad. Skipping write.", outTags[i].getLinkTagName());
				continue;
			}
			ModbusMapInfo map = getMap(outTags[i].getLinkTagName());
			if (map == null) {
				logger.error("Modbus Write: No modbus map defined for tag {}", outTags[i].getLinkTagName());
				continue;
			}
			if (null == map.getAddressType()) {
				logger.error("Tag {} doesn't map to a coil or holding register type address.", outTags[i].getLinkTagName());
				continue;
			}
			// Discrete_Input and Input_Register mappings reach the default branch because Modbus
			// cannot write them.
			switch (map.getAddressType()) {
			case Coil:
				boolean val = outValues[i].getDigtialValue();
				if (writeCoilValue(map, val))
					successfulWrites.put(outTags[i].getLinkTagName(), outValues[i]);
				break;
			case Holding_Register:
				if (writeRegister(map, outValues[i]))
					successfulWrites.put(outTags[i].getLinkTagName(), outValues[i]);
				break;
			default:
				logger.error("Tag {} doesn't map to a coil or holding register type address.", outTags[i].getLinkTagName());
			}
		}
		return successfulWrites;
	}

	/**
	 * One tag's share of a batched read: tagIndex is its slot in the result array, address is the
	 * on-wire address, and count is 1 for a coil or the number of registers its data type spans.
	 */
	private static final class ReadItem {
		final int tagIndex;
		final ModbusMapInfo map;
		final int address;
		final int count;

		ReadItem(int tagIndex, ModbusMapInfo map, int address, int count) {
			this.tagIndex = tagIndex;
			this.map = map;
			this.address = address;
			this.count = count;
		}
	}

	private synchronized Data[] modbusRead(LinkTagInfo[] inTags) throws Exception {
		Data[] retval = new Data[inTags.length];
		// Resolve each tag to its mapping and group the register/coil reads by address
		// type. Reads are issued per type, batching tags whose addresses are close
		// together (within the gap and transfer-size limits) into one request. If a
		// batch read fails, its tags are read one by one.
		EnumMap<AddressType, ArrayList<ReadItem>> groups = new EnumMap<ModbusMapInfo.AddressType, ArrayList<ReadItem>>(
				AddressType.class);
		// Unmapped tags and tags without an address type get a default Data and are never batched.
		for (int i = 0; i < inTags.length; ++i) {
			ModbusMapInfo map = getMap(inTags[i].getLinkTagName());
			if (map == null) {
				retval[i] = new Data();
				logger.error("Modbus Read: No modbus map defined for tag {}", inTags[i].getLinkTagName());
				continue;
			}
			if (null == map.getAddressType()) {
				retval[i] = new Data();
				logger.error("Modbus Read: Tag {} doesn't have modbus mapping defined.", inTags[i].getLinkTagName());
				continue;
			}
			// A coil always takes one bit. A register tag whose data type is unknown gets -1 and
			// is marked as a failed read right here.
			int count = isCoilType(map.getAddressType()) ? 1 : registerCount(map.getDataType());
			if (count < 0) {
				retval[i] = new Data(System.currentTimeMillis(), -99999.0, 2);
				logger.error("Read Register: Unknown datatype for tag {}, skipping read.", map.getName());
				continue;
			}
			ArrayList<ReadItem> group = groups.get(map.getAddressType());
			if (group == null) {
				group = new ArrayList<ReadItem>();
				groups.put(map.getAddressType(), group);
			}
			group.add(new ReadItem(i, map, toLinkAddress(map), count));
		}

		for (Map.Entry<AddressType, ArrayList<ReadItem>> group : groups.entrySet()) {
			AddressType type = group.getKey();
			ArrayList<ReadItem> items = group.getValue();
			// Sorting lets the batching loop compare each tag only with the end of the block it is
			// building.
			items.sort(Comparator.comparingInt((ReadItem item) -> item.address));
			int maxPerRead = isCoilType(type) ? MAX_COILS_PER_READ : MAX_REGISTERS_PER_READ;
			int maxGap = isCoilType(type) ? MAX_COIL_GAP : MAX_REGISTER_GAP;
			int blockFirst = 0;
			// Worked example for registers: tags at 10 (count 2), 15 (count 1) and 30 (count 2).
			// The block starts at 10 and ends at 12. Tag 15 leaves a gap of 3, which is within 8,
			// and spans 6, which is within 120, so the end moves to 16. Tag 30 leaves a gap of 14
			// and closes the block. This gives one read of 6 registers at 10 and a second of 2
			// registers at 30.
			while (blockFirst < items.size()) {
				int blockStart = items.get(blockFirst).address;
				int blockEnd = blockStart + items.get(blockFirst).count;
				int blockLast = blockFirst;
				while (blockLast + 1 < items.size()) {
					ReadItem next = items.get(blockLast + 1);
					if (next.address - blockEnd > maxGap)
						break;
					// Measured from the block start, so that the whole request stays within the
					// transfer limit.
					if (next.address + next.count - blockStart > maxPerRead)
						break;
					// Uses max because a later tag can overlap an earlier one, for example two
					// mappings on the same address, and end before the current block end.
					blockEnd = Math.max(blockEnd, next.address + next.count);
					++blockLast;
				}
				// A view backed by items; the block is read in place, not copied.
				List<ReadItem> block = items.subList(blockFirst, blockLast + 1);
				try {
					readBlock(type, block, blockStart, blockEnd - blockStart, retval);
				} catch (Exception ex) {
					logger.warn("Block read of {} {} address {} count {} failed ({}), reading the tags one by one.", block.size(),
							type, blockStart, blockEnd - blockStart, ex.getMessage());
					// The single-tag readers catch only ModbusException. Any other failure here
					// escapes to readTags, which reconnects and repeats the whole read.
					for (ReadItem item : block) {
						retval[item.tagIndex] = isCoilType(type) ? readCoilValue(item.map) : readRegister(item.map);
					}
				}
				blockFirst = blockLast + 1;
			}
		}
		return retval;
	}

	// One transaction (two when status support is on) covering [start, start + count),
	// then each tag picks its own values out of the batch.
	private void readBlock(AddressType type, List<ReadItem> block, int start, int count, Data[] retval) throws Exception {
		// Status flags are fetched only when a valid-update period is set and the slave is local.
		boolean readStatus = linkConfig.getValidUpdateTimePeriodSecs() > 0 && getLink().isSlaveLocalhost();
		long now = System.currentTimeMillis();
		if (isCoilType(type)) {
			boolean[] values = type == AddressType.Discrete_Input ? getLink().readDiscreteInput(start, count)
					: getLink().readCoil(start, count);
			boolean[] status = readStatus ? getLink().readCoilStatus(start, count, linkConfig.getValidUpdateTimePeriodSecs())
					: null;
			// A reply shorter than requested is turned into an exception, so that modbusRead
			// switches to per-tag reads for this block.
			if (values.length < count || (status != null && status.length < count))
				throw new Exception("short response");
			for (ReadItem item : block) {
				int offset = item.address - start;
				retval[item.tagIndex] = coilData(now, values[offset], status == null ? null : status[offset]);
			}
		} else {
			byte[] data = type == AddressType.Input_Register ? getLink().readInputRegister(start, count)
					: getLink().readHoldingRegister(start, count);
			boolean[] status = readStatus
					? getLink().readHoldingRegisterStatus(start, count, linkConfig.getValidUpdateTimePeriodSecs())
					: null;
			if (data.length < count * 2 || (status != null && status.length < count))
				throw new Exception("short response");
			for (ReadItem item : block) {
				int offset = item.address - start;
				// Each register is two bytes. For example, a tag at offset 5 that spans 2
				// registers takes bytes 10 up to 14 of the batch.
				byte[] itemData = Arrays.copyOfRange(data, offset * 2, (offset + item.count) * 2);
				boolean[] itemStatus = status == null ? null : Arrays.copyOfRange(status, offset, offset + item.count);
				// Starts as the default failed value; decodeRegister makes it good only when
				// decoding and the status check both succeed.
				Data value = new Data(now, -99999.0, 2);
				decodeRegister(item.map, itemData, itemStatus, value);
				retval[item.tagIndex] = value;
			}
		}
	}

	private static boolean isCoilType(AddressType type) {
		return type == AddressType.Coil || type == AddressType.Discrete_Input;
	}

	// The protocol addresses coils/registers 0-based, while mappings can use the
	// traditional doc-style (1-based) addressing instead. This is the address actually
	// put on the wire.
	private int toLinkAddress(ModbusMapInfo map) {
		// Example: with 1-based addressing, mapping address 1 goes on the wire as 0.
		int address = map.getAddress();
		if (!linkConfig.isAddressIsZeroBased())
			address--;
		return address;
	}

	// Modbus registers are 16 bits wide: how many a combined-register data type spans.
	private static int registerCount(DataType dataType) {
		// Callers treat a negative result as an unsupported or missing data type.
		if (dataType == null)
			return -1;
		switch (dataType) {
		case Binary:
		case U_Int_16:
		case Int_16:
			return 1;
		case Int_32:
		case Float_32:
		case U_Int_32:
			return 2;
		case Int_64:
		case Float_64:
			return 4;
		default:
			return -1;
		}
	}

	/**
	 * Starts from the default failed value. A good or absent status sets the status to 0. A bad
	 * status leaves it failed and puts -99999.0 back over the double value that setDigitalValue
	 * may have changed.
	 */
	private static Data coilData(long time, boolean value, Boolean status) {
		Data retval = new Data(time, -99999.0, 2);
		retval.setDigitalValue(value);
		if (status == null || status.booleanValue())
			retval.setStatus(0);
		else
			retval.setDoubleValue(-99999.0);
		return retval;
	}

	// Decodes one tag's values out of its register bytes into 'retval'. 'data' must
	// cover exactly registerCount() registers and 'status' must be null (status checking
	// not in use) or one flag per register. Unknown data types leave 'retval' untouched.
	private void decodeRegister(ModbusMapInfo map, byte[] data, boolean[] status, Data retval) throws Exception {
		// Undoes the configured word order so that ModbusDataUtils sees the bytes in its own
		// order; throws if no word order is configured.
		data = changeByteOrder(data);
		switch (map.getDataType()) {
		case Binary:
			retval.setDigitalValue(ModbusDataUtils.bytesToUnsignedShort(data) != 0);
			break;
		case U_Int_16:
			retval.setIntValue(ModbusDataUtils.bytesToUnsignedShort(data));
			break;
		case Int_16:
			retval.setIntValue(ModbusDataUtils.bytesToShort(data));
			break;
		case Int_32:
			retval.setIntValue(ModbusDataUtils.bytesToInt(data));
			break;
		case Float_32:
			retval.setDoubleValue(ModbusDataUtils.bytesToFloat(data));
			break;
		case U_Int_32:
			retval.setDoubleValue(ModbusDataUtils.bytesToUnsignedInt(data));
			break;
		case Int_64:
			retval.setDoubleValue(ModbusDataUtils.bytesToLong(data));
			break;
		case Float_64:
			retval.setDoubleValue(ModbusDataUtils.bytesToDouble(data));
			break;
		default:
			logger.error("Read Register: Unknown datatype for tag {}, skipping read.", map.getName());
			return;
		}
		// The value is good only if every register it spans reports good status.
		boolean good = true;
		// status is null when status checking is off, and the value then counts as good.
		if (status != null) {
			for (boolean registerGood : status)
				good &= registerGood;
		}
		if (good)
			retval.setStatus(0);
		else
			retval.setDoubleValue(-99999.0);
	}

	@Override
	public synchronized void closeLink() {
		// Disconnects and drops the master so that the next getLink opens a new connection.
		if (null != link)
			link.disconnect();
		link = null;
		super.closeLink();
	}

	/**
	 * Per-tag fallback for coils and discrete inputs. On a Modbus error response it logs and
	 * returns the default failed Data; other exceptions propagate.
	 */
	Data readCoilValue(ModbusMapInfo map) throws Exception {
		Data retval = new Data(System.currentTimeMillis(), -99999.0, 2);
		try {
			int address = toLinkAddress(map);
			boolean[] val = map.getAddressType() == AddressType.Discrete_Input ? getLink().readDiscreteInput(address, 1)
					: getLink().readCoil(address, 1);
			Boolean status = null;
			if (linkConfig.getValidUpdateTimePeriodSecs() > 0 && getLink().isSlaveLocalhost())
				status = getLink().readCoilStatus(address, 1, linkConfig.getValidUpdateTimePeriodSecs())[0];
			retval = coilData(retval.getTime(), val[0], status);
		} catch (ModbusException ex) {
			logger.error("Read Coil: Error {} reading from modbus address {}", ex.getExceptionCode(), map.getAddress(), ex);
		}
		return retval;
	}

	/**
	 * Writes one coil; the address conversion matches toLinkAddress.
	 */
	boolean writeCoilValue(ModbusMapInfo map, boolean val) throws Exception {
		try {
			boolean[] valArr = new boolean[1];
			valArr[0] = val;
			int address = map.getAddress();
			if (!linkConfig.isAddressIsZeroBased())
				address--;
			getLink().writeCoil(address, valArr);
			return true;
		} catch (ModbusException ex) {
			logger.error("Write Coil: Error {} writing to modbus address {}", ex.getExceptionCode(), map.getAddress(), ex);
			return false;
		}
	}

	/**
	 * Encodes the value according to the mapping's data type, applies the word order, and writes
	 * all resulting registers starting at the mapped address. Returns false on an unknown type or
	 * a Modbus error response.
	 */
	boolean writeRegister(ModbusMapInfo map, Data value) throws Exception {
		try {
			byte[] writeBytes;
			if (null == map.getDataType()) {
				logger.error("Write Holding Register: Unknown datatype for tag {}, skipping write.", map.getName());
				return false;
			}
			switch (map.getDataType()) {
			case Binary:
				writeBytes = new byte[2];
				writeBytes[0] = 0;
				// One register, high byte 0 and low byte 1 or 0, before any word-order swap.
				writeBytes[1] = (byte) (value.getDigtialValue() ? 0x1 : 0x0);
				break;
			case U_Int_16:
				int val = value.getIntValue();
				writeBytes = ModbusDataUtils.unsignedShortToBytes(val);
				break;
			case Int_16:
				short shortVal = (short) value.getIntValue();
				writeBytes = ModbusDataUtils.shortToBytes(shortVal);
				break;
			case Int_32:
				writeBytes = ModbusDataUtils.intToBytes(value.getIntValue());
				break;
			case Float_32:
				writeBytes = ModbusDataUtils.floatToBytes((float) value.getDoubleValue());
				break;
			case U_Int_32:
				writeBytes = ModbusDataUtils.unsignedIntToBytes(value.getLongValue());
				break;
			case Int_64:
				writeBytes = ModbusDataUtils.longToBytes(value.getLongValue());
				break;
			case Float_64:
				writeBytes = ModbusDataUtils.doubleToBytes(value.getDoubleValue());
				break;
			default:
				logger.error("Write Holding Register: Unknown datatype for tag {}, skipping write.", map.getName());
				return false;
			}

			writeBytes = changeByteOrder(writeBytes);
			int address = map.getAddress();
			if (!linkConfig.isAddressIsZeroBased())
				address--;
			getLink().writeHoldingregister(address, writeBytes);
			return true;
		} catch (ModbusException ex) {
			logger.error("Write Holding Register: Error {} writing to modbus address {}", ex.getExceptionCode(), map.getAddress(), ex);
			return false;
		}
	}

	/**
	 * Per-tag fallback for input and holding registers. It reads exactly registerCount registers,
	 * so decodeRegister gets a correctly sized buffer.
	 */
	Data readRegister(ModbusMapInfo map) throws Exception {
		Data retval = new Data(System.currentTimeMillis(), -99999.0, 2);
		try {
			int count = registerCount(map.getDataType());
			if (count < 0) {
				logger.error("Read Register: Unknown datatype for tag {}, skipping read.", map.getName());
				return retval;
			}
			int address = toLinkAddress(map);
			byte[] data = map.getAddressType() == AddressType.Input_Register ? getLink().readInputRegister(address, count)
					: getLink().readHoldingRegister(address, count);
			boolean[] status = null;
			if (linkConfig.getValidUpdateTimePeriodSecs() > 0 && getLink().isSlaveLocalhost())
				status = getLink().readHoldingRegisterStatus(address, count, linkConfig.getValidUpdateTimePeriodSecs());
			decodeRegister(map, data, status, retval);
		} catch (ModbusException ex) {
			logger.error("Read Register: Error {} reading from modbus address {}", ex.getExceptionCode(), map.getAddress(), ex);
		}
		return retval;
	}

	/**
	 * Guards the static overload, whose switch cannot take a null word order.
	 */
	private byte[] changeByteOrder(byte[] data) throws Exception {
		if (null == linkConfig.getWordOrder())
			throw new Exception("Unknown word order: " + linkConfig.getWordOrder());
		return changeByteOrder(data, linkConfig.getWordOrder());
	}

	/**
	 * For the four bytes ABCD: BA_DC_FE_HG gives BADC, GH_EF_CD_AB gives CDAB by reversing
	 * register order, and HG_FE_DC_BA gives DCBA. AB_CD_EF_GH returns the input array itself, not
	 * a copy. Each mapping is its own inverse, so the same call serves both reading and writing.
	 */
	public static byte[] changeByteOrder(byte[] data, WordOrder wordOrder) {
		switch (wordOrder) {
		case AB_CD_EF_GH:
			break;
		case BA_DC_FE_HG:
			byte[] retval = new byte[data.length];
			for (int i = 0; i < data.length - 1; i += 2) {
				retval[i] = data[i + 1];
				retval[i + 1] = data[i];
			}
			data = retval;
			break;
		case GH_EF_CD_AB:
			retval = new byte[data.length];
			for (int i = 0; i < data.length - 1; i += 2) {
				retval[i] = data[data.length - i - 2];
				retval[i + 1] = data[data.length - i - 1];
			}
			data = retval;
			break;
		case HG_FE_DC_BA:
			retval = new byte[data.length];
			for (int i = 0; i < data.length; ++i) {
				retval[retval.length - 1 - i] = data[i];
			}
			data = retval;
			break;
		default:
			break;
		}
		return data;
	}

	/**
	 * Cache keyed by the exact tag string. Misses are not cached, so an unmapped tag rescans all
	 * mappings on every call.
	 */
	private HashMap<String, ModbusMapInfo> maps;

	private ModbusMapInfo getMap(String tag) {
		if (maps == null)
			maps = new HashMap<String, ModbusMapInfo>();
		if (maps.containsKey(tag))
			return maps.get(tag);
		// Matching ignores case, and the first matching mapping wins.
		for (ModbusMapInfo map : linkConfig.getMappings()) {
			if (map.getName().equalsIgnoreCase(tag)) {
				maps.put(tag, map);
				return map;
			}
		}
		return null;
	}

}
