package org.alredor.core.buffers;

import java.nio.charset.StandardCharsets;

/**
 * A packet buffer. Outgoing packets are written with the put methods from offset onwards; an
 * incoming packet sits in dataBuffer with its opcode at index 0 and is read with the get methods.
 * Numbers are big-endian; a string is a two-byte length followed by its UTF-8 bytes.
 */
public class RSBuffer_Bits {
	public byte[] dataBuffer;
	/** Next byte to write or read. */
	public int offset;
	/** End of the readable frame; 0 while no frame is readable. */
	public int packetEnd;

	public RSBuffer_Bits(int capacity) {
		dataBuffer = new byte[capacity];
	}

	public void putByte(int value) {
		dataBuffer[offset++] = (byte) value;
	}

	public void putShort(int value) {
		putByte(value >> 8);
		putByte(value);
	}

	public void putInt(int value) {
		putShort(value >> 16);
		putShort(value);
	}

	public void putLong(long value) {
		putInt((int) (value >> 32));
		putInt((int) value);
	}

	public void putBytes(byte[] bytes) {
		System.arraycopy(bytes, 0, dataBuffer, offset, bytes.length);
		offset += bytes.length;
	}

	public void putString(String text) {
		byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
		putShort(bytes.length);
		putBytes(bytes);
	}

	public int getUnsignedByte() {
		return dataBuffer[offset++] & 0xFF;
	}

	/** Signed, so -1 can stand for "none". */
	public int getShort() {
		int value = (getUnsignedByte() << 8) | getUnsignedByte();
		return (short) value;
	}

	public int getInt() {
		return (getUnsignedByte() << 24) | (getUnsignedByte() << 16) | (getUnsignedByte() << 8) | getUnsignedByte();
	}

	public long getLong() {
		return ((long) getInt() << 32) | (getInt() & 0xFFFFFFFFL);
	}

	public String getString() {
		int length = getShort() & 0xFFFF;
		String text = new String(dataBuffer, offset, length, StandardCharsets.UTF_8);
		offset += length;
		return text;
	}

	/** Bytes left before packetEnd. */
	public int remaining() {
		return packetEnd - offset;
	}
}
