package org.alredor.interfaces.misc;

import static org.alredor.interfaces.misc.BetweenFrames.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.alredor.client.android.GameActivity;
import org.alredor.client.android.GameConnectionService;
import org.alredor.core.mudclient;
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

/** The quest and skill lists, their guide windows and the tracker, fed by the game-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuestGuideJobTest {
	private static final int BACKDROP = 0x23402B;
	private static StandInProcess server;
	private ActivityController<GameActivity> controller;
	private mudclient mc;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StandInProcess("target/standin-web");
		type("/flag 3 1");
		type("/flag 4 1");
		type("/quest 1 1 Kitchen Quest");
		type("/quest 3 0 Other Quest");
		type("/quest 5 -1 Done Quest");
		type("/quest 8 1 Pirate Quest");
		type("/inv 19 1 21 1");
		type("/guide 8 Pirate Quest | Redbeard Frank | Port Sarim | 1 Quest Point; completed Other Quest | Treasure");
		type("/qp 2");
		type("/skillguide 0 Cooking | item 14 Logs = Level 1; npc 3 Chef = Level 5");
		type("/stat 0 5 5");
	}

	@AfterClass
	public static void stopServer() {
		server.process.destroy();
	}

	@Before
	public void logIn() {
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		mc = controller.get().getMudclient();
		waitFor(() -> mc.getSurface() != null);
		mc.requestLogin("tester", "secret");
		waitFor(() -> mc.isLoggedIn() && mc.serverState.skillNames[0] != null && mc.serverState.questNames[8] != null);
		// Esc closes the welcome screen that follows a login.
		mc.handleKeyPress((byte) 0, 27);
	}

	@After
	public void finish() {
		mc.stop();
		GameConnectionService.detachClient(mc);
		controller.pause().stop().destroy();
	}

	@Test
	public void questListOpensTheGuideAndTheStartedQuestIsTracked() {
		// After the quest list arrives, the lowest started quest is tracked and saved for the account.
		waitFor(() -> QuestGuideRuntime.TRACKER.getTrackedQuestId() == 1);
		assertEquals("1", mc.loadAccountScopedClientSetting("quest_tracker_quest", ""));

		click(470, 70, () -> mc.showUiTab != 0);
		// Rows are in id order: quests 1, 3, 5, then 8, "Pirate Quest".
		click(330, 84 + 36 + 6, () -> mc.questGuideInterface.isVisible());
		assertEquals(8, mc.getQuestGuideId());
		assertEquals("Pirate Quest", mc.getQuestGuideChosen());
		assertEquals(2, mc.getQuestGuideRequirement().length);
		waitFor(() -> mc.getSurface().pixelData[120 * 512 + 12] != BACKDROP);
		// The list beside the open guide still switches it to another quest.
		click(330, 84 + 12 + 6, () -> mc.getQuestGuideId() == 3);

		mc.handleKeyPress((byte) 0, 27);
		waitFor(() -> !mc.questGuideInterface.isVisible());
	}

	@Test
	public void unstartedAndFinishedQuestGuidesCloseByOutsideClickAndButton() {
		click(470, 70, () -> mc.showUiTab != 0);
		click(330, 84 + 12 + 6, () -> mc.questGuideInterface.isVisible());
		assertEquals(3, mc.getQuestGuideId());
		assertEquals(0, mc.getQuestGuideProgress());
		// Right of the panel but left of the side lists.
		click(290, 200, () -> !mc.questGuideInterface.isVisible());

		click(330, 84 + 24 + 6, () -> mc.questGuideInterface.isVisible());
		assertEquals(5, mc.getQuestGuideId());
		assertTrue(mc.getQuestGuideProgress() < 0);
		// "Close window" in the header.
		click(220, 36 + 35, () -> !mc.questGuideInterface.isVisible());
	}

	@Test
	public void tapOnTheScrollArrowScrollsTheGuide() {
		click(470, 70, () -> mc.showUiTab != 0);
		click(330, 84 + 36 + 6, () -> mc.questGuideInterface.isVisible());
		// A tap hands over only the click, no press edge; the down arrow sits at the list's bottom right.
		click(255, 255, () -> mc.questGuideInterface.questGuide.getScrollPosition(mc.questGuideInterface.questGuideScroll) > 0);
	}

	@Test
	public void resizeDragAndExpandAreSavedForTheAccount() {
		click(470, 70, () -> mc.showUiTab != 0);
		click(330, 84 + 6, () -> mc.questGuideInterface.isVisible());
		int y = 330;
		while (!mc.questGuideInterface.isResizeHandleHit(240, y)) {
			y--;
		}
		BetweenFrames.await();
		mc.mouseX = 240;
		mc.mouseY = y;
		mc.currentMouseButtonDown = 1;
		waitFor(() -> true);
		sleep(300);
		mc.mouseX = 280;
		sleep(300);
		mc.currentMouseButtonDown = 0;
		// The default panel is 256 wide; the drag adds 40.
		waitFor(() -> mc.loadAccountScopedClientSetting("quest_guide_size", "").startsWith("296x"));

		// After a drag the header offers "Collapse [-]", which goes back to the default size.
		click(40, 36 + 35, () -> "0x0".equals(mc.loadAccountScopedClientSetting("quest_guide_size", "")));
		click(40, 36 + 35, () -> mc.loadAccountScopedClientSetting("quest_guide_size", "").startsWith("496x"));
	}

	@Test
	public void trackedQuestIsRestoredAfterANewLogin() {
		waitFor(() -> QuestGuideRuntime.TRACKER.getTrackedQuestId() == 1);
		mc.trackQuest(8);
		mc.requestLogoutFromAccountPanel();
		waitFor(() -> !mc.isLoggedIn());
		mc.requestLogin("tester", "secret");
		waitFor(() -> mc.isLoggedIn());
		// Without the saved choice the lowest started quest, 1, would be picked.
		waitFor(() -> QuestGuideRuntime.TRACKER.getTrackedQuestId() == 8);
	}

	@Test
	public void trackedQuestItemGlowsInTheInventory() {
		// Quest 1 with an egg and a bucket carried: the bucket (slot 1) is the target.
		waitFor(() -> QuestGuideRuntime.TRACKER.getTrackedQuestId() == 1);
		click(414, 30, () -> (mc.getSurface().pixelData[35 * 512 + 38] & 0xFFFFFF) == QuestTargetGlow.GLOW_COLOUR);
		assertTrue((mc.getSurface().pixelData[35 * 512 + 4] & 0xFFFFFF) != QuestTargetGlow.GLOW_COLOUR);
	}

	@Test
	public void skillListOpensTheSkillGuide() {
		click(470, 50, () -> mc.showUiTab != 0);
		click(330, 84 + 6, () -> mc.skillGuideInterface.isVisible());
		waitFor(() -> mc.getSurface().pixelData[60 * 512 + 12] != BACKDROP);
		// A click on the backdrop left of the side panels closes it.
		click(250, 300, () -> !mc.skillGuideInterface.isVisible());
	}

	/**
	 * A left click at game pixels, as the input layer hands it over, until it has had its effect
	 * (a click set while the game thread restores its own value can be lost, as on a device).
	 */
	private void click(int x, int y, BooleanSupplier effect) {
		long end = System.currentTimeMillis() + 15000;
		while (!effect.getAsBoolean()) {
			assertTrue("click had no effect", System.currentTimeMillis() < end);
			BetweenFrames.click(mc, x, y, 1);
			waitFor(() -> true);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private static void type(String line) throws Exception {
		server.send(line);
	}
}
