/*
 * Conversions between raw data and the forms the client works with: archive entries read into
 * buffers, and account names reduced to a number that identifies the account.
 */
package org.alredor.data;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

public final class DataConversions {
	private DataConversions() {
	}

	/**
	 * Reads the whole stream into a buffer positioned at 0 and closes the stream, which callers
	 * open only for this read.
	 */
	public static ByteBuffer streamToBuffer(BufferedInputStream in) throws IOException {
		try (BufferedInputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(32, stream.available()));
			byte[] chunk = new byte[8192];
			int read;
			while ((read = stream.read(chunk)) != -1) {
				out.write(chunk, 0, read);
			}
			return ByteBuffer.wrap(out.toByteArray());
		}
	}

	/**
	 * Hash of the account a name logs into; 0 for a null or blank name. Account names ignore case,
	 * and an underscore or any other character that is not a letter or digit counts as a space,
	 * with runs of spaces and outer spaces dropped: "John_Smith", "john smith" and " JOHN  SMITH "
	 * all give the same non-zero hash.
	 */
	public static long usernameToHash(String name) {
		String key = accountKey(name);
		if (key.isEmpty()) {
			return 0L;
		}
		// 64-bit FNV-1a over the normalised name; 0 is reserved for "no name".
		long hash = 0xcbf29ce484222325L;
		for (int i = 0; i < key.length(); i++) {
			hash ^= key.charAt(i);
			hash *= 0x100000001b3L;
		}
		return hash == 0L ? 1L : hash;
	}

	private static String accountKey(String name) {
		if (name == null) {
			return "";
		}
		String lower = name.toLowerCase(Locale.ENGLISH);
		StringBuilder out = new StringBuilder(lower.length());
		boolean pendingSpace = false;
		for (int i = 0; i < lower.length(); i++) {
			char c = lower.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
				if (pendingSpace && out.length() > 0) {
					out.append(' ');
				}
				pendingSpace = false;
				out.append(c);
			} else {
				pendingSpace = true;
			}
		}
		return out.toString();
	}
}
