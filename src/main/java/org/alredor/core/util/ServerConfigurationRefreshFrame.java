/*
 * Reads the rest of a server configuration frame into a caller's buffer and checks its layout
 * before returning the RSA exponent and modulus it carries. readAndValidate puts the opcode at
 * index 0 and reads the payload after it. validatePayload then walks the bytes with helpers that
 * each return the next offset and throw IOException past packetLength. Any rejection zeroes the
 * bytes and resets packetEnd, so a failed frame is never left marked as ready.
 */
package org.alredor.core.util;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.alredor.core.buffers.RSBuffer_Bits;
import org.alredor.core.net.Network_Base;

public final class ServerConfigurationRefreshFrame {
	private static final int SERVER_CONFIGURATION_OPCODE = 19;
	private static final int MINIMUM_PACKET_LENGTH = 30;
	private static final int MAXIMUM_OPTIONAL_TRAILING_FLAGS = 2;
	private static final int FIXED_FLAGS_BEFORE_WELCOME_TEXT = 39;
	private static final int FIXED_FLAGS_BEFORE_LOGO_ID = 2;
	private static final int FIXED_FLAGS_BEFORE_LOGIN_KEY = 41;
	private static final int REQUIRED_FLAGS_AFTER_LOGIN_KEY = 3;

	private ServerConfigurationRefreshFrame() {
	}

	/**
	 * packetLength counts the opcode byte, so only packetLength - 1 bytes are read from the
	 * stream; packetEnd becomes 1 only after the whole payload checks out.
	 */
	public static LoginKey readAndValidate(Network_Base stream, int packetLength,
			RSBuffer_Bits dataBuffer) throws IOException {
		if (stream == null) {
			throw new IOException("Server configuration stream is unavailable");
		}

		if (dataBuffer == null || dataBuffer.dataBuffer == null) {
			throw new IOException("Server configuration packet buffer is unavailable");
		}

		dataBuffer.packetEnd = 0;
		// Lengths outside 30 up to the buffer size are refused before any read, and the whole
		// buffer is zeroed.
		if (packetLength < MINIMUM_PACKET_LENGTH || packetLength > dataBuffer.dataBuffer.length) {
			Arrays.fill(dataBuffer.dataBuffer, (byte) 0);
			throw new IOException("Invalid server configuration packet length: " + packetLength);
		}

		int payloadLength = packetLength - 1;
		try {
			dataBuffer.dataBuffer[0] = SERVER_CONFIGURATION_OPCODE;
			stream.read(dataBuffer.dataBuffer, 1, payloadLength);

			LoginKey loginKey = validatePayload(dataBuffer.dataBuffer, packetLength);
			dataBuffer.packetEnd = 1;
			return loginKey;
		} catch (IOException e) {
			clearRejectedFrame(dataBuffer, packetLength);
			throw e;
		} catch (RuntimeException e) {
			clearRejectedFrame(dataBuffer, packetLength);
			throw new IOException("Invalid server configuration refresh payload", e);
		}
	}

	/**
	 * Expected order: two newline-ended strings, 39 fixed bytes, a string, 2 bytes, a string, 41
	 * bytes, exponent and modulus as decimal text lines, 3 bytes, then 0 to 2 optional bytes up to
	 * packetLength.
	 */
	private static LoginKey validatePayload(byte[] packet, int packetLength) throws IOException {
		int offset = 1;
		offset = skipTerminatedString(packet, offset, packetLength, "server name");
		offset = skipTerminatedString(packet, offset, packetLength, "server welcome name");
		offset = skipBytes(offset, FIXED_FLAGS_BEFORE_WELCOME_TEXT, packetLength, "pre-welcome configuration flags");
		offset = skipTerminatedString(packet, offset, packetLength, "welcome text");
		offset = skipBytes(offset, FIXED_FLAGS_BEFORE_LOGO_ID, packetLength, "member and logo flags");
		offset = skipTerminatedString(packet, offset, packetLength, "logo sprite id");
		offset = skipBytes(offset, FIXED_FLAGS_BEFORE_LOGIN_KEY, packetLength, "pre-key configuration flags");

		AsciiField exponentField = readAsciiField(packet, offset, packetLength, "RSA exponent");
		AsciiField modulusField = readAsciiField(packet, exponentField.next, packetLength, "RSA modulus");
		// Example: with packetLength 100 and the modulus ending at 95, the flags end at 98 and
		// trailingLength is 2, accepted; a modulus ending at 98 fails inside skipBytes instead.
		int trailingLength = packetLength - skipBytes(modulusField.next, REQUIRED_FLAGS_AFTER_LOGIN_KEY,
				packetLength, "post-key configuration flags");
		if (trailingLength < 0 || trailingLength > MAXIMUM_OPTIONAL_TRAILING_FLAGS) {
			throw new IOException("Unexpected server configuration trailing length: " + trailingLength);
		}

		BigInteger exponent = parsePositiveInteger(exponentField.value, "RSA exponent");
		BigInteger modulus = parsePositiveInteger(modulusField.value, "RSA modulus");
		return new LoginKey(exponent, modulus);
	}

	/**
	 * Returns the index just past the first newline at or after offset; reaching end without one
	 * throws.
	 */
	private static int skipTerminatedString(byte[] packet, int offset, int end, String fieldName)
			throws IOException {
		while (offset < end) {
			if ((packet[offset++] & 0xFF) == '\n') {
				return offset;
			}
		}
		throw new IOException("Unterminated server configuration field: " + fieldName);
	}

	private static AsciiField readAsciiField(byte[] packet, int offset, int end, String fieldName)
			throws IOException {
		int termination = skipTerminatedString(packet, offset, end, fieldName);
		// The newline is excluded: a field starting at 50 with its newline at 55 gives termination
		// 56 and length 5.
		int length = termination - offset - 1;
		if (length <= 0) {
			throw new IOException("Empty server configuration field: " + fieldName);
		}
		String value = new String(packet, offset, length, StandardCharsets.US_ASCII);
		return new AsciiField(value, termination);
	}

	private static int skipBytes(int offset, int byteCount, int end, String fieldName) throws IOException {
		// Comparing against end - byteCount keeps large counts from overflowing; landing exactly
		// on end is allowed.
		if (byteCount < 0 || offset < 0 || offset > end - byteCount) {
			throw new IOException("Truncated server configuration field: " + fieldName);
		}
		return offset + byteCount;
	}

	/**
	 * Only digits 0 to 9 pass, so signs and spaces are refused; leading zeros are accepted, and
	 * the values 0 and 1 are rejected after parsing.
	 */
	private static BigInteger parsePositiveInteger(String value, String fieldName) throws IOException {
		for (int i = 0; i < value.length(); ++i) {
			char character = value.charAt(i);
			if (character < '0' || character > '9') {
				throw new IOException("Non-decimal server configuration field: " + fieldName);
			}
		}

		BigInteger parsed = new BigInteger(value);
		if (parsed.compareTo(BigInteger.ONE) <= 0) {
			throw new IOException("Unusable server configuration field: " + fieldName);
		}
		return parsed;
	}

	private static void clearRejectedFrame(RSBuffer_Bits dataBuffer, int packetLength) {
		int clearLength = Math.max(0, Math.min(packetLength, dataBuffer.dataBuffer.length));
		Arrays.fill(dataBuffer.dataBuffer, 0, clearLength, (byte) 0);
		dataBuffer.packetEnd = 0;
	}

	private static final class AsciiField {
		private final String value;
		private final int next;

		private AsciiField(String value, int next) {
			this.value = value;
			this.next = next;
		}
	}

	/**
	 * Holds the parsed key; matches returns false when either expected value differs or is null.
	 */
	public static final class LoginKey {
		private final BigInteger exponent;
		private final BigInteger modulus;

		private LoginKey(BigInteger exponent, BigInteger modulus) {
			this.exponent = exponent;
			this.modulus = modulus;
		}

		public boolean matches(BigInteger expectedExponent, BigInteger expectedModulus) {
			return exponent.equals(expectedExponent) && modulus.equals(expectedModulus);
		}
	}
}
