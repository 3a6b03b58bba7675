package org.alredor.core.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.alredor.core.buffers.RSBuffer_Bits;
import org.alredor.core.util.AlreDorClientLogger;

/**
 * The client's packet stream over one connection. Every packet, both ways, is framed as a
 * two-byte big-endian length that counts the whole frame, then the opcode byte, then the payload.
 * A reader thread copies incoming bytes into a queue, so the game thread can ask how many bytes
 * are waiting without blocking and learns of an end of stream. Writing is done by the caller's
 * thread; a failed write marks the stream failed instead of throwing.
 */
public class Network_Base {
	/** The most a two-byte frame length can say: a live world update's zip may take tens of KB. */
	public static final int MAX_FRAME_LENGTH = 0xFFFF;

	/** The outgoing packet being built: newPacket, the put methods, then finishPacket. */
	public RSBuffer_Bits bufferBits = new RSBuffer_Bits(MAX_FRAME_LENGTH);

	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;
	private final Object lock = new Object();
	private byte[] queue = new byte[8192];
	private int queueStart;
	private int queueEnd;
	private boolean endOfStream;
	private volatile String failure;
	private volatile boolean closed;

	public Network_Base(Socket socket) throws IOException {
		this(socket, socket.getInputStream(), socket.getOutputStream());
	}

	public Network_Base(InputStream in, OutputStream out) {
		this(null, in, out);
	}

	private Network_Base(Socket socket, InputStream in, OutputStream out) {
		this.socket = socket;
		this.in = in;
		this.out = out;
		Thread reader = new Thread(this::pump, "network-reader");
		reader.setDaemon(true);
		reader.start();
	}

	private void pump() {
		byte[] chunk = new byte[4096];
		try {
			for (;;) {
				int count = in.read(chunk);
				if (count < 0) {
					break;
				}
				synchronized (lock) {
					append(chunk, count);
					lock.notifyAll();
				}
			}
		} catch (IOException e) {
			if (!closed) {
				failure = e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage());
			}
		}
		synchronized (lock) {
			endOfStream = true;
			lock.notifyAll();
		}
	}

	private void append(byte[] chunk, int count) {
		if (queueEnd + count > queue.length) {
			int waiting = queueEnd - queueStart;
			byte[] target = waiting + count > queue.length ? new byte[(waiting + count) * 2] : queue;
			System.arraycopy(queue, queueStart, target, 0, waiting);
			queue = target;
			queueStart = 0;
			queueEnd = waiting;
		}
		System.arraycopy(chunk, 0, queue, queueEnd, count);
		queueEnd += count;
	}

	/** Bytes that can be read now without blocking. */
	public int available() {
		synchronized (lock) {
			return queueEnd - queueStart;
		}
	}

	/** True once the peer closed the connection or a read or write failed, and no byte is left. */
	public boolean isDisconnected() {
		synchronized (lock) {
			return closed || ((failure != null || endOfStream) && queueEnd == queueStart);
		}
	}

	/** Why the connection ended, for the disconnect log and message. */
	public String getFailure() {
		return failure != null ? failure : "Connection closed by server";
	}

	/** Blocks until exactly len bytes are read into buf at off. */
	public void read(byte[] buf, int off, int len) throws IOException {
		synchronized (lock) {
			while (len > 0) {
				int waiting = queueEnd - queueStart;
				if (waiting == 0) {
					if (endOfStream || closed) {
						throw new EOFException("End of stream with " + len + " bytes missing");
					}
					try {
						lock.wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new IOException("Interrupted while reading");
					}
					continue;
				}
				int count = Math.min(waiting, len);
				System.arraycopy(queue, queueStart, buf, off, count);
				queueStart += count;
				off += count;
				len -= count;
			}
		}
	}

	public int readUnsignedByte() throws IOException {
		byte[] one = new byte[1];
		read(one, 0, 1);
		return one[0] & 0xFF;
	}

	public void newPacket(int opcode) {
		bufferBits.offset = 2;
		bufferBits.putByte(opcode);
	}

	public void finishPacket() {
		int length = bufferBits.offset;
		bufferBits.dataBuffer[0] = (byte) (length >> 8);
		bufferBits.dataBuffer[1] = (byte) length;
		AlreDorClientLogger.packetOut(bufferBits.dataBuffer[2] & 0xFF, length);
		try {
			out.write(bufferBits.dataBuffer, 0, length);
			out.flush();
		} catch (IOException e) {
			if (!closed) {
				failure = e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage());
			}
		}
	}

	public void close() {
		closed = true;
		try {
			if (socket != null) {
				socket.close();
			} else {
				in.close();
				out.close();
			}
		} catch (IOException ignored) {
		}
		synchronized (lock) {
			lock.notifyAll();
		}
	}
}
