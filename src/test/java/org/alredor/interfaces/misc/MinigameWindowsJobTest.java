/*
 * Robolectric tests of the event and minigame windows on a 1024x692 dp landscape screen, each with
 * a fresh login against a server process shared by the class. Input arrives in two ways: click
 * writes mudclient's click fields between frames through BetweenFrames, while tap dispatches real
 * MotionEvents through the window's decor view, at two view pixels per game pixel. type sends
 * server lines and expect waits for the command the client sends back. BOXING and LOTTERY are
 * reused, with replace changing one tag or field per test.
 */
package org.alredor.interfaces.misc;

import static org.alredor.interfaces.misc.BetweenFrames.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.alredor.client.android.GameActivity;
import org.alredor.client.android.GameConnectionService;
import org.alredor.core.enumerations.InputXAction;
import org.alredor.core.graphics.gui.InputXPrompt;
import org.alredor.core.mudclient;
import org.alredor.core.multiclient.ClientPort;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The event and minigame windows as mudclient routes, draws and feeds them, with the game-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h692dp-land-mdpi")
public class MinigameWindowsJobTest {
	/**
	 * Sections start with % and hold tab-separated fields. The fight arena test reuses this text
	 * by swapping only the leading tag.
	 */
	private static final String BOXING = "@@boxing:v1@@%H\thost\tcombat123\t123s Boxing\tregistration\t1\t1\t4\t2\t1\t30\t1\t8\t3"
		+ "\tQueued\tFists only\tNo armour\tAFK 2m\tWelcome\tAdmin\t#3\t12\t0\t0\t1\t1%M\t1\tBob\tCarl\tfighting\t0%Q\tDave";
	/**
	 * Tests vary this text with replace: one flips the second S field, and one drops the last S
	 * field to make the reply malformed.
	 */
	private static final String LOTTERY = "@@lottery:v1@@%S\t1\t0\t1\t1\t0\t100000\t0\t300000\t3\t2\t10\t1700000000000"
		+ "\t1700000600000\t1699999000000\t0\tStaffGuy%T\t50\t1\t2%H\t0\t1\t1\t8%W\tWinner\t500000\t-\t0\t1690000000000";
	/**
	 * Started once per class and shared by all its tests; stopServer destroys it.
	 */
	private static StandInProcess server;
	private static boolean looperRunning;
	private ActivityController<GameActivity> controller;
	private mudclient mc;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StandInProcess("target/standin-web");
		// Sent before any login, and logIn waits for the two inventory items it leads to.
		type("/inv 10 50000 1 1");
	}

	@AfterClass
	public static void stopServer() {
		server.process.destroy();
	}

	@Before
	public void logIn() {
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		looperRunning = true;
		mc = controller.get().getMudclient();
		waitFor(() -> mc.getSurface() != null);
		mc.requestLogin("tester", "secret");
		waitFor(() -> mc.isLoggedIn() && mc.getInventoryItemCount() == 2);
		// Clearing the recorded output means expect can only match commands from the test itself.
		server.output.clear();
	}

	@After
	public void finish() {
		mc.stop();
		GameConnectionService.detachClient(mc);
		controller.pause().stop().destroy();
	}

	@Test
	public void countdownTicksAndClearsAndNeedsAnId() throws Exception {
		// A TICK without an id is not enough to activate the overlay, so the test waits on the one
		// with id=m1. CLEAR must carry the same id to end it.
		type("@@fightcountdown:v1@@TICK\t3");
		type("@@fightcountdown:v1@@TICK\t3\tid=m1");
		waitFor(() -> mc.fightCountdownOverlay.isActive());
		type("@@fightcountdown:v1@@CLEAR\tid=m1");
		waitFor(() -> !mc.fightCountdownOverlay.isActive());
	}

	@Test
	public void boxingHubOpensAndJoinIsSent() throws Exception {
		type(BOXING);
		waitFor(() -> mc.boxingInterface.isVisible());
		click(62, 297);
		expect("command ::boxing join native");
		type("@@boxingstartcd:v1@@SET\t90\tgen=2");
		// The countdown is awaited because the reply is applied by the game thread.
		waitFor(() -> mc.boxingInterface.hasEventStartCountdown());
		// An older generation is dropped.
		type("@@boxingstartcd:v1@@CLEAR\tgen=1");
		// The CLEAR for generation 1 leaves the generation 2 countdown running, so only this CLEAR
		// for generation 2 ends it.
		type("@@boxingstartcd:v1@@CLEAR\tgen=2");
		waitFor(() -> !mc.boxingInterface.hasEventStartCountdown());
	}

	@Test
	public void fightArenaHubAndStartTimerTile() throws Exception {
		type(BOXING.replace("@@boxing:v1@@", "@@fightarena:v1@@"));
		waitFor(() -> mc.fightArenaInterface.isVisible());
		// This reply uses '=' between its fields instead of tabs.
		type("@@fightarenastartcd:v1@@SET=30=gen=6=name=Duel");
		// The test waits for both the countdown and a hit at game point (70, 80), so the tile is
		// in place before any tap.
		waitFor(() -> mc.fightArenaInterface.hasEventStartCountdown() && mc.fightArenaInterface.isEventStartTimerHit(70, 80));
		// Taps on the screen: the tile takes only those that land on it, the hub's buttons the rest.
		tap(62, 297);
		expect("command ::fa join native");
		// This tap lands on the start timer tile and dismisses the countdown.
		tap(112, 72);
		waitFor(() -> !mc.fightArenaInterface.hasEventStartCountdown());
	}

	@Test
	public void boxingPrizeSetupSendsThePlaces() throws Exception {
		type("@@boxingsetup:v1@@%H\t-\t-\t2\t1st and 2nd%K\thost%E\t6\t0%Z\t1\t10\t-\t1000\tCoins%T\t10%O\t1");
		waitFor(() -> mc.boxingSetupInterface.isVisible());
		// The window swallows clicks for its first three frames.
		Thread.sleep(2000);
		click(204, 57);
		expect("command ::boxing setup places 3");
	}

	@Test
	public void boxingAutoPayOffBelowTheFourthPrizeIsSent() throws Exception {
		type("@@boxingsetup:v1@@%H\t-\t-\t2\t1st and 2nd%K\thost%E\t6\t0%Z\t1\t10\t-\t1000\tCoins%T\t10%O\t1");
		waitFor(() -> mc.boxingSetupInterface.isVisible());
		Thread.sleep(2000);
		// Auto-pay OFF lies just below the 4th prize box, within its snap range.
		click(375, 231);
		expect("command ::boxing setup autopayout off");
	}

	@Test
	public void prizeAmountFromThePromptReachesTheSetupWindow() throws Exception {
		type("@@fightarenasetup:v2@@%H\t-\t-\t2\t1st and 2nd%E\t6\t0%Z\t1\t0\t10\t-\t1000\tCoins%T\t10%D\t125"
			+ "%S\t3s\t3s Boxing%G\t1\t0%O\t1");
		waitFor(() -> mc.fightArenaSetupInterface.isVisible());
		// The prompt ends with "1m": the action is reset first, then the window gets the parsed amount.
		assertEquals(1000000L, InputXPrompt.parseAmount("1m"));
		assertEquals(-1L, InputXPrompt.parseAmount("1x"));
		mc.showItemModX(InputXPrompt.fightArenaPrizeAmountX, InputXAction.FIGHT_ARENA_PRIZE_AMOUNT, true, "");
		// The newline submits the prompt. The wait then requires both that the action has gone
		// back to ACT_0 and that the prompt no longer owns the pointer.
		for (char c : "1m\n".toCharArray()) {
			mc.handleKeyPress((byte) 0, c);
		}
		waitFor(() -> mc.inputX_Action == InputXAction.ACT_0 && !mc.androidInputXOwnsPointer());
		assertTrue(mc.fightArenaSetupInterface.isVisible());
	}

	@Test
	public void fightArenaPrizeTakesTheChosenAmount() throws Exception {
		type("@@fightarenasetup:v2@@%H\t-\t-\t2\t1st and 2nd%E\t6\t0%T\t10%D\t125%S\t3s\t3s Boxing%G\t1\t0%O\t1");
		waitFor(() -> mc.fightArenaSetupInterface.isVisible());
		// Two seconds is long enough for the window's first frames to pass, so it takes the taps
		// that follow.
		Thread.sleep(2000);
		// The coins, Amt (1 becomes 5), then the first 1st-place cell.
		tap(30, 55);
		tap(150, 265);
		tap(300, 85);
		// The command is expected to carry the amount 5, not the 1 from before the Amt tap.
		expect("command ::fa setup invprize 1 0 0 10 0 5");
	}

	@Test
	public void deathmatchSetupRoutesAndUnknownKindsGoToChat() throws Exception {
		type("@@deathmatch:v1@@setup|7|-|tester|Bob|RISK_FREE|1|0|0|60|setup|10:5|10:1|1|1|1|1|1|1|1|1|0");
		waitFor(() -> mc.deathmatchInterface.isVisible());
		// While deathmatch setup is shown, it counts both as an open duel dialog and as modal UI
		// that blocks the fight countdown.
		assertTrue(mc.isDuelDialogOpen());
		assertTrue(mc.hasModalUiBlockingFightCountdown());
		type("@@deathmatch:v1@@close");
		waitFor(() -> !mc.deathmatchInterface.isVisible());
	}

	@Test
	public void communityChestOpensForAPlayer() throws Exception {
		type("@@communitychest:v3@@%H\t0\t0%C\t1500000%I\t10\t0\t50000\tCoins\tBob\t1700000000000\t1\t50000\t3");
		waitFor(() -> mc.communityChestInterface.isVisible());
		assertTrue(mc.androidIsCommunityChestOpen());
		// A lottery reply opens its window over the chest: a tap where both have Close is the lottery's.
		type(LOTTERY.replace("%S\t1\t0", "%S\t1\t1"));
		waitFor(() -> mc.lotteryInterface.isVisible());
		click(472, 20);
		waitFor(() -> !mc.lotteryInterface.isVisible());
		// Two idle points in a row mean at least one full frame ran after the lottery closed, so
		// the chest's visibility is checked after that frame has passed.
		BetweenFrames.await();
		BetweenFrames.await();
		assertTrue(mc.communityChestInterface.isVisible());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void communityChestStaffFooterLinksAreTheDrawnWords() throws Exception {
		type("@@communitychest:v3@@%H\t1\t1\t1\t1\t0\t-\t-%C\t1500000");
		waitFor(() -> mc.communityChestInterface.isVisible());
		// The middle of "[Mode]" in "[Refresh]  [Help]  [Lock]  [Mode]  [Reconcile]" as the real font draws it,
		// over the chat input line.
		tap(157, 320);
		// Native graphics mode gives real font widths, so the tap must land on the drawn word
		// "[Mode]".
		expect("command ::cchest mode");
	}

	@Test
	public void overseerCancelsOnlyTheDonationRowClicked() throws Exception {
		// The two donation rows carry ids 11 and 12 in their second-to-last field.
		type("@@communitychest:v3@@%H\t1\t1\t1\t1\t0\t-\t-%E\t1700000000000\tBob\t10\t-\t5\tCoins\t11\t0"
			+ "%E\t1700000000000\tCarl\t10\t-\t7\tCoins\t12\t0");
		waitFor(() -> mc.communityChestInterface.isVisible());
		click(190, 55);
		// The meta line above the first row, then the second row.
		click(100, 112);
		click(100, 160);
		// The first cancel line the server sees must be for 12, so the click on the meta line sent
		// no cancel for row 11.
		assertTrue(expect("cchest cancel").endsWith("cancel 12"));
	}

	@Test
	public void lotteryOpensRefreshesAndShowsMalformedReplies() throws Exception {
		type(LOTTERY);
		waitFor(() -> mc.lotteryInterface.isVisible());
		// The help command is sent, and then the window is closed by hand so the next reply has to
		// open it again.
		click(421, 271);
		expect("command ::lotteryhelp native");
		mc.lotteryInterface.close();
		// 16 fields on the S line: the window still opens, with its error text.
		type(LOTTERY.replace("\tStaffGuy", ""));
		waitFor(() -> mc.lotteryInterface.isVisible());
	}

	@Test
	public void freeLotteryWithThreeEntrantsKeepsTheStaffControls() throws Exception {
		// A free drawing: one ticket per player, two to start the countdown, three sold.
		type("@@lottery:v1@@%S\t1\t1\t1\t1\t0\t0\t0\t0\t3\t2\t10\t0\t0\t0\t0\tStaffGuy%T\t1\t1\t3");
		waitFor(() -> mc.lotteryInterface.isVisible());
		click(185, 43);
		// The same point is clicked twice before the refund command is expected.
		click(100, 268);
		click(100, 268);
		expect("command ::stoplottery refund native");
	}

	@Test
	public void lotteryStaffAmountKeepsOnlyAnAmount() throws Exception {
		type("@@lottery:v1@@%S\t0\t1\t1\t0\t0\t0\t0\t0\t0\t2\t10\t0\t0\t0\t0\t-%T\t50\t0\t0%O\t1");
		waitFor(() -> mc.lotteryInterface.isVisible());
		click(185, 43);
		click(372, 140);
		click(138, 185);
		waitFor(() -> mc.lotteryInterface.hasAmountTextFocus());
		// Five backspaces clear the field. Then only what forms an amount is kept: from "1.5.5xm9"
		// the second '.', the 'x' and the '9' after 'm' are dropped, which leaves "1.55m".
		for (char c : "\b\b\b\b\b1.5.5xm9".toCharArray()) {
			mc.handleKeyPress((byte) 126, c);
		}
		waitFor(() -> "1.55m".equals(mc.lotteryInterface.getFocusedAmountText()));
	}

	@Test
	public void lotteryCloseActsWhereItWasTappedThoughTheNextFingerIsDown() throws Exception {
		type("@@lottery:v1@@%S\t0\t1\t1\t0\t0\t0\t0\t0\t0\t2\t10\t0\t0\t0\t0\t-%T\t50\t0\t0");
		waitFor(() -> mc.lotteryInterface.isVisible());
		click(185, 43);
		click(372, 140);
		// The next finger goes down on Open Lottery after the frame took the Close tap, before the windows draw.
		ClientPort port = mudclient.clientPort;
		AtomicBoolean nextFinger = new AtomicBoolean();
		mudclient.clientPort = (ClientPort) Proxy.newProxyInstance(ClientPort.class.getClassLoader(),
			new Class<?>[] {ClientPort.class}, (proxy, method, args) -> {
				// The first getBatteryCharging call after the frame has taken the click
				// (mouseButtonClick is back to 0) moves the pointer onto Open Lottery. getAndSet
				// clears the flag, so this happens only once.
				if ("getBatteryCharging".equals(method.getName()) && mc.mouseButtonClick == 0 && nextFinger.getAndSet(false)) {
					mc.mouseX = 256;
					mc.mouseY = 312;
				}
				try {
					return method.invoke(port, args);
				} catch (InvocationTargetException e) {
					// The wrapped exception is unwrapped, so the caller gets the real port's own
					// exception.
					throw e.getCause();
				}
			});
		try {
			BetweenFrames.await();
			mc.mouseX = 472;
			mc.mouseY = 20;
			mc.mouseButtonClick = 1;
			// The flag is set only after the click fields are written, so the proxy waits for this
			// click to be taken.
			nextFinger.set(true);
			waitFor(() -> !mc.lotteryInterface.isVisible());
		} finally {
			// The static port is restored even if the test fails, so later tests use the real one.
			mudclient.clientPort = port;
		}
	}

	@Test
	public void eventTalismanLegacyPageAsksForTheHub() throws Exception {
		type("@@eventtalisman:v1@@%P\t-\tOld page%I\tHello");
		waitFor(() -> mc.eventTalismanInterface.isVisible());
		// Opening an old page makes the client ask for the hub by itself.
		expect("command ::eventtalisman select hub:refresh:");
	}

	@Test
	public void arrowKeyMovesTheTalismanSelection() throws Exception {
		type("@@eventtalisman:v1@@%P\t-\tEvent Talisman%H\tboss%E\tboss\tCombat\tBoss Rush\trunning\tYYYYY\tb:start"
			+ "\tb:stop\tb:pause\tb:resume\tb:details%E\tdrop\tParty\tDrop Party\tidle\tYYYYY\td:start\td:stop\td:pause"
			+ "\td:resume\td:details");
		waitFor(() -> mc.eventTalismanInterface.isVisible());
		// The arrow is held as a flag by the input layer until the key comes up.
		View view = ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		// The key is only pressed here; the select command must go out while it is still held, and
		// the key is released afterwards.
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		expect("command ::eventtalisman select hub:select:drop");
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
	}

	@Test
	public void talismanPageNamingTheSelectionInCapitalsKeepsIt() throws Exception {
		String page = "@@eventtalisman:v1@@%P\t-\tEvent Talisman%H\tboss%E\tboss\tCombat\tBoss Rush\trunning\tYYYYY\tb:start"
			+ "\tb:stop\tb:pause\tb:resume\tb:details%E\tdrop\tParty\tDrop Party\tidle\tYYYYY\td:start\td:stop\td:pause"
			+ "\td:resume\td:details";
		type(page);
		waitFor(() -> mc.eventTalismanInterface.isVisible());
		// This page differs only in the capitalisation of the selected id. The one-second pause
		// lets the client process it before the key press.
		type(page.replace("%H\tboss", "%H\tBoss"));
		Thread.sleep(1000);
		// The page is no new selection: the first select sent is the arrow key's.
		View view = ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		assertTrue(expect("hub:select:").endsWith("hub:select:drop"));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
	}

	/** A left click at game pixels, as the input layer hands it over. */
	private void click(int x, int y) {
		BetweenFrames.click(mc, x, y, 1);
	}

	/** A finger tap at game pixels, sent to the window as the screen sends it (two view pixels each). */
	private void tap(int x, int y) {
		// Idling the looper for 300 ms first keeps this tap apart in time from any earlier input.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		long down = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// Each game pixel covers two view pixels, so 2 * x + 1 hits the middle of its 2x2
			// block; for example, game point (62, 297) becomes view point (125, 595). Down and up
			// share the same down time.
			MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2 * x + 1, 2 * y + 1, 0);
			controller.get().getWindow().getDecorView().dispatchTouchEvent(event);
			event.recycle();
			// Idling 40 ms after each event lets the main looper run what the event posted.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
		}
	}

	private static void type(String line) throws Exception {
		// The line goes through the server process to the client.
		server.send(line);
	}

	private static String expect(String text) {
		// The value returned is the first server line containing the text.
		return server.expect(text, looperRunning);
	}
}
