/*
 * Signals that the slave answered with an exception response. ModbusTcpMaster raises it so that
 * slave refusals stay separate from I/O failures.
 */
package com.norsavia.protocols.modbustcp;

/**
 * An exception response from a Modbus slave, carrying its exception code (1 illegal function,
 * 2 illegal data address, 3 illegal data value, 4 slave device failure, ...).
 */
public class ModbusException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int exceptionCode;

	public ModbusException(int exceptionCode, String message) {
		super(message);
		this.exceptionCode = exceptionCode;
	}

	public int getExceptionCode() {
		return exceptionCode;
	}
}
