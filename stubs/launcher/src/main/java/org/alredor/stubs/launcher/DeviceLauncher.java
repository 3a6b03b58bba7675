/*
 * Stands in for the Android device: runs the app under Robolectric, starts one activity (the
 * manifest's launcher, PlayAuthActivity, by default; "GameActivity" or "ModuleGameActivity" by
 * the system property alredor.launch.activity), keeps the main looper running in step with the
 * wall clock, and takes one command per line on standard input:
 *
 *   tap X Y | down X Y | move X Y | up X Y   touch at window pixel X,Y (the shot's pixels)
 *   text STRING                              the keyboard commits STRING to the focused editor
 *   key NAME                                 a key: ENTER, BACK, DEL, TAB, F1..F9, DPAD_LEFT, A ...
 *   shot FILE.png                            saves the activity's window as seen
 *   wait MS                                  lets MS milliseconds pass
 *   quit
 *
 * It points the app at the stand-ins on 127.0.0.1 (game server port alredor.server.port, default
 * 43594; web bases http://127.0.0.1:8080) unless those system properties are already set, and
 * installs the AndroidKeyStore stand-in when it is on the class path. Run it with
 * stubs/launcher/run.sh.
 */
package org.alredor.stubs.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.alredor.core.osConfig;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h692dp-land-mdpi")
public class DeviceLauncher {
	private static final String PACKAGE = "org.alredor.client";
	private static final String END = "\u0000end";

	private Activity activity;
	private long touchDownTime;

	@Test
	public void run() throws Exception {
		setDefault("alredor.server.host", "127.0.0.1");
		setDefault("alredor.server.port", "43594");
		setDefault("alredor.web.base", "http://127.0.0.1:8080");
		setDefault("alredor.portal.base", "http://127.0.0.1:8080");
		setDefault("alredor.site.base", "http://127.0.0.1:8080");
		installKeyStoreStandIn();

		activity = Robolectric.buildActivity(activityClass(), launcherIntent()).setup().get();
		System.out.println("started " + activity.getClass().getName());

		BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					lines.add(line);
				}
			} catch (Exception ignored) {
			}
			lines.add(END);
		}, "launcher-stdin");
		reader.setDaemon(true);
		reader.start();

		while (true) {
			String line = lines.poll(10, TimeUnit.MILLISECONDS);
			if (line == null) {
				step(10);
				continue;
			}
			if (line.equals(END) || line.trim().equals("quit")) {
				break;
			}
			try {
				command(line.trim());
			} catch (RuntimeException e) {
				System.out.println("error: " + e);
			}
		}
		activity.finish();
		step(10);
	}

	private Class<? extends Activity> activityClass() throws ClassNotFoundException {
		String wanted = System.getProperty("alredor.launch.activity", "PlayAuthActivity");
		String name;
		if (wanted.equals("ModuleGameActivity")) {
			name = "org.alredor.module.ModuleGameActivity";
		} else if (wanted.equals("GameActivity")) {
			name = "org.alredor.client.android.GameActivity";
		} else {
			name = "org.alredor.client.android.playauth.PlayAuthActivity";
		}
		try {
			return Class.forName(name).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			// The hub is not part of the build yet: start the game directly, as its Play would.
			System.out.println(name + " is not built; starting GameActivity");
			return Class.forName("org.alredor.client.android.GameActivity").asSubclass(Activity.class);
		}
	}

	private static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE);
	}

	private void command(String line) throws Exception {
		String[] parts = line.split(" ", 2);
		String arg = parts.length > 1 ? parts[1] : "";
		switch (parts[0]) {
			case "tap":
				touch(MotionEvent.ACTION_DOWN, arg);
				step(40);
				touch(MotionEvent.ACTION_UP, arg);
				break;
			case "down":
				touch(MotionEvent.ACTION_DOWN, arg);
				break;
			case "move":
				touch(MotionEvent.ACTION_MOVE, arg);
				break;
			case "up":
				touch(MotionEvent.ACTION_UP, arg);
				break;
			case "text":
				text(arg);
				break;
			case "key":
				key(arg.trim().toUpperCase());
				break;
			case "shot":
				shot(arg.trim());
				break;
			case "wait":
				step(Long.parseLong(arg.trim()));
				break;
			case "":
				break;
			default:
				System.out.println("unknown command: " + line);
		}
		step(20);
	}

	private void touch(int action, String arg) {
		String[] xy = arg.trim().split("\\s+");
		float x = Float.parseFloat(xy[0]);
		float y = Float.parseFloat(xy[1]);
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			touchDownTime = now;
		}
		MotionEvent event = MotionEvent.obtain(touchDownTime, now, action, x, y, 0);
		activity.getWindow().getDecorView().dispatchTouchEvent(event);
		event.recycle();
	}

	/** The view the keyboard serves: the focused one, else the activity's content view. */
	private View editorView() {
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			return focus;
		}
		ViewGroup content = activity.findViewById(android.R.id.content);
		return content == null || content.getChildCount() == 0 ? null : content.getChildAt(0);
	}

	/** The keyboard's editor on that view, as an input method would get it. */
	private InputConnection editor(EditorInfo info) {
		View view = editorView();
		return view == null ? null : view.onCreateInputConnection(info);
	}

	private void text(String value) {
		InputConnection connection = editor(new EditorInfo());
		if (connection == null) {
			System.out.println("no keyboard editor is open");
			return;
		}
		connection.commitText(value, 1);
	}

	private void key(String name) {
		int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
		if (code == KeyEvent.KEYCODE_UNKNOWN) {
			System.out.println("unknown key: " + name);
			return;
		}
		long now = SystemClock.uptimeMillis();
		KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0);
		KeyEvent up = new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0);
		View focus = editorView();
		if (osConfig.F_SHOWING_KEYBOARD && focus != null) {
			// With the soft keyboard up, Back goes to the view before the keyboard, and the other
			// keys come from the keyboard through its editor.
			if (code == KeyEvent.KEYCODE_BACK) {
				focus.dispatchKeyEventPreIme(down);
				focus.dispatchKeyEventPreIme(up);
				return;
			}
			EditorInfo info = new EditorInfo();
			InputConnection connection = editor(info);
			if (connection != null) {
				if (code == KeyEvent.KEYCODE_ENTER) {
					connection.performEditorAction(info.imeOptions & EditorInfo.IME_MASK_ACTION);
				} else {
					connection.sendKeyEvent(down);
					connection.sendKeyEvent(up);
				}
				return;
			}
		}
		activity.dispatchKeyEvent(down);
		activity.dispatchKeyEvent(up);
	}

	private void shot(String file) throws Exception {
		step(20);
		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
			Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("shot " + file + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
	}

	/** Lets ms pass on the wall clock and on the main looper's clock together. */
	private static void step(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	private static void setDefault(String key, String value) {
		if (System.getProperty(key) == null) {
			System.setProperty(key, value);
		}
	}

	private static void installKeyStoreStandIn() {
		try {
			Class.forName("org.alredor.stubs.keystore.AndroidKeyStoreStandIn").getMethod("install").invoke(null);
		} catch (ReflectiveOperationException notOnClassPath) {
			// Only the encrypted stores need it.
		}
	}
}
