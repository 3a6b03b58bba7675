package org.alredor.interfaces.misc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import android.os.Looper;

/**
 * The game-server stand-in as a process for the job tests, on ports it picks: its console, and
 * every line it prints. The client is pointed at its game port.
 */
public final class StandInProcess {
	public final BlockingQueue<String> output = new LinkedBlockingQueue<String>();
	public final Process process;
	/** The line it printed on start, naming its game and HTTP ports. */
	final String banner;
	private final Writer console;

	public StandInProcess(String webRoot) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		process = new ProcessBuilder(java, "stubs/server/GameServerStandIn.java", "0", webRoot, "0")
			.redirectErrorStream(true).start();
		console = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
		BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		Thread pump = new Thread(() -> {
			try {
				for (String line; (line = lines.readLine()) != null; ) {
					output.add(line);
				}
			} catch (Exception ignored) {
			}
		});
		pump.setDaemon(true);
		pump.start();
		String first = null;
		long until = System.currentTimeMillis() + 30_000L;
		while (first == null || !first.contains("Game server on 127.0.0.1:")) {
			assertTrue("stand-in did not start", System.currentTimeMillis() < until);
			first = output.poll(100, TimeUnit.MILLISECONDS);
		}
		banner = first;
		System.setProperty("alredor.server.host", "127.0.0.1");
		System.setProperty("alredor.server.port", first.replaceAll(".*Game server on 127\\.0\\.0\\.1:(\\d+).*", "$1"));
	}

	/** A line typed on its console. */
	void send(String line) throws IOException {
		console.write(line + "\n");
		console.flush();
	}

	/** Whether it prints a line holding text within ms; the lines read on the way are used up. */
	public boolean printed(String text, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			String line = output.poll(100, TimeUnit.MILLISECONDS);
			if (line != null && line.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first line it prints holding text, within 30 s; with idleLooper the main looper runs
	 * meanwhile, as the game thread hands each frame to it.
	 */
	String expect(String text, boolean idleLooper) {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			try {
				String line = output.poll(100, TimeUnit.MILLISECONDS);
				if (line != null && line.contains(text)) {
					return line;
				}
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			if (idleLooper) {
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		throw new AssertionError("stand-in never printed: " + text);
	}
}
