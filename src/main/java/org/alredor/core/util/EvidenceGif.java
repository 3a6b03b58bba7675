/*
 * Each image goes through writeHead, an image descriptor, writeLzw and a 0x3B trailer, so every
 * frame starts with the same HEAD-byte header and ends in one trailer byte. assemble depends on
 * that layout: it keeps only the first frame's header, so that frame sets the screen size. It then
 * copies each frame's body between its header and trailer.
 */
package org.alredor.core.util;

import java.io.ByteArrayOutputStream;

/**
 * Turns screen pixels into GIF images for evidence uploads. frame gives a complete one-image GIF
 * (colours reduced to 3-3-2 RGB in a fixed 256-entry table); assemble joins such frames into one
 * animated GIF with a delay per frame in milliseconds.
 */
public final class EvidenceGif {

	/** Header (6) + screen descriptor (7) + colour table (768). */
	private static final int HEAD = 6 + 7 + 768;

	private EvidenceGif() {
	}

	public static byte[] frame(int[] argb, int w, int h) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(HEAD + w * h / 2 + 64);
		writeHead(out, w, h);
		// Image descriptor at 0,0 covering the whole screen; the flag byte 0 means no local colour
		// table and no interlace.
		out.write(0x2C);
		writeShort(out, 0);
		writeShort(out, 0);
		writeShort(out, w);
		writeShort(out, h);
		out.write(0);
		byte[] indices = new byte[w * h];
		for (int i = 0; i < indices.length && i < argb.length; i++) {
			int c = argb[i];
			// Keeps the top 3 bits of red and green and the top 2 of blue. Example: 0xFF8040 gives
			// 0xE0|0x10|0x01 = 0xF1. Pixels past the end of argb stay at index 0.
			indices[i] = (byte) (((c >> 16) & 0xE0) | ((c >> 11) & 0x1C) | ((c >> 6) & 0x03));
		}
		writeLzw(out, indices);
		out.write(0x3B);
		return out.toByteArray();
	}

	public static byte[] assemble(byte[][] frames, int[] delays) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(frames[0], 0, HEAD);
		// Netscape loop extension: loop forever.
		out.write(new byte[] {0x21, (byte) 0xFF, 11, 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0', 3, 1, 0, 0, 0}, 0, 19);
		for (int i = 0; i < frames.length; i++) {
			// GIF delays are in hundredths of a second, so 250 ms becomes 25; a missing delay
			// becomes 10, which is 100 ms.
			int delay = delays != null && i < delays.length ? delays[i] / 10 : 10;
			out.write(new byte[] {0x21, (byte) 0xF9, 4, 0, (byte) delay, (byte) (delay >> 8), 0, 0}, 0, 8);
			// Drops each frame's header and its trailing 0x3B, keeping the descriptor and image
			// data.
			out.write(frames[i], HEAD, frames[i].length - HEAD - 1);
		}
		out.write(0x3B);
		return out.toByteArray();
	}

	private static void writeHead(ByteArrayOutputStream out, int w, int h) {
		out.write(new byte[] {'G', 'I', 'F', '8', '9', 'a'}, 0, 6);
		writeShort(out, w);
		writeShort(out, h);
		// Global table present, 8-bit colour resolution, size 2^(7+1) = 256.
		out.write(0xF7);
		out.write(0);
		out.write(0);
		for (int i = 0; i < 256; i++) {
			out.write(((i >> 5) & 7) * 255 / 7);
			out.write(((i >> 2) & 7) * 255 / 7);
			out.write((i & 3) * 255 / 3);
		}
	}

	private static void writeShort(ByteArrayOutputStream out, int v) {
		out.write(v & 0xFF);
		out.write((v >> 8) & 0xFF);
	}

	/** LZW with 8-bit minimum code size, packed into 255-byte sub-blocks. */
	private static void writeLzw(ByteArrayOutputStream out, byte[] data) {
		out.write(8);
		final int clear = 256;
		final int end = 257;
		BlockWriter bw = new BlockWriter(out);
		java.util.HashMap<Integer, Integer> table = new java.util.HashMap<>();
		int codeSize = 9;
		int next = 258;
		// A leading clear code makes decoders start from a fresh table.
		bw.bits(clear, codeSize);
		if (data.length == 0) {
			bw.bits(end, codeSize);
			bw.finish();
			return;
		}
		int prefix = data[0] & 0xFF;
		for (int i = 1; i < data.length; i++) {
			int k = data[i] & 0xFF;
			int key = (prefix << 8) | k;
			Integer code = table.get(key);
			if (code != null) {
				prefix = code;
				continue;
			}
			bw.bits(prefix, codeSize);
			if (next < 4096) {
				table.put(key, next++);
				// Code width grows from 9 up to 12 bits; at width 9 it rises once next passes 512.
				if (next > (1 << codeSize) && codeSize < 12) {
					codeSize++;
				}
			} else {
				// At 4096 codes the table is full, so a clear code resets both sides.
				bw.bits(clear, codeSize);
				table.clear();
				codeSize = 9;
				next = 258;
			}
			prefix = k;
		}
		bw.bits(prefix, codeSize);
		bw.bits(end, codeSize);
		bw.finish();
	}

	private static final class BlockWriter {
		private final ByteArrayOutputStream out;
		private final byte[] block = new byte[255];
		private int count;
		private int acc;
		private int accBits;

		BlockWriter(ByteArrayOutputStream out) {
			this.out = out;
		}

		void bits(int code, int size) {
			acc |= code << accBits;
			accBits += size;
			while (accBits >= 8) {
				put(acc & 0xFF);
				acc >>>= 8;
				accBits -= 8;
			}
		}

		private void put(int b) {
			block[count++] = (byte) b;
			if (count == 255) {
				out.write(255);
				out.write(block, 0, 255);
				count = 0;
			}
		}

		void finish() {
			if (accBits > 0) {
				put(acc & 0xFF);
				acc = 0;
				accBits = 0;
			}
			if (count > 0) {
				out.write(count);
				out.write(block, 0, count);
			}
			// A zero-length sub-block ends the image data.
			out.write(0);
		}
	}
}
