/*
 * Declares what a Modbus master offers: the connection lifecycle, the four standard reads, two
 * status reads and the coil and register writes. Bit reads return one boolean per coil or input,
 * and register reads and writes use raw register bytes, which ModbusDataUtils converts to and from
 * numbers.
 */
package com.norsavia.protocols.modbustcp;

/**
 * A Modbus master connection. Addresses are 0-based wire addresses. Register data is 2 bytes per
 * register, big-endian as on the wire.
 */
public interface IModbusLink {

	void connect() throws Exception;

	void disconnect();

	/** True when the slave runs on this machine (only then are the status requests made). */
	boolean isSlaveLocalhost();

	boolean[] readCoil(int address, int count) throws Exception;

	boolean[] readDiscreteInput(int address, int count) throws Exception;

	byte[] readInputRegister(int address, int count) throws Exception;

	byte[] readHoldingRegister(int address, int count) throws Exception;

	/**
	 * Project-specific request answered by the memdb Modbus server: one flag per coil, true when
	 * its tag is good and was updated within validPeriodSecs.
	 */
	boolean[] readCoilStatus(int address, int count, int validPeriodSecs) throws Exception;

	/**
	 * Project-specific request answered by the memdb Modbus server: one flag per register, true
	 * when its tag is good and was updated within validPeriodSecs.
	 */
	boolean[] readHoldingRegisterStatus(int address, int count, int validPeriodSecs) throws Exception;

	/** One value is written with FC05, more with FC15. */
	void writeCoil(int address, boolean[] values) throws Exception;

	/** Two bytes are written with FC06, more with FC16. */
	void writeHoldingregister(int address, byte[] data) throws Exception;
}
