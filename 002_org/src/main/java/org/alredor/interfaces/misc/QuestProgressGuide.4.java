/*
 * Works out which step of a quest guide a player is on and what hint to show for it. Each quest
 * has its own private method that takes the quest stage, the Step table and, for some quests, the
 * stored detail flags. It picks a step id and hint text from the stage, from item checks through
 * hasInv and QuestGuideRuntime.hasEquippedItem, and from named flags read with detail.isSet or
 * getInt. Every method then hands the stage, steps, chosen id, hint and an ordered list of step
 * ids to snapshotOrderedSameStage, which builds the returned Snapshot. When detail is null, every
 * flag reads as unset or zero.
 */
package org.alredor.interfaces.misc;

public final class QuestProgressGuide {

	/**
	 * Immutable record of one guide step: an id, the stage it belongs to, its text, a hint and a
	 * branch label. The constructor is private, so only QuestProgressGuide can create instances.
	 */
	public static final class Step {
		private final String id;
		private final int stage;
		private final String text;
		private final String hint;
		private final String branch;

		private Step(String id, int stage, String text, String hint, String branch) {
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
	 * Step id order passed for every Fight Arena stage, whichever step is chosen.
	 */
	private static final String[] FA_STAGE2_ORDER;

	/**
	 * Step id order used by Krampus only while the stage is 1 or lower.
	 */
	private static final String[] KR_STAGE1_ORDER;

	/**
	 * Step id order used by Krampus only at stage 2.
	 */
	private static final String[] KR_STAGE2_ORDER;

	private static Snapshot snapshotDragonSlayer(int stage, Step[] steps, QuestGuideDetailState detail) {
		// Stages 0 and 1 are treated alike, so a stage that has not started still points at the
		// first step.
		if (stage <= 1) {
			return snapshotOrderedSameStage(stage, steps, "dsl-1",
				"Ask Oziach in Edgeville about the Rune platebody.",
				new String[] { "dsl-1" });
		}
		if (stage >= 3) {
			String[] o = new String[] { "dsl-3-equip", "dsl-3-elvarg" };
			// At stage 3 or above only the equipped check counts, so item 420 sitting in the
			// inventory still leaves the player on the equip step.
			if (!QuestGuideRuntime.hasEquippedItem(420)) {
				return snapshotOrderedSameStage(stage, steps, "dsl-3-equip",
					"Equip the Anti-dragon shield before fighting Elvarg.", o);
			}
			return snapshotOrderedSameStage(stage, steps, "dsl-3-elvarg",
				"Defeat Elvarg in the Crandor volcano dungeon.", o);
		}
		String[] o = new String[] {
			"dsl-2-maps", "dsl-2-shield", "dsl-2-buy", "dsl-2-repair", "dsl-2-ned", "dsl-2-sail"
		};
		// The map counts as done with item 415 alone, or with all of 416, 417 and 418 together.
		// For example, holding only 416 and 417 gives false.
		boolean mapDone = hasInv(415) || (hasInv(416) && hasInv(417) && hasInv(418));
		// Unlike stage 3, stage 2 accepts item 420 either carried or equipped.
		boolean shieldDone = hasInv(420) || QuestGuideRuntime.hasEquippedItem(420);
		boolean boughtShip = detail != null && detail.isSet(16, "owns_ship");
		boolean fixedShip = detail != null && detail.isSet(16, "ship_fixed");
		boolean nedHired = detail != null && detail.isSet(16, "ned_hired");

		// The checks run in the same order as o, and the first unmet one wins. For example, maps
		// and shield done with no owns_ship flag gives dsl-2-buy, even if ship_fixed is set.
		if (!mapDone) {
			return snapshotOrderedSameStage(stage, steps, "dsl-2-maps",
				"Gather and combine the three Crandor map pieces.", o);
		}
		if (!shieldDone) {
			return snapshotOrderedSameStage(stage, steps, "dsl-2-shield",
				"Get the Anti-dragon shield from Duke Horacio.", o);
		}
		if (!boughtShip) {
			return snapshotOrderedSameStage(stage, steps, "dsl-2-buy",
				"Buy the Lady Lumbridge from Klarense in Port Sarim.", o);
		}
		if (!fixedShip) {
			return snapshotOrderedSameStage(stage, steps, "dsl-2-repair",
				"Repair the Lady Lumbridge hole with planks and nails.", o);
		}
		if (!nedHired) {
			return snapshotOrderedSameStage(stage, steps, "dsl-2-ned",
				"Hire Ned in Draynor Village to captain the ship.", o);
		}
		return snapshotOrderedSameStage(stage, steps, "dsl-2-sail",
			"Sail to Crandor with Ned on the Lady Lumbridge.", o);
	}

	private static Snapshot snapshotSheepHerder(int stage, Step[] steps, QuestGuideDetailState detail) {
		if (stage <= 1) {
			return snapshotOrderedSameStage(stage, steps, "sh-1",
				"Buy protective clothing from Doctor Orbon in the East Ardougne chapel.",
				new String[] { "sh-1" });
		}
		String[] o = new String[] { "sh-2-herd", "sh-2-burn", "sh-2-halgrive" };
		// All four remains flags under key 33 must be set. This is checked first, so a finished
		// herd goes to sh-2-halgrive whatever the inventory holds.
		boolean herdDone = detail != null
			&& detail.isSet(33, "plagueremain1st") && detail.isSet(33, "plagueremain2nd")
			&& detail.isSet(33, "plagueremain3th") && detail.isSet(33, "plagueremain4th");
		if (herdDone) {
			return snapshotOrderedSameStage(stage, steps, "sh-2-halgrive",
				"Report to Councillor Halgrive that all four sheep are disposed of.", o);
		}
		// Any one of items 758, 762, 763 or 764 counts.
		boolean hasSuit = hasInv(758) || hasInv(762) || hasInv(763) || hasInv(764);
		boolean hasRemains = detail != null && (detail.isSet(33, "plagueremain1st") || detail.isSet(33, "plagueremain2nd")
			|| detail.isSet(33, "plagueremain3th") || detail.isSet(33, "plagueremain4th"));
		// Holding a suit item, or having set at least one remains flag, moves the player past
		// herding to the burn step. With only plagueremain2nd set and no suit, the result is
		// sh-2-burn.
		if (hasSuit || hasRemains) {
			return snapshotOrderedSameStage(stage, steps, "sh-2-burn",
				"Poison or kill the penned sheep and burn all four remains in the cattle furnace.", o);
		}
		return snapshotOrderedSameStage(stage, steps, "sh-2-herd",
			"Equip the suit, take a cattle prod, and herd the four plague sheep into Brumty's pen.", o);
	}

	private static Snapshot snapshotTribalTotem(int stage, Step[] steps, QuestGuideDetailState detail) {
		if (stage <= 1) {
			String[] o = new String[] { "tt-1-horacio", "tt-1-label", "tt-1-apply", "tt-1-rpdt" };
			// The label flag is checked before item 704, so once the flag is set the rpdt step is
			// shown even if 704 is still carried.
			if (detail != null && detail.isSet(24, "label")) {
				return snapshotOrderedSameStage(stage, steps, "tt-1-rpdt",
					"Ask the RPDT employee to deliver the labeled crate.", o);
			}
			if (hasInv(704)) {
				return snapshotOrderedSameStage(stage, steps, "tt-1-apply",
					"Stick the address label on the teleport-block crate.", o);
			}
			return snapshotOrderedSameStage(stage, steps, "tt-1-label",
				"Take the Handelmort address label from the RPDT crate.", o);
		}
		String[] o = new String[] { "tt-2-chest", "tt-2-kangai" };
		// At stage 2 or above, holding item 705 is the only thing that picks kangai over chest.
		if (hasInv(705)) {
			return snapshotOrderedSameStage(stage, steps, "tt-2-kangai",
				"Return the tribal totem to Kangai Mau in Brimhaven.", o);
		}
		return snapshotOrderedSameStage(stage, steps, "tt-2-chest",
			"Enter Handelmort Mansion and take the tribal totem from the chest.", o);
	}

	private static Snapshot snapshotPrinceAli(int stage, Step[] steps) {
		if (stage <= 1) {
			return snapshotOrderedSameStage(stage, steps, "pa-1",
				"Speak with Osman the spymaster outside Al Kharid Palace.",
				new String[] { "pa-1" });
		}
		// Stages 3 and above all map to pa-3. Only stage 2 looks at items.
		if (stage >= 3) {
			return snapshotOrderedSameStage(stage, steps, "pa-3",
				"Return to Chancellor Hassan for the reward.",
				new String[] { "pa-3" });
		}
		String[] o = new String[] { "pa-2-key", "pa-2-gear", "pa-2-rescue" };
		boolean key = hasInv(242);
		boolean disguise = hasInv(244) || hasInv(245);
		boolean rope = hasInv(240);
		boolean beers = hasInv(194);
		boolean guard = hasInv(237);
		boolean lockpick = hasInv(193);
		// The key is checked before the other items, so without item 242 the key step shows
		// however much else is carried.
		if (!key) {
			return snapshotOrderedSameStage(stage, steps, "pa-2-key",
				"Imprint Lady Keli's key and forge a bronze copy via Osman / Leela.", o);
		}
		// Any one of the five item checks failing keeps the player on pa-2-gear. Either 244 or 245
		// satisfies the disguise check.
		if (!disguise || !rope || !beers || !guard || !lockpick) {
			return snapshotOrderedSameStage(stage, steps, "pa-2-gear",
				"Gather the disguise, rope, and beers, then prepare with Leela.", o);
		}
		return snapshotOrderedSameStage(stage, steps, "pa-2-rescue",
			"Free Prince Ali from Draynor jail.", o);
	}

	private static Snapshot snapshotRomeoJuliet(int stage, Step[] steps) {
		// Each stage from 1 to 6 has its own step. Any stage of 7 or above falls through to rj-7
		// at the end.
		if (stage <= 1) {
			return snapshotOrderedSameStage(stage, steps, "rj-1",
				"Deliver Romeo's message to Juliet in her mansion.",
				new String[] { "rj-1" });
		}
		if (stage == 2) {
			return snapshotOrderedSameStage(stage, steps, "rj-2",
				"Deliver Juliet's reply to Romeo in Varrock Square.",
				new String[] { "rj-2" });
		}
		if (stage == 3) {
			return snapshotOrderedSameStage(stage, steps, "rj-3",
				"Consult Father Lawrence in the Varrock church.",
				new String[] { "rj-3" });
		}
		if (stage == 4) {
			return snapshotOrderedSameStage(stage, steps, "rj-4",
				"Speak with the Apothecary in south-west Varrock about Cadava potion.",
				new String[] { "rj-4" });
		}
		if (stage == 5) {
			String[] o = new String[] { "rj-5-berries", "rj-5-apo" };
			// Inside stage 5, item 55 in the inventory moves the step from berries to the
			// apothecary.
			if (hasInv(55)) {
				return snapshotOrderedSameStage(stage, steps, "rj-5-apo",
					"Bring cadavaberries to the Apothecary for Cadava potion.", o);
			}
			return snapshotOrderedSameStage(stage, steps, "rj-5-berries",
				"Pick cadavaberries south-east of Varrock.", o);
		}
		if (stage == 6) {
			return snapshotOrderedSameStage(stage, steps, "rj-6",
				"Deliver the Cadava potion to Juliet in her mansion.",
				new String[] { "rj-6" });
		}
		return snapshotOrderedSameStage(stage, steps, "rj-7",
			"Tell Romeo Juliet has the cadava potion.",
			new String[] { "rj-7" });
	}

	private static Snapshot snapshotLostCity(int stage, Step[] steps) {
		if (stage <= 1) {
			return snapshotOrderedSameStage(stage, steps, "lc-1",
				"Chop the marked tree to find Shamus the leprechaun.",
				new String[] { "lc-1" });
		}
		if (stage == 2) {
			return snapshotOrderedSameStage(stage, steps, "lc-2",
				"Travel to Entrana and find the Dramen tree in the dungeon.",
				new String[] { "lc-2" });
		}
		if (stage == 3) {
			return snapshotOrderedSameStage(stage, steps, "lc-3-spirit",
				"Defeat the Tree Spirit guarding the Dramen tree.",
				new String[] { "lc-3-spirit" });
		}
		String[] o = new String[] { "lc-4-branch", "lc-4-carve", "lc-4-equip", "lc-4-shed" };
		// The checks run from the furthest step back. An equipped 509 wins first, then 509
		// carried, then 510 carried, otherwise the branch step. Holding both 509 and 510
		// unequipped gives lc-4-equip.
		if (QuestGuideRuntime.hasEquippedItem(509)) {
			return snapshotOrderedSameStage(stage, steps, "lc-4-shed",
				"Enter the shed in Lumbridge Swamp with the Dramen staff equipped.", o);
		}
		if (hasInv(509)) {
			return snapshotOrderedSameStage(stage, steps, "lc-4-equip",
				"Equip the Dramen staff.", o);
		}
		if (hasInv(510)) {
			return snapshotOrderedSameStage(stage, steps, "lc-4-carve",
				"Carve the Dramen branch into a Dramen staff.", o);
		}
		return snapshotOrderedSameStage(stage, steps, "lc-4-branch",
			"Cut a Dramen branch from the Dramen tree.", o);
	}

	private static Snapshot snapshotDruidicRitual(int stage, Step[] steps) {
		if (stage <= 1) {
			return snapshotOrderedSameStage(stage, steps, "dr-1",
				"Speak with Sanfew in Taverley about the purification meats.",
				new String[] { "dr-1" });
		}
		if (stage >= 3) {
			return snapshotOrderedSameStage(stage, steps, "dr-3",
				"Return to Kaqemeex at the Stone Circle to unlock Herblaw.",
				new String[] { "dr-3" });
		}
		String[] o = new String[] { "dr-2-cauldron", "dr-2-sanfew" };
		// All four items 505 to 508 must be held. Missing any one, for example 506, leaves the
		// player on the cauldron step.
		if (hasInv(507) && hasInv(508) && hasInv(506) && hasInv(505)) {
			return snapshotOrderedSameStage(stage, steps, "dr-2-sanfew",
				"Return the enchanted meats to Sanfew.", o);
		}
		return snapshotOrderedSameStage(stage, steps, "dr-2-cauldron",
			"Dip raw beef, chicken, rat, and bear meat in the Cauldron of Thunder.", o);
	}

	private static Snapshot snapshotErnest(int stage, Step[] steps) {
		if (stage <= 1) {
			return snapshotOrderedSameStage(stage, steps, "ern-1",
				"Find Professor Oddenstein on the top floor of Draynor Manor.",
				new String[] { "ern-1" });
		}
		boolean gauge = hasInv(175);
		boolean tube = hasInv(213);
		boolean oil = hasInv(208);
		String[] o = new String[] { "ern-2-gauge", "ern-2-tube", "ern-2-oil", "ern-2-return" };
		// When all three parts are held the method returns early. Otherwise the first missing part
		// in gauge, tube, oil order is chosen. For example, a gauge with no tube gives ern-2-tube
		// even if oil is held.
		if (gauge && tube && oil) {
			return snapshotOrderedSameStage(stage, steps, "ern-2-return",
				"Return all three machine parts to Professor Oddenstein.", o);
		}
		if (!gauge) {
			return snapshotOrderedSameStage(stage, steps, "ern-2-gauge",
				"Recover the pressure gauge from the manor fountain.", o);
		}
		if (!tube) {
			return snapshotOrderedSameStage(stage, steps, "ern-2-tube",
				"Recover the rubber tube from the locked closet.", o);
		}
		return snapshotOrderedSameStage(stage, steps, "ern-2-oil",
			"Recover the oil can from the basement lever puzzle.", o);
	}

	private static Snapshot snapshotDwarfCannonLate(int stage, Step[] steps) {
		// Stages up to 5 all give dc-5. Any later stage is treated as stage 6.
		if (stage <= 5) {
			return snapshotOrderedSameStage(stage, steps, "dc-5",
				"Collect the ammo mould and notes from Nulodion.",
				new String[] { "dc-5" });
		}
		boolean mould = hasInv(1056);
		boolean notes = hasInv(1057);
		// Both items are needed for the lawgof step. Missing either one points back to nulodion,
		// and both branches pass the same two-entry order.
		if (mould && notes) {
			return snapshotOrderedSameStage(stage, steps, "dc-6-lawgof",
				"Deliver Nulodion's notes and the ammo mould to Captain Lawgof.",
				new String[] { "dc-6-nulodion", "dc-6-lawgof" });
		}
		return snapshotOrderedSameStage(stage, steps, "dc-6-nulodion",
			"Recover missing mould or notes from Nulodion.",
			new String[] { "dc-6-nulodion", "dc-6-lawgof" });
	}

	private static Snapshot snapshotShiloFinale(int stage, Step[] steps) {
		boolean dolmen = hasInv(977);
		// Stage 8 or above returns sv-8-dolmen whatever item 977 shows. The item only matters
		// below stage 8.
		if (stage >= 8) {
			return snapshotOrderedSameStage(stage, steps, "sv-8-dolmen",
				"Place Rashiliyia's remains on the sacred dolmen.",
				new String[] { "sv-8-dolmen" });
		}
		if (dolmen) {
			return snapshotOrderedSameStage(stage, steps, "sv-7-dolmen",
				"Place Rashiliyia's remains on the sacred dolmen.",
				new String[] { "sv-7-tomb", "sv-7-dolmen" });
		}
		return snapshotOrderedSameStage(stage, steps, "sv-7-tomb",
			"Search the Nazastarool dolmen for Rashiliyia's remains.",
			new String[] { "sv-7-tomb", "sv-7-dolmen" });
	}

	private static boolean waterfallPillarsComplete(QuestGuideDetailState detail) {
		// The loop in waterfallPlacementCount can count at most 18, from 6 block ids times 3
		// suffixes. A result of 18 therefore means every flag is set.
		return waterfallPlacementCount(detail) >= 18;
	}

	/**
	 * Counts the set flags under key 36 named "waterfall_<block>_<suffix>", for block ids 473 to
	 * 478 and suffixes 32, 33 and 34. For example, block 473 builds "waterfall_473_32". Returns 0
	 * when detail is null.
	 */
	private static int waterfallPlacementCount(QuestGuideDetailState detail) {
		if (detail == null) {
			return 0;
		}
		int n = 0;
		for (int blockId = 473; blockId <= 478; blockId++) {
			if (detail.isSet(36, "waterfall_" + blockId + "_32")) {
				n++;
			}
			if (detail.isSet(36, "waterfall_" + blockId + "_33")) {
				n++;
			}
			if (detail.isSet(36, "waterfall_" + blockId + "_34")) {
				n++;
			}
		}
		return n;
	}

	private static Snapshot snapshotRestlessGhostStage3(int stage, Step[] steps) {
		// Item 27 alone decides the step here. The stage is passed through without being checked.
		boolean hasSkull = hasInv(27);
		return snapshotOrderedSameStage(stage, steps,
			hasSkull ? "rg-3-coffin" : "rg-3-skull",
			hasSkull
				? "Use the ghost's skull on the open coffin in Lumbridge graveyard."
				: "Take the ghost's skull from the Wizards' Tower basement altar.",
			new String[] { "rg-3-skull", "rg-3-coffin" });
	}

	private static Snapshot snapshotWitchesHouseStage3(int stage, Step[] steps,
		QuestGuideDetailState detail) {
		boolean boyBall = hasInv(539);
		boolean shape = detail != null && detail.isSet(17, "shapeshifter");
		// The value of witch_experiment_npc is only tested for being above zero, and defaults to
		// 0.
		int exp = detail == null ? 0 : detail.getInt(17, "witch_experiment_npc", 0);
		String stepId;
		String hint;
		// The ball in the inventory comes first. Next, a nonzero experiment value without the
		// shapeshifter flag means a fight is under way. Both remaining branches pick wh-3-ball and
		// differ only in the hint, split on whether shapeshifter is set.
		if (boyBall) {
			stepId = "wh-3-boy";
			hint = "Give the boy's ball back to him outside the witch's garden.";
		} else if (exp > 0 && !shape) {
			stepId = "wh-3-experiment";
			hint = "Defeat the current form of the witch's experiment.";
		} else if (shape) {
			stepId = "wh-3-ball";
			hint = "Take the boy's ball from the shed now that the experiment is defeated.";
		} else {
			stepId = "wh-3-ball";
			hint = "Attempt to take the boy's ball — that starts the experiment fight.";
		}
		return snapshotOrderedSameStage(stage, steps, stepId, hint,
			new String[] { "wh-3-ball", "wh-3-experiment", "wh-3-boy" });
	}

	private static Snapshot snapshotFishingContestEarly(int stage, Step[] steps) {
		boolean pass = hasInv(719);
		String stepId;
		String hint;
		// A stage of 0 or less always gives the start step and a one-entry order. Above that, item
		// 719 decides between getting the pass again and moving on to Jack.
		if (stage <= 0) {
			stepId = "fish-vestri-start";
			hint = "Talk to Vestri for a fishing contest pass.";
		} else if (!pass) {
			stepId = "fish-vestri-pass";
			hint = "Recover a spare fishing contest pass from Vestri.";
		} else {
			stepId = "fish-jack";
			hint = "Ask Grandpa Jack for fishing contest hints.";
		}
		// The order list is chosen on the same stage test as the step, so the start id is never
		// paired with the two-entry list.
		if (stage <= 0) {
			return snapshotOrderedSameStage(stage, steps, stepId, hint,
				new String[] { "fish-vestri-start" });
		}
		return snapshotOrderedSameStage(stage, steps, stepId, hint,
			new String[] { "fish-vestri-pass", "fish-jack" });
	}

	private static Snapshot snapshotGrandTreeStage11(int stage, Step[] steps) {
		// Item 925 alone picks the chest step. The stage is passed through without being checked.
		boolean chestKey = hasInv(925);
		String stepId = chestKey ? "gt-11-chest" : "gt-11-anita";
		String hint = chestKey
			? "Use Glough's key on his locked chest for the notes."
			: "Talk to Anita for Glough's chest key.";
		return snapshotOrderedSameStage(stage, steps, stepId, hint,
			new String[] { "gt-11-anita", "gt-11-chest" });
	}

	private static Snapshot snapshotTempleOfIkov(int stage, Step[] steps,
		QuestGuideDetailState detail) {
		// Stage 2 or above skips every flag and item check.
		if (stage >= 2) {
			return snapshotOrderedSameStage(stage, steps, "ti-lucien",
				"Equip the Pendant of Armadyl and defeat Lucien near Edge.",
				new String[] { "ti-lucien" });
		}
		boolean lesarkusDead = detail != null && detail.isSet(27, "killedLesarkus");
		boolean hasStaff = hasInv(725);
		String stepId;
		// Below stage 2, the start step shows only while Lesarkus is alive and item 721 is not
		// held. With 721 held and no killedLesarkus flag, the result is ti-lesarkus. After the
		// kill, item 725 decides between ti-guardian and ikov-lucien-ending.
		if (!lesarkusDead && !hasInv(721)) {
			stepId = "ti-start";
		} else if (!lesarkusDead) {
			stepId = "ti-lesarkus";
		} else if (!hasStaff) {
			stepId = "ti-guardian";
		} else {
			stepId = "ikov-lucien-ending";
		}
		return snapshotOrderedSameStage(stage, steps, stepId,
			"ti-start".equals(stepId) ? "Talk to Lucien in the Flying Horse Inn in East Ardougne."
				: "ti-lesarkus".equals(stepId) ? "Defeat the Fire Warrior of Lesarkus with ice arrows."
				: "ti-guardian".equals(stepId) ? "Talk to the Guardians of Armadyl or take the Staff of Armadyl."
				: "Give the Staff of Armadyl to Lucien near Edge.",
			new String[] { "ti-start", "ti-lesarkus", "ti-guardian", "ikov-lucien-ending" });
	}

	private static Snapshot snapshotFightArena(int stage, Step[] steps,
		QuestGuideDetailState detail) {
		String stepId;
		String hint;
		if (stage <= 1) {
			stepId = "fa-1";
			hint = "Talk to Lady Servil near Port Khazard about her captured family.";
		} else if (stage >= 3) {
			stepId = "fa-3";
			hint = "Return to Lady Servil outside Port Khazard for your reward.";
		} else {
			// Inside stage 2 the substate under key 30 picks the step, defaulting to 0 when detail
			// is null. Several values share a step, so for example 8 gives fa-2-bouncer. Any value
			// outside 1 to 14, including negatives, falls to the default jeremy step.
			int ss = detail != null ? detail.getInt(30, "fight_arena_substate", 0) : 0;
			switch (ss) {
			case 1:
				stepId = "fa-2-ogre";
				hint = "Defeat the owned Khazard Ogre in the arena.";
				break;
			case 2:
			case 3:
				stepId = "fa-2-general";
				hint = "Speak with General Khazard after defeating the ogre.";
				break;
			case 4:
				stepId = "fa-2-hengrad";
				hint = "Speak with Hengrad in the jail cell.";
				break;
			case 5:
			case 6:
				stepId = "fa-2-scorpion";
				hint = "Defeat the Khazard Scorpion in the arena.";
				break;
			case 7:
			case 8:
			case 9:
				stepId = "fa-2-bouncer";
				hint = "Defeat Bouncer in the arena.";
				break;
			case 10:
			case 11:
			case 12:
				stepId = "fa-2-general-opt";
				hint = "Optional: fight General Khazard, or escape and report to Lady Servil.";
				break;
			case 13:
			case 14:
				stepId = "fa-2-servil";
				hint = "Return to Lady Servil outside Port Khazard.";
				break;
			case 0:
			default:
				stepId = "fa-2-jeremy";
				hint = "Free Jeremy Servil from his cell in Khazard armour.";
				break;
			}
		}
		return snapshotOrderedSameStage(stage, steps, stepId, hint, FA_STAGE2_ORDER);
	}

	private static Snapshot snapshotKrampus(int stage, Step[] steps,
		QuestGuideDetailState detail) {
		// The three recruit flags under key 52 are read up front and used only at stage 1 or
		// below.
		boolean d1 = detail != null && detail.isSet(52, "krampus_doric");
		boolean d2 = detail != null && detail.isSet(52, "krampus_praesens");
		boolean d3 = detail != null && detail.isSet(52, "krampus_astra");
		boolean hasSeal = hasInv(1834);
		boolean hasWreathParts = hasInv(1835);

		String stepId;
		String hint;
		// The order is set only in the stage 1 and stage 2 branches, so stage 3 and above pass
		// null.
		String[] order = null;

		if (stage <= 1) {
			// The recruits are checked in order doric, praesens, astra. With all three set, the
			// step falls back to kr-1-jr.
			if (!d1) {
				stepId = "kr-1-doric";
				hint = "Recruit Doric north of Falador for the court winch.";
			} else if (!d2) {
				stepId = "kr-1-praesens";
				hint = "Ask JR for passage, then recruit Praesens at the cold brazier.";
			} else if (!d3) {
				stepId = "kr-1-astra";
				hint = "Speak with Astra the Bellkeeper in Starbell Court.";
			} else {
				stepId = "kr-1-jr";
				hint = "Return to JR if you still need Starbell Court passage.";
			}
			order = KR_STAGE1_ORDER;
		} else if (stage == 2) {
			// The seal step shows only when neither item 1834 nor item 1835 is held. Holding
			// either one moves the player on to the starbell step.
			if (!hasSeal && !hasWreathParts) {
				stepId = "kr-2-seal";
				hint = "Talk to Astra for the Starbell Seal.";
			} else {
				stepId = "kr-2-starbell";
				hint = "Craft The Holy Wreath at the north Starbell (886, 786).";
			}
			order = KR_STAGE2_ORDER;
		} else if (stage == 3) {
			stepId = "kr-3-jr";
			hint = "Tell JR you are ready and defeat Krampus.";
		} else {
			stepId = "kr-4-reward";
			hint = "Claim your Runecrafting XP and Krampus Resource Pouch from JR.";
		}

		return snapshotOrderedSameStage(stage, steps, stepId, hint, order);
	}

}
