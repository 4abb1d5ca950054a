/*
 * Converts between Java numbers and the byte form of Modbus registers. The bytesTo methods read
 * from the start of an array and ignore any bytes beyond the 2, 4 or 8 they need; the toBytes
 * methods return new arrays of exactly that size. 16-bit values are shifted by hand, and 32- and
 * 64-bit values go through ByteBuffer, whose default order is big-endian.
 */
package com.norsavia.protocols.modbustcp;

import java.nio.ByteBuffer;

/**
 * Conversions between values and Modbus register bytes, big-endian (first register holds the most
 * significant word).
 */
public final class ModbusDataUtils {

	private ModbusDataUtils() {
	}

	public static int bytesToUnsignedShort(byte[] data) {
		// Masking with 0xFF stops sign extension of each byte, e.g. 03 E8 gives 1000 and FF FF
		// gives 65535.
		return ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
	}

	public static short bytesToShort(byte[] data) {
		// The cast keeps the low 16 bits, so FF FF gives -1.
		return (short) bytesToUnsignedShort(data);
	}

	public static int bytesToInt(byte[] data) {
		return ByteBuffer.wrap(data, 0, 4).getInt();
	}

	public static float bytesToFloat(byte[] data) {
		return ByteBuffer.wrap(data, 0, 4).getFloat();
	}

	public static long bytesToUnsignedInt(byte[] data) {
		// Masking the signed int gives its unsigned value, e.g. FF FF FF FF gives 4294967295
		// instead of -1.
		return bytesToInt(data) & 0xFFFFFFFFL;
	}

	public static long bytesToLong(byte[] data) {
		return ByteBuffer.wrap(data, 0, 8).getLong();
	}

	public static double bytesToDouble(byte[] data) {
		return ByteBuffer.wrap(data, 0, 8).getDouble();
	}

	/** The low 16 bits of value, e.g. 1000 gives 03 E8. */
	public static byte[] unsignedShortToBytes(int value) {
		byte[] data = new byte[2];
		unsignedShortToBytes(value, data, 0);
		return data;
	}

	public static void unsignedShortToBytes(int value, byte[] dest, int offset) {
		// Casting to byte keeps only the low 8 bits, so any bits of value above the 16th are
		// dropped.
		dest[offset] = (byte) (value >> 8);
		dest[offset + 1] = (byte) value;
	}

	public static byte[] shortToBytes(short value) {
		// A negative short is sign-extended to int, but only its low 16 bits are written, e.g. -1
		// gives FF FF.
		return unsignedShortToBytes(value);
	}

	public static byte[] intToBytes(int value) {
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	public static byte[] floatToBytes(float value) {
		return ByteBuffer.allocate(4).putFloat(value).array();
	}

	/** The low 32 bits of value, so 0 to 4294967295 are written as they are. */
	public static byte[] unsignedIntToBytes(long value) {
		return intToBytes((int) value);
	}

	public static byte[] longToBytes(long value) {
		return ByteBuffer.allocate(8).putLong(value).array();
	}

	public static byte[] doubleToBytes(double value) {
		return ByteBuffer.allocate(8).putDouble(value).array();
	}
}
