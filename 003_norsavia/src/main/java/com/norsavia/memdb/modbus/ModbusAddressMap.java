/*
 * Links one memdb tag to a Modbus start address and a register data type, as an immutable,
 * serializable value. The Modbus server indexes these by address and uses getRegisterCount to know
 * how many consecutive addresses a value spans.
 */
package com.norsavia.memdb.modbus;

import java.io.Serializable;

/**
 * Maps a memdb tag to a 0-based Modbus address. For registers the data type sets how many
 * registers the value takes (big-endian, first register most significant); coils and discrete
 * inputs are one bit (non-zero = on).
 */
public class ModbusAddressMap implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Register data types, with the number of registers each takes. */
	public enum DataType {
		/**
		 * 16-bit types take one register, 32-bit types two and 64-bit types four; Binary takes one
		 * register holding 0 or 1.
		 */
		Binary(1), U_Int_16(1), Int_16(1), Int_32(2), Float_32(2), U_Int_32(2), Int_64(4), Float_64(4);

		private final int registerCount;

		DataType(int registerCount) {
			this.registerCount = registerCount;
		}

		public int getRegisterCount() {
			return registerCount;
		}
	}

	private final String tagGroup;
	private final String tag;
	private final int address;
	private final DataType dataType;

	/**
	 * A coil or discrete input.
	 */
	public ModbusAddressMap(String tagGroup, String tag, int address) {
		this(tagGroup, tag, address, DataType.Binary);
	}

	/**
	 * A holding or input register.
	 */
	public ModbusAddressMap(String tagGroup, String tag, int address, DataType dataType) {
		this.tagGroup = tagGroup;
		this.tag = tag;
		this.address = address;
		this.dataType = dataType;
	}

	public String getTagGroup() {
		return tagGroup;
	}

	public String getTag() {
		return tag;
	}

	public int getAddress() {
		return address;
	}

	public DataType getDataType() {
		return dataType;
	}

	/** Registers taken (1 for coils and discrete inputs). */
	public int getRegisterCount() {
		// A null data type counts as one register, the same as the Binary default used for bit
		// maps.
		return dataType == null ? 1 : dataType.getRegisterCount();
	}
}
