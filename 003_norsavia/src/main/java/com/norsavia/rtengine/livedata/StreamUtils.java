/*
 * Encodes the primitives of the live data stream byte by byte. An int is four bytes, high byte
 * first; a double is two such ints; a string is an int byte count followed by its encoded bytes.
 * Each read method mirrors its write method and throws EOFException when the stream ends partway
 * through a value.
 */
package com.norsavia.rtengine.livedata;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Big-endian numbers and length-prefixed strings on raw streams.
 */
public final class StreamUtils {
	private StreamUtils() {
	}

	public static void writeByte(OutputStream out, byte value) throws IOException {
		out.write(value);
	}

	/**
	 * @return the byte, 0 to 255
	 */
	public static int readByte(InputStream in) throws IOException {
		int value = in.read();
		if (value < 0)
			throw new EOFException();
		return value;
	}

	public static void writeInt(OutputStream out, int value) throws IOException {
		// write(int) keeps the low 8 bits of each shift, so 258 goes out as 0, 0, 1, 2.
		for (int shift = 24; shift >= 0; shift -= 8)
			out.write(value >>> shift);
	}

	public static int readInt(InputStream in) throws IOException {
		int value = 0;
		for (int i = 0; i < 4; i++)
			value = (value << 8) | readByte(in);
		return value;
	}

	public static void writeDouble(OutputStream out, double value) throws IOException {
		long bits = Double.doubleToLongBits(value);
		writeInt(out, (int) (bits >>> 32));
		writeInt(out, (int) bits);
	}

	public static double readDouble(InputStream in) throws IOException {
		// The masks stop a negative low int from sign-extending over the high 32 bits when the
		// halves are joined.
		long high = readInt(in) & 0xFFFFFFFFL;
		return Double.longBitsToDouble((high << 32) | (readInt(in) & 0xFFFFFFFFL));
	}

	public static void writeString(OutputStream out, String value, Charset charset) throws IOException {
		byte[] bytes = value.getBytes(charset);
		writeInt(out, bytes.length);
		out.write(bytes);
	}

	public static String readString(InputStream in, Charset charset) throws IOException {
		int length = readInt(in);
		if (length < 0)
			throw new IOException("Invalid string length " + length);
		// readNBytes returns fewer bytes only when the stream ends, which the next check turns
		// into EOFException.
		byte[] bytes = in.readNBytes(length);
		if (bytes.length < length)
			throw new EOFException();
		return new String(bytes, charset);
	}

	/**
	 * Discards the bytes already available, such as what an object stream left behind.
	 */
	public static void clearInput(InputStream in) throws IOException {
		// Drops only what is buffered now; bytes that have not yet arrived stay.
		in.skip(in.available());
	}
}
