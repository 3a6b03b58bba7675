/*
 * Drives a real GameActivity under Robolectric with native graphics and checks what the game
 * surface shows and how the client reacts to input and connection events. Each test starts after
 * the client has a surface and the content view has been laid out. Afterwards the client is
 * stopped and detached from GameConnectionService, and the activity is torn down. Pixel checks
 * read the view's drawing scaled to 512x346, so test coordinates are surface coordinates. waitFor
 * polls while running the main looper because several results only appear after work on other
 * threads.
 */
package org.alredor.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.function.BooleanSupplier;

import org.alredor.core.SecureSavedLoginVault;
import org.alredor.core.mudclient;
import org.alredor.stubs.keystore.AndroidKeyStoreStandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameActivityTest {
	private ActivityController<GameActivity> controller;
	private GameActivity activity;
	private mudclient mc;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		mc = activity.getMudclient();
		// shown() returns null until the view has a width, so this also waits for layout.
		waitFor(() -> mc.getSurface() != null && shown() != null);
	}

	@After
	public void finish() {
		mc.stop();
		GameConnectionService.detachClient(mc);
		controller.pause().stop().destroy();
	}

	@Test
	public void loginScreenIsDrawnAfterLoading() {
		// The Login button (206..306, 196..222) shows white text on its blue-grey face.
		waitFor(() -> countNear(shown(), 216, 200, 296, 218, Color.WHITE) > 10);
	}

	@Test
	public void keyboardTextFillsTheLoginFields() {
		activity.handleImeText("alice");
		waitFor(() -> "alice".equals(mc.androidGetDirectChatInputText()));
		// The direct editor's submit of the username moves on to the password field.
		activity.enqueueEditorText(activity.beginEditorSession(), 1, "bob", true, true);
		waitFor(() -> mc.androidGetDirectInputContext() == 2);
		activity.handleImeText("secret");
		waitFor(() -> "secret".equals(mc.androidGetDirectChatInputText()));
		assertTrue(activity.isLoginPasswordInputActive());
	}

	@Test
	public void acceptedLoginIsListedAndATapFillsTheFields() {
		AndroidKeyStoreStandIn.install();
		activity.handleImeText("alice");
		// Empty text with submit moves on to the password field without typing a username.
		activity.enqueueEditorText(activity.beginEditorSession(), 1, "", true, true);
		waitFor(() -> mc.androidGetDirectInputContext() == 2);
		activity.handleImeText("secret");
		waitFor(() -> "secret".equals(mc.androidGetDirectChatInputText()));
		mc.onLoginAccepted();
		String[] names = new String[15];
		String[] passwords = new String[15];
		// The vault is written off the calling thread.
		waitFor(() -> {
			// The vault is reloaded on each poll until slot 0 holds the new name; the arrays have
			// room for 15 logins.
			SecureSavedLoginVault.load(activity.getFilesDir(), new AndroidSavedLoginProtector(activity), names, passwords);
			return "alice".equals(names[0]);
		});
		assertEquals("secret", passwords[0]);

		mc.onDisconnected("Connection lost");
		assertTrue(mc.androidIsSavedLoginHubOpen());
		// The list's rows are 16 high from (388, 120): slot 1 is the empty one, slot 0 alice.
		mc.enqueueLoginPointerTapIfActive(400, 140);
		waitFor(() -> mc.androidGetDirectInputContext() == 1 && "".equals(mc.androidGetDirectChatInputText()));
		mc.enqueueLoginPointerTapIfActive(400, 124);
		waitFor(() -> mc.androidGetDirectInputContext() == 2 && "secret".equals(mc.androidGetDirectChatInputText()));
	}

	@Test
	public void hideSavedLoginTakesTheListOffTheLoginScreen() {
		// The saved list's dark box fills (388..504, 120..216) beside the login fields.
		waitFor(() -> shown().getPixel(490, 202) != Color.BLACK);
		mudclient.saveClientSettingValue("hide_login", "On");
		try {
			waitFor(() -> shown().getPixel(490, 202) == Color.BLACK);
			// With the list hidden, a point in its former area no longer counts as a scroll hit.
			assertFalse(mc.androidIsSavedLoginHubScrollHit(400, 124));
		} finally {
			// The setting is saved through a static method, so it is put back even when an
			// assertion fails.
			mudclient.saveClientSettingValue("hide_login", "Off");
		}
	}

	@Test
	public void statusIconsShowChargingBattery() {
		shadowOf((BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE)).setIsCharging(true);
		mc.onLoginAccepted();
		// battery_charging is drawn at the top right (484, 4); its body is light blue.
		waitFor(() -> mc.getSurface().pixelData[(4 + 5) * 512 + 484 + 4] == 0x28AAE6);
	}

	@Test
	public void backgroundShowsBlackAndForegroundTheGame() {
		controller.pause();
		Bitmap hidden = shown();
		// While paused, no pixel anywhere is near white.
		assertEquals(0, countNear(hidden, 0, 0, hidden.getWidth(), hidden.getHeight(), Color.WHITE));
		controller.resume();
		// After resume, the full surface must show white again.
		waitFor(() -> countNear(shown(), 0, 0, 512, 346, Color.WHITE) > 10);
	}

	@Test
	public void aLostConnectionHoldsTheUpdaterUntilALoginOrALogout() throws Exception {
		// resumeUpdateGate is private, so it is read by reflection.
		java.lang.reflect.Field field = GameActivity.class.getDeclaredField("resumeUpdateGate");
		field.setAccessible(true);
		org.alredor.core.util.AndroidResumeUpdateGate gate =
			(org.alredor.core.util.AndroidResumeUpdateGate) field.get(activity);
		mc.onLoginAccepted();
		mc.onDisconnected("Connection lost");
		// A disconnect after an accepted login blocks the gate, and a later accepted login
		// releases it.
		assertTrue(gate.isBlockedByUnexpectedConnectionFailure());
		mc.onLoginAccepted();
		assertFalse(gate.isBlockedByUnexpectedConnectionFailure());
		mc.onDisconnected("Connection lost");
		// Leaving on purpose (the settings window's Logout) ends the session on the game thread.
		mc.activateSettingsAction("logout");
		// Polled instead of asserted, because the release does not happen within the call.
		waitFor(() -> !gate.isBlockedByUnexpectedConnectionFailure());
	}

	@Test
	public void backOnTheLoginScreenLeavesTheGame() {
		View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// A full press, down then up, is dispatched to the game view before the input method sees
		// it.
		view.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		view.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		waitFor(activity::isFinishing);
	}

	/** The view's window content, scaled back to the game's 512x346 surface. */
	private Bitmap shown() {
		// Pending main looper work runs first so the drawing is current.
		shadowOf(Looper.getMainLooper()).idle();
		View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		if (view.getWidth() <= 0) {
			return null;
		}
		Bitmap full = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(full));
		// Scaling without filtering keeps pixel colours unblended, so colour checks still hold.
		return Bitmap.createScaledBitmap(full, 512, 346, false);
	}

	private static int countNear(Bitmap b, int left, int top, int right, int bottom, int colour) {
		int n = 0;
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				int p = b.getPixel(x, y);
				// A pixel counts when red, green and blue each differ from the target by less than
				// 40. The right and bottom bounds are exclusive.
				if (Math.abs(Color.red(p) - Color.red(colour)) < 40 && Math.abs(Color.green(p) - Color.green(colour)) < 40
					&& Math.abs(Color.blue(p) - Color.blue(colour)) < 40) {
					n++;
				}
			}
		}
		return n;
	}

	static void waitFor(BooleanSupplier condition) {
		// Fails with "timed out" after 20 seconds. Between checks it runs the main looper and
		// sleeps 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt becomes a test failure instead of being swallowed.
				throw new AssertionError(e);
			}
		}
	}
}
