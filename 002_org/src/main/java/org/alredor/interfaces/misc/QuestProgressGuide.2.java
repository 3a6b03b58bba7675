/*
 * Holds per-quest lists of guide steps and turns a quest's raw progress stage into a snapshot for
 * display, with a state code per step, the completed count, the current and next indexes, and an
 * instruction line. register fills DEFINITIONS with normalised copies of steps. snapshot handles
 * unknown quests, finished (negative) stages and unstarted (zero) stages first. It then gives
 * snapshotSpecial a chance to build a result from inventory, equipment, ground items or
 * QuestGuideDetailState flags. If that returns null, it falls back to a plain comparison of each
 * step's stage with the raw stage.
 */
package org.alredor.interfaces.misc;

import java.util.HashMap;
import java.util.Map;

public final class QuestProgressGuide {
	/**
	 * Maps quest id to its registered steps. Lookups in snapshot read this map and never change
	 * it; a later register for the same id replaces the earlier array.
	 */
	private static final Map<Integer, Step[]> DEFINITIONS = new HashMap<>();

	/**
	 * Immutable guide entry. text is the short label and hint holds the longer instructions;
	 * branch is the empty string for steps built without branchStep.
	 */
	public static final class Step {
		private final String id;
		private final int stage;
		private final String text;
		private final String hint;
		private final String branch;

		private Step(final String id, final int stage, final String text, final String hint, final String branch) {
			this.id = id;
			this.stage = stage;
			this.text = text;
			this.hint = hint;
			this.branch = branch;
		}

		public String getId() {
			return id;
		}

		public int getStage() {
			return stage;
		}

		public String getText() {
			return text;
		}

		public String getHint() {
			return hint;
		}

		public String getBranch() {
			return branch;
		}
	}

	/**
	 * Only static members exist, so instances are never created.
	 */
	private QuestProgressGuide() {
	}

	/**
	 * Any id other than 1 to 4, including 0 and negatives, falls to "All Quests".
	 */
	public static String getCategoryName(final int categoryId) {
		switch (categoryId) {
		case 1:
			return "Free to Play";
		case 2:
			return "Members";
		case 3:
			return "Miniquests";
		case 4:
			return "Custom Quests";
		default:
			return "All Quests";
		}
	}

	/**
	 * Uses the single string both as label and as instructions; the id stays null until register
	 * assigns a generated one.
	 */
	private static Step step(final int stage, final String hint) {
		return new Step(null, stage, hint, hint, "");
	}

	/**
	 * The third argument becomes the step's text and the fourth is stored in the hint field, which
	 * getHint later returns as the instructions.
	 */
	private static Step step(final String id, final int stage, final String hint, final String instructions) {
		return new Step(id, stage, hint, instructions, "");
	}

	private static Step branchStep(final String id, final int stage, final String branch, final String hint, final String instructions) {
		return new Step(id, stage, hint, instructions, branch);
	}

	private static Step step(final int stage, final String hint, final String instructions) {
		return new Step(null, stage, hint, instructions, "");
	}

	/**
	 * Rebuilds every step rather than storing the caller's array, so missing ids and empty
	 * instructions are filled in once here and never need checking in snapshot.
	 */
	private static void register(final int questId, final Step... steps) {
		final Step[] copy = new Step[steps.length];
		for (int i = 0; i < steps.length; i++) {
			final Step source = steps[i];
			// A null or empty id becomes a position-based one; for quest 7, a step at stage 3 and
			// index 4 gets "quest-7-stage-3-step-4". Including the index keeps ids distinct when
			// several steps share a stage.
			final String id = source.getId() == null || source.getId().length() == 0
					? "quest-" + questId + "-stage-" + source.getStage() + "-step-" + i
					: source.getId();
			// Empty or null instructions fall back to the label text, so getHint on a registered
			// step returns a non-empty value whenever its text is non-empty.
			final String instructions = source.getHint() == null || source.getHint().length() == 0
					? source.getText()
					: source.getHint();
			copy[i] = new Step(id, source.getStage(), source.getText(), instructions, source.getBranch());
		}
		DEFINITIONS.put(questId, copy);
	}

	/**
	 * Same as the three-argument form with no detail state. The handlers shown treat a null state
	 * as all flags unset and all counters zero.
	 */
	public static Snapshot snapshot(final int questId, final int rawStage) {
		return snapshot(questId, rawStage, null);
	}

	public static Snapshot snapshot(final int questId, final int rawStage, final QuestGuideDetailState state) {
		final Step[] steps = DEFINITIONS.get(questId);
		// An empty array is treated the same as a missing one, because the later branches index
		// steps[0].
		if (steps == null || steps.length == 0) {
			return new Snapshot(rawStage, new Step[0], new int[0], 0, -1, -1, false, false, rawStage != 0, "No guide registered for this quest.");
		}
		// Step states: 0 completed, 1 current, 2 open, 3 untracked
		final int[] states = new int[steps.length];
		// Negative stages mean the quest is done: every step is completed and no current or next
		// index is reported.
		if (rawStage < 0) {
			for (int i = 0; i < states.length; i++) {
				states[i] = 0;
			}
			return new Snapshot(rawStage, steps, states, steps.length, -1, -1, true, true, true, "You have completed this quest!");
		}
		// Only zero reaches here after the check above. Every step is open, index 0 is reported as
		// next, and the first step's instructions are shown.
		if (rawStage <= 0) {
			for (int i = 0; i < states.length; i++) {
				states[i] = 2;
			}
			return new Snapshot(rawStage, steps, states, 0, -1, 0, true, true, false, steps[0].getHint());
		}

		// Quest-specific handlers run before the generic mapping; a null result means no handler
		// applied or the handler declined, and the generic path continues.
		final Snapshot special = snapshotSpecial(questId, rawStage, steps, state);
		if (special != null) {
			return special;
		}

		// This outer loop only checks that at least one step has exactly rawStage; it returns on
		// the first match, so the index itself is never used.
		for (int specific = 0; specific < steps.length; specific++) {
			if (steps[specific].getStage() != rawStage) {
				continue;
			}
			int completed = 0;
			int current = -1;
			String instruction = "Follow the current objective listed in the guide.";
			// With step stages [1,1,2,3] and rawStage 2, the states become [0,0,1,2], completed is
			// 2 and current is 2. The next loop then finds index 3 as next.
			for (int i = 0; i < steps.length; i++) {
				if (steps[i].getStage() < rawStage) {
					states[i] = 0;
					completed++;
				} else if (steps[i].getStage() == rawStage) {
					states[i] = 1;
					// Several steps can share the stage and all are marked current, but only the
					// first supplies the index and the instruction text.
					if (current < 0) {
						current = i;
						instruction = steps[i].getHint();
					}
				} else {
					states[i] = 2;
				}
			}
			int next = -1;
			for (int i = 0; i < states.length; i++) {
				if (states[i] == 2) {
					next = i;
					break;
				}
			}
			return new Snapshot(rawStage, steps, states, completed, current, next, true, true, true, instruction);
		}

		// No step matches this stage exactly, for example rawStage 5 when steps only cover stages
		// 1 to 3. Every step is marked untracked (3) rather than guessing at progress.
		for (int i = 0; i < states.length; i++) {
			states[i] = 3;
		}
		return new Snapshot(rawStage, steps, states, 0, -1, -1, true, false, true, "Progress mapping unavailable for this stage; check your quest journal.");
	}

	/**
	 * Checks quest id and stage ranges in order and calls the first handler that matches. Each
	 * condition names a different quest id, so at most one handler runs. Stages outside the listed
	 * ranges return null and use the generic mapping.
	 */
	private static Snapshot snapshotSpecial(final int questId, final int rawStage, final Step[] steps, final QuestGuideDetailState state) {
		if (questId == 28 && rawStage == 1) {
			return snapshotClockTower(rawStage, steps, state);
		}
		if (questId == 12) {
			return snapshotShieldOfArrav(rawStage, steps, state);
		}
		if (questId == 48 && rawStage == 2) {
			return snapshotGertrudesCat(rawStage, steps, state);
		}
		if (questId == 91 && rawStage == 1) {
			return snapshotBarCrawl(rawStage, steps, state);
		}
		if (questId == 34 && (rawStage == 9 || rawStage == 10)) {
			return snapshotPlagueCity(rawStage, steps);
		}
		if (questId == 47 && (rawStage == 5 || rawStage == 6)) {
			return snapshotDigsite(rawStage, steps, state);
		}
		if (questId == 23 && rawStage == 8) {
			return snapshotFamilyCrestStage8(rawStage, steps);
		}
		if (questId == 38 && rawStage >= 1 && rawStage <= 5) {
			return snapshotJunglePotion(rawStage, steps);
		}
		if (questId == 2 && rawStage >= 1 && rawStage <= 4) {
			return snapshotDemonSlayer(rawStage, steps, state);
		}
		if (questId == 30 && rawStage >= 1 && rawStage <= 3) {
			return snapshotFightArena(rawStage, steps, state);
		}
		if (questId == 52 && rawStage >= 1 && rawStage <= 4) {
			return snapshotKrampus(rawStage, steps, state);
		}
		if (questId == 39 && rawStage == 11) {
			return snapshotGrandTreeStage11(rawStage, steps);
		}
		if (questId == 27 && (rawStage == 1 || rawStage == 2)) {
			return snapshotTempleOfIkov(rawStage, steps, state);
		}
		if (questId == 17 && rawStage == 3) {
			return snapshotWitchesHouseStage3(rawStage, steps, state);
		}
		if (questId == 25 && (rawStage == 0 || rawStage == 1)) {
			return snapshotFishingContestEarly(rawStage, steps);
		}
		if (questId == 4 && rawStage == 3) {
			return snapshotRestlessGhostStage3(rawStage, steps);
		}
		if (questId == 35 && (rawStage == 5 || rawStage == 6)) {
			return snapshotSeaSlugLate(rawStage, steps, state);
		}
		if (questId == 36 && rawStage == 4) {
			return snapshotWaterfallStage4(rawStage, steps, state);
		}
		if (questId == 40 && (rawStage == 7 || rawStage == 8)) {
			return snapshotShiloFinale(rawStage, steps);
		}
		if (questId == 6 && (rawStage == 1 || rawStage == 2)) {
			return snapshotErnest(rawStage, steps);
		}
		if (questId == 45 && (rawStage == 5 || rawStage == 6)) {
			return snapshotDwarfCannonLate(rawStage, steps);
		}
		if (questId == 8 && rawStage >= 1 && rawStage <= 3) {
			return snapshotPiratesTreasure(rawStage, steps, state);
		}
		if (questId == 13 && rawStage >= 1 && rawStage <= 6) {
			return snapshotKnightsSword(rawStage, steps);
		}
		if (questId == 14 && (rawStage == 1 || rawStage == 2)) {
			return snapshotVampireSlayer(rawStage, steps);
		}
		if (questId == 20 && rawStage >= 1 && rawStage <= 3) {
			return snapshotDruidicRitual(rawStage, steps);
		}
		if (questId == 18 && rawStage >= 1 && rawStage <= 4) {
			return snapshotLostCity(rawStage, steps);
		}
		if (questId == 9 && rawStage >= 1 && rawStage <= 3) {
			return snapshotPrinceAli(rawStage, steps);
		}
		if (questId == 10 && rawStage >= 1 && rawStage <= 7) {
			return snapshotRomeoJuliet(rawStage, steps);
		}
		if (questId == 24 && rawStage >= 1 && rawStage <= 2) {
			return snapshotTribalTotem(rawStage, steps, state);
		}
		if (questId == 33 && rawStage >= 1 && rawStage <= 2) {
			return snapshotSheepHerder(rawStage, steps, state);
		}
		if (questId == 16 && rawStage >= 1 && rawStage <= 3) {
			return snapshotDragonSlayer(rawStage, steps, state);
		}
		if (questId == 22 && rawStage >= 1 && rawStage <= 2) {
			return snapshotScorpionCatcher(rawStage, steps);
		}
		if (questId == 90 && rawStage >= 1 && rawStage <= 3) {
			return snapshotMageArena(rawStage, steps, state);
		}
		if (questId == 46 && rawStage == 1) {
			return snapshotMurderMystery(rawStage, steps, state);
		}
		if (questId == 42 && rawStage >= 1 && rawStage <= 6) {
			return snapshotObservatory(rawStage, steps);
		}
		if (questId == 19 && (rawStage == 1 || rawStage == 2)) {
			return snapshotHeroesQuest(rawStage, steps);
		}
		if (questId == 21 && rawStage >= 1 && rawStage <= 5) {
			return snapshotMerlinsCrystal(rawStage, steps);
		}
		if (questId == 29 && rawStage >= 1 && rawStage <= 5) {
			return snapshotHolyGrail(rawStage, steps);
		}
		if (questId == 31 && rawStage >= 1 && rawStage <= 6) {
			return snapshotTreeGnomeVillage(rawStage, steps);
		}
		if (questId == 32 && rawStage >= 1 && rawStage <= 6) {
			return snapshotHazeelCult(rawStage, steps, state);
		}
		if (questId == 37 && rawStage >= 1 && rawStage <= 9) {
			return snapshotBiohazard(rawStage, steps);
		}
		if (questId == 44 && rawStage >= 1 && rawStage <= 10) {
			return snapshotWatchtower(rawStage, steps);
		}
		return null;
	}

	/**
	 * Short wrapper so the handlers can query the runtime inventory by item id.
	 */
	private static boolean hasInv(final int id) {
		return QuestGuideRuntime.hasInventoryItem(id);
	}

	/**
	 * Picks a pair of unidentified and identified item ids, a name and a default hint for stages 1
	 * to 5. Any other stage returns null, which sends snapshot back to the generic mapping.
	 */
	private static Snapshot snapshotJunglePotion(final int rawStage, final Step[] steps) {
		int unf;
		int f;
		String item;
		String hint;
		switch (rawStage) {
		case 2:
			unf = 817;
			f = 818;
			item = "Ardrigal";
			hint = "Search the eastern palm trees for unidentified Ardrigal.";
			break;
		case 3:
			unf = 819;
			f = 820;
			item = "Sito foil";
			hint = "Search scorched ground for unidentified Sito foil.";
			break;
		case 4:
			unf = 821;
			f = 822;
			item = "Volencia moss";
			hint = "Search rocks carefully for unidentified Volencia moss.";
			break;
		case 5:
			unf = 823;
			f = 824;
			item = "Rogues purse";
			hint = "Enter the northern cliff cavern and harvest unidentified Rogues purse.";
			break;
		case 1:
			unf = 815;
			f = 816;
			item = "Snake weed";
			hint = "Search soft marshy ground south-west of Tai Bwo Wannai for unidentified Snake weed.";
			break;
		default:
			return null;
		}
		// The identified item is checked first, so holding both forms gives the hand-in
		// instruction rather than the identify one.
		if (hasInv(f)) {
			hint = "Hand the identified " + item + " to Trufitus in Tai Bwo Wannai.";
		} else if (hasInv(unf)) {
			hint = "Identify the " + item + " in your inventory, then take it to Trufitus.";
		}
		final int[] states = new int[steps.length];
		// next starts at 0 and the scan below moves it to the first open step. It becomes -1 when
		// every step is completed or current.
		int done = 0, cur = -1, next = 0;
		for (int i = 0; i < steps.length; i++) {
			final int stage = steps[i].getStage();
			if (stage < rawStage) {
				states[i] = 0;
				done++;
			} else if (stage == rawStage) {
				states[i] = 1;
				if (cur < 0) {
					cur = i;
				}
			} else {
				states[i] = 2;
			}
		}
		while (next < steps.length && states[next] != 2) {
			next++;
		}
		if (next >= steps.length) {
			next = -1;
		}
		return new Snapshot(rawStage, steps, states, done, cur, next, true, true, true, hint);
	}

	/**
	 * Collects every inventory, equipment, ground and detail flag up front. It then picks a hint
	 * and a target step id (currentId) and finally marks the same-stage steps by id. Stages 2 and
	 * 3 share the key-gathering logic; stage 1 and stage 4 each have a fixed path.
	 */
	private static Snapshot snapshotDemonSlayer(final int rawStage, final Step[] steps, final QuestGuideDetailState state) {
		final boolean keyOne = hasInv(25);
		final boolean keyTwo = hasInv(26);
		final boolean keyThree = hasInv(51);
		final boolean water = hasInv(50);
		final boolean emptyBucket = hasInv(21);
		final boolean silver = hasInv(52);
		final boolean equippedSilver = QuestGuideRuntime.hasEquippedItem(52);
		final boolean bones = hasInv(20);
		// A key counts as visible either at one fixed ground tile or anywhere in view; the bucket
		// check below follows the same pattern.
		final boolean keyVisible = QuestGuideRuntime.hasGroundItemAt(51, 117, 3294)
				|| QuestGuideRuntime.hasGroundItemVisible(51);
		final boolean bucketVisible = QuestGuideRuntime.hasGroundItemAt(21, 120, 456)
				|| QuestGuideRuntime.hasGroundItemVisible(21);
		// With a null state the bone count is 0 and both task flags are false.
		final int boneCount = state == null ? 0 : state.getInt(2, "traiborn_bones", 0);
		final boolean boneTaskComplete = state != null && state.isSet(2, "done_bone_task");
		final boolean sewerKeyWashed = state != null && state.isSet(2, "ds_key3_washed");

		String hint;
		String currentId;
		if (rawStage == 1) {
			hint = "Talk to Sir Prysin in Varrock Palace about Silverlight.";
			currentId = "ds-prysin";
		} else if (rawStage == 4) {
			if (!silver) {
				hint = "Return to Sir Prysin if you still need Silverlight.";
				currentId = "ds-keys-prysin";
			} else if (!equippedSilver) {
				hint = "Equip Silverlight before fighting Delrith.";
				currentId = "ds-equip";
			} else {
				hint = "Defeat Delrith at the stone circle and recite the Gypsy's incantation.";
				currentId = "ds-delrith";
			}
		} else if (!keyOne || !keyTwo || !keyThree) {
			currentId = "ds-drain-bucket";
			// Any sign of progress on key 3 (key visible, key washed, water, empty bucket or
			// bucket in view) puts the drain or sewer path before the other keys.
			if (!keyThree && (keyVisible || sewerKeyWashed || water || emptyBucket || bucketVisible)) {
				if (keyVisible || sewerKeyWashed) {
					hint = keyVisible ? "Pick up your Silverlight key 3 from the sewer floor."
							: "Climb down the Varrock manhole north of the palace kitchen to recover Silverlight key 3.";
					currentId = "ds-sewer-key";
				} else if (water) {
					hint = "Use the bucket of water on the palace kitchen drain.";
					currentId = "ds-drain-use";
				} else if (emptyBucket) {
					hint = "Use the empty bucket on the palace sink, then pour it down the drain.";
					currentId = "ds-drain-sink";
				} else {
					hint = "Take the empty bucket near the palace kitchen.";
				}
			} else if (!keyTwo) {
				hint = "Talk to Captain Rovin on the palace roof for Silverlight key 2.";
				currentId = "ds-rovin";
			} else if (keyThree) {
				if (!keyOne) {
					if (boneTaskComplete) {
						hint = "Return to Traiborn if you still need Silverlight key 1.";
					} else if (boneCount > 0 && boneCount < 25) {
						hint = "Give Traiborn more bones (" + boneCount + "/25).";
					} else if (bones) {
						hint = "Hand bones to Wizard Traiborn (" + boneCount + "/25 delivered).";
					} else {
						hint = "Collect bones and give 25 sets to Wizard Traiborn for Silverlight key 1.";
					}
					currentId = "ds-traiborn";
				} else {
					hint = "Hand the remaining Silverlight keys to Sir Prysin.";
					currentId = "ds-keys-prysin";
				}
			} else {
				hint = "Get a bucket of water to the palace drain, or enter the sewers if the key is already washed down.";
			}
		} else {
			hint = "Hand all three Silverlight keys to Sir Prysin.";
			currentId = "ds-keys-prysin";
		}

		final int[] states = new int[steps.length];
		int completed = 0;
		int currentIndex = -1;
		for (int i = 0; i < steps.length; i++) {
			final int stepStage = steps[i].getStage();
			final String id = steps[i].getId();
			if (stepStage < rawStage) {
				states[i] = 0;
				completed++;
				continue;
			}
			if (stepStage > rawStage) {
				states[i] = 2;
				continue;
			}
			// Each same-stage step gets a done flag and a current flag from the keys it depends
			// on. Steps with no matching id stay open unless their id equals currentId.
			final boolean done;
			boolean current = false;
			if ("ds-prysin".equals(id)) {
				current = rawStage == 1;
				done = false;
			} else if ("ds-rovin".equals(id)) {
				done = keyTwo;
				current = !done && (rawStage == 2 || rawStage == 3);
			} else if ("ds-traiborn".equals(id)) {
				done = keyOne || boneTaskComplete;
				current = !done && (rawStage == 2 || rawStage == 3);
			} else if (id != null && (id.startsWith("ds-drain") || "ds-sewer-entrance".equals(id) || "ds-sewer-key".equals(id))) {
				done = keyThree;
				current = !done && currentId.equals(id);
			} else if ("ds-keys-prysin".equals(id)) {
				done = false;
				current = keyOne && keyTwo && keyThree && (rawStage == 2 || rawStage == 3);
			} else if ("ds-equip".equals(id)) {
				done = equippedSilver;
				current = silver && !equippedSilver && rawStage == 4;
			} else if ("ds-delrith".equals(id)) {
				done = false;
				current = equippedSilver && rawStage == 4;
			} else {
				done = false;
			}
			// Several steps may be marked current. currentIndex only takes a step whose id equals
			// currentId, so a step that is current only through its flag never sets the index.
			if (current || currentId.equals(id)) {
				states[i] = 1;
				if (currentIndex < 0 && currentId.equals(id)) {
					currentIndex = i;
				}
			} else if (done) {
				states[i] = 0;
				completed++;
			} else {
				states[i] = 2;
			}
		}
		// When no step carries currentId, the first step at this stage becomes current. Its
		// registered instructions then replace the computed hint so the text and the highlighted
		// step agree.
		if (currentIndex < 0) {
			for (int i = 0; i < steps.length; i++) {
				if (steps[i].getStage() == rawStage) {
					states[i] = 1;
					currentIndex = i;
					hint = steps[i].getHint();
					break;
				}
			}
		}
		int next = 0;
		while (next < states.length && states[next] != 2) {
			next++;
		}
		if (next >= states.length) {
			next = -1;
		}
		return new Snapshot(rawStage, steps, states, completed, currentIndex, next, true, true, true, hint);
	}

	/**
	 * Stage 6 has a single target step. Stage 5 orders three steps and chooses the target from the
	 * panel flag and the rescue flag. For example, panel set and rescue not ready targets
	 * "ss-5-kennith".
	 */
	private static Snapshot snapshotSeaSlugLate(final int rawStage, final Step[] steps, final QuestGuideDetailState state) {
		if (rawStage >= 6) {
			return snapshotOrderedSameStage(rawStage, steps, "ss-6",
					"Return to Caroline on the Ardougne coast.", new String[]{"ss-6"});
		}
		final boolean open = state != null && state.isSet(35, "loose_panel");
		final boolean freed = state != null && state.isSet(35, "kennith_rescue_ready");
		final String next = !open ? "ss-5-panel" : (freed ? "ss-5-crane" : "ss-5-kennith");
		final String hint;
		if (!open) {
			hint = "Kick the loose cabin panel so Kennith can climb through.";
		} else if (freed) {
			hint = "Operate the platform crane to lower Kennith to the rowboat.";
		} else {
			hint = "Tell Kennith the cabin opening is clear.";
		}
		// Passes the chosen id, its hint and the stage's step ids in order to the shared builder.
		return snapshotOrderedSameStage(rawStage, steps, next, hint,
				new String[]{"ss-5-panel", "ss-5-kennith", "ss-5-crane"});
	}

	/**
	 * Works from the end state backwards: the statue flag beats finished pillars, which beat
	 * missing tomb items. A later stage of progress therefore always wins over an earlier one that
	 * cannot be read back from inventory.
	 */
	private static Snapshot snapshotWaterfallStage4(final int rawStage, final Step[] steps, final QuestGuideDetailState state) {
		final boolean placed = state != null && state.isSet(36, "waterfall_statue");
		final boolean pillars = waterfallPillarsComplete(state);
		// Any rune placement implies the dungeon was entered and the door passed, so a count above
		// zero marks both as done even when their own flags are unset.
		final boolean placementStarted = waterfallPlacementCount(state) > 0;
		final boolean dungeon = state != null && (state.isSet(36, "waterfall_dungeon")
				|| placementStarted);
		final boolean door = state != null && (state.isSet(36, "waterfall_door")
				|| placementStarted);
		final boolean amulet = hasInv(782);
		final boolean urn = hasInv(805);
		final String next;
		final String hint;
		if (placed) {
			next = "wf-4-chalice";
			hint = "Pour Glarial's urn into the chalice.";
		} else if (pillars) {
			next = "wf-4-statue";
			hint = "Use Glarial's amulet on the statue.";
		} else if (!amulet) {
			next = "wf-4-amulet";
			hint = "Take Glarial's amulet from the tomb coffin.";
		} else if (!urn) {
			next = "wf-4-urn";
			hint = "Take Glarial's urn from the tomb cupboard.";
		} else if (!dungeon) {
			next = "wf-4-dungeon";
			hint = "Use rope on the dead tree to enter the waterfall passage.";
		} else if (!door) {
			next = "wf-4-door";
			hint = "Equip Glarial's amulet and pass the dungeon door.";
		} else {
			next = "wf-4-pillars";
			// The hint shows the placement count out of 18, for example "(6/18)".
			hint = "Place air, water, and earth runes on the pillars (" + waterfallPlacementCount(state) + "/18).";
		}
		return snapshotOrderedSameStage(rawStage, steps, next, hint,
				new String[]{"wf-4-amulet", "wf-4-urn", "wf-4-dungeon", "wf-4-door",
						"wf-4-pillars", "wf-4-statue", "wf-4-chalice"});
	}

}
