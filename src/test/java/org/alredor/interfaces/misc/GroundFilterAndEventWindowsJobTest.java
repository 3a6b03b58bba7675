/*
 * Robolectric tests that start a GameActivity, log its mudclient in against a server process
 * shared by the whole class, and then drive it. A test sends lines through that process with type
 * and checks what the client sends back with expect. Clicks go through BetweenFrames.click, which
 * waits for the game thread to idle before writing the click fields and then waits for a frame to
 * take them. startServer must run before any logIn. Each test logs in fresh in logIn and is torn
 * down in finish, so only the server and looperRunning outlive a test.
 */
package org.alredor.interfaces.misc;

import static org.alredor.interfaces.misc.BetweenFrames.stopGame;
import static org.alredor.interfaces.misc.BetweenFrames.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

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

/** Ground items, NPC database, pouch, loot roll, quick gear and event windows as mudclient joins them, with the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroundFilterAndEventWindowsJobTest {
	/**
	 * Created once in startServer and destroyed in stopServer, so every test in the class talks to
	 * the same process and sees what earlier tests left on it.
	 */
	private static StandInProcess server;
	/**
	 * Only logIn assigns this, to true, and expect hands it on to the server's expect.
	 */
	private static boolean looperRunning;
	private ActivityController<GameActivity> controller;
	private mudclient mc;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StandInProcess("target/standin-web");
		// This is sent once, before any activity exists, and every logIn later waits for the
		// inventory to hold exactly two items.
		type("/inv 1836 1 10 500");
	}

	@AfterClass
	public static void stopServer() {
		// Only the process is ended here; each test's activity is torn down in finish.
		server.process.destroy();
	}

	@Before
	public void logIn() {
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		looperRunning = true;
		mc = controller.get().getMudclient();
		// waitFor idles the main looper while it polls, so work the activity posted there can
		// create the surface; login is requested only after that.
		waitFor(() -> mc.getSurface() != null);
		mc.requestLogin("tester", "secret");
		// Login finishes asynchronously, and the isLoggedIn flag alone could come before the
		// inventory; waiting for two items makes sure the inventory has arrived too.
		waitFor(() -> mc.isLoggedIn() && mc.getInventoryItemCount() == 2);
		// Esc closes the welcome screen that follows every login.
		mc.handleKeyPress((byte) 126, 27);
		// This drops whatever the server recorded during login, so a later expect can only match a
		// line sent because of the test's own actions.
		server.output.clear();
	}

	@After
	public void finish() {
		// The client is stopped and detached from GameConnectionService before the activity goes
		// through pause, stop and destroy.
		mc.stop();
		GameConnectionService.detachClient(mc);
		controller.pause().stop().destroy();
	}

	@Test
	public void npcDatabaseOpensFromTheServerAndPagesDrops() throws Exception {
		type("@@npcdb:open@@");
		waitFor(() -> mc.npcDatabaseInterface.isVisible());
		mc.npcDatabaseInterface.openNpc(41);
		// expect returns the matching line, and the regex keeps only the request id between the
		// NPC id and page 0; for example "command ::npcdb 41 17 0" gives "17".
		String request = expect("command ::npcdb 41 ").replaceAll(".*::npcdb 41 (\\d+) 0.*", "$1");
		// Page 0 of 2: the next page is asked for with the same request id.
		type("@@npcdb:detail:41:1:60:" + request + ":0:2:3@@\\n20|1|0|1\\n42|2|0|0.08");
		expect("command ::npcdb 41 " + request + " 1");
	}

	@Test
	public void aResentDropPageIsListedOnce() throws Exception {
		type("@@npcdb:open@@");
		waitFor(() -> mc.npcDatabaseInterface.isVisible());
		mc.npcDatabaseInterface.openNpc(41);
		String request = expect("command ::npcdb 41 ").replaceAll(".*::npcdb 41 (\\d+) 0.*", "$1");
		type("@@npcdb:detail:41:1:60:" + request + ":0:2:3@@\\n20|1|0|1\\n42|2|0|0.08");
		expect("command ::npcdb 41 " + request + " 1");
		// The last page comes twice, as when a slow reply crosses its resend.
		type("@@npcdb:detail:41:1:60:" + request + ":1:2:3@@\\n44|1|0|0.01");
		type("@@npcdb:detail:41:1:60:" + request + ":1:2:3@@\\n44|1|0|0.01");
		// The drops list is private, so it is read through reflection with sizeOf.
		Field drops = NpcDatabaseInterface.class.getDeclaredField("drops");
		drops.setAccessible(true);
		waitFor(() -> sizeOf(drops) >= 3);
		// The 500 ms pause gives a duplicate page time to be listed as well. The assertion then
		// expects three rows: two from page 0 and one from page 1.
		Thread.sleep(500);
		assertEquals(3, sizeOf(drops));
	}

	@Test
	public void aSearchReplyWhileTypingLeavesTheNewTextToBeSent() throws Exception {
		type("@@npcdb:open@@");
		waitFor(() -> mc.npcDatabaseInterface.isVisible());
		// Typing three keys with no pause makes the client send one search for the whole word.
		for (char c : "gob".toCharArray()) {
			mc.handleKeyPress((byte) 0, c);
		}
		expect("command ::npcdb search all gob");
		// The reply for "gob" comes before the pause after the next key is over.
		mc.handleKeyPress((byte) 0, 'l');
		type("@@npcdb:search@@\\n41");
		expect("command ::npcdb search all gobl");
	}

	@Test
	public void groundFilterHidesFromTheWorldMenuAndTakesNpcDbRepliesWhileOpen() throws Exception {
		// A ground item with id 42 is placed, and the test waits until serverState lists it before
		// clicking its label.
		type("/ground 42 5 0 0");
		waitFor(() -> !mc.serverState.groundItems.isEmpty());
		// A right click on the label at the player's tile opens its menu; the second row hides.
		click(256, 162, 2);
		click(256, 181, 1);
		// Only the unnoted variant of 42 is hidden; the noted one, isItemHidden(42, true), stays
		// visible.
		assertTrue(mc.groundItemFilterInterface.isItemHidden(42, false));
		assertFalse(mc.groundItemFilterInterface.isItemHidden(42, true));
		// The choice is the account's: another account sees the item, a new login of this one does not.
		logInAgain("other");
		// Each login is asynchronous, so the hidden state is awaited rather than asserted at once.
		waitFor(() -> !mc.groundItemFilterInterface.isItemHidden(42, false));
		logInAgain("tester");
		waitFor(() -> mc.groundItemFilterInterface.isItemHidden(42, false));
		// Coins stay visible.
		mc.groundItemFilterInterface.applyWorldMenuAction(10, false, GroundItemFilterInterface.worldActionHide());
		assertFalse(mc.groundItemFilterInterface.isItemHidden(10, false));
		mc.openGroundItemFilter();
		waitFor(() -> mc.groundItemFilterInterface.isVisible());
		// Its Save button lies over the chat input line, which then opens no keyboard.
		assertFalse(mc.androidHandleExplicitKeyboardButtonTap(447, 317));
		// While the filter window is open, an NPC spawns reply and then an open reply arrive, and
		// the NPC database must still open.
		type("@@npcdb:spawns@@\\n41,42");
		type("@@npcdb:open@@");
		waitFor(() -> mc.npcDatabaseInterface.isVisible());
	}

	@Test
	public void worldMenuHideHoldsWhileTheFilterWindowIsOpen() throws Exception {
		mc.openGroundItemFilter();
		waitFor(() -> mc.groundItemFilterInterface.isVisible());
		// A hide from the world menu while the filter window is open takes effect at once.
		mc.groundItemFilterInterface.applyWorldMenuAction(20, false, GroundItemFilterInterface.worldActionHide());
		assertTrue(mc.groundItemFilterInterface.isItemHidden(20, false));
	}

	@Test
	public void pouchOpensOnlyWhenAskedFromTheInventory() throws Exception {
		// An open packet nobody asked for only updates the data.
		type("/pouch 1 -1 20:5");
		// The first packet gives slot 1 an amount of 5. This packet adds 10:100, so waiting for
		// 100 proves the second update was applied while the window stayed shut.
		type("/pouch 1 -1 20:5 10:100");
		waitFor(() -> mc.krampusPouchInterface.getSlotAmount(1) == 100);
		assertFalse(mc.krampusPouchInterface.isVisible());
		// The first click opens the inventory and the second takes its first slot, which makes the
		// client send the item command for slot 0.
		click(400, 30);
		click(20, 36);
		expect("item command slot 0");
		// The same packet as before opens the window this time, because the inventory asked for
		// it.
		type("/pouch 1 -1 20:5");
		waitFor(() -> mc.krampusPouchInterface.isVisible());
		mc.krampusPouchInterface.close();
		expect("pouch close");
	}

	@Test
	public void lootRollWantIsSentAndStateFourCloses() throws Exception {
		type("/lootroll 7 576 1 20 0");
		waitFor(() -> mc.partyLootRollInterface.isVisible());
		click(208, 196);
		// The click on the want button sends the roll for loot id 7.
		expect("loot roll want roll 7");
		type("/lootroll 7 576 1 0 4");
		waitFor(() -> !mc.partyLootRollInterface.isVisible());
	}

	@Test
	public void quickGearSnapshotOpensAndCloseIsSent() throws Exception {
		type("/quickgear snap 1 3 30 1 7:1");
		waitFor(() -> mc.quickGearInterface.isVisible());
		click(455, 23);
		expect("quick gear close");
	}

	@Test
	public void markedRepliesOpenTheirWindows() throws Exception {
		// Each window is closed before the next reply, so each isVisible check reflects only that
		// window's own reply.
		type("@@milestones:v1:overview@@\\nFirst kill|Moss Giant|Bob|today|20");
		waitFor(() -> mc.milestonesInterface.isVisible());
		mc.milestonesInterface.close();
		type("@@collections:v2:overview@@\\nsource|41|Moss Giant|collected|1");
		waitFor(() -> mc.collectionsInterface.isVisible());
		mc.collectionsInterface.close();
		type("@@rivalry:v1@@\\nS\tquiet");
		waitFor(() -> mc.rivalryInterface.isVisible());
		mc.rivalryInterface.close();
		type("@@eventreward:v1@@\\nH\tplayer\tclaimable\tParty\tsolo\t1\t1\t-\t-\t3\\nC\t11\t1\t20\t5\tBones\tready\tdrop\t1");
		waitFor(() -> mc.eventRewardInterface.isVisible());
		mc.eventRewardInterface.close();
		// ON turns the double-XP HUD on and CLEAR turns it off, each awaited because replies are
		// applied on the game thread.
		type("@@dxp:v1@@ON|600");
		waitFor(() -> mc.doubleExpHud.isActive());
		type("@@dxp:v1@@CLEAR");
		waitFor(() -> !mc.doubleExpHud.isActive());
	}

	@Test
	public void theTopWindowAloneTakesTheClick() throws Exception {
		type("@@eventreward:v1@@\\nH\tplayer\tclaimable\tParty\tsolo\t1\t1\t-\t-\t3\\nC\t11\t1\t20\t5\tBones\tready\tdrop\t1");
		type("@@events:v1@@\\nS\t1\t0\t1");
		// Both replies must have been applied before the click, so that both windows are drawn and
		// stacked.
		waitFor(() -> mc.eventRewardInterface.isVisible() && mc.globalEventsInterface.isVisible());
		// Global Events' Close, drawn over Event Rewards.
		click(256, 270);
		assertFalse(mc.globalEventsInterface.isVisible());
		assertTrue(mc.eventRewardInterface.isVisible());
	}

	@Test
	public void collectionsSearchOpensTheKeyboard() throws Exception {
		type("@@collections:v2:overview@@\\nsource|41|Moss Giant|collected|1");
		waitFor(() -> mc.collectionsInterface.isVisible());
		// The keyboard flag must start false, so its change can only come from the click on the
		// search field.
		assertFalse(osConfig.F_SHOWING_KEYBOARD);
		click(150, 61);
		waitFor(() -> osConfig.F_SHOWING_KEYBOARD);
	}

	@Test
	public void collectionsPressOnAnItemSelectsIt() throws Exception {
		type("@@collections:v2:drops@@\\nitem|20|Bones|collected|1");
		waitFor(() -> mc.collectionsInterface.isVisible());
		// A mouse press: the button is still down when the frame takes the click on the first cell.
		mc.currentMouseButtonDown = 1;
		click(34, 94);
		mc.currentMouseButtonDown = 0;
		Field selected = CollectionsInterface.class.getDeclaredField("selectedItem");
		selected.setAccessible(true);
		// The first cell of the drops grid is index 0 in the private selectedItem field.
		assertEquals(0, selected.getInt(mc.collectionsInterface));
	}

	@Test
	public void aTapBeforeAWindowOpensIsNotTakenByIt() throws Exception {
		// The pause lets the client settle before the game thread is stopped.
		Thread.sleep(300);
		stopGame(mc);
		// A tap on the empty view where the rivalry board's PK tab will be, then its reply.
		mc.mouseX = 320;
		mc.mouseY = 41;
		mc.mouseButtonClick = 1;
		type("@@rivalry:v1@@\\nS\tquiet");
		// Once the server confirms sending, the pause gives the client time to receive the reply
		// before any frame runs.
		expect("message sent");
		Thread.sleep(300);
		Method frame = mudclient.class.getDeclaredMethod("frame");
		frame.setAccessible(true);
		// Two frames are run on the test thread, with the click and the reply both pending. The
		// window must open, and group must still be 0, so the early tap switched no tab.
		frame.invoke(mc);
		frame.invoke(mc);
		assertTrue(mc.rivalryInterface.isVisible());
		Field group = RivalryInterface.class.getDeclaredField("group");
		group.setAccessible(true);
		assertEquals(0, group.getInt(mc.rivalryInterface));
	}

	@Test
	public void aRivalryCardScrolledAboveTheListTakesNoClickOnTheBanner() throws Exception {
		type("@@rivalry:v1@@\\nO\tred_dragons\tRed\tBob\t5\t1\t2\t1\\nO\tkbd\tKBD\tBob\t5\t1\t2\t1"
				+ "\\nO\tmining\tMine\tBob\t5\t1\t2\t1\\nO\tpk\tPK\tBob\t5\t1\t2\t1\\nO\tstaking\tStake\tBob\t5\t1\t2\t1");
		waitFor(() -> mc.rivalryInterface.isVisible());
		// One card row down: the first row now lies above the list, where the banner is.
		BetweenFrames.await();
		mc.rivalryInterface.keyDown(40);
		click(100, 75);
		Field group = RivalryInterface.class.getDeclaredField("group");
		group.setAccessible(true);
		assertEquals(0, group.getInt(mc.rivalryInterface));
	}

	@Test
	public void aRivalryEntrantWhoseMeleeShareEndsInAPercentSignIsListed() throws Exception {
		Field field = RivalryInterface.class.getDeclaredField("entrants");
		field.setAccessible(true);
		// The list reference is read once, before the reply, so waitFor sees only entries added to
		// this same list object.
		List<?> entrants = (List<?>) field.get(mc.rivalryInterface);
		type("@@rivalry:v1@@\\nC\tpk\t1\tBob\th1\t5\t10\tGold\t95%\tok\t-\t-"
				+ "\\nC\tpk\t2\tCarl\th2\t3\t10\tSilver\t80\tok\t-\t-");
		waitFor(() -> !entrants.isEmpty());
		assertEquals(2, entrants.size());
		// The share is kept as the text "95%", with its percent sign.
		assertEquals("95%", ((RivalryInterface.EntrantRow) entrants.get(0)).meleePct);
	}

	@Test
	public void riftQuickSnapshotNeedsPrepareAndFKeysUseSlots() throws Exception {
		String snapshot = "@@riftquick:v1@@\\nH\t1\t1\tgold\t0\t9\\nR\t1\t5\tCastle\t10\t0\t20\t1\t1\t0\t1\t0";
		// Sent before prepareForOpen, this snapshot opens nothing; the events reply is only
		// awaited so the first packet has been handled by then.
		type(snapshot);
		type("@@events:v1@@\\nS\t1\t0\t1");
		waitFor(() -> mc.globalEventsInterface.isVisible());
		assertFalse(mc.riftAnchorQuickInterface.isVisible());
		mc.riftAnchorQuickInterface.prepareForOpen();
		type(snapshot);
		waitFor(() -> mc.riftAnchorQuickInterface.isVisible());
		// F-key slot 0 is handled (true) and sends the quick-use command for the anchor in the
		// snapshot.
		assertTrue(mc.handleRiftFunctionKeySlot(0, true));
		expect("command ::rift quickuse 1 1 1");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void chatBoxDrawsTheMembershipDiamondAndTwoToneName() throws Exception {
		type("#gpl##twt#Bob: hi");
		// Both colours must show in the chat box's left area. Native graphics mode makes the
		// surface hold real drawn pixels.
		waitFor(() -> chatPixel(0x6A7F8C) && chatPixel(0xFFD400));
	}

	private void logInAgain(String user) {
		// Closing the socket logs the client out. It must be logged out before the new login, or
		// the next wait could pass on the old session.
		mc.closeSocketForAppExit();
		waitFor(() -> !mc.isLoggedIn());
		mc.requestLogin(user, "secret");
		waitFor(() -> mc.isLoggedIn());
	}

	/** True when a pixel of the colour shows in the chat box's lower half. */
	private boolean chatPixel(int rgb) {
		// Reading pixels while no frame draws avoids catching a half-drawn buffer.
		BetweenFrames.await();
		int[] pixels = mc.getSurface().pixelData;
		int width = mc.getSurface().width2;
		// The scan starts at the middle of the buffer, so it covers only the lower rows; each
		// index i is column i % width and row i / width.
		for (int i = pixels.length / 2; i < pixels.length; i++) {
			if (i % width < 120 && (pixels[i] & 0xFFFFFF) == rgb) {
				return true;
			}
		}
		return false;
	}

	/** A left click at game pixels, as the input layer hands it over. */
	private void click(int x, int y) {
		click(x, y, 1);
	}

	private void click(int x, int y, int button) {
		BetweenFrames.click(mc, x, y, button);
	}

	private int sizeOf(Field list) {
		try {
			// The list field is read from the NPC database window; a reflection failure becomes a
			// test failure.
			return ((List<?>) list.get(mc.npcDatabaseInterface)).size();
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static void type(String line) throws Exception {
		// A line goes to the server process, which passes it on to the logged-in client.
		server.send(line);
	}

	private static String expect(String text) {
		// The line returned is the one the server saw containing the text, which lets callers pull
		// values such as request ids out of it.
		return server.expect(text, looperRunning);
	}
}
