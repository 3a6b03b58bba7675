/*
 * Stands in for the Android device: runs the app under Robolectric, starts one activity (the
 * manifest's launcher, PlayAuthActivity, by default; "GameActivity" or "ModuleGameActivity" by
 * the system property alredor.launch.activity), keeps the main looper running in step with the
 * wall clock, and takes one command per line on standard input:
 *
 *   tap X Y | down X Y | move X Y | up X Y   touch at window pixel X,Y (the shot's pixels)
 *   pinch X Y FROM TO                        two fingers about X,Y, apart FROM px, move to TO px, lift
 *   text STRING                              the keyboard commits STRING to the focused editor
 *   key NAME                                 a key: ENTER, BACK, DEL, TAB, F1..F9, DPAD_LEFT, A ...
 *                                            (CTRL+NAME: with Ctrl held)
 *   shot FILE.png                            saves the activity's window as seen
 *   wait MS                                  lets MS milliseconds pass
 *   quit
 *
 * It points the app at the stand-ins on 127.0.0.1 (game server port alredor.server.port, default
 * 43594; web bases http://127.0.0.1:8080) unless those system properties are already set, and
 * installs the AndroidKeyStore stand-in when it is on the class path. As a device, it keeps the
 * app's data folder (files, preferences) and keystore keys between runs in target/device: restored
 * at start, saved at quit; delete that folder to start clean. Activities the app starts
 * are started on top (CLEAR_TOP|SINGLE_TOP to one below returns to it through onNewIntent), and a
 * finished one gives way to the one below, as on a device; one started outside the app (a browser
 * for a VIEW intent) is printed as "start ACTION DATA". A dialog that shows is drawn centred over
 * the dimmed window in shots and takes the touches, as on a device. Run it with
 * stubs/launcher/run.sh.
 */
package org.alredor.stubs.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.QueuedWork;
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
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.alredor.android.render.AndroidGameInputConnection;
import org.alredor.client.android.GameActivity;
import org.alredor.core.osConfig;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h692dp-land-mdpi")
public class DeviceLauncher {
	private static final String PACKAGE = "org.alredor.client";
	private static final String END = "\u0000end";
	/** What a device keeps between starts: the app's data folder and the keystore's keys. */
	private static final File KEPT = new File("target/device");

	private Activity activity;
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private long touchDownTime;

	@Test
	public void run() throws Exception {
		setDefault("alredor.server.host", "127.0.0.1");
		setDefault("alredor.server.port", "43594");
		setDefault("alredor.web.base", "http://127.0.0.1:8080");
		setDefault("alredor.portal.base", "http://127.0.0.1:8080");
		setDefault("alredor.site.base", "http://127.0.0.1:8080");
		installKeyStoreStandIn();
		keyStore("load");
		Path data = RuntimeEnvironment.getApplication().getDataDir().toPath();
		copy(new File(KEPT, "data").toPath(), data);

		stack.push(Robolectric.buildActivity(activityClass(), launcherIntent()).setup());
		activity = stack.peek().get();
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
				followActivities();
				continue;
			}
			if (line.equals(END) || line.trim().equals("quit")) {
				break;
			}
			try {
				command(line.trim());
				followActivities();
			} catch (RuntimeException e) {
				System.out.println("error: " + e);
			}
		}
		activity.finish();
		step(10);
		QueuedWork.waitToFinish();
		Path kept = new File(KEPT, "data").toPath();
		if (Files.exists(kept)) {
			try (Stream<Path> old = Files.walk(kept)) {
				old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		copy(data, kept);
		keyStore("save");
	}

	/** Copies the folder's tree into another, if it exists. */
	private static void copy(Path from, Path to) throws Exception {
		if (!Files.isDirectory(from)) {
			return;
		}
		try (Stream<Path> tree = Files.walk(from)) {
			for (Path p : (Iterable<Path>) tree::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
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

	/** What the system does with the activities the app starts and finishes. */
	private void followActivities() throws ClassNotFoundException {
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (next.getComponent() == null) {
				System.out.println("start " + String.valueOf(next.getAction()).replace("android.intent.action.", "") + " " + next.getDataString());
				continue;
			}
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> below = null;
			if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
				for (ActivityController<? extends Activity> c : stack) {
					if (c.get().getClass() == type && !c.get().isFinishing()) {
						below = c;
						break;
					}
				}
			}
			if (below == null) {
				stack.peek().pause().stop();
				stack.push(Robolectric.buildActivity(type, next).setup());
			} else {
				while (stack.peek() != below) {
					stack.pop().pause().stop().destroy();
				}
				below.newIntent(next).restart().resume();
			}
			activity = stack.peek().get();
			System.out.println("started " + type.getName());
		}
		while (stack.size() > 1 && stack.peek().get().isFinishing()) {
			stack.pop().pause().stop().destroy();
			stack.peek().restart().resume();
			activity = stack.peek().get();
			System.out.println("back to " + activity.getClass().getName());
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
			case "pinch":
				pinch(arg);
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
		Dialog dialog = dialog();
		if (dialog == null) {
			activity.getWindow().getDecorView().dispatchTouchEvent(event);
		} else {
			int[] at = dialogOrigin(dialog);
			event.offsetLocation(-at[0], -at[1]);
			dialog.getWindow().getDecorView().dispatchTouchEvent(event);
		}
		event.recycle();
	}

	/** The dialog showing over the activity, or null. */
	private static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Where a dialog's window sits: centred on the activity's window. */
	private int[] dialogOrigin(Dialog dialog) {
		View window = activity.getWindow().getDecorView();
		View box = dialog.getWindow().getDecorView();
		return new int[] {(window.getWidth() - box.getWidth()) / 2, (window.getHeight() - box.getHeight()) / 2};
	}

	/** Two fingers on a horizontal line about X,Y: down, ten moves from span FROM to TO, up. */
	private void pinch(String arg) {
		String[] v = arg.trim().split("\\s+");
		float x = Float.parseFloat(v[0]);
		float y = Float.parseFloat(v[1]);
		float from = Float.parseFloat(v[2]);
		float to = Float.parseFloat(v[3]);
		long down = SystemClock.uptimeMillis();
		touch2(down, MotionEvent.ACTION_DOWN, 1, x, y, from);
		touch2(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, from);
		for (int i = 1; i <= 10; i++) {
			step(16);
			touch2(down, MotionEvent.ACTION_MOVE, 2, x, y, from + (to - from) * i / 10f);
		}
		touch2(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, to);
		touch2(down, MotionEvent.ACTION_UP, 1, x, y, to);
	}

	private void touch2(long downTime, int action, int count, float x, float y, float span) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = x + (i == 0 ? -span / 2 : span / 2);
			coords[i].y = y;
			coords[i].pressure = 1f;
			coords[i].size = 1f;
		}
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, props, coords,
			0, 0, 1f, 1f, 0, 0, 0, 0);
		activity.getWindow().getDecorView().dispatchTouchEvent(event);
		event.recycle();
	}

	/** The view the keyboard serves: the focused one, else the activity's content view. */
	private View editorView() {
		// The window's own focus: Robolectric's Activity.getCurrentFocus() only returns what a test set.
		View focus = activity.getWindow().getCurrentFocus();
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
		// The game opens the keyboard from its own thread a moment after the tap that asks for it.
		for (long end = System.currentTimeMillis() + 3000; connection == null && System.currentTimeMillis() < end; ) {
			step(10);
			connection = editor(new EditorInfo());
		}
		if (connection == null) {
			System.out.println("no keyboard editor is open");
			return;
		}
		connection.commitText(value, 1);
	}

	private void key(String name) {
		int meta = 0;
		if (name.startsWith("CTRL+")) {
			meta = KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON;
			name = name.substring(5);
		}
		int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
		if (code == KeyEvent.KEYCODE_UNKNOWN) {
			System.out.println("unknown key: " + name);
			return;
		}
		long now = SystemClock.uptimeMillis();
		KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, meta);
		KeyEvent up = new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, meta);
		View focus = editorView();
		// As on a device, Back goes to the focused view before the keyboard, shown or not.
		if (code == KeyEvent.KEYCODE_BACK && focus != null && focus.dispatchKeyEventPreIme(down)) {
			focus.dispatchKeyEventPreIme(up);
			return;
		}
		if (osConfig.F_SHOWING_KEYBOARD && focus != null) {
			// With the soft keyboard up, the other keys come from the keyboard through its editor.
			EditorInfo info = new EditorInfo();
			InputConnection connection = editor(info);
			if (connection != null) {
				if (code == KeyEvent.KEYCODE_ENTER) {
					String before = gameEditorState(connection);
					connection.performEditorAction(info.imeOptions & EditorInfo.IME_MASK_ACTION);
					awaitGameEditorChange(before);
				} else {
					connection.sendKeyEvent(down);
					connection.sendKeyEvent(up);
				}
				return;
			}
		}
		activity.dispatchKeyEvent(down);
		// A finger holds a key for a moment; the game reads held keys once a frame.
		step(100);
		activity.dispatchKeyEvent(up);
	}

	/** The game's edited field and the editor's text, or null when the editor is not the game's. */
	private String gameEditorState(InputConnection connection) {
		if (!(activity instanceof GameActivity) || !(connection instanceof AndroidGameInputConnection)) {
			return null;
		}
		return ((GameActivity) activity).editorFieldIdentity() + " " + ((GameActivity) activity).getDirectChatInputText();
	}

	/**
	 * The game takes a submitted line on its own thread; as a device's keyboard waits for the
	 * game to restart its input, the next command waits until the field or its text changed
	 * (at most 3 s, a line with nothing to submit changes neither).
	 */
	private void awaitGameEditorChange(String before) {
		long end = System.currentTimeMillis() + 3000;
		while (before != null && System.currentTimeMillis() < end) {
			GameActivity game = (GameActivity) activity;
			if (!before.equals(game.editorFieldIdentity() + " " + game.getDirectChatInputText())) {
				break;
			}
			step(10);
		}
	}

	private void shot(String file) throws Exception {
		step(20);
		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
			Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		window.draw(canvas);
		Dialog dialog = dialog();
		if (dialog != null) {
			int[] at = dialogOrigin(dialog);
			canvas.drawColor(0x99000000);
			canvas.translate(at[0], at[1]);
			dialog.getWindow().getDecorView().draw(canvas);
		}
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

	/** Loads or saves the keystore stand-in's keys in KEPT, when it is on the class path. */
	private static void keyStore(String method) throws Exception {
		try {
			Files.createDirectories(KEPT.toPath());
			Class.forName("org.alredor.stubs.keystore.AndroidKeyStoreStandIn").getMethod(method, File.class)
				.invoke(null, new File(KEPT, "keystore.properties"));
		} catch (ClassNotFoundException notOnClassPath) {
			// Then there are no keys to keep.
		}
	}
}
