/*
 * Checks how QuestProgressGuide picks the current step of quest 8 and how snapshots report unknown
 * quests, finished and unstarted quests, and stages with no mapping. The first test binds a bare
 * mudclient to QuestGuideRuntime, so the detail flags and inventory it edits are what the guide
 * reads, and unbinds it at the end.
 */
package org.alredor.interfaces.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.alredor.client.entityhandling.instances.Item;
import org.alredor.core.mudclient;
import org.junit.Test;

public class QuestProgressGuideTest {

	/**
	 * Builds a snapshot against QuestGuideRuntime.DETAILS, which reads the bound client, and
	 * returns the id of the step at the current index.
	 */
	private static String current(int questId, int stage) {
		QuestProgressGuide.Snapshot snapshot = QuestProgressGuide.snapshot(questId, stage, QuestGuideRuntime.DETAILS);
		return snapshot.getSteps()[snapshot.getCurrentIndex()].getId();
	}

	@Test
	public void stageOneStepFollowsDetailFlagsAndInventory() {
		mudclient mc = new mudclient();
		// QuestGuideRuntime is static, so the inventory and detail flags set below on this client
		// are what the snapshot sees.
		QuestGuideRuntime.bind(mc);
		assertEquals("pt-1-smuggle", current(8, 1));
		// Putting item 318 in slot 0 and raising inventoryCount to 1 makes it count as carried,
		// which moves the stage 1 step from smuggle to frank.
		mc.serverState.inventory[0] = new Item(318, 1, false, false);
		mc.serverState.inventoryCount = 1;
		assertEquals("pt-1-frank", current(8, 1));
		mc.serverState.setQuestDetail(8, "rum_delivered", 1);
		assertEquals("pt-1-wydin", current(8, 1));
		// Unbinding keeps this client out of later tests that share the static runtime.
		QuestGuideRuntime.bind(null);
	}

	@Test
	public void unknownFinishedUnstartedAndUnmappedStages() {
		QuestProgressGuide.Snapshot unknown = QuestProgressGuide.snapshot(77, 3);
		assertFalse(unknown.isKnown());
		assertEquals("No guide registered for this quest.", unknown.getActiveHint());

		// Stage -1 counts as finished, so every step is completed and there is neither a current
		// nor a next step.
		QuestProgressGuide.Snapshot done = QuestProgressGuide.snapshot(8, -1);
		assertEquals(done.getSteps().length, done.getCompletedCount());
		assertEquals(-1, done.getCurrentIndex());
		assertEquals(-1, done.getNextIndex());

		QuestProgressGuide.Snapshot notStarted = QuestProgressGuide.snapshot(8, 0);
		assertFalse(notStarted.isStarted());
		assertEquals(0, notStarted.getNextIndex());
		assertEquals(2, notStarted.getState(0));

		// Quest 12 has a guide but stage 99 has no mapping, so the snapshot is known yet reports
		// no mapping.
		QuestProgressGuide.Snapshot unmapped = QuestProgressGuide.snapshot(12, 99);
		assertTrue(unmapped.isKnown());
		assertFalse(unmapped.isMappingAvailable());
		assertEquals(3, unmapped.getState(0));
	}
}
