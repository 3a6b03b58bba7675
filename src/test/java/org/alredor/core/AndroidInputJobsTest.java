/*
 * Drives the real GameActivity under Robolectric in a landscape 1024x692 dp window, logged in
 * before each test. Input is fed in through the activity's keyboard handlers or as key and touch
 * events dispatched to the view or window, and each test waits for the game state to change by
 * idling the main looper. Several tests run the small input helpers directly with explicit
 * timestamps. Static settings outlive the activity, so finish puts back the ones tests change.
 */
package org.alredor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.alredor.client.android.GameActivity;
import org.alredor.client.android.GameConnectionService;
import org.alredor.core.editor.LandscapeEditorManager;
import org.alredor.core.util.AndroidDirectDeleteBurst;
import org.alredor.core.util.AndroidKeyboardBackState;
import org.alredor.core.util.AndroidReferenceZoomPersistence;
import org.alredor.core.util.AndroidSoftImeDeleteHold;
import org.alredor.interfaces.misc.RiftAnchorQuickTeleportsInterface;
import org.alredor.interfaces.misc.StandInProcess;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;

/** Touch, keyboard, zoom, sound and the battery prompt as GameActivity joins them to the game. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h692dp-land-mdpi")
public class AndroidInputJobsTest {
	private ActivityController<GameActivity> controller;
	private GameActivity activity;
	private mudclient mc;
	private View view;
	/**
	 * Down time of the current gesture; every event until the next ACTION_DOWN reuses it.
	 */
	private long downTime;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		mc = activity.getMudclient();
		view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Login waits until the game has a surface to draw on.
		waitFor(() -> mc.getSurface() != null);
		mc.onLoginAccepted();
		waitFor(mc::isLoggedIn);
	}

	@After
	public void finish() {
		mc.stop();
		GameConnectionService.detachClient(mc);
		// These statics survive into the next test, so they are reset to fixed values here.
		osConfig.C_SWIPE_TO_ROTATE_MODE = 1;
		osConfig.C_VOLUME_FUNCTION = 2;
		mudclient.optionSoundDisabled = false;
		controller.pause().stop().destroy();
	}

	@Test
	public void chatTextIsTypedDeletedOnceAndSubmitted() {
		activity.handleImeText("hello!");
		waitFor(() -> "hello!".equals(mc.chatMessageInput));
		// One soft-keyboard delete reported as a key and again by the editor deletes once.
		long now = SystemClock.uptimeMillis();
		activity.handleImeKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, -1, 0,
			KeyEvent.FLAG_SOFT_KEYBOARD));
		// The editor's one-character backspace repeats the delete already sent as a key, and only
		// one character may go.
		activity.handleImeBackspace(1);
		waitFor(() -> "hello".equals(mc.chatMessageInput));
		activity.handleImeKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitFor(() -> mc.chatMessageInput.isEmpty());
	}

	@Test
	public void backHidesTheKeyboardFirst() {
		// Back must close the shown keyboard and withdraw the editor's authorisation, not reach
		// the game as a back press.
		mc.clientPort.drawKeyboard();
		waitFor(() -> osConfig.F_SHOWING_KEYBOARD);
		activity.handleKeyboardBackButton();
		waitFor(() -> !osConfig.F_SHOWING_KEYBOARD);
		assertFalse(activity.isImeEditorAuthorized());
	}

	@Test
	public void volumeKeysRotateTheCamera() {
		// With function 0, volume keys turn the camera.
		osConfig.C_VOLUME_FUNCTION = 0;
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		waitFor(() -> mc.cameraRotation != 0);
	}

	@Test
	public void functionKeysReachTheRiftQuickSlots() throws Exception {
		// The function-key bindings are created asynchronously, so the test waits for them before
		// pressing F3.
		waitFor(() -> mc.riftAnchorFunctionKeys != null);
		// The quick teleports panel as a server snapshot opens it, with no slot assigned yet.
		mc.riftAnchorQuickInterface.prepareForOpen();
		mc.handleServerMessage(RiftAnchorQuickTeleportsInterface.MARKER);
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F3));
		// The status line is private and is read by reflection.
		java.lang.reflect.Field status = RiftAnchorQuickTeleportsInterface.class.getDeclaredField("statusLine");
		status.setAccessible(true);
		assertEquals("Assign a destination first.", status.get(mc.riftAnchorQuickInterface));
	}

	@Test
	public void aPinchSpreadZoomsIn() {
		int zoom = mc.cameraZoom;
		touch(MotionEvent.ACTION_DOWN, 450, 300);
		// The pointer index 1 shifted into the action marks the second finger going down.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 450, 300, 550, 300);
		for (int i = 1; i <= 10; i++) {
			// Each step spreads the fingers 20 px further apart, from 100 px to 300 px.
			touch(MotionEvent.ACTION_MOVE, 450 - 10 * i, 300, 550 + 10 * i, 300);
		}
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 350, 300, 650, 300);
		touch(MotionEvent.ACTION_UP, 350, 300);
		// A smaller camera zoom value is what a spread gives.
		assertTrue(mc.cameraZoom < zoom);
	}

	@Test
	public void aPinchedZoomIsRestoredAfterARestart() throws Exception {
		StandInProcess server = new StandInProcess("stubs/server/web");
		try {
			mc.requestLogin("alice", "secret");
			// The client's first ping shows its game connection is up.
			assertTrue(printed(server, "ping"));
			mc.androidBeginPinchZoom(true);
			mc.androidApplyReferencePinchZoomFactor(0.6);
			mc.androidEndPinchZoom();
			int zoom = mc.cameraZoom;
			assertTrue(printed(server, "camera zoom " + zoom + " saved"));
			// The activity is torn down and rebuilt inside the test, and the zoom must come back
			// after logging in again.
			finish();
			start();
			mc.requestLogin("alice", "secret");
			waitFor(() -> mc.cameraZoom == zoom);
		} finally {
			// The server process is destroyed even when an assertion fails.
			server.process.destroy();
		}
	}

	@Test
	public void aHorizontalSwipeTurnsTheCamera() {
		touch(MotionEvent.ACTION_DOWN, 300, 300);
		// Ten 20 px steps move the finger 200 px to the right.
		for (int i = 1; i <= 10; i++) {
			touch(MotionEvent.ACTION_MOVE, 300 + 20 * i, 300);
		}
		touch(MotionEvent.ACTION_UP, 500, 300);
		assertTrue(mc.cameraRotation != 0);
	}

	@Test
	public void aDragOnTheEditorHeaderMovesThePanel() {
		LandscapeEditorManager editor = LandscapeEditorManager.getInstance();
		int x = editor.getPanelX();
		editor.setEditorActive(true);
		try {
			// The view is twice the game's size.
			touch(MotionEvent.ACTION_DOWN, 2 * x + 100, 2 * editor.getPanelY() + 20);
			for (int i = 1; i <= 5; i++) {
				touch(MotionEvent.ACTION_MOVE, 2 * x + 100 + 20 * i, 2 * editor.getPanelY() + 20);
			}
			// 100 view pixels of drag, five steps of 20, become 50 game units on a view twice the
			// game's size.
			waitFor(() -> editor.getPanelX() == x + 50);
			touch(MotionEvent.ACTION_UP, 2 * x + 200, 2 * editor.getPanelY() + 20);
			waitFor(() -> !editor.isDragging());
		} finally {
			// The editor is a singleton, so its active state and position are put back for other
			// tests.
			editor.setEditorActive(false);
			editor.setPanelPosition(x, editor.getPanelY());
		}
	}

	@Test
	public void loginAsksToLeaveBatteryOptimisation() {
		// The battery prompt is started during the login in start, so it is the next started
		// activity.
		Intent prompt = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.getAction());
		assertEquals("package:" + activity.getPackageName(), prompt.getDataString());
	}

	@Test
	public void serverSoundPlaysFromTheCacheUnlessMuted() throws Exception {
		File wav = new File(activity.getFilesDir(), "click.wav");
		// The shadow pool reports the load itself, so the file only has to exist; it holds 44 zero
		// bytes.
		Files.write(wav.toPath(), new byte[44]);
		mudclient.soundCache.put("click.wav", wav);
		soundPlayer.playSoundFile("click");
		// The pool is a private static field, reached by reflection to get its shadow.
		java.lang.reflect.Field field = soundPlayer.class.getDeclaredField("pool");
		field.setAccessible(true);
		ShadowSoundPool pool = shadowOf((android.media.SoundPool) field.get(null));
		// The first request loads the file and plays it once loaded.
		pool.notifyPathLoaded(wav.getAbsolutePath(), true);
		waitFor(() -> pool.wasPathPlayed(wav.getAbsolutePath()));
		// Plays recorded before muting are cleared so the next check sees only new ones.
		pool.clearPlayed();
		// The settings window's Sound Effects row turns sound off.
		mc.activateSettingsAction("sound");
		soundPlayer.playSoundFile("click");
		assertFalse(pool.wasPathPlayed(wav.getAbsolutePath()));
		soundPlayer.stopAll();
	}

	@Test
	public void deleteAndBackRules() {
		AndroidDirectDeleteBurst burst = new AndroidDirectDeleteBurst(140);
		// With a 140 ms window, the test expects suppression only for a different first argument
		// with the same third argument inside the window.
		burst.record(1, 1000, 7);
		assertTrue(burst.shouldSuppress(2, 1100, 7));
		assertFalse(burst.shouldSuppress(1, 1100, 7));
		burst.record(1, 1000, 7);
		// A different third argument, or a call exactly 140 ms later, is not suppressed.
		assertFalse(burst.shouldSuppress(2, 1100, 8));
		assertFalse(burst.shouldSuppress(2, 1140, 7));

		AndroidSoftImeDeleteHold hold = new AndroidSoftImeDeleteHold();
		int[] counts = new int[8];
		long t = 0;
		// The first delete is at 0 ms, the next at 400 ms, then six more 50 ms apart up to 700 ms.
		counts[0] = hold.acceptedDelete(t, true);
		t += 400;
		for (int i = 1; i < counts.length; i++, t += 50) {
			counts[i] = hold.acceptedDelete(t, true);
		}
		// A press, the keyboard's repeat delay, then fast repeats: single deletes until the hold
		// is confirmed, then batches.
		assertEquals(1, counts[1]);
		assertTrue(counts[7] > 1);

		AndroidKeyboardBackState back = new AndroidKeyboardBackState(300);
		back.keyboardRequested();
		// The first back at 1000 only hides the keyboard.
		assertEquals(AndroidKeyboardBackState.HIDE_IME_ONLY, back.resolveBack(false, 1000));
		assertEquals(AndroidKeyboardBackState.IGNORE_DUPLICATE, back.resolveBack(false, 1200));
		// 1400 is 400 ms after the hide but only 200 after the ignored press, so the 300 ms window
		// is expected to count from the hide.
		assertEquals(AndroidKeyboardBackState.DISPATCH_CLIENT_BACK, back.resolveBack(false, 1400));
	}

	@Test
	public void zoomSaveWaitsAndStaleEchoesAreIgnored() {
		AndroidReferenceZoomPersistence zoom = new AndroidReferenceZoomPersistence();
		zoom.noteLocalZoom(600, 1000);
		// The save is expected to be held back at 100 ms after the change and released by 120 ms.
		assertEquals(AndroidReferenceZoomPersistence.NO_SAVE, zoom.pollSave(1100, true));
		assertEquals(600, zoom.pollSave(1120, true));
		// While the local 600 awaits confirmation, a different server value counts as stale; the
		// matching 600 confirms it, and after that a new server value applies.
		assertEquals(AndroidReferenceZoomPersistence.IGNORE_STALE_SERVER_VALUE, zoom.receiveServerZoom(750));
		assertEquals(AndroidReferenceZoomPersistence.ACKNOWLEDGE_LOCAL_VALUE, zoom.receiveServerZoom(600));
		assertEquals(AndroidReferenceZoomPersistence.APPLY_SERVER_VALUE, zoom.receiveServerZoom(900));
	}

	/**
	 * Fingers at view pixels (x, y pairs), sent as the window sends them, 16 ms apart on the clock
	 * the input layer reads; a resume blocks touches until a fresh down after its guard time.
	 */
	private void touch(int action, float... xy) {
		// The main looper clock is advanced before each event so event times move forward.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(action == MotionEvent.ACTION_DOWN ? 300 : 16));
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = now;
		}
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Pointer ids match their index in the xy pairs.
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1f;
			coords[i].size = 1f;
		}
		MotionEvent event = MotionEvent.obtain(downTime, now, action, count, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
		// Dispatching from the decor view sends the event through the whole window, as real
		// touches arrive.
		activity.getWindow().getDecorView().dispatchTouchEvent(event);
		event.recycle();
		waitFor(() -> true);
	}

	private static boolean printed(StandInProcess server, String text) throws InterruptedException {
		// Waits up to 20 seconds for the server to print the text.
		return server.printed(text, 20000);
	}

	/**
	 * Checks the condition before each idle, runs the main looper's pending work and sleeps 20 ms
	 * between checks, and fails once 20 seconds have passed.
	 */
	private static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
