/*
 * Runs the game server from stubs/server as a child process, scrapes its port from the console
 * output, and logs PacketHandler in against it by polling tick on the test thread. A Recorder
 * subclass of mudclient captures the login and message callbacks. The server's console input
 * injects state and messages, and its output lines, queued by a pump thread, confirm what the
 * client sent. Two tests work without the process: a socket server that answers with a malformed
 * frame, and a Network_Base reading a stream that resets after three bytes.
 */
package org.alredor.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.alredor.core.Config;
import org.alredor.core.mudclient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Logs in against the game-server stand-in (stubs/server), run as its own process. */
public class PacketHandlerTest {
	private static Process server;
	private static Writer console;
	/**
	 * Every line the server prints, in order; awaitLine consumes from it.
	 */
	private static final BlockingQueue<String> output = new LinkedBlockingQueue<String>();
	private static int port;

	static final class Recorder extends mudclient {
		volatile boolean accepted;
		/**
		 * Integer.MIN_VALUE means no failure yet, since a real failure may carry -1.
		 */
		volatile int failedCode = Integer.MIN_VALUE;
		volatile String failedMessage;
		volatile boolean credentialsRejected;
		volatile String message;

		@Override
		public void onLoginAccepted() {
			accepted = true;
		}

		@Override
		public void onLoginFailed(int responseCode, String text, boolean rejected) {
			failedCode = responseCode;
			failedMessage = text;
			credentialsRejected = rejected;
		}

		@Override
		public void handleServerMessage(String text) {
			message = text;
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// The running JVM's own java binary launches the .java file directly as a single-file
		// program.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		server = new ProcessBuilder(java, "stubs/server/GameServerStandIn.java", "0", "target/standin-web", "0")
			.redirectErrorStream(true).start();
		console = new OutputStreamWriter(server.getOutputStream(), StandardCharsets.UTF_8);
		final BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
		// Drains the process output continuously so the server never blocks on a full pipe and
		// awaitLine can poll with a timeout.
		Thread pump = new Thread(() -> {
			try {
				for (String line; (line = lines.readLine()) != null; ) {
					output.add(line);
				}
			} catch (Exception ignored) {
			}
		});
		// A daemon thread does not keep the JVM alive after the tests end.
		pump.setDaemon(true);
		pump.start();
		String first = awaitLine("Game server on 127.0.0.1:");
		// The regex keeps only the digits after the colon in the banner line.
		port = Integer.parseInt(first.replaceAll(".*Game server on 127\\.0\\.0\\.1:(\\d+).*", "$1"));
		// The tests rely on the client reading these properties when it connects.
		System.setProperty("alredor.server.host", "127.0.0.1");
		System.setProperty("alredor.server.port", String.valueOf(port));
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	/**
	 * Lines that don't match are discarded, so a later call cannot find a line an earlier call
	 * skipped past; the wait gives up after 30 seconds.
	 */
	private static String awaitLine(String part) throws InterruptedException {
		long until = System.currentTimeMillis() + 30_000L;
		while (System.currentTimeMillis() < until) {
			String line = output.poll(100, TimeUnit.MILLISECONDS);
			if (line != null && line.contains(part)) {
				return line;
			}
		}
		throw new AssertionError("stand-in never printed: " + part);
	}

	/**
	 * Writes one line to the server's console input; the flush is needed because the writer
	 * buffers.
	 */
	private static void type(String line) throws Exception {
		console.write(line + "\n");
		console.flush();
	}

	/**
	 * Calls tick every 10 ms until the condition holds, failing after 15 seconds; all client
	 * progress here comes from these calls.
	 */
	private static void tickUntil(PacketHandler handler, BooleanSupplier done) throws InterruptedException {
		long until = System.currentTimeMillis() + 15_000L;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < until);
			handler.tick();
			Thread.sleep(10L);
		}
	}

	private static PacketHandler logIn(Recorder mc, String user) throws Exception {
		PacketHandler handler = new PacketHandler(mc);
		handler.beginLogin(user, "secret", false);
		assertTrue(handler.isLoginPending());
		// Waits for either outcome, so a refused login fails at once instead of timing out.
		tickUntil(handler, () -> mc.accepted || mc.failedCode != Integer.MIN_VALUE);
		assertTrue("login failed: " + mc.failedMessage, mc.accepted);
		// Also waits for the server to log the login, so later console commands reach a logged-in
		// session.
		awaitLine("login user=" + user);
		return handler;
	}

	@Test
	public void logsInSendsCommandsAndReceivesMessages() throws Exception {
		Recorder mc = new Recorder();
		PacketHandler handler = logIn(mc, "alice");
		assertTrue(handler.isLoggedIn());
		assertNotNull(handler.getClientStream());
		assertEquals("alice", mc.serverState.localPlayer.accountName);

		handler.sendCommand("bank");
		awaitLine("command ::bank");

		// The console line holds a backslash and an n, and the client is expected to show a real
		// line break.
		type("Hello\\nworld");
		tickUntil(handler, () -> mc.message != null);
		assertEquals("Hello\nworld", mc.message);

		// The true flag makes the server log a logout, and afterwards the stream is gone.
		handler.closeConnection(true);
		awaitLine("logout");
		assertNull(handler.getClientStream());
	}

	@Test
	public void consoleStateReachesServerState() throws Exception {
		Recorder mc = new Recorder();
		PacketHandler handler = logIn(mc, "carol");
		type("/quest 5 2 Some Quest");
		type("/detail 12 arrav_gang 0");
		type("/flag 3 1");
		tickUntil(handler, () -> mc.serverState.hasQuestDetail(12, "arrav_gang") && Config.S_WANT_QUEST_MENUS);
		// The name lookup ignores the surrounding spaces and the letter case.
		assertEquals(2, mc.serverState.getQuestStageByName(" some quest "));
		// The -1 default is not used, because the detail was sent with the value 0.
		assertEquals(0, mc.serverState.getQuestDetail(12, "arrav_gang", -1));
		type("/flag 3 0");
		tickUntil(handler, () -> !Config.S_WANT_QUEST_MENUS);
		handler.closeConnection(true);
	}

	@Test
	public void accountDetailsReachTheAccountPanelGetters() throws Exception {
		Recorder mc = new Recorder();
		PacketHandler handler = logIn(mc, "erin");
		// -1 stands for no account details received yet.
		assertEquals(-1, mc.getWelcomeLastLoggedInDays());
		type("/account 3 203.0.113.7 gold member");
		tickUntil(handler, () -> mc.getWelcomeLastLoggedInDays() == 3);
		assertEquals("203.0.113.7", mc.getWelcomeLastLoggedInIp());
		assertEquals("gold member", mc.getWelcomeSubscriptionStatus());
		handler.closeConnection(true);
	}

	@Test
	public void emptyPasswordIsRefusedAsInvalidCredentials() throws Exception {
		Recorder mc = new Recorder();
		PacketHandler handler = new PacketHandler(mc);
		handler.beginLogin("bob", "", false);
		tickUntil(handler, () -> mc.failedCode != Integer.MIN_VALUE);
		// The refusal arrives as code 3 with rejected set, meaning a credential problem rather
		// than a transport one.
		assertEquals(3, mc.failedCode);
		assertTrue(mc.credentialsRejected);
		assertEquals("Invalid username or password", mc.failedMessage);
		assertFalse(mc.accepted);
		assertNull(handler.getClientStream());
		assertFalse(handler.isLoginPending());
	}

	@Test
	public void malformedKeyFrameFailsTheLogin() throws Exception {
		// A server whose configuration frame carries three trailing bytes too many.
		try (ServerSocket fake = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread answer = new Thread(() -> {
				try (Socket socket = fake.accept()) {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					// Skips the client's first frame: a two-byte length that counts itself, then
					// length - 2 bytes.
					in.readFully(new byte[in.readUnsignedShort() - 2]);
					byte[] payload = ("a\nb\n" + "\0".repeat(39) + "w\n\0\0" + "0\n" + "\0".repeat(41)
						+ "3\n77\n" + "\0".repeat(6)).getBytes(StandardCharsets.US_ASCII);
					OutputStream out = socket.getOutputStream();
					// The reply is framed as a two-byte big-endian length, a one-byte code and the
					// payload.
					int length = payload.length + 3;
					out.write(new byte[] {(byte) (length >> 8), (byte) length, 19});
					out.write(payload);
					out.flush();
					// Holding the socket open makes the login fail on the frame's content, not on
					// a closed connection.
					Thread.sleep(2000L);
				} catch (Exception ignored) {
				}
			});
			answer.start();
			// Points the client at this socket; the finally block puts back the real port for the
			// other tests.
			System.setProperty("alredor.server.port", String.valueOf(fake.getLocalPort()));
			try {
				Recorder mc = new Recorder();
				PacketHandler handler = new PacketHandler(mc);
				handler.beginLogin("dave", "secret", false);
				tickUntil(handler, () -> mc.failedCode != Integer.MIN_VALUE);
				// -1 with rejected false marks a failure the player can retry, not bad
				// credentials.
				assertEquals(-1, mc.failedCode);
				assertFalse(mc.credentialsRejected);
				assertEquals("Could not get the login key from the server \u2014 press Retry", mc.failedMessage);
				assertNull(handler.getClientStream());
			} finally {
				System.setProperty("alredor.server.port", String.valueOf(port));
			}
		}
	}

	@Test
	public void bytesThatArrivedBeforeAResetAreStillRead() throws Exception {
		// The stream yields the bytes 1, 2 and 3, then throws a reset on every later read.
		Network_Base stream = new Network_Base(new InputStream() {
			private int sent;

			@Override
			public int read() throws IOException {
				if (sent < 3) {
					return ++sent;
				}
				throw new IOException("Connection reset");
			}
		}, new ByteArrayOutputStream());
		long until = System.currentTimeMillis() + 5_000L;
		// The failure is recorded by the stream's own reader, so the test polls for up to 5
		// seconds.
		while (!stream.getFailure().contains("reset")) {
			assertTrue("timed out", System.currentTimeMillis() < until);
			Thread.sleep(10L);
		}
		// The stream is not reported disconnected while three read bytes are still buffered, and
		// only once they are consumed.
		assertFalse(stream.isDisconnected());
		stream.read(new byte[3], 0, 3);
		assertTrue(stream.isDisconnected());
	}
}
