/*
 * Runs the Android GameActivity under Robolectric against the server process from stubs/server.
 * Its console sends marked replies, and its web folder answers HTTP on a port taken from its
 * banner. Each test logs in, then taps game pixels, types keys and injects replies, and checks the
 * client's state and what the server printed. Taps go through BetweenFrames and are followed by
 * frames, because the client reads input only while a frame runs.
 */
package org.alredor.interfaces.misc;

import static org.alredor.interfaces.misc.BetweenFrames.frames;
import static org.alredor.interfaces.misc.BetweenFrames.stopGame;
import static org.alredor.interfaces.misc.BetweenFrames.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.alredor.client.android.GameActivity;
import org.alredor.client.android.GameConnectionService;
import org.alredor.core.editor.LandscapeEditorManager;
import org.alredor.core.enumerations.MessageTab;
import org.alredor.core.mudclient;
import org.alredor.core.staff.CommandGrantManager;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The Account and Support tabs, ::commands and the owner's tools as mudclient joins them, against
 * the game-server stand-in (its console sends the marked replies, its web folder the HTTP ones).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSupportJobTest {
	/**
	 * Game y of the HUD tab buttons.
	 */
	private static final int TAB_Y = 340;
	private static StandInProcess server;
	private ActivityController<GameActivity> controller;
	private mudclient mc;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StandInProcess("stubs/server/web");
		// The HTTP port is cut from the server's banner line.
		System.setProperty("alredor.web.base", "http://127.0.0.1:" + server.banner.replaceAll(".*HTTP on 127\\.0\\.0\\.1:(\\d+).*", "$1"));
	}

	@AfterClass
	public static void stopServer() {
		server.process.destroy();
	}

	@Before
	public void logIn() throws Exception {
		// Rank and name go to the server before the activity exists, so the login sees them.
		send("/rank 10");
		send("/name tester Tester");
		// setup drives the activity through create, start and resume.
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		mc = controller.get().getMudclient();
		waitFor(() -> mc.getSurface() != null);
		mc.requestLogin("tester", "secret");
		// welcomeVisible is private, so it is read through reflection.
		waitFor(() -> Boolean.TRUE.equals(field(mudclient.class, mc, "welcomeVisible")));
		// This tap dismisses the welcome screen.
		click(360, 213);
		assertFalse(Boolean.TRUE.equals(field(mudclient.class, mc, "welcomeVisible")));
	}

	@After
	public void finish() {
		// Closes the grant manager singleton and the client before the activity is torn down, so
		// no state carries into the next test.
		CommandGrantManager.getInstance().close();
		mc.stop();
		GameConnectionService.detachClient(mc);
		controller.pause().stop().destroy();
	}

	@Test
	public void supportTabListsTicketsAndRefusesAnEmptySubject() throws Exception {
		click(480, TAB_Y);
		assertTrue(mc.supportInterface.isVisible());
		assertTrue(serverPrinted("command ::support native"));
		// The window covers the HUD's Items button: its grey top border does not show through.
		BetweenFrames.await();
		// 0xC0C0C0 is the grey of the Items button's top border; the mask drops the alpha byte.
		assertTrue((mc.getSurface().pixelData[24 * mc.getSurface().width2 + 414] & 0xFFFFFF) != 0xC0C0C0);
		// A drag that starts over the window scrolls it instead of turning the camera.
		assertTrue(mc.androidIsStaffOverlayPanelAt(200, 150));
		// My Tickets; the hub may still be settling after it opened, so the tap is repeated.
		boolean listed = false;
		// Up to four taps, 700 ms apart, each followed by a check for the list request.
		for (int i = 0; i < 4 && !listed; i++) {
			Thread.sleep(700);
			click(80, 154);
			listed = serverPrinted("command ::support list native");
		}
		assertTrue(listed);
		// One case row answers the list request.
		send("@@support:v1@@%P\t2%L%C\tu-1\t101\tBUG_REPORT\tAWAITING_PLAYER\tNORMAL\tBank tab lost its items\t2025-01-12\t1");
		waitFor(() -> mc.supportInterface.getManager().getCases().size() == 1);

		click(80, 42);
		// Submitting with an empty subject is refused in the client, so no create command reaches
		// the server.
		click(415, 286);
		assertEquals("Enter a subject.", field(SupportInterface.class, mc.supportInterface, "statusLine"));
		assertFalse(serverPrinted("command ::support create"));

		// Closing the window also selects the ALL chat tab.
		click(455, 14);
		waitFor(() -> !mc.supportInterface.isVisible() && mc.messageTabSelected == MessageTab.ALL);
	}

	@Test
	public void commandsReplyOpensTheCommandCenterAndUseFillsTheChatLine() throws Exception {
		// Committing the chat line sends it as a command.
		mc.chatMessageInputCommit = "::commands";
		assertTrue(serverPrinted("command ::commands"));
		send("@@cmdcenter:v1@@%M\tPlayer\t1\t0%C\tEssentials\tstuck\t::stuck\tTeleports you home.");
		waitFor(() -> mc.commandCenterInterface.isVisible());
		// Use; repeated if the window was still settling when the tap came.
		for (int i = 0; i < 4 && !"::stuck ".equals(mc.chatMessageInput); i++) {
			click(460, 270);
			for (int f = 0; f < 25 && !"::stuck ".equals(mc.chatMessageInput); f++) {
				frames();
			}
		}
		assertEquals("::stuck ", mc.chatMessageInput);
	}

	@Test
	public void ownerFindsAnAccountOverHttpSeesARefusalAndSyncsGrantsOnce() throws Exception {
		// Rank 0 makes the local player the owner.
		send("/rank 0");
		waitFor(() -> mc.getLocalPlayer().isOwner());
		click(415, TAB_Y);
		assertTrue(mc.accountInterface.isVisible());
		// This reply carries the support token that the HTTP requests below send.
		send("@@support:v1@@%P\t2%H%T\ttok-1%G\towner\t0\tsupport_desk\tqueue");
		waitFor(() -> "tok-1".equals(mc.getSupportSyncToken()));
		Thread.sleep(700);
		// The press and release are split across frames here instead of using click.
		mc.mouseX = 220;
		mc.mouseY = 80;
		mc.currentMouseButtonDown = 1;
		frames();
		mc.currentMouseButtonDown = 0;
		// The newline submits the search.
		type("ModAnna\n");
		assertTrue(serverPrinted("action=find&q=ModAnna&support_token=tok-1"));
		// The server's web folder answers the find with user id 77.
		waitFor(() -> Integer.valueOf(77).equals(field(AccountInterface.class, mc.accountInterface, "selectedUserId")));
		click(140, 296);
		assertTrue(serverPrinted("action=set_rank"));
		waitFor(() -> String.valueOf(field(AccountInterface.class, mc.accountInterface, "statusLine"))
			.contains("Rank changes need the primary owner."));

		mc.openCommandGrantPanelFromAccount();
		// The first open syncs grants; the second check shows no repeat request.
		assertTrue(serverPrinted("command ::grantui sync"));
		assertFalse(serverPrinted("command ::grantui sync"));
	}

	@Test
	public void aStaffFindOfAnotherPlayerDropsTheOwnersFoundAccount() throws Exception {
		send("/rank 0");
		waitFor(() -> mc.getLocalPlayer().isOwner());
		click(415, TAB_Y);
		send("@@support:v1@@%P\t2%H%T\ttok-1%G\towner\t0\tsupport_desk\tqueue");
		waitFor(() -> "tok-1".equals(mc.getSupportSyncToken()));
		Thread.sleep(700);
		mc.mouseX = 220;
		mc.mouseY = 80;
		mc.currentMouseButtonDown = 1;
		frames();
		mc.currentMouseButtonDown = 0;
		type("ModAnna\n");
		waitFor(() -> Integer.valueOf(77).equals(field(AccountInterface.class, mc.accountInterface, "selectedUserId")));
		// Staff tools, Find Bobby there, then back to Staff access control at the foot of the list.
		click(420, 296);
		type("Bobby\n");
		// Thirty scroll steps reach the foot of the staff list, whatever its length.
		for (int i = 0; i < 30; i++) {
			mc.accountInterface.scrollBy(1);
		}
		frames();
		int scroll = (Integer) field(AccountInterface.class, mc.accountInterface, "staffScroll");
		// Rows are 18 pixels high, so this taps 8 pixels into row 18 of the staff menu, corrected
		// for the scroll.
		click(200, (Integer) field(AccountInterface.class, mc.accountInterface, "staffMenuTop") + (18 - scroll) * 18 + 8);
		click(140, 296);
		assertEquals("Set rank needs a Found account. Rank chips edit live baselines.",
			field(AccountInterface.class, mc.accountInterface, "statusLine"));
	}

	@Test
	public void editorEditUploadsACaptureUnderTheSupportToken() throws Exception {
		send("/rank 1");
		send("/pos 120 130");
		waitFor(() -> mc.getLocalPlayer().isStaff() && mc.getOurPlayerWorldX() == 120);
		// F11 opens the editor, and the client then asks for native support data.
		assertTrue(mc.handleEditorRawKey(mudclient.KEY_F11, false));
		assertTrue(server.printed("command ::support native", 20000));
		send("@@support:v1@@%P\t2%T\tstaff-tok-7");
		waitFor(() -> "staff-tok-7".equals(mc.getSupportSyncToken()));
		click(102, 60);
		click(225, 260);
		// Both results are collected before the editor is switched off and before any assertion,
		// so a failure still leaves the editor inactive.
		boolean placed = server.printed("command ::placewall 0 0 120 130", 20000);
		boolean posted = server.printed("HTTP POST /world_editor_capture.php action=ADD Bearer staff-tok-7", 20000);
		LandscapeEditorManager.getInstance().setEditorActive(false);
		assertTrue(placed);
		assertTrue(posted);
	}

	@Test
	public void tabInChatCompletesANameInView() throws Exception {
		send("/players Bobby Carol");
		waitFor(() -> mc.getPlayerCount() == 2);
		// The input layer mirrors the typed line into chatMessageInput; Tab comes as a key.
		mc.chatMessageInput = "hi bo";
		// Tab completes the partial word from the names of the players in view.
		type("\t");
		assertEquals("hi Bobby", mc.chatMessageInput);
	}

	@Test
	public void aTapLandingWhileTheWindowsDrawIsTakenOnTheNextFrameOnly() throws Exception {
		click(480, TAB_Y);
		assertTrue(mc.supportInterface.isVisible());
		Thread.sleep(1500);
		// Stops the game loop, so frames below run only when the test calls them.
		stopGame(mc);
		// The tap on My Tickets arrives after the frame routed its clicks, while the windows draw.
		mc.mouseX = 80;
		mc.mouseY = 154;
		mc.mouseButtonClick = 1;
		// drawAccountSupportPanels is private and is called through reflection.
		Method pass = mudclient.class.getDeclaredMethod("drawAccountSupportPanels");
		pass.setAccessible(true);
		pass.invoke(mc);
		assertEquals("HUB", String.valueOf(field(SupportInterface.class, mc.supportInterface, "view")));
		// The pending click survives the draw pass and is not consumed.
		assertEquals(1, mc.mouseButtonClick);
		// The next frame's support window takes it, and it is left for no later frame.
		mc.supportInterface.draw();
		// The support window's own draw consumes it.
		assertEquals(0, mc.mouseButtonClick);
	}

	private static void send(String line) throws Exception {
		server.send(line);
	}

	/**
	 * Reflection failures become assertion errors, so tests need not declare them.
	 */
	private static Object field(Class<?> type, Object owner, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Waits up to 4 seconds for the text to appear in the server's output.
	 */
	private boolean serverPrinted(String text) throws InterruptedException {
		return server.printed(text, 4000);
	}

	private void type(String keys) {
		for (char c : keys.toCharArray()) {
			// A newline is sent as key 10, and one frame runs after each key so the client takes
			// it.
			mc.handleKeyPress((byte) 0, c == '\n' ? 10 : c);
			frames();
		}
	}

	/** A left click at game pixels, as the input layer hands it over. */
	private void click(int x, int y) {
		// Two frames run after the tap, so it is routed and its effects are drawn.
		BetweenFrames.click(mc, x, y, 1);
		frames();
		frames();
	}
}
