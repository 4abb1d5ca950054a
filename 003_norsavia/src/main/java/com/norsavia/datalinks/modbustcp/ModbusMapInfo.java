/*
 * A serializable bean for one tag's Modbus mapping. ModbusTcpLinkEditor copies these into table
 * rows, checks them and hands them back to the configuration. The class itself checks no ranges.
 */
package com.norsavia.datalinks.modbustcp;

import java.io.Serializable;

/**
 * Maps a link tag name to a Modbus address: its address type, its address (0-based, or 1-based
 * when the link's addresses are not zero based) and, for registers, its data type.
 */
public class ModbusMapInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Discrete inputs and input registers are read only.
	 */
	public enum AddressType {
		Coil, Discrete_Input, Input_Register, Holding_Register
	}

	/**
	 * Register data types: Binary, U_Int_16 and Int_16 take one register, Int_32, Float_32 and
	 * U_Int_32 two, Int_64 and Float_64 four.
	 */
	public enum DataType {
		Binary, U_Int_16, Int_16, Int_32, Float_32, U_Int_32, Int_64, Float_64
	}

	/**
	 * The name defaults to "", so a mapping from the no-argument constructor has a non-null name;
	 * addressType and dataType stay null until they are set.
	 */
	private String name = "";
	private AddressType addressType;
	/**
	 * A plain int; the editor limits it to 0 to 65535, or 1 to 65536 when addresses are not zero
	 * based.
	 */
	private int address;
	/**
	 * May stay null for coils and discrete inputs, which the editor does not require to have a
	 * data type.
	 */
	private DataType dataType;

	public ModbusMapInfo() {
	}

	public ModbusMapInfo(String name, AddressType addressType, int address, DataType dataType) {
		this.name = name;
		this.addressType = addressType;
		this.address = address;
		this.dataType = dataType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Null means the tag has no mapping yet.
	 */
	public AddressType getAddressType() {
		return addressType;
	}

	public void setAddressType(AddressType addressType) {
		this.addressType = addressType;
	}

	public int getAddress() {
		return address;
	}

	public void setAddress(int address) {
		this.address = address;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}
}
