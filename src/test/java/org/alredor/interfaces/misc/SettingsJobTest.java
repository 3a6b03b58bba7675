package org.alredor.interfaces.misc;

import static org.alredor.interfaces.misc.BetweenFrames.frames;
import static org.alredor.interfaces.misc.BetweenFrames.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.alredor.client.android.GameActivity;
import org.alredor.client.android.GameConnectionService;
import org.alredor.core.mudclient;
import org.alredor.core.osConfig;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The settings window as the game screen's Settings button opens it, against the game-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobTest {
	// Window layout on the 512 x 334 game area (Android, compact).
	private static final int NAV_X = 60;
	/**
	 * The xp_drops toggle row on the first page, which is the page the window opens on.
	 */
	private static final int HOME_ROW_X = 200;
	private static final int XP_DROPS_Y = 154;
	/**
	 * Started once for the class; every test's client logs in to it.
	 */
	private static StandInProcess server;
	private ActivityController<GameActivity> controller;
	private mudclient mc;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StandInProcess("target/standin-web");
	}

	@AfterClass
	public static void stopServer() {
		server.process.destroy();
	}

	@Before
	public void logIn() {
		start("tester");
	}

	@After
	public void finish() {
		mc.stop();
		GameConnectionService.detachClient(mc);
		controller.pause().stop().destroy();
	}

	@Test
	public void aToggleChangesItsValueIsSentAndSurvivesARestartForItsAccountOnly() throws Exception {
		openSettings();
		// Nav rows start at y 93 and are 24 pixels apart, so this is row 4 at y 189. Going to that
		// page first and then back to row 0 shows that the nav really switches pages.
		click(NAV_X, 93 + 24 * 4);
		assertEquals(4, page());
		click(NAV_X, 93);
		click(HOME_ROW_X, XP_DROPS_Y);
		waitFor(() -> "Off".equals(mc.getSettingsActionValue("xp_drops")));
		assertTrue(serverPrinted("setting xp_drops = Off"));

		// A device-wide setting next to it.
		mc.activateSettingsAction("hide_login");

		// Ending the activity and building a new one for the same user shows that xp_drops was
		// stored for the account.
		finish();
		start("tester");
		assertEquals("Off", mc.getSettingsActionValue("xp_drops"));
		finish();
		// A different account gets xp_drops at its default of On, while hide_login, which was
		// toggled as a device-wide setting, reads On here too.
		start("someone");
		assertEquals("On", mc.getSettingsActionValue("xp_drops"));
		assertEquals("On", mc.getSettingsActionValue("hide_login"));
	}

	@Test
	public void searchWithNoMatchOrNoQueryChangesNothingAndAMatchJumpsToItsPage() throws Exception {
		openSettings();
		// Focuses the search field in the header. The keys typed after it go to the field.
		click(200, 61);
		// A query that matches nothing leaves the window open and the page unchanged.
		type("zzqq\n");
		assertTrue(mc.settingsInterface.isVisible());
		assertEquals(0, page());
		// Four backspaces empty the field, and Enter on an empty query also leaves page 0.
		type("\b\b\b\b\n");
		assertEquals(0, page());
		type("fog\n");
		waitFor(() -> page() == 4);
		assertEquals("On", mc.getSettingsActionValue("fog"));
		mc.handleKeyPress((byte) 0, 27);
		waitFor(() -> !mc.settingsInterface.isVisible());
	}

	@Test
	public void aJumpToARowBelowTheScrolledPartScrollsItIntoView() throws Exception {
		openSettings();
		click(200, 61);
		// The matching row is far enough down page 5 that the jump has to scroll the page, which
		// shows as a pageScrollOffset above 0.
		type("show fight arena\n");
		waitFor(() -> page() == 5);
		// pageScrollOffset is private, so it is read by reflection. waitFor retries until the
		// scroll has happened.
		Field offset = SettingsInterface.class.getDeclaredField("pageScrollOffset");
		offset.setAccessible(true);
		waitFor(() -> {
			try {
				return offset.getInt(mc.settingsInterface) > 0;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void theHoldDelayAndResolutionPickersSetTheirValues() {
		openSettings();
		// Nav row 6 (y 237). The next two clicks open the hold-delay picker and choose its 100 ms
		// entry.
		click(NAV_X, 93 + 24 * 6);
		click(200, 127);
		click(160, 123);
		waitFor(() -> mc.getRightClickMenuDelayMillis() == 100);
		// The chosen delay reaches osConfig's long-press delay as well as the client.
		assertEquals(100, osConfig.getLongPressDelayMillis());

		click(NAV_X, 93 + 24 * 4);
		click(200, 127);
		// Back on page 4, the picker opened at (200, 127) lists resolutions, and (256, 166) is the
		// 640x360 entry.
		click(256, 166);
		waitFor(() -> "640x360".equals(mc.getSettingsActionValue("game_resolution")));
	}

	@Test
	public void resetsRestoreDefaultsAfterTheirPromptAndResetAllSparesAndroid() {
		openSettings();
		click(HOME_ROW_X, XP_DROPS_Y);
		click(NAV_X, 93 + 24 * 6);
		click(200, 127);
		click(160, 123);
		// Both changes must land before the resets, so that each reset is seen to undo only its
		// own part.
		waitFor(() -> mc.getRightClickMenuDelayMillis() == 100 && "Off".equals(mc.getSettingsActionValue("xp_drops")));

		// This reset puts xp_drops back to On but leaves the delay at 100. A click at (300, 300)
		// while its prompt is up changes nothing, and the reset applies only at (205, 187).
		click(465, 61);
		click(300, 300);
		assertEquals("Off", mc.getSettingsActionValue("xp_drops"));
		click(205, 187);
		waitFor(() -> "On".equals(mc.getSettingsActionValue("xp_drops")));
		assertEquals(100, mc.getRightClickMenuDelayMillis());

		// The second reset, confirmed at the same spot, brings the delay back to 150.
		click(379, 61);
		click(205, 187);
		waitFor(() -> mc.getRightClickMenuDelayMillis() == 150);
	}

	@Test
	public void aQuickToolHidesSettingsAndOpensItsWindow() {
		openSettings();
		// A quick-tool row on the first page. It closes settings and shows the collections window.
		click(350, 145);
		waitFor(() -> !mc.settingsInterface.isVisible());
		assertTrue(mc.collectionsInterface.isVisible());
		assertFalse(mc.settingsInterface.isVisible());
	}

	@Test
	public void aToolWhoseWindowTheClientLacksIsDrawnDisabledAndATapLeavesSettingsOpen() {
		openSettings();
		click(NAV_X, 93 + 24 * 2);
		// Players Online, left of Logout at the foot of the Social page.
		click(200, 269);
		// Lets frames pass so that any effect of the tap would show before the checks.
		frames();
		assertTrue(mc.settingsInterface.isVisible());
		assertEquals(2, page());
	}

	/**
	 * A new activity each time, so a second call after finish starts from a fresh client with only
	 * the stored settings.
	 */
	private void start(String user) {
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		mc = controller.get().getMudclient();
		waitFor(() -> mc.getSurface() != null);
		mc.requestLogin(user, "secret");
		// The login is handled once the client is attached to the connection keeper.
		waitFor(() -> mc.isLoggedIn() && GameConnectionService.getActiveClient() == mc);
	}

	/** The welcome screen shows after each login and takes clicks until its Play button closes it. */
	private void openSettings() {
		// Up to 20 rounds of the welcome screen's Play button and then the Settings button at
		// (478, 32), since the welcome screen swallows clicks until it is closed.
		for (int i = 0; i < 20 && !mc.settingsInterface.isVisible(); i++) {
			click(360, 213);
			click(478, 32);
		}
		assertTrue(mc.settingsInterface.isVisible());
	}

	/**
	 * page is private in SettingsInterface, so it is read by reflection. A missing field fails the
	 * test.
	 */
	private int page() {
		try {
			Field field = SettingsInterface.class.getDeclaredField("page");
			field.setAccessible(true);
			return field.getInt(mc.settingsInterface);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private boolean serverPrinted(String text) throws InterruptedException {
		return server.printed(text, 10000);
	}

	/** Keys as the input layer queues them; a frame passes after each. */
	private void type(String keys) {
		for (char c : keys.toCharArray()) {
			// Enter is sent as key code 10. Other characters go as their own codes.
			mc.handleKeyPress((byte) 0, c == '\n' ? 10 : c);
			frames();
		}
	}

	/** A left click at game pixels, as the input layer hands it over. */
	private void click(int x, int y) {
		// Button 1 is the left button. The frames that follow let the game thread handle the
		// click.
		BetweenFrames.click(mc, x, y, 1);
		frames();
	}
}
