/*
 * Turns a quest's progress into where the quest guide should point. resolve picks a QuestWaypoint
 * (kind, catalog id, world tile, plane, label) from the quest id, the current step key and the
 * stage. The glow methods turn the same inputs into a QuestTargetGlow naming the thing to
 * highlight. Many per-quest resolvers read live inventory, equipment, ground items and visible
 * NPCs through QuestGuideRuntime, and some read stored flags from QuestGuideDetailState, so the
 * same arguments can give different results from one call to the next. resolveGlow applies item
 * and quest-specific overrides first, then falls back to resolve and glowFromWaypoint, which maps
 * waypoint kinds to glow types; spawnBox widens NPC glows to a roaming area. The class holds no
 * state of its own.
 */
package org.alredor.interfaces.misc;

/**
 * Maps (questId, current objective key, stage) to a world waypoint and glow target
 * for the quest guide panel.
 */
public final class QuestWaypointCatalog {

	private static final int JETHICK_ID = 443;
	private static final int BRAVEK_ID = 454;
	private static final int EDMOND_ID = 437;
	private static final int ELENA_ID = 465;
	private static final int MUD_PATCH_OBJ = 447;
	private static final int SEWER_GRILL_USE = 449;
	private static final int BARREL_OBJ = 456;
	private static final int CELLAR_GATE_OBJ = 457;
	/**
	 * Digsite winch and brick ids and tiles, shared by the stage 5 and stage 6 branches of
	 * digsiteWaypoint, so the winch target stays on one tile across both stages.
	 */
	private static final int DIGSITE_WINCH_ID = 1053;
	private static final int DIGSITE_BRICK_ID = 1096;
	private static final int EDMOND_SURFACE_X = 620;
	private static final int EDMOND_SURFACE_Y = 581;
	private static final int EDMOND_SEWER_X = 625;
	private static final int EDMOND_SEWER_Y = 3417;
	private static final int SEWER_GRILL_X = 636;
	private static final int SEWER_GRILL_Y = 3422;
	private static final int BARREL_X = 639;
	private static final int BARREL_Y = 3440;
	private static final int CELLAR_GATE_X = 637;
	private static final int CELLAR_GATE_Y = 3448;
	private static final int PLAGUE_HOUSE_DOOR_X = 637;
	private static final int PLAGUE_HOUSE_DOOR_Y = 606;
	private static final int PLAGUE_HOUSE_DOOR_BOUNDARY = 123;
	private static final int REHNISON_DOOR_X = 645;
	private static final int REHNISON_DOOR_Y = 569;
	private static final int REHNISON_DOOR_BOUNDARY = 122;
	/**
	 * Two egg spawn tiles, checked in the order A then B by both cooksWaypoint and cooksGlow.
	 * Spawn A is also the waypoint fallback when neither tile holds an egg.
	 */
	private static final int COOK_EGG_SPAWN_A_X = 119;
	private static final int COOK_EGG_SPAWN_A_Y = 603;
	private static final int COOK_EGG_SPAWN_B_X = 122;
	private static final int COOK_EGG_SPAWN_B_Y = 603;
	private static final int DIGSITE_BRICK_X = 14;
	private static final int DIGSITE_BRICK_Y = 3337;
	private static final int DIGSITE_WINCH_X = 26;
	private static final int DIGSITE_WINCH_Y = 515;
	private static final int DIGSITE_TABLET_X = 11;
	private static final int DIGSITE_TABLET_Y = 3396;
	/**
	 * Demon Slayer tiles and object ids, shared by demonSlayerWaypoint, demonSlayerGlow and
	 * demonSlayerSecondaryGlow, so a step's waypoint and its second glow land on the same tile.
	 */
	private static final int DS_SEWER_KEY_X = 117;
	private static final int DS_SEWER_KEY_Y = 3294;
	private static final int DS_DRAIN_X = 117;
	private static final int DS_DRAIN_Y = 461;
	private static final int DS_SINK_X = 118;
	private static final int DS_SINK_Y = 461;
	private static final int DS_MANHOLE_X = 111;
	private static final int DS_MANHOLE_Y = 474;
	private static final int DS_PALACE_STAIRS_X = 139;
	private static final int DS_PALACE_STAIRS_Y = 472;
	private static final int DS_WIZ_TOWER_STAIRS_X = 216;
	private static final int DS_WIZ_TOWER_STAIRS_Y = 690;
	private static final int DS_DRAIN_ID = 77;
	private static final int DS_SINK_ID = 48;
	/**
	 * Manhole ids: the waypoint points at the closed id, and the secondary glow uses the open id,
	 * so the manhole glows whichever of the two is present.
	 */
	private static final int DS_MANHOLE_CLOSED_ID = 78;
	private static final int DS_MANHOLE_OPEN_ID = 79;
	private static final int DS_BUCKET_X = 120;
	private static final int DS_BUCKET_Y = 456;
	/**
	 * Restless Ghost coffin ids and tile. The closed id is used by the waypoint and the open id by
	 * the secondary glow, both at one tile.
	 */
	private static final int RG_COFFIN_CLOSED_ID = 39;
	private static final int RG_COFFIN_OPEN_ID = 40;
	private static final int RG_COFFIN_X = 103;
	private static final int RG_COFFIN_Y = 675;

	/**
	 * Holds static lookups only, so the class is never instantiated.
	 */
	private QuestWaypointCatalog() {
	}

	/**
	 * Returns null for a null or empty step key, or for a stage of zero or below, before any quest
	 * resolver runs. Resolvers that call stepKey.contains without a null check, such as fortress
	 * and clock tower, depend on this guard. stage selects the step within a quest. questStage is
	 * passed only to resolvers that use it to pick between two targets for one step; for example,
	 * in Demon Slayer questStage 1 gives Captain Rovin on plane 1, and any other value gives the
	 * palace stairs. Unknown quest ids also give null.
	 */
	public static QuestWaypoint resolve(int questId, String stepKey, int stage,
			QuestGuideDetailState details, int questStage) {
		if (stepKey == null || stepKey.length() == 0 || stage <= 0) {
			return null;
		}
		// Quest id 0 and ids 90 and 91 sit outside the run 1 to 52. Several branches pass only
		// stage, or only the key, because their resolvers ignore the other inputs.
		switch (questId) {
		case 1:
			return cooksWaypoint(stepKey, details);
		case 2:
			return demonSlayerWaypoint(stepKey, stage, questStage);
		case 3:
			// Quests 3, 7 and 11 each have one fixed NPC target whatever the stage, and keep the
			// caller's step key.
			return npc(3, stepKey, 144, 325, 490, 0, "Doric");
		case 4:
			return restlessGhostWaypoint(stepKey, stage);
		case 5:
			return goblinDiplomacyWaypoint(stepKey, stage);
		case 6:
			return ernestWaypoint(stepKey, stage);
		case 7:
			return npc(7, stepKey, 117, 218, 2580, 2, "Wizard Mizgog");
		case 8:
			return piratesTreasureWaypoint(stepKey, stage, details);
		case 9:
			return princeAliWaypoint(stepKey, stage);
		case 10:
			return romeoJulietWaypoint(stepKey, stage);
		case 11:
			return npc(11, stepKey, 77, 159, 618, 0, "Fred the Farmer");
		case 12:
			return shieldArravWaypoint(stage, details);
		case 13:
			return knightsSwordWaypoint(stepKey, stage);
		case 14:
			return vampireWaypoint(stepKey, stage);
		case 15:
			return witchesPotionWaypoint(stepKey, stage);
		case 16:
			return dragonSlayerWaypoint(stepKey, stage, details, questStage);
		case 17:
			return witchesHouseWaypoint(stepKey, stage, details);
		case 18:
			return lostCityWaypoint(stepKey, stage);
		case 19:
			return heroesWaypoint(stepKey, stage);
		case 20:
			return druidicRitualWaypoint(stepKey, stage);
		case 21:
			return merlinCrystalWaypoint(stepKey, stage);
		case 22:
			return scorpionCatcherWaypoint(stepKey, stage);
		case 23:
			return familyCrestWaypoint(stepKey, stage);
		case 24:
			return tribalTotemWaypoint(stepKey, stage, details);
		case 25:
			return fishingContestWaypoint(stepKey, stage);
		case 26:
			return monksFriendWaypoint(stage);
		case 27:
			return templeIkovWaypoint(stepKey, stage, details);
		case 28:
			return clockTowerWaypoint(stepKey);
		case 29:
			return holyGrailWaypoint(stepKey, stage);
		case 30:
			return fightArenaWaypoint(stage, details);
		case 31:
			return treeGnomeVillageWaypoint(stepKey, stage);
		case 32:
			return hazeelCultWaypoint(stepKey, stage, details);
		case 33:
			return sheepHerderWaypoint(stepKey, stage, details);
		case 34:
			return plagueCityWaypoint(stepKey, stage, questStage);
		case 35:
			return seaSlugWaypoint(stepKey, stage, details);
		case 36:
			return waterfallWaypoint(stepKey, stage, details);
		case 37:
			return biohazardWaypoint(stepKey, stage);
		case 38:
			return junglePotionWaypoint(stage);
		case 39:
			return grandTreeWaypoint(stepKey, stage);
		case 40:
			return shiloVillageWaypoint(stepKey, stage);
		case 41:
			return undergroundPassWaypoint(stage);
		case 42:
			return observatoryWaypoint(stepKey, stage);
		case 43:
			return touristTrapWaypoint(stage);
		case 44:
			return watchtowerWaypoint(stepKey, stage);
		case 45:
			return dwarfCannonWaypoint(stepKey, stage);
		case 46:
			return murderMysteryWaypoint(stepKey, stage);
		case 47:
			return digsiteWaypoint(stage, details, questStage);
		case 48:
			return gertrudesWaypoint(stepKey, stage, details);
		case 49:
			return legendsQuestWaypoint(stage);
		case 50:
			return runeMysteriesWaypoint(stepKey, stage);
		case 51:
			return peelingOnionWaypoint(stage);
		case 52:
			return krampusWaypoint(stepKey, stage, details);
		case 0:
			return fortressWaypoint(stepKey);
		case 90:
			return mageArenaWaypoint(stepKey, stage, details);
		case 91:
			return barCrawlWaypoint(stepKey, details);
		default:
			return null;
		}
	}

	/**
	 * Second glow target shown next to the main one (Demon Slayer sink, drain and manhole,
	 * Restless Ghost open coffin, Vampire Slayer cupboard and coffin).
	 */
	public static QuestTargetGlow resolveSecondaryGlow(int questId, String stepKey,
			int stage, QuestGuideDetailState details, int questStage) {
		// Only quests 2, 4 and 14 have a second target. Every other id gets QuestTargetGlow.none()
		// rather than null. details is accepted but not passed on.
		if (questId == 2) {
			return demonSlayerSecondaryGlow(stepKey, stage, questStage);
		}
		if (questId == 4) {
			return restlessGhostSecondaryGlow(stepKey, stage);
		}
		if (questId == 14) {
			return vampireSecondaryGlow(stepKey, stage);
		}
		return QuestTargetGlow.none();
	}

	/**
	 * Glow target for the current objective: inventory item, NPC (or its spawn area box),
	 * object, boundary or ground item.
	 */
	public static QuestTargetGlow resolveGlow(int questId, String stepKey, int stage,
			QuestGuideDetailState details, int questStage) {
		// For the fortress stage-2 step, the cauldron hole glows straight from fortressWaypoint.
		// This skips resolve's stage check, so the glow appears even when stage is zero or below.
		// Other fortress steps fall through to the general path.
		if (questId == 0 && stepKey != null && (stepKey.contains("stage-2")
				|| stepKey.endsWith("step-2"))) {
			QuestWaypoint fw = fortressWaypoint(stepKey);
			if (fw != null) {
				return QuestTargetGlow.object(fw.getCatalogId(), fw.getWorldX(),
						fw.getWorldY(), fw.getPlane(), stepKey);
			}
		}
		// Cook's Assistant, Plague City and Demon Slayer return their own glow method's result
		// outright, including none. They never reach the generic waypoint path at the end of this
		// method.
		if (questId == 1) {
			return cooksGlow(stepKey, details);
		}
		// Witches' Potion stage 2 names the same cauldron that witchesPotionWaypoint gives. Doing
		// it here also works with a null or empty step key, which resolve would reject.
		if (questId == 15 && stage == 2) {
			return QuestTargetGlow.object(147, 316, 666, 0, stepKey);
		}
		if (questId == 34) {
			return plagueCityGlow(stepKey, stage, questStage);
		}
		if (questId == 2) {
			return demonSlayerGlow(stepKey, stage, questStage);
		}
		// On a Dragon Slayer equip step, item 420 glows in the inventory while it is carried but
		// not worn. Once it is worn, or if it is absent, the code falls through to the waypoint
		// glow.
		if (questId == 16 && stepKey != null && stepKey.contains("equip")) {
			if (hasItem(420)
					&& !QuestGuideRuntime.hasEquippedItem(420)) {
				return QuestTargetGlow.inventoryItem(420, stepKey);
			}
		}
		// Lost City uses the same pattern: item 509 glows on equip steps until it is worn, and
		// item 510 glows on carve steps while it is held. dragonSlayerWaypoint and
		// lostCityWaypoint return only tiles for these steps, and tiles produce no glow.
		if (questId == 18 && stepKey != null) {
			if (stepKey.contains("equip") && hasItem(509)
					&& !QuestGuideRuntime.hasEquippedItem(509)) {
				return QuestTargetGlow.inventoryItem(509, stepKey);
			}
			if (stepKey.contains("carve") && hasItem(510)) {
				return QuestTargetGlow.inventoryItem(510, stepKey);
			}
		}
		// All other quests glow from their waypoint. A null from resolve (bad step key, stage
		// zero, unknown quest) becomes none.
		QuestWaypoint wp = resolve(questId, stepKey, stage, details, questStage);
		if (wp == null) {
			return QuestTargetGlow.none();
		}
		return glowFromWaypoint(wp, stepKey);
	}

	/**
	 * Maps waypoint kinds as this class builds them: 1 from npc(), 2 from object(), 3 for ground
	 * items built directly, 6 from boundary(). Kind 5 is handled like an object. Object and
	 * boundary glows need a positive catalog id. Ground items have no such check. Tiles (kind 4)
	 * and any other kind give none.
	 */
	private static QuestTargetGlow glowFromWaypoint(QuestWaypoint wp, String stepKey) {
		switch (wp.getKind()) {
		case QuestWaypoint.KIND_NPC:
			return areaGlowForNpc(wp.getQuestId(), wp.getCatalogId(),
					wp.getWorldX(), wp.getWorldY(), wp.getPlane(), stepKey);
		case QuestWaypoint.KIND_OBJECT:
		case QuestWaypoint.KIND_ENTRANCE:
			if (wp.getCatalogId() > 0) {
				return QuestTargetGlow.object(wp.getCatalogId(), wp.getWorldX(),
						wp.getWorldY(), wp.getPlane(), stepKey);
			}
			return QuestTargetGlow.none();
		case QuestWaypoint.KIND_BOUNDARY:
			if (wp.getCatalogId() > 0) {
				return QuestTargetGlow.boundary(wp.getCatalogId(), wp.getWorldX(),
						wp.getWorldY(), wp.getPlane(), stepKey);
			}
			return QuestTargetGlow.none();
		case QuestWaypoint.KIND_GROUND_ITEM:
			return QuestTargetGlow.groundItem(wp.getCatalogId(), wp.getWorldX(),
					wp.getWorldY(), wp.getPlane(), stepKey);
		default:
			return QuestTargetGlow.none();
		}
	}

	/**
	 * Uses the roaming box when spawnBox knows the NPC id, and keeps the waypoint tile as the
	 * anchor. Otherwise it gives a plain NPC glow at that tile.
	 */
	private static QuestTargetGlow areaGlowForNpc(int questId, int npcId,
			int x, int y, int plane, String stepKey) {
		int[] box = spawnBox(npcId);
		if (box != null) {
			return QuestTargetGlow.npcInArea(npcId, x, y, plane,
					box[0], box[1], box[2], box[3], stepKey);
		}
		return QuestTargetGlow.npc(npcId, x, y, plane, stepKey);
	}

	/** Spawn area {minX, maxX, minY, maxY} for roaming NPCs, or null if none is known. */
	private static int[] spawnBox(int npcId) {
		// Cases are keyed by NPC catalog id, not by quest, so one box serves every quest that
		// targets that NPC, and several ids can share a box (151 and 152). Equal min and max on an
		// axis pins that axis to one value; for example, 163 covers only row y 713.
		switch (npcId) {
		case 9:
			return box(109, 113, 660, 669);
		case 10:
			return box(111, 121, 704, 714);
		case 35:
			return box(108, 114, 547, 553);
		case 36:
			return box(204, 211, 556, 569);
		case 38:
			return box(208, 215, 2438, 2442);
		case 39:
			return box(97, 106, 484, 496);
		case 110:
			return box(301, 314, 1503, 1510);
		case 111:
			return box(148, 152, 554, 560);
		case 151:
		case 152:
			return box(321, 326, 445, 449);
		// A waypoint tile should lie inside its NPC's box. For example, the Cook waypoint (7 at
		// 135,661) falls within x 131..137 and y 659..665.
		case 7:
			return box(131, 137, 659, 665);
		case 20:
			return box(126, 134, 455, 459);
		case 54:
			return box(101, 103, 522, 525);
		case 77:
			return box(157, 161, 617, 620);
		case 117:
			return box(212, 222, 2574, 2584);
		case 119:
			return box(64, 74, 691, 701);
		case 120:
			return box(70, 80, 677, 687);
		case 121:
			return box(194, 198, 637, 642);
		case 122:
			return box(203, 212, 624, 631);
		case 123:
			return box(194, 198, 637, 642);
		case 124:
			return box(212, 219, 622, 627);
		case 128:
			return box(246, 256, 626, 636);
		case 132:
			return box(306, 315, 567, 571);
		case 134:
			return box(279, 295, 704, 718);
		// Doric's waypoint, 325,490, lies inside this box (x 323..327, y 487..492). This holds for
		// quests 3 and 52, which both use this NPC.
		case 144:
			return box(323, 327, 487, 492);
		case 148:
			return box(315, 318, 665, 669);
		case 163:
			return box(323, 333, 713, 713);
		case 164:
			return box(337, 341, 704, 708);
		case 187:
			return box(242, 242, 443, 443);
		case 192:
			return box(282, 284, 662, 664);
		case 193:
			return box(258, 265, 636, 642);
		case 196:
			return box(414, 422, 3475, 3485);
		case 197:
			return box(282, 292, 452, 462);
		case 198:
			return box(129, 133, 1601, 1606);
		case 204:
			return box(355, 369, 455, 469);
		case 205:
			return box(374, 384, 482, 492);
		case 253:
			return box(368, 375, 441, 445);
		case 273:
			return box(457, 467, 427, 437);
		case 274:
			return box(467, 477, 445, 455);
		case 275:
			return box(469, 479, 448, 458);
		case 287:
			return box(461, 462, 2336, 2336);
		case 300:
			return box(506, 516, 1447, 1457);
		case 305:
			return box(489, 499, 542, 552);
		case 307:
			return box(64, 70, 598, 604);
		case 308:
			return box(80, 83, 666, 668);
		case 309:
			return box(82, 85, 521, 523);
		case 310:
			return box(430, 436, 480, 486);
		case 313:
			return box(306, 316, 3343, 3353);
		case 314:
			return box(83, 85, 1386, 1388);
		case 315:
			return box(226, 236, 3240, 3250);
		case 332:
			return box(449, 455, 684, 690);
		case 333:
			return box(542, 548, 576, 580);
		case 350:
			return box(575, 585, 660, 670);
		case 357:
			return box(612, 622, 633, 643);
		case 366:
			return box(575, 585, 632, 642);
		case 424:
			return box(614, 624, 3472, 3482);
		case 435:
			return box(573, 583, 586, 596);
		case 436:
			return box(581, 591, 601, 611);
		case 437:
			return box(615, 625, 576, 586);
		case 443:
			return box(629, 639, 584, 594);
		case 450:
			return box(610, 620, 576, 586);
		case 454:
			return box(641, 651, 581, 591);
		case 455:
			return box(516, 526, 614, 624);
		case 456:
			return box(514, 517, 611, 614);
		case 461:
			return box(483, 486, 1558, 1564);
		case 465:
			return box(632, 642, 3444, 3454);
		case 470:
			return box(651, 661, 443, 453);
		case 505:
			return box(337, 343, 654, 660);
		case 506:
			return box(341, 347, 654, 660);
		case 508:
			return box(77, 87, 529, 539);
		case 512:
			return box(608, 618, 597, 607);
		case 517:
			return box(434, 439, 748, 754);
		case 538:
			return box(59, 69, 733, 743);
		case 541:
			return box(414, 418, 161, 165);
		case 547:
			return box(709, 719, 1419, 1429);
		case 549:
			return box(58, 68, 726, 736);
		case 563:
			return box(703, 713, 529, 539);
		case 565:
			return box(734, 744, 1377, 1387);
		case 626:
			return box(713, 713, 582, 582);
		case 673:
			return box(625, 668, 3599, 3630);
		case 702:
			return box(80, 90, 1739, 1749);
		case 712:
			return box(446, 448, 3370, 3372);
		case 714:
			return box(163, 166, 511, 519);
		case 722:
			// This is the widest box, 28 by 38 tiles. The Digsite workman waypoint at 20,526 falls
			// inside it.
			return box(3, 30, 505, 542);
		case 728:
			return box(24, 30, 570, 573);
		case 763:
			return box(485, 495, 447, 457);
		case 784:
			return box(465, 475, 3382, 3392);
		case 803:
			return box(219, 225, 3514, 3526);
		case 14:
			return box(133, 137, 508, 515);
		case 15:
			return box(102, 112, 668, 678);
		case 16:
			return box(133, 143, 469, 479);
		case 17:
			return box(211, 219, 1633, 1642);
		case 18:
			return box(138, 142, 1395, 1407);
		case 24:
			return box(105, 115, 3362, 3372);
		case 25:
			return box(116, 126, 520, 530);
		case 26:
			return box(125, 130, 504, 506);
		case 27:
			return box(145, 151, 533, 535);
		case 28:
			return box(133, 137, 528, 529);
		case 30:
			return box(128, 138, 502, 512);
		case 31:
			return box(165, 174, 494, 502);
		case 32:
			return box(97, 106, 473, 482);
		case 96:
			return box(200, 210, 3377, 3387);
		case 97:
			return box(214, 217, 618, 621);
		case 98:
			return box(78, 85, 442, 452);
		default:
			return null;
		}
	}

	/**
	 * Fixed order {minX, maxX, minY, maxY}. areaGlowForNpc reads indices 0 to 3 in this order, so
	 * swapping arguments here would flip the area without any error.
	 */
	private static int[] box(int minX, int maxX, int minY, int maxY) {
		return new int[] { minX, maxX, minY, maxY };
	}

	/**
	 * Kind 1 waypoint. The NPC id becomes the catalog id, which glowFromWaypoint hands to
	 * areaGlowForNpc and spawnBox.
	 */
	private static QuestWaypoint npc(int questId, String stepKey, int npcId,
			int x, int y, int plane, String label) {
		return new QuestWaypoint(questId, stepKey, QuestWaypoint.KIND_NPC, npcId, x, y,
				plane, label);
	}

	/**
	 * Kind 4 with catalog id 0. glowFromWaypoint turns it into no glow, so tile steps need their
	 * own glow branch if something should light up.
	 */
	private static QuestWaypoint tile(int questId, String stepKey, int x, int y,
			int plane, String label) {
		return new QuestWaypoint(questId, stepKey, QuestWaypoint.KIND_TILE, 0, x, y,
				plane, label);
	}

	/**
	 * Kind 2. glowFromWaypoint highlights it only when objectId is positive.
	 */
	private static QuestWaypoint object(int questId, String stepKey, int objectId,
			int x, int y, int plane, String label) {
		return new QuestWaypoint(questId, stepKey, QuestWaypoint.KIND_OBJECT,
				objectId, x, y, plane, label);
	}

	/**
	 * Kind 6. doorId becomes the catalog id and glows through QuestTargetGlow.boundary when
	 * positive.
	 */
	private static QuestWaypoint boundary(int questId, String stepKey,
			int doorId, int x, int y, int plane, String label) {
		return new QuestWaypoint(questId, stepKey, QuestWaypoint.KIND_BOUNDARY,
				doorId, x, y, plane, label);
	}

	/**
	 * Live inventory check, so every resolver that calls it reflects what is carried at the moment
	 * of the call.
	 */
	private static boolean hasItem(int id) {
		return QuestGuideRuntime.hasInventoryItem(id);
	}

	/**
	 * Walks three ingredients in fixed order: item 19 (labelled Egg), then 22, then 136. It points
	 * at the first one not carried. With all three it returns the Cook under the caller's step
	 * key. The ingredient steps use fixed keys such as cook-egg rather than stepKey. details is
	 * not read.
	 */
	private static QuestWaypoint cooksWaypoint(String stepKey,
			QuestGuideDetailState details) {
		if (!hasItem(19)) {
			// An egg on spawn A wins over one on spawn B. If neither tile has one, spawn A is
			// still returned, so the egg step always has a target.
			if (QuestGuideRuntime.hasGroundItemAt(19, COOK_EGG_SPAWN_A_X, COOK_EGG_SPAWN_A_Y)) {
				return new QuestWaypoint(1, "cook-egg", QuestWaypoint.KIND_GROUND_ITEM,
						19, COOK_EGG_SPAWN_A_X, COOK_EGG_SPAWN_A_Y, 0, "Egg");
			}
			if (QuestGuideRuntime.hasGroundItemAt(19, COOK_EGG_SPAWN_B_X, COOK_EGG_SPAWN_B_Y)) {
				return new QuestWaypoint(1, "cook-egg", QuestWaypoint.KIND_GROUND_ITEM,
						19, COOK_EGG_SPAWN_B_X, COOK_EGG_SPAWN_B_Y, 0, "Egg");
			}
			return new QuestWaypoint(1, "cook-egg", QuestWaypoint.KIND_GROUND_ITEM,
					19, COOK_EGG_SPAWN_A_X, COOK_EGG_SPAWN_A_Y, 0, "Egg");
		}
		if (!hasItem(22)) {
			return npc(1, "cook-milk", 6, 110, 606, 0, "Dairy cow");
		}
		if (!hasItem(136)) {
			return tile(1, "cook-flour", 316, 643, 0, "Windmill flour");
		}
		return npc(1, stepKey, 7, 135, 661, 0, "Cook");
	}

	/**
	 * Follows cooksWaypoint's order but picks the thing to act on: the ground egg, then item 21
	 * while 22 is missing, then item 135 while 136 is missing, then the Cook's roaming area.
	 * Unlike the waypoint, no egg on either spawn gives none rather than spawn A. The flour step
	 * without 135 also gives none, because its waypoint is only a tile.
	 */
	private static QuestTargetGlow cooksGlow(String stepKey,
			QuestGuideDetailState details) {
		if (!hasItem(19)) {
			if (QuestGuideRuntime.hasGroundItemAt(19, COOK_EGG_SPAWN_A_X, COOK_EGG_SPAWN_A_Y)) {
				return QuestTargetGlow.groundItem(19, COOK_EGG_SPAWN_A_X,
						COOK_EGG_SPAWN_A_Y, 0, "cook-egg");
			}
			if (QuestGuideRuntime.hasGroundItemAt(19, COOK_EGG_SPAWN_B_X, COOK_EGG_SPAWN_B_Y)) {
				return QuestTargetGlow.groundItem(19, COOK_EGG_SPAWN_B_X,
						COOK_EGG_SPAWN_B_Y, 0, "cook-egg");
			}
			return QuestTargetGlow.none();
		}
		if (!hasItem(22)) {
			if (hasItem(21)) {
				return QuestTargetGlow.inventoryItem(21, "cook-milk");
			}
			return QuestTargetGlow.npc(6, 110, 606, 0, "cook-milk");
		}
		if (!hasItem(136)) {
			if (hasItem(135)) {
				return QuestTargetGlow.inventoryItem(135, "cook-flour");
			}
			return QuestTargetGlow.none();
		}
		return areaGlowForNpc(1, 7, 135, 661, 0, stepKey);
	}

	/**
	 * Matches either a "stage-N" substring or a "step-N" suffix, checked from 0 upward, so the
	 * first N that matches wins. Stages 0 and 3 both go to Sir Amik Varze. Unmatched keys give
	 * null, which resolveGlow turns into none. stepKey must be non-null here.
	 */
	private static QuestWaypoint fortressWaypoint(String stepKey) {
		if (stepKey.contains("stage-0") || stepKey.endsWith("step-0")) {
			return npc(0, stepKey, 110, 304, 1507, 1, "Sir Amik Varze");
		}
		if (stepKey.contains("stage-1") || stepKey.endsWith("step-1")) {
			return object(0, stepKey, 148, 275, 1377, 1, "Listen grill");
		}
		if (stepKey.contains("stage-2") || stepKey.endsWith("step-2")) {
			return object(0, stepKey, 154, 278, 2323, 2, "Cauldron hole");
		}
		if (stepKey.contains("stage-3") || stepKey.endsWith("step-3")) {
			return npc(0, stepKey, 110, 304, 1507, 1, "Sir Amik Varze");
		}
		return null;
	}

	/**
	 * Exact step-key matches drive most branches, and stage overrides them only at the edges.
	 * Stage 1 always gives Sir Prysin whatever the key. Stage 4 or higher gives Delrith once no
	 * earlier key has matched. Below stage 4, a key that matches nothing falls back to Sir Prysin.
	 * Returned waypoints carry fixed keys, not the caller's.
	 */
	private static QuestWaypoint demonSlayerWaypoint(String stepKey, int stage,
			int questStage) {
		// A null key becomes the empty string, which matches no key branch, so only the stage
		// checks can apply.
		String sk = stepKey != null ? stepKey : "";
		if (stage <= 0) {
			return npc(2, "ds-gypsy", 14, 136, 511, 0, "Gypsy Aris");
		}
		if ("ds-prysin".equals(sk) || stage == 1) {
			return npc(2, "ds-prysin", 16, 139, 475, 0, "Sir Prysin");
		}
		if ("ds-keys-prysin".equals(sk)) {
			return npc(2, "ds-keys-prysin", 16, 139, 475, 0, "Sir Prysin");
		}
		if ("ds-rovin".equals(sk)) {
			// questStage 1 selects Captain Rovin on plane 1. Any other value points at object 5,
			// the palace stairs on plane 0. The Traiborn step below follows the same pattern.
			if (questStage == 1) {
				return npc(2, "ds-rovin", 18, 138, 1406, 1, "Captain Rovin");
			}
			return object(2, "ds-rovin", 5, DS_PALACE_STAIRS_X, DS_PALACE_STAIRS_Y, 0,
					"Palace stairs");
		}
		// Kind 3 ground item 21 on a fixed tile, so glowFromWaypoint would give a ground-item
		// glow. demonSlayerGlow has no earlier branch for this key.
		if ("ds-drain-bucket".equals(sk)) {
			return new QuestWaypoint(2, "ds-drain-bucket", QuestWaypoint.KIND_GROUND_ITEM, 21,
					DS_BUCKET_X, DS_BUCKET_Y, 0, "Empty bucket");
		}
		if ("ds-drain-sink".equals(sk)) {
			return object(2, "ds-drain-sink", DS_SINK_ID, DS_SINK_X, DS_SINK_Y, 0,
					"Palace sink");
		}
		if ("ds-drain-use".equals(sk)) {
			return object(2, "ds-drain-use", DS_DRAIN_ID, DS_DRAIN_X, DS_DRAIN_Y, 0,
					"Palace drain");
		}
		if ("ds-sewer-entrance".equals(sk)) {
			return object(2, "ds-sewer-entrance", DS_MANHOLE_CLOSED_ID, DS_MANHOLE_X, DS_MANHOLE_Y,
					0, "Varrock manhole");
		}
		if ("ds-sewer-key".equals(sk)) {
			// At questStage 3 the target switches from the manhole to ground item 51 on a plane-3
			// tile. At any other questStage the manhole is the target again.
			if (questStage == 3) {
				return new QuestWaypoint(2, "ds-sewer-key", QuestWaypoint.KIND_GROUND_ITEM, 51,
						DS_SEWER_KEY_X, DS_SEWER_KEY_Y, 3, "Silverlight key 3");
			}
			return object(2, "ds-sewer-key", DS_MANHOLE_CLOSED_ID, DS_MANHOLE_X, DS_MANHOLE_Y, 0,
					"Varrock manhole");
		}
		if ("ds-traiborn".equals(sk)) {
			if (questStage == 1) {
				return npc(2, "ds-traiborn", 17, 214, 1640, 1, "Traiborn");
			}
			return object(2, "ds-traiborn", 5, DS_WIZ_TOWER_STAIRS_X, DS_WIZ_TOWER_STAIRS_Y,
					0, "Wizards' Tower stairs");
		}
		// The equip step is only a tile, so it has no glow of its own. Its glow is item 52, set in
		// demonSlayerGlow.
		if ("ds-equip".equals(sk)) {
			return tile(2, "ds-equip", 111, 550, 0, "Equip Silverlight");
		}
		if ("ds-delrith".equals(sk) || stage >= 4) {
			return npc(2, "ds-delrith", 35, 111, 550, 0, "Delrith");
		}
		return npc(2, "ds-prysin", 16, 139, 475, 0, "Sir Prysin");
	}

	/**
	 * Checks the item first. On steps where a carried item is used on something, that item glows
	 * and the world object is left to demonSlayerSecondaryGlow. For example, on ds-drain-sink item
	 * 21 glows here and sink 48 at 118,461 glows as the second target. Keys without an item branch
	 * fall through to the waypoint glow for the same key.
	 */
	private static QuestTargetGlow demonSlayerGlow(String stepKey, int stage,
			int questStage) {
		String sk = stepKey != null ? stepKey : "";
		if ("ds-drain-sink".equals(sk)) {
			return QuestTargetGlow.inventoryItem(21, sk);
		}
		if ("ds-drain-use".equals(sk)) {
			return QuestTargetGlow.inventoryItem(50, sk);
		}
		// Item 20 glows only while it is carried and questStage is 1. Otherwise the waypoint
		// (Traiborn or the tower stairs) glows.
		if ("ds-traiborn".equals(sk) && QuestGuideRuntime.hasInventoryItem(20)
				&& questStage == 1) {
			return QuestTargetGlow.inventoryItem(20, sk);
		}
		// Checks items 25, 26, then 51, and glows the first one carried. With none of them, it
		// falls through to the Sir Prysin waypoint glow.
		if ("ds-keys-prysin".equals(sk)) {
			if (QuestGuideRuntime.hasInventoryItem(25)) {
				return QuestTargetGlow.inventoryItem(25, sk);
			}
			if (QuestGuideRuntime.hasInventoryItem(26)) {
				return QuestTargetGlow.inventoryItem(26, sk);
			}
			if (QuestGuideRuntime.hasInventoryItem(51)) {
				return QuestTargetGlow.inventoryItem(51, sk);
			}
		}
		if ("ds-equip".equals(sk)) {
			return QuestTargetGlow.inventoryItem(52, sk);
		}
		QuestWaypoint wp = demonSlayerWaypoint(sk, stage, questStage);
		if (wp == null) {
			return QuestTargetGlow.none();
		}
		return glowFromWaypoint(wp, sk);
	}

	/** Second target in a multi-part Demon Slayer step (sink, drain, manhole, NPC). */
	private static QuestTargetGlow demonSlayerSecondaryGlow(String stepKey, int stage,
			int questStage) {
		// These conditions line up with demonSlayerGlow, which shows an item for the same keys, so
		// the item and its world target light up together.
		if ("ds-drain-sink".equals(stepKey)) {
			return QuestTargetGlow.object(DS_SINK_ID, DS_SINK_X, DS_SINK_Y, 0, stepKey);
		}
		if ("ds-drain-use".equals(stepKey)) {
			return QuestTargetGlow.object(DS_DRAIN_ID, DS_DRAIN_X, DS_DRAIN_Y, 0, stepKey);
		}
		// The open manhole is shown on ds-sewer-key only when questStage isn't 3. At questStage 3
		// the waypoint targets the key item itself.
		if ("ds-sewer-entrance".equals(stepKey)
				|| ("ds-sewer-key".equals(stepKey) && questStage != 3)) {
			return QuestTargetGlow.object(DS_MANHOLE_OPEN_ID, DS_MANHOLE_X, DS_MANHOLE_Y, 0, stepKey);
		}
		// Uses the same condition as the item 20 glow in demonSlayerGlow, so the item and
		// Traiborn's area glow together.
		if ("ds-traiborn".equals(stepKey) && QuestGuideRuntime.hasInventoryItem(20)
				&& questStage == 1) {
			QuestWaypoint npc = npc(2, stepKey, 17, 214, 1640, 1, "Traiborn");
			return glowFromWaypoint(npc, stepKey);
		}
		if ("ds-keys-prysin".equals(stepKey)) {
			QuestWaypoint npc = npc(2, stepKey, 16, 139, 475, 0, "Sir Prysin");
			return glowFromWaypoint(npc, stepKey);
		}
		return QuestTargetGlow.none();
	}

	/**
	 * Stage picks the target. At stage 3, carrying item 27 or a key containing "coffin" points at
	 * the closed coffin; otherwise the target is ground item 27 on a plane-3 tile. Stages above 3
	 * keep the coffin under the key rg-<stage>.
	 */
	private static QuestWaypoint restlessGhostWaypoint(String stepKey, int stage) {
		if (stage == 1) {
			return npc(4, "rg-1", 10, 117, 710, 0, "Father Urhney");
		}
		if (stage == 2) {
			return npc(4, "rg-2", 15, 103, 674, 0, "Restless Ghost");
		}
		if (stage == 3) {
			if (hasItem(27) || (stepKey != null && stepKey.contains("coffin"))) {
				return object(4, "rg-3-coffin", RG_COFFIN_CLOSED_ID, RG_COFFIN_X, RG_COFFIN_Y, 0,
						"Ghost coffin");
			}
			return new QuestWaypoint(4, "rg-3-skull", QuestWaypoint.KIND_GROUND_ITEM, 27,
					218, 3521, 3, "Ghost's skull");
		}
		return object(4, "rg-" + stage, RG_COFFIN_CLOSED_ID, RG_COFFIN_X, RG_COFFIN_Y, 0,
				"Ghost coffin");
	}

	/**
	 * Adds the open coffin beside the closed one, under the same stage 3 condition as the
	 * waypoint, so either coffin object can glow.
	 */
	private static QuestTargetGlow restlessGhostSecondaryGlow(String stepKey, int stage) {
		if (stage != 3) {
			return QuestTargetGlow.none();
		}
		if (hasItem(27) || (stepKey != null && stepKey.contains("coffin"))) {
			return QuestTargetGlow.object(RG_COFFIN_OPEN_ID, RG_COFFIN_X, RG_COFFIN_Y, 0,
					stepKey);
		}
		return QuestTargetGlow.none();
	}

	/**
	 * A null or empty key is replaced with gd-<stage>. Stages up to 2 go to Bentnoze, and later
	 * stages go to Wartface on the next tile, 324,447.
	 */
	private static QuestWaypoint goblinDiplomacyWaypoint(String stepKey, int stage) {
		String sk = stepKey != null && stepKey.length() > 0 ? stepKey : "gd-" + stage;
		if (stage <= 2) {
			return npc(5, sk, 152, 323, 447, 0, "General Bentnoze");
		}
		return npc(5, sk, 151, 324, 447, 0, "General Wartface");
	}

	/**
	 * From stage 2, three carried items drive the target: 175, 213 and 208. Carrying all three, or
	 * a key containing "return", sends the player back to the professor. Without 175, or on a
	 * gauge key, the fountain is the target. With 175, item 213 leads to lever A unless the key
	 * mentions "tube"; next comes a visible 213 on the ground; then the compost heap until 212 is
	 * held; then the closet door.
	 */
	private static QuestWaypoint ernestWaypoint(String stepKey, int stage) {
		String sk = stepKey != null ? stepKey : "";
		if (stage <= 1) {
			return npc(6, "ern-1", 38, 213, 2441, 2, "Professor Oddenstein");
		}
		boolean pipe = hasItem(175);
		boolean oil = hasItem(213);
		boolean cake = hasItem(208);
		if ((pipe && oil && cake) || sk.contains("return")) {
			return npc(6, "ern-2-return", 38, 213, 2441, 2, "Professor Oddenstein");
		}
		if (pipe && !(sk.contains("gauge"))) {
			if (oil && !(sk.contains("tube"))) {
				return object(6, "ern-2-oil", 124, 225, 3386, 3, "Basement lever A");
			}
			// Accepts either 213 on tile 208,546 or any visible 213. Both cases use the 208,546
			// tile for the waypoint.
			if (QuestGuideRuntime.hasGroundItemAt(213, 208, 546)
					|| QuestGuideRuntime.hasGroundItemVisible(213)) {
				return new QuestWaypoint(6, "ern-2-tube", QuestWaypoint.KIND_GROUND_ITEM,
						213, 208, 546, 0, "Rubber tube");
			}
			if (!hasItem(212) && !(sk.contains("closet"))) {
				return object(6, "ern-2-tube", 134, 230, 552, 0,
						"Compost heap");
			}
			return boundary(6, "ern-2-tube", 35, 212, 545, 0,
					"Closet door");
		}
		return object(6, "ern-2-gauge", 86, 226, 565, 0, "Manor fountain");
	}

	/**
	 * Stages 2 and 3+ are fixed targets. Stage 1 reads the stored flags rum_delivered and
	 * rum_in_crate and the carried item 318. Until the rum is delivered, and unless the key
	 * mentions "wydin": without 318 and no "frank" key, the target is Luthas when rum_in_crate is
	 * set or the banana crate otherwise; with 318 or a "frank" key, it is Redbeard Frank. After
	 * delivery, the target is Wydin's crate.
	 */
	private static QuestWaypoint piratesTreasureWaypoint(String stepKey, int stage,
			QuestGuideDetailState details) {
		if (stage == 2) {
			return object(8, "pt-2", 187, 126, 1467, 1, "Hector's chest");
		}
		if (stage >= 3) {
			return object(8, "pt-3", 188, 290, 548, 0, "Falador park dig spot");
		}
		boolean rumDelivered = details != null && details.isSet(8, "rum_delivered");
		boolean rumInCrate = details != null && details.isSet(8, "rum_in_crate");
		boolean hasBanana = hasItem(318);
		if (!rumDelivered && (stepKey == null || !stepKey.contains("wydin"))) {
			if (!hasBanana && (stepKey == null || !stepKey.contains("frank"))) {
				if (rumInCrate) {
					return npc(8, "pt-1-smuggle", 164, 339, 706, 0, "Luthas");
				}
				return object(8, "pt-1-smuggle", 182, 337, 711, 0,
						"Banana crate");
			}
			return npc(8, "pt-1-frank", 128, 252, 632, 0, "Redbeard Frank");
		}
		return object(8, "pt-1-wydin", 185, 279, 658, 0, "Wydin's banana crate");
	}

	/**
	 * Stage 1 or pa-1 goes to Osman, and stage 3+ or pa-3 goes to Hassan; both are checked before
	 * anything else. At stage 2, "rescue" and "gear" keys win over items. Next, carried 242 sends
	 * the player to Leela, carried 247 to Osman, and with neither to Lady Keli.
	 */
	private static QuestWaypoint princeAliWaypoint(String stepKey, int stage) {
		String sk = stepKey != null ? stepKey : "";
		if (stage <= 1 || sk.equals("pa-1")) {
			return npc(9, "pa-1", 120, 76, 683, 0, "Osman");
		}
		if (stage >= 3 || sk.equals("pa-3")) {
			return npc(9, "pa-3", 119, 70, 697, 0, "Hassan");
		}
		if (sk.contains("rescue")) {
			return npc(9, "pa-2-rescue", 121, 196, 640, 0, "Joe");
		}
		if (sk.contains("gear")) {
			return npc(9, "pa-2-gear", 122, 206, 626, 0, "Leela");
		}
		if (hasItem(242)) {
			return npc(9, "pa-2-key", 122, 206, 626, 0, "Leela");
		}
		if (hasItem(247)) {
			return npc(9, "pa-2-key", 120, 76, 683, 0, "Osman");
		}
		return npc(9, "pa-2-key", 123, 195, 640, 0, "Lady Keli");
	}

	/**
	 * Each condition pairs a stage with an exact key, and the first true one wins. For example,
	 * stage 3 with key rj-2 gives Romeo, because the rj-2 check comes before the stage 3 check.
	 * Stage 5 splits on item 55 or an "apo" key between the Apothecary and ground berries. Stage
	 * 7+ gives Romeo.
	 */
	private static QuestWaypoint romeoJulietWaypoint(String stepKey, int stage) {
		String sk = stepKey != null ? stepKey : "";
		if (stage <= 1 || sk.equals("rj-1")) {
			return npc(10, "rj-1", 31, 168, 500, 0, "Juliet");
		}
		if (stage == 2 || sk.equals("rj-2")) {
			return npc(10, "rj-2", 30, 133, 507, 0, "Romeo");
		}
		if (stage == 3 || sk.equals("rj-3")) {
			return npc(10, "rj-3", 32, 100, 477, 0, "Father Lawrence");
		}
		if (stage == 4 || sk.equals("rj-4")) {
			return npc(10, "rj-4", 33, 143, 519, 0, "Apothecary");
		}
		if (stage == 5) {
			if (hasItem(55) || sk.contains("apo")) {
				return npc(10, "rj-5-apo", 33, 143, 519, 0,
						"Apothecary");
			}
			return new QuestWaypoint(10, "rj-5-berries", QuestWaypoint.KIND_GROUND_ITEM,
					55, 86, 542, 0, "Cadavaberries");
		}
		if (stage == 6 || sk.equals("rj-6")) {
			return npc(10, "rj-6", 31, 168, 500, 0, "Juliet");
		}
		return npc(10, "rj-7", 30, 133, 507, 0, "Romeo");
	}

	/**
	 * Ignores the step key. At stage 3, bit 2 of the stored arrav_mission int picks Jonny the
	 * Beard, otherwise Straven; for example, 3 & 2 = 2 gives Jonny, and 1 & 2 = 0 gives Straven.
	 * At stage 4, arrav_gang 0 picks Katrine. Any other value, including the -1 default when unset
	 * or when details is null, picks Jonny. Stage 5+ gives the Curator.
	 */
	private static QuestWaypoint shieldArravWaypoint(int stage,
			QuestGuideDetailState details) {
		if (stage == 1) {
			return npc(12, "arrav-1", 20, 128, 456, 0, "Reldo");
		}
		if (stage == 2) {
			return npc(12, "arrav-2", 26, 128, 505, 0, "Baraek");
		}
		if (stage == 3) {
			if (details != null && details.hasFlag(12, "arrav_mission")
					&& (details.getInt(12, "arrav_mission", 0) & 2) == 2) {
				return npc(12, "arrav-3-jonny", 25, 121, 525, 0,
						"Jonny the Beard");
			}
			return npc(12, "arrav-3-straven", 24, 111, 3369, 3,
					"Straven");
		}
		if (stage == 4) {
			int gang = details != null ? details.getInt(12, "arrav_gang", -1) : -1;
			if (gang == 0) {
				return npc(12, "arrav-4", 27, 150, 534, 0,
						"Katrine");
			}
			return npc(12, "arrav-4", 25, 121, 525, 0,
					"Jonny the Beard");
		}
		return npc(12, "arrav-5", 39, 100, 493, 0, "Curator");
	}

	/**
	 * Past stage 4, except at stage 6: without item 265 and without a ks-6 key, holding both 266
	 * and 170, or a "thurgo" key, sends the player to Thurgo; otherwise to the rocks tile. Because
	 * && binds tighter than ||, the thurgo key alone is enough. Stage 6 or holding 265 goes to the
	 * Squire.
	 */
	private static QuestWaypoint knightsSwordWaypoint(String stepKey, int stage) {
		if (stage <= 1) {
			return npc(13, "ks-1", 20, 128, 456, 0, "Reldo");
		}
		if (stage == 2 || stage == 3) {
			return npc(13, "ks-" + stage, 134, 291, 713, 0, "Thurgo");
		}
		if (stage == 4) {
			return object(13, "ks-4", 174, 318, 2454, 2, "Sir Vyvin cupboard");
		}
		if (stage != 6 && !hasItem(265) && (stepKey == null
				|| !stepKey.contains("ks-6"))) {
			if (hasItem(266) && hasItem(170) || (stepKey != null
					&& stepKey.contains("thurgo"))) {
				return npc(13, "ks-5-thurgo", 134, 291, 713, 0,
						"Thurgo");
			}
			return tile(13, "ks-5-materials", 291, 3520, 3, "Blurite rocks");
		}
		return npc(13, "ks-6", 132, 311, 568, 0, "Squire");
	}

	/**
	 * From stage 2, if 218 is held and the key isn't a garlic step: the target is the count when
	 * NPC 96 is visible or the key says "count", and his closed coffin 135 otherwise. Without 218,
	 * the target is the garlic cupboard 140. Visibility is a live runtime check, so the target
	 * switches as the NPC appears.
	 */
	private static QuestWaypoint vampireWaypoint(String stepKey, int stage) {
		if (stage <= 1) {
			return npc(14, "vs-1", 98, 83, 444, 0, "Dr Harlow");
		}
		String sk = stepKey != null ? stepKey : "";
		if (hasItem(218) && !sk.contains("garlic")) {
			if (QuestGuideRuntime.hasNpcVisible(96) || sk.contains("count")) {
				return npc(14, "vs-2-count", 96, 205, 3382, 3,
						"Count Draynor");
			}
			return object(14, "vs-2-coffin", 135, 204, 3380, 3,
					"Count Draynor's coffin");
		}
		return object(14, "vs-2-garlic", 140, 216, 1562, 1,
				"Morgan's garlic cupboard");
	}

	/**
	 * Keyed only on substrings, at stage 2. A "garlic" key adds object 141 beside cupboard 140,
	 * and a "coffin" key adds 136 beside coffin 135. vs-2-count contains neither, so the count
	 * step has no second glow.
	 */
	private static QuestTargetGlow vampireSecondaryGlow(String stepKey, int stage) {
		if (stage != 2 || stepKey == null) {
			return QuestTargetGlow.none();
		}
		if (stepKey.contains("garlic")) {
			return QuestTargetGlow.object(141, 216, 1562, 1, stepKey);
		}
		if (stepKey.contains("coffin")) {
			return QuestTargetGlow.object(136, 204, 3380, 3, stepKey);
		}
		return QuestTargetGlow.none();
	}

	/**
	 * Stage 2 is the cauldron and every other stage is Hetty, both under the caller's key.
	 */
	private static QuestWaypoint witchesPotionWaypoint(String stepKey, int stage) {
		if (stage == 2) {
			return object(15, stepKey, 147, 316, 666, 0, "Hetty's cauldron");
		}
		return npc(15, stepKey, 148, 316, 665, 0, "Hetty");
	}

	/**
	 * Stage 3+, or a key mentioning "elvarg" or "equip", enters the final part. An equip key while
	 * 420 is carried but not worn gives an equip tile, whose glow comes from resolveGlow.
	 * Otherwise questStage 3 gives Elvarg and any other value gives the dungeon entrance tile.
	 * Stage 2 branches on key substrings in fixed order and defaults to the Guildmaster.
	 */
	private static QuestWaypoint dragonSlayerWaypoint(String stepKey, int stage,
			QuestGuideDetailState details, int questStage) {
		String sk = stepKey != null ? stepKey : "";
		if (stage <= 1 || sk.equals("dsl-1")) {
			return npc(16, "dsl-1", 187, 242, 443, 0, "Oziach");
		}
		if (stage >= 3 || sk.contains("elvarg") || sk.contains("equip")) {
			if (sk.contains("equip") && hasItem(420)
					&& !QuestGuideRuntime.hasEquippedItem(420)) {
				return tile(16, "dsl-3-equip", 418, 3479, 3, "Equip Anti-dragon shield");
			}
			if (questStage == 3) {
				return npc(16, "dsl-3-elvarg", 196, 418, 3479, 3, "Elvarg");
			}
			return tile(16, "dsl-3-elvarg", 420, 3500, 3, "Crandor dungeon entrance");
		}
		if (sk.contains("shield")) {
			return npc(16, "dsl-2-shield", 198, 130, 1601, 1, "Duke Horacio");
		}
		if (sk.contains("buy")) {
			return npc(16, "dsl-2-buy", 193, 260, 641, 0, "Klarense");
		}
		if (sk.contains("repair")) {
			return object(16, "dsl-2-repair", 226, 258, 3472, 3, "Ship hole");
		}
		if (sk.contains("ned")) {
			return npc(16, "dsl-2-ned", 124, 214, 627, 0, "Ned");
		}
		if (sk.contains("sail")) {
			return npc(16, "dsl-2-sail", 194, 281, 3473, 3, "Ned (ship)");
		}
		return npc(16, "dsl-2-maps", 111, 149, 557, 0, "Guildmaster");
	}

	/**
	 * At stage 3, item 539 or a "boy" key ends at the Boy. Otherwise a positive stored
	 * witch_experiment_npc is used as the NPC id, provided the shapeshifter flag is unset. An
	 * "experiment" key with no stored id falls back to 244. With shapeshifter set, the ground ball
	 * is the target.
	 */
	private static QuestWaypoint witchesHouseWaypoint(String stepKey, int stage,
			QuestGuideDetailState details) {
		if (stage == 1) {
			return npc(17, "wh-1", 240, 357, 489, 0, "Boy");
		}
		if (stage == 2) {
			return boundary(17, "wh-2", 69, 363, 494, 0, "Witch's house door");
		}
		if (stage == 3) {
			if (hasItem(539) || (stepKey != null && stepKey.contains("boy"))) {
				return npc(17, "wh-3-boy", 240, 357, 489, 0, "Boy");
			}
			boolean shapeshifter = details != null && details.isSet(17, "shapeshifter");
			int expNpc = details != null ? details.getInt(17, "witch_experiment_npc", 0) : 0;
			if ((expNpc > 0 && !shapeshifter) || (stepKey != null
					&& stepKey.contains("experiment") && !shapeshifter)) {
				int npcId = expNpc > 0 ? expNpc : 244;
				return npc(17, "wh-3-experiment", npcId, 351, 490, 0,
						"Witch's experiment");
			}
			return new QuestWaypoint(17, "wh-3-ball", QuestWaypoint.KIND_GROUND_ITEM, 539,
					351, 491, 0, "Boy's ball");
		}
		return npc(17, "wh-" + stage, 240, 357, 489, 0, "Boy");
	}

	/**
	 * From stage 4 the checks run from the latest step backwards: wearing 509 (or a "shed" key)
	 * gives the shed door, carrying 509 gives the equip tile, carrying 510 gives the carve tile,
	 * and otherwise the tree for the branch. Holding both 510 and 509 therefore sends the player
	 * to equip. Equip and carve are tiles, so their glows come from resolveGlow's item branches.
	 */
	private static QuestWaypoint lostCityWaypoint(String stepKey, int stage) {
		String sk = stepKey != null ? stepKey : "";
		if (stage <= 1) {
			return object(18, "lc-1", 237, 172, 662, 0, "Leprechaun tree");
		}
		if (stage == 2) {
			return object(18, "lc-2", 245, 412, 3402, 3, "Dramen tree");
		}
		if (stage == 3 || sk.contains("spirit")) {
			return npc(18, "lc-3-spirit", 216, 412, 3403, 3, "Tree Spirit");
		}
		if (QuestGuideRuntime.hasEquippedItem(509) || sk.contains("shed")) {
			return boundary(18, "lc-4-shed", 66, 126, 686, 0,
					"Zanaris shed door");
		}
		if (hasItem(509) || sk.contains("equip")) {
			return tile(18, "lc-4-equip", 126, 686, 0, "Equip Dramen staff");
		}
		if (hasItem(510) || sk.contains("carve")) {
			return tile(18, "lc-4-carve", 412, 3402, 3, "Carve Dramen branch");
		}
		return object(18, "lc-4-branch", 245, 412, 3402, 3, "Dramen tree");
	}

	/**
	 * Any key with "feather" goes to the Firebird. Everything else goes to Achetties, using the
	 * caller's key or hq-<stage> when the key is empty.
	 */
	private static QuestWaypoint heroesWaypoint(String stepKey, int stage) {
		String sk = stepKey != null ? stepKey : "";
		if (sk.contains("feather")) {
			return npc(19, sk, 252, 404, 532, 0, "Entrana Firebird");
		}
		return npc(19, sk.length() > 0 ? sk : "hq-" + stage, 253, 372, 443, 0, "Achetties");
	}

	/**
	 * Stage 2 sends the player to Sanfew once all four items 505 to 508 are carried, or on a
	 * "sanfew" key. Until then the target is the cauldron.
	 */
	private static QuestWaypoint druidicRitualWaypoint(String stepKey, int stage) {
		if (stage <= 1) {
			return npc(20, "dr-1", 205, 379, 487, 0, "Sanfew");
		}
		if (stage >= 3) {
			return npc(20, "dr-3", 204, 362, 459, 0, "Kaqemeex");
		}
		boolean hasCakes = hasItem(507) && hasItem(508) && hasItem(506)
				&& hasItem(505);
		if (hasCakes || (stepKey != null && stepKey.contains("sanfew"))) {
			return npc(20, "dr-2-sanfew", 205, 379, 487, 0, "Sanfew");
		}
		return object(20, "dr-2-cauldron", 236, 369, 3332, 3,
				"Cauldron of Thunder");
	}

	/**
	 * A key with "excalibur", or stage 3 without item 606, goes to the Lady of the Lake. With 606
	 * at stage 3, the target is the pentagram tile.
	 */
	private static QuestWaypoint merlinCrystalWaypoint(String stepKey, int stage) {
		String sk = stepKey != null ? stepKey : "";
		if (stage <= 1 || sk.equals("mc-1")) {
			return npc(21, "mc-1", 274, 472, 450, 0, "Sir Gawain");
		}
		if (stage == 2 || sk.equals("mc-2")) {
			return npc(21, "mc-2", 273, 462, 432, 0, "Sir Lancelot");
		}
		if (sk.contains("excalibur") || (stage == 3 && !hasItem(606))) {
			return npc(21, "mc-3-excalibur", 283, 353, 523, 0,
					"Lady of the Lake");
		}
		if (stage == 3 || sk.contains("ritual")) {
			return tile(21, "mc-3-ritual", 448, 435, 0, "Camelot pentagram");
		}
		if (stage == 4 || sk.equals("mc-4")) {
			return object(21, "mc-4", 287, 462, 2336, 2, "Merlin's crystal");
		}
		return npc(21, "mc-5", 275, 474, 453, 0, "King Arthur");
	}

	/**
	 * Stage matters only for step 1. After that, the key substrings "tav", "barb" and "monk" pick
	 * one of three scorpion NPCs, and any other key gives Thormac.
	 */
	private static QuestWaypoint scorpionCatcherWaypoint(String stepKey, int stage) {
		String sk = stepKey != null ? stepKey : "";
		if (stage <= 1 || sk.equals("sc-1")) {
			return npc(22, "sc-1", 301, 524, 463, 0, "Seer");
		}
		if (sk.contains("tav")) {
			return npc(22, "sc-2-tav", 302, 380, 3353, 3, "Kharid scorpion (Taverley)");
		}
		if (sk.contains("barb")) {
			return npc(22, "sc-2-barb", 303, 487, 543, 0, "Kharid scorpion (Barbarian)");
		}
		if (sk.contains("monk")) {
			return npc(22, "sc-2-monk", 304, 264, 1403, 1, "Kharid scorpion (Monastery)");
		}
		return npc(22, "sc-2-thormac", 300, 511, 1452, 1, "Thormac");
	}

	/**
	 * One NPC per stage. At stage 8, a "dimintheis" key or holding 694 or 697 goes to Dimintheis,
	 * and otherwise to Chronozon. Unknown stages also go to Dimintheis.
	 */
	private static QuestWaypoint familyCrestWaypoint(String stepKey, int stage) {
		String sk = stepKey != null ? stepKey : "";
		switch (stage) {
		case 1:
			return npc(23, "fc-1", 309, 84, 523, 0, "Dimintheis");
		case 2:
			return npc(23, "fc-2", 310, 433, 483, 0, "Caleb");
		case 3:
			return npc(23, "fc-3", 308, 81, 666, 0, "Gem Trader");
		case 4:
			return npc(23, "fc-4", 307, 67, 601, 0, "Avan");
		case 5:
			return npc(23, "fc-5", 313, 311, 3348, 3, "Boot the Dwarf");
		case 6:
			return npc(23, "fc-6", 307, 67, 601, 0, "Avan");
		case 7:
			return npc(23, "fc-7", 314, 84, 1387, 1, "Johnathon");
		case 8:
			if (sk.contains("dimintheis") || hasItem(694) || hasItem(697)) {
				return npc(23, "fc-dimintheis", 309, 84, 523, 0, "Dimintheis");
			}
			return npc(23, "fc-chronozon", 315, 232, 3248, 3, "Chronozon");
		default:
			return npc(23, "fc-" + stage, 309, 84, 523, 0, "Dimintheis");
		}
	}

	/**
	 * Stage 1 and below reads the stored label flag and carried item 704. An "rpdt" key, or the
	 * label flag set while the key mentions neither "apply" nor "label", gives the RPDT employee.
	 * An "apply" key alone, or 704 held with no label flag and no "label" key, gives the
	 * teleport-block crate. Next, a "horacio" key gives Horacio, and any other case gives the
	 * address crate. Stage 2+ goes to Kangai Mau with 705 or a "kangai" key, and otherwise to the
	 * chest.
	 */
	private static QuestWaypoint tribalTotemWaypoint(String stepKey, int stage,
			QuestGuideDetailState details) {
		String sk = stepKey != null ? stepKey : "";
		boolean hasLabel = details != null && details.isSet(24, "label");
		if (stage <= 1) {
			if (sk.contains("rpdt") || (hasLabel && !sk.contains("apply") && !sk.contains("label"))) {
				return npc(24, "tt-1-rpdt", 334, 559, 615, 0, "RPDT employee");
			}
			if (sk.contains("apply") || hasItem(704) && !hasLabel && !sk.contains("label")) {
				return object(24, "tt-1-apply", 328, 558, 617, 0, "Teleport-block crate");
			}
			if (sk.contains("horacio")) {
				return npc(24, "tt-1-horacio", 335, 560, 579, 0, "Horacio");
			}
			return object(24, "tt-1-label", 329, 559, 617, 0,
					"Handelmort address crate");
		}
		if (hasItem(705) || sk.contains("kangai")) {
			return npc(24, "tt-2-kangai", 332, 452, 687, 0, "Kangai Mau");
		}
		return object(24, "tt-2-chest", 333, 560, 1531, 1, "Handelmort totem chest");
	}

	/**
	 * Checks run from the end back. Stage 3+ gives the trophy step and stage 2 the contest. Below
	 * that, carrying 719 goes to Grandpa Jack unless the key is a vestri-start or vestri-pass
	 * step. Any other positive stage gives Vestri's pass step, unless the key is vestri-start.
	 */
	private static QuestWaypoint fishingContestWaypoint(String stepKey, int stage) {
		if (stage >= 3) {
			return npc(25, "fish-vestri-trophy", 355, 427, 456, 0, "Vestri");
		}
		if (stage == 2) {
			return npc(25, "fish-contest", 347, 566, 491, 0, "Bonzo");
		}
		if (stage > 0 && hasItem(719) && (stepKey == null || (!stepKey.contains("vestri-start")
				&& !stepKey.contains("vestri-pass")))) {
			return npc(25, "fish-jack", 345, 560, 485, 0, "Grandpa Jack");
		}
		if (stage > 0 && (stepKey == null || !stepKey.contains("vestri-start"))) {
			return npc(25, "fish-vestri-pass", 355, 427, 456, 0, "Vestri");
		}
		return npc(25, "fish-vestri-start", 355, 427, 456, 0, "Vestri");
	}

	/**
	 * Stage alone picks the target: 1, 2, 6 and unknown stages go to Brother Omad, and 3 to 5 go
	 * to Brother Cedric, each keyed mf-<stage>.
	 */
	private static QuestWaypoint monksFriendWaypoint(int stage) {
		switch (stage) {
		case 1:
			return npc(26, "mf-1", 350, 580, 665, 0, "Brother Omad");
		case 2:
			return npc(26, "mf-2", 350, 580, 665, 0, "Brother Omad");
		case 3:
			return npc(26, "mf-3", 357, 617, 638, 0, "Brother Cedric");
		case 4:
			return npc(26, "mf-4", 357, 617, 638, 0, "Brother Cedric");
		case 5:
			return npc(26, "mf-5", 357, 617, 638, 0, "Brother Cedric");
		case 6:
			return npc(26, "mf-6", 350, 580, 665, 0, "Brother Omad");
		default:
			return npc(26, "mf-" + stage, 350, 580, 665, 0, "Brother Omad");
		}
	}

	/**
	 * Stage 2+ is NPC 364 at 163,468. Before that, the key substrings "lesarkus", "guardian" and
	 * "ikov-lucien" win over the stored killedLesarkus flag. After Lesarkus, carrying 725 sends
	 * the player to Lucien, and otherwise to the Guardian. With none of these, the target is start
	 * NPC 360 at 615,587.
	 */
	private static QuestWaypoint templeIkovWaypoint(String stepKey, int stage,
			QuestGuideDetailState details) {
		if (stage >= 2) {
			return npc(27, "ti-lucien", 364, 163, 468, 0, "Lucien");
		}
		if (stepKey != null && stepKey.contains("lesarkus")) {
			return npc(27, "ti-lesarkus", 361, 542, 3299, 3,
					"Fire Warrior of Lesarkus");
		}
		if (stepKey != null && stepKey.contains("guardian")) {
			return npc(27, "ti-guardian", 362, 543, 3275, 3, "Guardian of Armadyl");
		}
		if (stepKey != null && stepKey.contains("ikov-lucien")) {
			if (hasItem(725)) {
				return npc(27, "ikov-lucien-ending", 364, 163, 468, 0, "Lucien");
			}
			return npc(27, "ti-guardian", 362, 543, 3275, 3, "Guardian of Armadyl");
		}
		if (details != null && details.isSet(27, "killedLesarkus")) {
			if (hasItem(725)) {
				return npc(27, "ikov-lucien-ending", 364, 163, 468, 0, "Lucien");
			}
			return npc(27, "ti-guardian", 362, 543, 3275, 3, "Guardian of Armadyl");
		}
		return npc(27, "ti-start", 360, 615, 587, 0, "Lucien");
	}

	/**
	 * Uses the key only; stage is ignored. Checks run in order: kojo, finish and start first, then
	 * colour or ordinal pairs, each naming one spindle on its own plane. Keys matching none go to
	 * Kojo. Requires a non-null key, which resolve guarantees.
	 */
	private static QuestWaypoint clockTowerWaypoint(String stepKey) {
		if (stepKey.contains("kojo") || stepKey.contains("finish")
				|| stepKey.contains("start")) {
			return npc(28, stepKey, 366, 580, 637, 0, "Brother Kojo");
		}
		if (stepKey.contains("purple") || stepKey.contains("1st")) {
			return object(28, stepKey, 364, 581, 2525, 2, "Purple spindle");
		}
		if (stepKey.contains("black") || stepKey.contains("2nd")) {
			return object(28, stepKey, 365, 581, 639, 0, "Black spindle");
		}
		if (stepKey.contains("blue") || stepKey.contains("3rd")) {
			return object(28, stepKey, 362, 580, 3470, 3, "Blue spindle");
		}
		if (stepKey.contains("red") || stepKey.contains("4th")) {
			return object(28, stepKey, 363, 582, 1582, 1, "Red spindle");
		}
		return npc(28, stepKey, 366, 580, 637, 0, "Brother Kojo");
	}

	/**
	 * At stage 3, missing item 738 gives Galahad. The Fisher King is the target when the key says
	 * "fisher" or NPC 412 is visible; otherwise the Titan. At stage 5, missing 746 gives the grail
	 * tile, which has no glow, and holding it gives King Arthur.
	 */
	private static QuestWaypoint holyGrailWaypoint(String stepKey, int stage) {
		String sk = stepKey != null ? stepKey : "";
		if (stage <= 1 || sk.equals("hg-1")) {
			return npc(29, "hg-1", 393, 462, 1387, 1, "Merlin");
		}
		if (stage == 2 || sk.equals("hg-2")) {
			return npc(29, "hg-2", 395, 406, 562, 0, "High Priest of Entrana");
		}
		if (sk.contains("whistle") || (stage == 3 && !hasItem(738))) {
			return npc(29, "hg-3-whistle", 403, 585, 460, 0, "Brother Galahad");
		}
		if (sk.contains("fisher") || (stage == 3 && hasNpcNearby(412))) {
			return npc(29, "hg-3-fisher", 412, 419, 34, 0, "Fisher King");
		}
		if (stage == 3 || sk.contains("titan")) {
			return npc(29, "hg-3-titan", 401, 413, 11, 0, "Black Knight Titan");
		}
		if (stage == 4 || sk.equals("hg-4")) {
			return object(29, "hg-4", 408, 328, 446, 0, "Percival's sack");
		}
		if (sk.contains("grail") || (stage == 5 && !hasItem(746))) {
			return tile(29, "hg-5-grail", 418, 1924, 2, "Holy Grail");
		}
		return npc(29, "hg-5-arthur", 275, 474, 453, 0, "King Arthur");
	}

	/**
	 * Live visibility check through the runtime, used here to switch a waypoint as the NPC comes
	 * into view.
	 */
	private static boolean hasNpcNearby(int npcId) {
		return QuestGuideRuntime.hasNpcVisible(npcId);
	}

	/**
	 * Stages other than 2 go to Lady Servil. Stage 2 reads fight_arena_substate (0 when unset or
	 * when details is null) and maps ranges to NPCs; for example, substate 8 falls in 7 to 9 and
	 * gives the Bouncer. 0 and values above 14 give Jeremy Servil.
	 */
	private static QuestWaypoint fightArenaWaypoint(int stage,
			QuestGuideDetailState details) {
		if (stage <= 1) {
			return npc(30, "fa-" + stage, 372, 575, 679, 0, "Lady Servil");
		}
		if (stage >= 3) {
			return npc(30, "fa-" + stage, 372, 575, 679, 0, "Lady Servil");
		}
		int sub = details != null ? details.getInt(30, "fight_arena_substate", 0) : 0;
		switch (sub) {
		case 1:
			return npc(30, "fa-2-ogre", 384, 611, 706, 0, "Khazard Ogre");
		case 2:
		case 3:
			return npc(30, "fa-2-general", 383, 613, 708, 0, "General Khazard");
		case 4:
			return npc(30, "fa-2-hengrad", 387, 609, 715, 0, "Hengrad");
		case 5:
		case 6:
			return npc(30, "fa-2-scorpion", 386, 609, 707, 0,
					"Khazard Scorpion");
		case 7:
		case 8:
		case 9:
			return npc(30, "fa-2-bouncer", 388, 612, 708, 0, "Bouncer");
		case 10:
		case 11:
		case 12:
			return npc(30, "fa-2-general-opt", 383, 613, 708, 0,
					"General Khazard");
		case 13:
		case 14:
			return npc(30, "fa-2-servil", 372, 575, 679, 0, "Lady Servil");
		default:
			return npc(30, "fa-2-jeremy", 377, 613, 709, 0, "Jeremy Servil");
		}
	}

	/**
	 * Keys tgv-1 to tgv-3 keep the caller's key at Commander Montai. At stage 5, missing item 740
	 * points at the chest, and holding it points at Bolren. Stage 6 works the same way with 741
	 * and the Warlord.
	 */
	private static QuestWaypoint treeGnomeVillageWaypoint(String stepKey, int stage) {
		String sk = stepKey != null ? stepKey : "";
		if (stage <= 1 || sk.equals("tgv-1") || sk.equals("tgv-2") || sk.equals("tgv-3")) {
			return npc(31, sk.length() > 0 ? sk : "tgv-" + stage, 408, 656, 662, 0,
					"Commander Montai");
		}
		if (stage == 4 || sk.equals("tgv-4")) {
			return object(31, "tgv-4", 388, 657, 663, 0, "Ballista");
		}
		if (sk.contains("chest") || (stage == 5 && !hasItem(740))) {
			return object(31, "tgv-5-chest", 409, 662, 1578, 1, "Khazard chest");
		}
		if (stage == 5 || sk.equals("tgv-5-bolren")) {
			return npc(31, "tgv-5-bolren", 400, 656, 695, 0, "King Bolren");
		}
		if (sk.contains("warlord") || (stage == 6 && !hasItem(741))) {
			return npc(31, "tgv-6-warlord", 410, 670, 593, 0,
					"Khazard Warlord");
		}
		return npc(31, "tgv-6-bolren", 400, 656, 695, 0, "King Bolren");
	}

	/**
	 * The stored evil_side flag splits stages 3 to 5. At stage 4 without the flag, the target is
	 * Ceril. At stage 5 the order is: not evil gives the butler cupboard; evil without 756 gives
	 * the basement crate; evil with 756 gives the script chest. Stage 2 shares Clivet with stage
	 * 1, keeping the caller's key.
	 */
	private static QuestWaypoint hazeelCultWaypoint(String stepKey, int stage,
			QuestGuideDetailState details) {
		String sk = stepKey != null ? stepKey : "";
		boolean evil = details != null && details.isSet(32, "evil_side");
		if (stage <= 1 || sk.equals("hz-1") || sk.equals("hz-2") || stage == 2) {
			return npc(32, sk.length() > 0 ? sk : "hz-" + stage, 424, 619, 3477, 3, "Clivet");
		}
		if (sk.equals("hz-3-evil") || (stage == 3 && evil)) {
			return object(32, "hz-3-evil", 435, 618, 3453, 3, "Carnillean range");
		}
		if (sk.equals("hz-3-good") || (stage == 3 && !evil)) {
			return npc(32, "hz-3-good", 427, 581, 3419, 3, "Alomone");
		}
		if (sk.equals("hz-4-evil") || (stage == 4 && evil)) {
			return npc(32, "hz-4-evil", 424, 619, 3477, 3, "Clivet");
		}
		if (sk.equals("hz-4-good") || stage == 4) {
			return npc(32, "hz-4-good", 418, 619, 620, 0, "Ceril Carnillean");
		}
		if (sk.equals("hz-5-good") || (stage == 5 && !evil)) {
			return object(32, "hz-5-good", 441, 614, 1562, 1, "Butler cupboard");
		}
		if (sk.contains("key") || (stage == 5 && evil && !hasItem(756))) {
			return object(32, "hz-5-key", 439, 611, 3451, 3, "Basement crate");
		}
		if (sk.contains("script") || stage == 5) {
			return object(32, "hz-5-script", 438, 620, 2506, 2, "Script chest");
		}
		if (stage == 6 || sk.equals("hz-6")) {
			return npc(32, "hz-6", 427, 581, 3419, 3, "Alomone");
		}
		return npc(32, "hz-" + stage, 418, 619, 620, 0, "Ceril Carnillean");
	}

	/**
	 * All four plagueremain flags, or a "halgrive" key, gives Halgrive. Any one of those flags,
	 * any of armour items 758, 762, 763 or 764, or a "burn" key gives the furnace. Otherwise the
	 * target is Brumty. Flag names must match the stored keys exactly, including plagueremain3th.
	 */
	private static QuestWaypoint sheepHerderWaypoint(String stepKey, int stage,
			QuestGuideDetailState details) {
		String sk = stepKey != null ? stepKey : "";
		if (stage <= 1 || sk.equals("sh-1")) {
			return npc(33, "sh-1", 435, 578, 591, 0, "Doctor Orbon");
		}
		boolean hasRemain = details != null
				&& (details.isSet(33, "plagueremain1st")
					|| details.isSet(33, "plagueremain2nd")
					|| details.isSet(33, "plagueremain3th")
					|| details.isSet(33, "plagueremain4th"));
		boolean hasArmour = hasItem(758) || hasItem(762) || hasItem(763)
				|| hasItem(764);
		if (details != null && details.isSet(33, "plagueremain1st")
				&& details.isSet(33, "plagueremain2nd")
				&& details.isSet(33, "plagueremain3th")
				&& details.isSet(33, "plagueremain4th")
				|| sk.contains("halgrive")) {
			return npc(33, "sh-2-halgrive", 436, 586, 606, 0,
					"Councillor Halgrive");
		}
		if (hasArmour || hasRemain || sk.contains("burn")) {
			return object(33, "sh-2-burn", 444, 593, 547, 0, "Cattle furnace");
		}
		return npc(33, "sh-2-herd", 434, 595, 539, 0, "Farmer Brumty");
	}

	/**
	 * Stage alone picks the target, and the caller's step key is kept throughout. Stage 5 splits
	 * on item 768 between the door and Jethick. Stage 10 delegates. Stage 12 and above gives null,
	 * which means no waypoint and no glow.
	 */
	private static QuestWaypoint plagueCityWaypoint(String stepKey, int stage,
			int questStage) {
		switch (stage) {
		case 1:
			return npc(34, stepKey, EDMOND_ID,
					EDMOND_SURFACE_X, EDMOND_SURFACE_Y, 0, "Edmond / Alrena");
		case 2:
			return object(34, stepKey, MUD_PATCH_OBJ, 620, 581, 0, "Garden mud patch");
		case 3:
			return object(34, stepKey, SEWER_GRILL_USE,
					SEWER_GRILL_X, SEWER_GRILL_Y, 3, "Sewer grill");
		case 4:
			return npc(34, stepKey, EDMOND_ID, EDMOND_SEWER_X, EDMOND_SEWER_Y, 3, "Edmond (sewer)");
		case 5:
			if (hasItem(768)) {
				return boundary(34, stepKey, REHNISON_DOOR_BOUNDARY,
						REHNISON_DOOR_X, REHNISON_DOOR_Y, 0, "Rehnison door");
			}
			return npc(34, stepKey, JETHICK_ID, 634, 589, 0, "Jethick");
		case 6:
			return boundary(34, stepKey, REHNISON_DOOR_BOUNDARY,
					REHNISON_DOOR_X, REHNISON_DOOR_Y, 0, "Rehnison house");
		case 7:
			return boundary(34, stepKey, PLAGUE_HOUSE_DOOR_BOUNDARY,
					PLAGUE_HOUSE_DOOR_X, PLAGUE_HOUSE_DOOR_Y, 0, "Plague house");
		case 8:
			return npc(34, stepKey, BRAVEK_ID, 646, 586, 0, "Bravek");
		case 9:
			return npc(34, stepKey, BRAVEK_ID, 646, 586, 0, "Bravek");
		case 10:
			return plagueStage10Waypoint(stepKey, questStage);
		case 11:
			return npc(34, stepKey, EDMOND_ID, EDMOND_SURFACE_X, EDMOND_SURFACE_Y, 0, "Edmond");
		default:
			return null;
		}
	}

	/**
	 * Carried items 775 and 780 and questStage pick the target. With neither item, the target is
	 * Bravek. With only 775, it is the barrel at questStage 3 and the door otherwise. With 780, it
	 * is Elena at questStage 3 (or the cellar gate for the exact key plague-gate), and the door
	 * otherwise.
	 */
	private static QuestWaypoint plagueStage10Waypoint(String stepKey, int questStage) {
		boolean hasPlague = hasItem(775);
		boolean hasLetter = hasItem(780);
		if (!hasPlague && !hasLetter) {
			return npc(34, stepKey, BRAVEK_ID, 646, 586, 0, "Bravek");
		}
		if (hasPlague && !hasLetter) {
			if (questStage == 3) {
				return object(34, stepKey, BARREL_OBJ,
						BARREL_X, BARREL_Y, 3, "Plague-house barrel");
			}
			return boundary(34, stepKey, PLAGUE_HOUSE_DOOR_BOUNDARY,
					PLAGUE_HOUSE_DOOR_X, PLAGUE_HOUSE_DOOR_Y, 0, "Plague-house door");
		}
		if (questStage == 3) {
			if ("plague-gate".equals(stepKey)) {
				return object(34, stepKey, CELLAR_GATE_OBJ,
						CELLAR_GATE_X, CELLAR_GATE_Y, 3, "Cellar gate");
			}
			return npc(34, stepKey, ELENA_ID, 637, 3449, 3, "Elena");
		}
		return boundary(34, stepKey, PLAGUE_HOUSE_DOOR_BOUNDARY,
				PLAGUE_HOUSE_DOOR_X, PLAGUE_HOUSE_DOOR_Y, 0, "Plague-house door");
	}

	/**
	 * Stages 9 and 10 have their own glow logic. At stage 4 the waypoint still exists, but the
	 * sewer NPC glows only when questStage is 3.
	 */
	private static QuestTargetGlow plagueCityGlow(String stepKey, int stage,
			int questStage) {
		if (stage == 9) {
			return plagueStage9Glow(stepKey);
		}
		if (stage == 10) {
			return plagueStage10Glow(stepKey, questStage);
		}
		QuestWaypoint wp = plagueCityWaypoint(stepKey, stage, questStage);
		if (wp == null) {
			return QuestTargetGlow.none();
		}
		if (stage == 4 && questStage != 3) {
			return QuestTargetGlow.none();
		}
		return glowFromWaypoint(wp, stepKey);
	}

	/**
	 * Checks the item chain from furthest along: 771 glows Bravek's area; 770 glows 469 if held,
	 * else 770; 772 glows 22 if held, else 772; then 337, then 468; none of these gives none. Step
	 * keys are fixed strings, not the caller's.
	 */
	private static QuestTargetGlow plagueStage9Glow(String stepKey) {
		boolean hasPlague = hasItem(771);
		boolean hasChem = hasItem(770);
		boolean hasMilk = hasItem(772);
		if (hasPlague) {
			return areaGlowForNpc(34, BRAVEK_ID, 646, 586, 0, stepKey);
		}
		if (hasChem) {
			if (hasItem(469)) {
				return QuestTargetGlow.inventoryItem(469, "plague-cure-snape");
			}
			return QuestTargetGlow.inventoryItem(770, "plague-cure-snape");
		}
		if (hasMilk) {
			if (hasItem(22)) {
				return QuestTargetGlow.inventoryItem(22, "plague-cure-milk");
			}
			return QuestTargetGlow.inventoryItem(772, "plague-cure-milk");
		}
		if (hasItem(337)) {
			return QuestTargetGlow.inventoryItem(337, "plague-cure-grind");
		}
		if (hasItem(468)) {
			return QuestTargetGlow.inventoryItem(468, "plague-cure-grind");
		}
		return QuestTargetGlow.none();
	}

	/**
	 * Uses the same choice as plagueStage10Waypoint, so the glow always matches the stage 10
	 * waypoint.
	 */
	private static QuestTargetGlow plagueStage10Glow(String stepKey, int questStage) {
		QuestWaypoint wp = plagueStage10Waypoint(stepKey, questStage);
		if (wp == null) {
			return QuestTargetGlow.none();
		}
		return glowFromWaypoint(wp, stepKey);
	}

	/**
	 * Stage 5 reads loose_panel and kennith_rescue_ready. Both set gives the crane; loose only
	 * gives Kennith; otherwise the panel boundary. "crane" and "kennith" keys override the flags.
	 */
	private static QuestWaypoint seaSlugWaypoint(String stepKey, int stage,
			QuestGuideDetailState details) {
		if (stage <= 1) {
			return npc(35, "ss-1", 455, 521, 619, 0, "Caroline");
		}
		if (stage <= 4) {
			return npc(35, "ss-" + stage, 456, 516, 612, 0, "Holgart");
		}
		if (stage == 5) {
			boolean loose = details != null && details.isSet(35, "loose_panel");
			boolean kennithReady = details != null && details.isSet(35, "kennith_rescue_ready");
			if ((stepKey != null && stepKey.contains("crane")) || (loose && kennithReady)) {
				return object(35, "ss-5-crane", 453, 493, 1558, 1, "Platform crane");
			}
			if ((stepKey != null && stepKey.contains("kennith")) || (loose && !kennithReady)) {
				return npc(35, "ss-5-kennith", 461, 484, 1560, 1, "Kennith");
			}
			return boundary(35, "ss-5-panel", 124, 487, 1558, 1, "Loose cabin panel");
		}
		return npc(35, "ss-6", 455, 521, 619, 0, "Caroline");
	}

	/**
	 * At stage 4+, explicit key substrings come first, then stored progress. The statue flag gives
	 * the chalice, and all 18 pillar placements give the statue. After that, missing items 782 and
	 * 805 lead to the coffin and the cupboard. Then come the dungeon and door flags, and finally
	 * the next incomplete pillar.
	 */
	private static QuestWaypoint waterfallWaypoint(String stepKey, int stage,
			QuestGuideDetailState details) {
		if (stage <= 1) {
			return npc(36, "wf-1", 470, 656, 448, 0, "Almera");
		}
		if (stage == 2) {
			return npc(36, "wf-2", 472, 657, 491, 0, "Hadley");
		}
		if (stage == 3) {
			return tile(36, "wf-3", 656, 448, 0, "Glarial's tombstone");
		}
		if (stage >= 4) {
			String sk = stepKey != null ? stepKey : "";
			if (sk.contains("chalice")) {
				return object(36, "wf-4-chalice", 485, 647, 3269, 3, "Baxtorian chalice");
			}
			if (sk.contains("statue")) {
				return object(36, "wf-4-statue", 483, 647, 3266, 3, "Glarial statue");
			}
			if (sk.contains("amulet")) {
				return object(36, "wf-4-amulet", 467, 646, 3305, 3, "Glarial's coffin");
			}
			if (sk.contains("urn")) {
				return object(36, "wf-4-urn", 507, 634, 3295, 3, "Tomb cupboard");
			}
			if (sk.contains("dungeon")) {
				return object(36, "wf-4-dungeon", 482, 659, 471, 0, "Waterfall dead tree");
			}
			if (sk.contains("door")) {
				return object(36, "wf-4-door", 471, 659, 3303, 3, "Waterfall amulet door");
			}
			if (details != null && details.isSet(36, "waterfall_statue")) {
				return object(36, "wf-4-chalice", 485, 647, 3269, 3, "Baxtorian chalice");
			}
			if (waterfallPillarsComplete(details)) {
				return object(36, "wf-4-statue", 483, 647, 3266, 3, "Glarial statue");
			}
			// Any single pillar placement counts as proof that the dungeon and door steps are
			// done, even if their own flags are unset.
			boolean pillars = waterfallPlacementCount(details) > 0;
			boolean dungeon = details != null && (details.isSet(36, "waterfall_dungeon") || pillars);
			boolean door = details != null && (details.isSet(36, "waterfall_door") || pillars);
			if (!hasItem(782)) {
				return object(36, "wf-4-amulet", 467, 646, 3305, 3, "Glarial's coffin");
			}
			if (!hasItem(805)) {
				return object(36, "wf-4-urn", 507, 634, 3295, 3, "Tomb cupboard");
			}
			if (!dungeon) {
				return object(36, "wf-4-dungeon", 482, 659, 471, 0, "Waterfall dead tree");
			}
			if (!door) {
				return object(36, "wf-4-door", 471, 659, 3303, 3, "Waterfall amulet door");
			}
			int pillarId = waterfallNextPillarId(details);
			int[] pillar = waterfallPillarTile(pillarId);
			// The pillar's object id comes from waterfallNextPillarId, and its tile from
			// waterfallPillarTile, always on plane 3.
			return object(36, "wf-4-pillars", pillarId, pillar[0], pillar[1], 3, "Waterfall pillar");
		}
		return npc(36, "wf-" + stage, 470, 656, 448, 0, "Almera");
	}

	/**
	 * 473 has no case of its own and takes the default tile 646,3267, as does any unknown id.
	 */
	private static int[] waterfallPillarTile(int pillarId) {
		switch (pillarId) {
		case 474:
			return new int[] { 648, 3267 };
		case 475:
			return new int[] { 644, 3269 };
		case 476:
			return new int[] { 650, 3269 };
		case 477:
			return new int[] { 646, 3272 };
		case 478:
			return new int[] { 648, 3272 };
		default:
			return new int[] { 646, 3267 };
		}
	}

	/**
	 * Six pillar ids times three suffixes gives 18 flags, so 18 means every flag is set.
	 */
	private static boolean waterfallPillarsComplete(QuestGuideDetailState details) {
		return waterfallPlacementCount(details) >= 18;
	}

	/**
	 * Counts set flags named waterfall_<id>_<n> for ids 473 to 478 and n from 32 to 34, for
	 * example waterfall_475_33. Null details counts 0.
	 */
	private static int waterfallPlacementCount(QuestGuideDetailState details) {
		if (details == null) {
			return 0;
		}
		int n = 0;
		for (int id = 473; id <= 478; id++) {
			if (details.isSet(36, "waterfall_" + id + "_32")) {
				n++;
			}
			if (details.isSet(36, "waterfall_" + id + "_33")) {
				n++;
			}
			if (details.isSet(36, "waterfall_" + id + "_34")) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Returns the first pillar id with any of its three flags unset; null details gives 473. The
	 * final 473 is never used by waterfallWaypoint, because all flags set means complete, which
	 * returns the statue first.
	 */
	private static int waterfallNextPillarId(QuestGuideDetailState details) {
		for (int id = 473; id <= 478; id++) {
			if (details == null
					|| (!details.isSet(36, "waterfall_" + id + "_32")
							|| !details.isSet(36, "waterfall_" + id + "_33")
							|| !details.isSet(36, "waterfall_" + id + "_34"))) {
				return id;
			}
		}
		return 473;
	}

	/**
	 * Stages 5 and 8 share Elena and keep the caller's key when present. Unknown later stages give
	 * King Lathas.
	 */
	private static QuestWaypoint biohazardWaypoint(String stepKey, int stage) {
		String sk = stepKey != null ? stepKey : "";
		if (stage <= 1 || sk.equals("bio-1")) {
			return npc(37, "bio-1", 486, 580, 586, 0, "Jerico");
		}
		if (stage == 2 || sk.equals("bio-2")) {
			return object(37, "bio-2", 494, 622, 585, 0, "Mourner watch tower");
		}
		if (stage == 3 || sk.equals("bio-3")) {
			return npc(37, "bio-3", 484, 624, 616, 0, "Omart");
		}
		if (stage == 4 || sk.equals("bio-4")) {
			return object(37, "bio-4", 505, 627, 1514, 1, "Distillator crate");
		}
		if (stage == 5 || sk.equals("bio-5") || stage == 8 || sk.equals("bio-8")) {
			return npc(37, sk.length() > 0 ? sk : "bio-" + stage, 465, 637, 3449, 3, "Elena");
		}
		if (stage == 6 || sk.equals("bio-6")) {
			return npc(37, "bio-6", 504, 344, 665, 0, "Chemist");
		}
		if (stage == 7 || sk.equals("bio-7")) {
			return npc(37, "bio-7", 508, 82, 534, 0, "Guidor");
		}
		return npc(37, "bio-9", 512, 613, 602, 0, "King Lathas");
	}

	/**
	 * A single NPC for every stage, keyed jp-<stage>.
	 */
	private static QuestWaypoint junglePotionWaypoint(int stage) {
		return npc(38, "jp-" + stage, 517, 436, 751, 0, "Trufitus");
	}

	/**
	 * By stage: up to 3 gives Narnode; 4 to 10 gives Glough; 11 gives the chest with 925 or a
	 * "chest" key, and Anita otherwise; 12+ gives Narnode again.
	 */
	private static QuestWaypoint grandTreeWaypoint(String stepKey, int stage) {
		if (stage <= 3) {
			return npc(39, "gt-" + stage, 541, 417, 163, 0, "King Narnode");
		}
		if (stage <= 10) {
			return npc(39, "gt-" + stage, 547, 714, 1424, 1, "Glough");
		}
		if (stage == 11) {
			if (hasItem(925) || (stepKey != null && stepKey.contains("chest"))) {
				return object(39, "gt-11-chest", 632, 715, 1418, 1, "Glough's chest");
			}
			return npc(39, "gt-11-anita", 565, 739, 1382, 1, "Anita");
		}
		return npc(39, "gt-" + stage, 541, 417, 163, 0, "King Narnode");
	}

	/**
	 * The dolmen condition mixes && and ||. It holds at stage 8+, for an explicit sv-7 or sv-8
	 * dolmen key, for any "dolmen" key without "search" while 977 is held, or at stage 7 with 977.
	 * For example, stage 7 with 977 and key sv-7-tomb returns the dolmen with key sv-7-dolmen.
	 */
	private static QuestWaypoint shiloVillageWaypoint(String stepKey, int stage) {
		String sk = stepKey != null ? stepKey : "";
		if (stage >= 8 || sk.contains("sv-7-dolmen") || sk.contains("sv-8-dolmen")
				|| sk.contains("dolmen") && !sk.contains("search") && hasItem(977)
				|| stage == 7 && hasItem(977)) {
			String dolmenKey = stage >= 8 ? "sv-8-dolmen" : "sv-7-dolmen";
			return object(40, !sk.contains("sv-8-dolmen") && !sk.contains("sv-7-dolmen")
					? dolmenKey : sk, 689, 464, 3672, 3, "Tomb dolmen");
		}
		if (stage == 7 || sk.contains("tomb") || sk.contains("search")) {
			return object(40, "sv-7-tomb", 724, 378, 3622, 3, "Nazastarool dolmen");
		}
		return npc(40, sk.length() > 0 ? sk : "sv-" + stage, 517, 436, 751, 0, "Trufitus");
	}

	/**
	 * Stage 8+ gives King Lathas, 6 to 7 gives Koftik, and below 6 gives Lathas again.
	 */
	private static QuestWaypoint undergroundPassWaypoint(int stage) {
		if (stage >= 8) {
			return npc(41, "up-8", 512, 613, 602, 0, "King Lathas");
		}
		if (stage >= 6) {
			return npc(41, "up-" + stage, 626, 713, 582, 0, "Koftik");
		}
		return npc(41, "up-" + stage, 512, 613, 602, 0, "King Lathas");
	}

	/**
	 * A "mould" key without item 1017 gives a tile, which has no glow. Every other case below
	 * stage 6 gives the professor under the caller's key.
	 */
	private static QuestWaypoint observatoryWaypoint(String stepKey, int stage) {
		String sk = stepKey != null ? stepKey : "";
		if (stage >= 6 || sk.equals("obs-6")) {
			return npc(42, "obs-6", 662, 713, 698, 0, "Professor (Observatory)");
		}
		if (sk.contains("mould") && !hasItem(1017)) {
			return tile(42, "obs-4-mould", 712, 3512, 3, "Goblin dungeon mould");
		}
		return npc(42, sk.length() > 0 ? sk : "obs-" + stage, 652, 714, 679, 0,
				"Observatory professor");
	}

	/**
	 * By stage: up to 2 and 9+ gives Irena, 8 gives the mine guard, and 3 to 7 gives Shantay.
	 */
	private static QuestWaypoint touristTrapWaypoint(int stage) {
		if (stage <= 2) {
			return npc(43, "tt-" + stage, 538, 64, 738, 0, "Irena");
		}
		if (stage == 8) {
			return npc(43, "tt-8", 670, 83, 3639, 3, "Mine guard");
		}
		if (stage >= 9) {
			return npc(43, "tt-" + stage, 538, 64, 738, 0, "Irena");
		}
		return npc(43, "tt-" + stage, 549, 63, 731, 0, "Shantay");
	}

	/**
	 * Stage 8 or key wt-8 gives the Ogre Shaman. Every other case gives the wizard, keeping the
	 * caller's key if non-empty.
	 */
	private static QuestWaypoint watchtowerWaypoint(String stepKey, int stage) {
		String sk = stepKey != null ? stepKey : "";
		if (stage == 8 || sk.equals("wt-8")) {
			return npc(44, "wt-8", 673, 648, 3607, 3, "Ogre Shaman");
		}
		return npc(44, sk.length() > 0 ? sk : "wt-" + stage, 672, 637, 2625, 2,
				"Watchtower Wizard");
	}

	/**
	 * Stage 5 or a "nulodion" key gives Nulodion. At stage 6, missing either 1056 or 1057 also
	 * gives Nulodion. Otherwise stage 6+ and "lawgof" keys give Captain Lawgof.
	 */
	private static QuestWaypoint dwarfCannonWaypoint(String stepKey, int stage) {
		String sk = stepKey != null ? stepKey : "";
		if (stage == 5 || sk.contains("nulodion") || sk.equals("dc-5")) {
			return npc(45, sk.length() > 0 ? sk : "dc-5", 770, 275, 493, 0, "Nulodion");
		}
		if (stage == 6 && (!hasItem(1056) || !hasItem(1057))) {
			return npc(45, "dc-6-nulodion", 770, 275, 493, 0, "Nulodion");
		}
		if (stage >= 6 || sk.contains("lawgof")) {
			return npc(45, sk.length() > 0 ? sk : "dc-6-lawgof", 771, 605, 467, 0,
					"Captain Lawgof");
		}
		return npc(45, "dc-" + stage, 771, 605, 467, 0, "Captain Lawgof");
	}

	/**
	 * Ignores stage. The key substrings "scene", "prints" and "poison" are checked in that order,
	 * and the default is the guard.
	 */
	private static QuestWaypoint murderMysteryWaypoint(String stepKey, int stage) {
		String sk = stepKey != null ? stepKey : "";
		if (sk.contains("scene")) {
			return new QuestWaypoint(46, "mm-1-scene", QuestWaypoint.KIND_GROUND_ITEM, 1205,
					485, 389, 0, "Silver dagger (crime scene)");
		}
		if (sk.contains("prints")) {
			return npc(46, "mm-1-prints", 751, 496, 389, 0, "Anna Sinclair");
		}
		if (sk.contains("poison")) {
			return npc(46, "mm-1-poison", 763, 490, 452, 0, "Poison salesman");
		}
		return npc(46, "mm-1-guard", 747, 496, 399, 0, "Guard");
	}

	/**
	 * Stages up to 4 give the exam centre tile. At stage 5, the stored winshaft flag with
	 * questStage 3 targets the bricks on plane 3, and the flag without questStage 3 targets the
	 * winch. Without the flag, 1175 gives the expert and 1173 the workman. At stage 6+, 1174 gives
	 * the expert and questStage 3 gives the tablet; otherwise the winch serves as entrance.
	 */
	private static QuestWaypoint digsiteWaypoint(int stage,
			QuestGuideDetailState details, int questStage) {
		if (stage <= 4) {
			return tile(47, "dig-" + stage, 60, 530, 0, "Digsite Exam Centre");
		}
		if (stage == 5) {
			if (details != null && details.isSet(47, "digsite_winshaft")) {
				if (questStage == 3) {
					return object(47, "dig-5-blast", DIGSITE_BRICK_ID,
							DIGSITE_BRICK_X, DIGSITE_BRICK_Y, 3, "Sealed bricks");
				}
				return object(47, "dig-5-winch", DIGSITE_WINCH_ID, DIGSITE_WINCH_X,
						DIGSITE_WINCH_Y, 0, "Digsite private winch");
			}
			if (hasItem(1175)) {
				return npc(47, "dig-5-expert", 728, 24, 571, 0,
						"Archaeological expert");
			}
			if (hasItem(1173)) {
				return npc(47, "dig-5-workman", 722, 20, 526, 0,
						"Digsite workman");
			}
			return tile(47, "dig-5", 60, 530, 0, "Digsite level-3 dig");
		}
		if (hasItem(1174)) {
			return npc(47, "dig-6-expert", 728, 24, 571, 0, "Archaeological expert");
		}
		if (questStage == 3) {
			return new QuestWaypoint(47, "dig-6-tablet", QuestWaypoint.KIND_GROUND_ITEM, 1174,
					DIGSITE_TABLET_X, DIGSITE_TABLET_Y, 3, "Zarosian stone tablet");
		}
		return object(47, "dig-6-entrance", DIGSITE_WINCH_ID, DIGSITE_WINCH_X,
				DIGSITE_WINCH_Y, 0, "Digsite chamber entrance");
	}

	/**
	 * At stage 2, until both cat_milk and cat_sardine are stored, or while 1095 is held, the
	 * target is ground item 1093 on plane 2. Otherwise it is the crate. All branches keep the
	 * caller's step key.
	 */
	private static QuestWaypoint gertrudesWaypoint(String stepKey, int stage,
			QuestGuideDetailState details) {
		if (stage >= 3) {
			return npc(48, stepKey, 714, 163, 514, 0, "Gertrude");
		}
		if (stage == 2) {
			boolean milk = details != null && details.isSet(48, "cat_milk");
			boolean fish = details != null && details.isSet(48, "cat_sardine");
			if (!milk || !fish) {
				return new QuestWaypoint(48, stepKey, QuestWaypoint.KIND_GROUND_ITEM, 1093,
						58, 2327, 2, "Fluffs");
			}
			if (hasItem(1095)) {
				return new QuestWaypoint(48, stepKey, QuestWaypoint.KIND_GROUND_ITEM, 1093,
						58, 2327, 2, "Fluffs");
			}
			return object(48, stepKey, 1040, 64, 445, 0, "Lumber yard crate");
		}
		return npc(48, stepKey, 714, 163, 514, 0, "Gertrude");
	}

	/**
	 * Stages 1 and 10+ use different NPC ids (735 and 785) with the same label. Stages 2 to 9
	 * follow the switch, and unexpected values go to Ungadulu.
	 */
	private static QuestWaypoint legendsQuestWaypoint(int stage) {
		if (stage <= 1) {
			return npc(49, "lq-" + stage, 735, 517, 545, 0, "Sir Radimus Erkle");
		}
		if (stage >= 10) {
			return npc(49, "lq-" + stage, 785, 514, 535, 0, "Sir Radimus Erkle");
		}
		switch (stage) {
		case 2:
			return tile(49, "lq-2", 460, 820, 0, "Kharazi Jungle");
		case 3:
		case 4:
			return npc(49, "lq-" + stage, 766, 454, 3708, 3, "Ungadulu");
		case 5:
			return object(49, "lq-5", 1113, 367, 888, 0, "Fertile earth");
		case 6:
			return npc(49, "lq-6", 764, 460, 820, 0, "Gujuo");
		case 7:
			return object(49, "lq-7", 582, 450, 3725, 3, "Shallow water");
		case 8:
			return npc(49, "lq-8", 769, 411, 3730, 3, "Nezikchened");
		case 9:
			return object(49, "lq-9", 1169, 367, 888, 0, "Corrupted totem");
		default:
			return npc(49, "lq-" + stage, 766, 454, 3708, 3, "Ungadulu");
		}
	}

	/**
	 * Stage 1 or rm-1 gives Sedridor; stage 2 or rm-2 gives Aubury; stage 3+ returns to Sedridor.
	 */
	private static QuestWaypoint runeMysteriesWaypoint(String stepKey, int stage) {
		String sk = stepKey != null ? stepKey : "";
		if (stage <= 1 || sk.equals("rm-1")) {
			return npc(50, "rm-1", 803, 222, 3516, 3, "Sedridor");
		}
		if (stage == 2 || sk.equals("rm-2")) {
			return npc(50, "rm-2", 54, 102, 523, 0, "Aubury");
		}
		return npc(50, "rm-3", 803, 222, 3516, 3, "Sedridor");
	}

	/**
	 * Stage alone: Sedridor for 1, 3, 4 and 11; Kresh for 2, 10 and unknown; the mage for 5 to 7;
	 * Aggie for 8 to 9.
	 */
	private static QuestWaypoint peelingOnionWaypoint(int stage) {
		switch (stage) {
		case 1:
		case 11:
			return npc(51, "po-" + stage, 803, 222, 3516, 3, "Sedridor");
		case 2:
			return npc(51, "po-2", 820, 157, 696, 0, "Kresh");
		case 3:
		case 4:
			return npc(51, "po-" + stage, 803, 222, 3516, 3, "Sedridor");
		case 5:
		case 6:
		case 7:
			return npc(51, "po-" + stage, 339, 371, 580, 0, "Makeover Mage");
		case 8:
		case 9:
			return npc(51, "po-" + stage, 125, 223, 626, 0, "Aggie");
		case 10:
			return npc(51, "po-10", 820, 157, 696, 0, "Kresh");
		default:
			return npc(51, "po-" + stage, 820, 157, 696, 0, "Kresh");
		}
	}

	/**
	 * With a non-null key, substrings are checked in fixed order and win over stage, keeping the
	 * caller's key. Stage 1 then follows the stored recruit order. Stage 2 gives the Starbell
	 * while 1834 is held, and Astra otherwise.
	 */
	private static QuestWaypoint krampusWaypoint(String stepKey, int stage,
			QuestGuideDetailState details) {
		String sk = stepKey != null ? stepKey : "";
		if (stepKey != null) {
			if (sk.contains("doric")) {
				return npc(52, sk, 144, 325, 490, 0, "Doric");
			}
			if (sk.contains("praesens")) {
				return npc(52, sk, 831, 893, 790, 0, "Praesens");
			}
			if (sk.contains("astra") || sk.contains("seal")) {
				return npc(52, sk, 857, 885, 795, 0, "Astra the Bellkeeper");
			}
			if (sk.contains("starbell") || sk.contains("wreath-craft")) {
				return object(52, sk, 1304, 886, 786, 0, "Starbell");
			}
			if (sk.contains("jr") || sk.contains("fight") || sk.contains("reward")) {
				return npc(52, sk, 855, 122, 657, 0, "Krampus JR.");
			}
		}
		switch (stage) {
		case 1:
			return resolveKrampusRecruit(details);
		case 2:
			if (hasItem(1834)) {
				return object(52, "kr-2-starbell", 1304, 886, 786, 0, "Starbell");
			}
			return npc(52, "kr-2-seal", 857, 885, 795, 0, "Astra the Bellkeeper");
		case 3:
			return npc(52, "kr-3-jr", 855, 122, 657, 0, "Krampus JR.");
		case 4:
			return npc(52, "kr-4-reward", 855, 122, 657, 0, "Krampus JR.");
		default:
			return npc(52, "kr-" + stage, 855, 122, 657, 0, "Krampus JR.");
		}
	}

	/**
	 * Checks the stored flags in fixed order (Doric, Praesens, Astra) and targets the first one
	 * unset. Once all are set, the target is Krampus JR.
	 */
	private static QuestWaypoint resolveKrampusRecruit(QuestGuideDetailState details) {
		boolean doric = details != null && details.isSet(52, "krampus_doric");
		boolean praesens = details != null && details.isSet(52, "krampus_praesens");
		boolean astra = details != null && details.isSet(52, "krampus_astra");
		if (!doric) {
			return npc(52, "kr-1-doric", 144, 325, 490, 0, "Doric");
		}
		if (!praesens) {
			return npc(52, "kr-1-praesens", 831, 893, 790, 0, "Praesens");
		}
		if (!astra) {
			return npc(52, "kr-1-astra", 857, 885, 795, 0, "Astra the Bellkeeper");
		}
		return npc(52, "kr-1-jr", 855, 122, 657, 0, "Krampus JR.");
	}

	/**
	 * At stage 1, a stored kolodion_stage of 713 or 757 to 760 is used directly as the NPC id at
	 * 227,130. Any other value, including the 0 default, gives NPC 712 at 447,3371 on plane 3.
	 */
	private static QuestWaypoint mageArenaWaypoint(String stepKey, int stage,
			QuestGuideDetailState details) {
		String sk = stepKey != null ? stepKey : "";
		if (stage <= 1 || sk.equals("ma-1")) {
			int kolodion = details != null ? details.getInt(90, "kolodion_stage", 0) : 0;
			if (kolodion != 713 && kolodion != 757
					&& kolodion != 758 && kolodion != 759 && kolodion != 760) {
				return npc(90, "ma-1", 712, 447, 3371, 3, "Kolodion");
			}
			return npc(90, "ma-1", kolodion, 227, 130, 0,
					"Kolodion (arena form)");
		}
		if (stage == 2 || sk.equals("ma-2")) {
			return npc(90, "ma-2", 712, 447, 3371, 3, "Kolodion");
		}
		return npc(90, "ma-3", 784, 470, 3387, 3, "Chamber guardian");
	}

	/**
	 * The barcrawl_ready flag wins over everything. Next, key substrings are checked in order.
	 * Then stored flags are used: once barone is set, the first unset of bartwo to barsix is the
	 * target, and with all set, the guard. With barone unset and no matching key, the target is
	 * the first bar.
	 */
	private static QuestWaypoint barCrawlWaypoint(String stepKey,
			QuestGuideDetailState details) {
		if (details != null && details.isSet(91, "barcrawl_ready")) {
			return npc(91, stepKey, 305, 494, 547, 0, "Barbarian guard");
		}
		if (stepKey != null) {
			if (stepKey.contains("barone")) {
				return npc(91, stepKey, 44, 83, 453, 0, "Jolly Boar bartender");
			}
			if (stepKey.contains("bartwo")) {
				return npc(91, stepKey, 12, 120, 521, 0, "Blue Moon bartender");
			}
			if (stepKey.contains("barthree")) {
				return npc(91, stepKey, 142, 321, 549, 0, "Rising Sun barmaid");
			}
			if (stepKey.contains("barfour")) {
				return npc(91, stepKey, 279, 451, 705, 0, "Dead Man's Chest bartender");
			}
			if (stepKey.contains("barfive")) {
				return npc(91, stepKey, 306, 524, 451, 0, "Forester's Arms bartender");
			}
			if (stepKey.contains("barsix")) {
				return npc(91, stepKey, 150, 257, 626, 0, "Rusty Anchor bartender");
			}
			if (stepKey.contains("guard")) {
				return npc(91, stepKey, 305, 494, 547, 0, "Barbarian guard");
			}
		}
		if (details != null && details.isSet(91, "barone")) {
			if (!details.isSet(91, "bartwo")) {
				return npc(91, "bar-bartwo", 12, 120, 521, 0, "Blue Moon bartender");
			}
			if (!details.isSet(91, "barthree")) {
				return npc(91, "bar-barthree", 142, 321, 549, 0, "Rising Sun barmaid");
			}
			if (!details.isSet(91, "barfour")) {
				return npc(91, "bar-barfour", 279, 451, 705, 0, "Dead Man's Chest bartender");
			}
			if (!details.isSet(91, "barfive")) {
				return npc(91, "bar-barfive", 306, 524, 451, 0, "Forester's Arms bartender");
			}
			if (!details.isSet(91, "barsix")) {
				return npc(91, "bar-barsix", 150, 257, 626, 0, "Rusty Anchor bartender");
			}
			return npc(91, stepKey, 305, 494, 547, 0, "Barbarian guard");
		}
		return npc(91, "bar-barone", 44, 83, 453, 0, "Jolly Boar bartender");
	}
}
